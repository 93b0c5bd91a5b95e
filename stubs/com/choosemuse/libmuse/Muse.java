// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;

/**
 * A simulated headband: runAsynchronously connects and streams four EEG channels around 850
 * (sines of 6, 10 and 20 Hz plus noise) at the preset's rate from a background thread, relative
 * band powers ten times a second, accelerometer and battery now and then.
 */
public class Muse {
    private final String m_sName, m_sMac;
    private final List<MuseConnectionListener> m_aoConnection = new ArrayList<>();
    private final EnumMap<MuseDataPacketType, List<MuseDataListener>> m_aoData = new EnumMap<>(MuseDataPacketType.class);
    private int m_iRate = 220;
    private volatile Thread m_oThread;
    private ConnectionState m_eState = ConnectionState.DISCONNECTED;

    Muse(String sName, String sMac) {
        m_sName = sName;
        m_sMac = sMac;
    }

    public String getName() {
        return m_sName;
    }

    public String getMacAddress() {
        return m_sMac;
    }

    public synchronized void registerConnectionListener(MuseConnectionListener o) {
        m_aoConnection.add(o);
    }

    public synchronized void registerDataListener(MuseDataListener o, MuseDataPacketType e) {
        m_aoData.computeIfAbsent(e, k -> new ArrayList<>()).add(o);
    }

    public synchronized void unregisterAllListeners() {
        m_aoConnection.clear();
        m_aoData.clear();
    }

    public void setPreset(MusePreset e) {
        m_iRate = e == MusePreset.PRESET_AD ? 500 : 220;
    }

    /**
     * The chosen notch frequency is ignored in this stub, unlike the SDK, which sets the
     * headband's mains notch filter.
     */
    public void setNotchFrequency(NotchFrequency e) {
    }

    public MuseConfiguration getMuseConfiguration() {
        return new MuseConfiguration(m_iRate);
    }

    public void runAsynchronously() {
        if (m_oThread != null) return;
        m_oThread = new Thread(this::Stream, "Muse-Sim");
        m_oThread.start();
    }

    public void disconnect() {
        Thread oThread = m_oThread;
        m_oThread = null;
        if (oThread != null && oThread != Thread.currentThread()) {
            try {
                oThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        SetState(ConnectionState.DISCONNECTED);
    }

    private void SetState(ConnectionState e) {
        MuseConnectionPacket p = new MuseConnectionPacket(m_eState, e);
        m_eState = e;
        List<MuseConnectionListener> ao;
        synchronized (this) {
            ao = new ArrayList<>(m_aoConnection);
        }
        for (MuseConnectionListener o : ao) o.receiveMuseConnectionPacket(p, this);
    }

    private void Send(MuseDataPacketType e, double[] af) {
        List<MuseDataListener> ao;
        synchronized (this) {
            ao = new ArrayList<>(m_aoData.getOrDefault(e, new ArrayList<>()));
        }
        MuseDataPacket p = new MuseDataPacket(e, af);
        for (MuseDataListener o : ao) o.receiveMuseDataPacket(p, this);
    }

    private void Stream() {
        SetState(ConnectionState.CONNECTING);
        SetState(ConnectionState.CONNECTED);
        Random oRandom = new Random();
        long iStart = System.nanoTime(), iSent = 0;
        while (m_oThread == Thread.currentThread()) {
            long iDue = (System.nanoTime() - iStart) * m_iRate / 1000000000L;
            for (; iSent < iDue; iSent++) {
                double t = (double) iSent / m_iRate;
                double[] af = new double[4];
                for (int c = 0; c < 4; c++) {
                    af[c] = 850 + 30 * Math.sin(2 * Math.PI * 10 * t + c) + 15 * Math.sin(2 * Math.PI * 6 * t)
                            + 8 * Math.sin(2 * Math.PI * 20 * t + 2 * c) + 3 * oRandom.nextGaussian();
                }
                Send(MuseDataPacketType.EEG, af);
                if (iSent % (m_iRate / 10) == 0) SendBands(t, oRandom);
                if (iSent % m_iRate == 0) {
                    Send(MuseDataPacketType.ACCELEROMETER, new double[]{0.1 * Math.sin(t), -0.98, 0.05 * oRandom.nextGaussian()});
                    Send(MuseDataPacketType.BATTERY, new double[]{Math.max(0, 95 - t / 60), 31.5});
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void SendBands(double t, Random oRandom) {
        MuseDataPacketType[] ae = {MuseDataPacketType.DELTA_RELATIVE, MuseDataPacketType.THETA_RELATIVE,
                MuseDataPacketType.ALPHA_RELATIVE, MuseDataPacketType.BETA_RELATIVE, MuseDataPacketType.GAMMA_RELATIVE};
        double[][] aaf = new double[5][4];
        for (int c = 0; c < 4; c++) {
            double fSum = 0;
            for (int b = 0; b < 5; b++) {
                aaf[b][c] = (b == 2 ? 3 : 1) + 0.5 * Math.sin(0.2 * t + b + c) + 0.05 * oRandom.nextDouble();
                fSum += aaf[b][c];
            }
            for (int b = 0; b < 5; b++) aaf[b][c] /= fSum;
        }
        for (int b = 0; b < 5; b++) Send(ae[b], aaf[b]);
    }
}
