// Stand-in for the Insight engine (IEdk), which no registry serves: one simulated headset, no native library.
package com.zennelor.insight;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Random;

/**
 * The engine with one simulated headset: once the engine is connected the headset is found,
 * connecting it queues a user-added event, and band powers are five slowly changing values per
 * channel with a little noise.
 */
public class IEdk {
    public enum IEE_Event_t {
        IEE_UnknownEvent(0), IEE_UserAdded(0x0010), IEE_UserRemoved(0x0020);

        private final int m_iCode;

        IEE_Event_t(int iCode) {
            m_iCode = iCode;
        }

        public int ToInt() {
            return m_iCode;
        }
    }

    public enum IEE_WindowsType_t { IEE_HANNING, IEE_HAMMING, IEE_HANN, IEE_BLACKMAN, IEE_RECTANGLE }

    public enum IEE_DataChannel_t { IED_AF3, IED_T7, IED_Pz, IED_T8, IED_AF4 }

    private static final ArrayDeque<int[]> m_aEvents = new ArrayDeque<>();
    private static final Random m_oRandom = new Random();
    private static int[] m_aiEvent = {IEE_Event_t.IEE_UnknownEvent.ToInt(), -1};
    private static boolean m_bConnected = false;
    private static long m_iStart;

    public static synchronized void IEE_EngineConnect(Context oContext, String sDevId) {
        m_bConnected = true;
        m_aEvents.clear();
        m_iStart = System.currentTimeMillis();
    }

    public static synchronized void IEE_EngineDisconnect() {
        m_bConnected = false;
        m_aEvents.clear();
    }

    public static synchronized int IEE_EngineGetNextEvent() {
        if (m_aEvents.isEmpty()) return IEdkErrorCode.EDK_NO_EVENT.ToInt();
        m_aiEvent = m_aEvents.poll();
        return IEdkErrorCode.EDK_OK.ToInt();
    }

    public static synchronized int IEE_EmoEngineEventGetType() {
        return m_aiEvent[0];
    }

    public static synchronized int IEE_EmoEngineEventGetUserId() {
        return m_aiEvent[1];
    }

    public static synchronized int IEE_GetInsightDeviceCount() {
        return m_bConnected ? 1 : 0;
    }

    public static synchronized int IEE_ConnectInsightDevice(int iIndex) {
        if (!m_bConnected || iIndex != 0) return IEdkErrorCode.EDK_NO_EVENT.ToInt();
        m_aEvents.add(new int[]{IEE_Event_t.IEE_UserAdded.ToInt(), 0});
        return IEdkErrorCode.EDK_OK.ToInt();
    }

    /**
     * Both arguments are ignored and OK is always returned in this stub, unlike the engine, which
     * sets the FFT window used when that user's band powers are computed.
     */
    public static synchronized int IEE_FFTSetWindowingType(int iUserId, IEE_WindowsType_t eType) {
        return IEdkErrorCode.EDK_OK.ToInt();
    }

    public static synchronized double[] IEE_GetAverageBandPowers(IEE_DataChannel_t eChannel) {
        if (!m_bConnected) return null;
        double t = (System.currentTimeMillis() - m_iStart) / 1000.0;
        int c = eChannel.ordinal();
        double[] af = new double[5];
        for (int b = 0; b < 5; b++) {
            af[b] = (5 - b) * (2 + Math.sin(0.3 * t + b + c)) + 0.2 * m_oRandom.nextDouble();
        }
        return af;
    }
}
