// Stand-in for the Melon SDK (melonplatformkit), which no registry serves: one simulated headband, no Bluetooth.
package com.axio.melonplatformkit;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The simulated headband: while streaming, a background thread hands two channels (sines of 6, 10
 * and 20 Hz plus noise) to the added analyzers at 250 samples a second, 25 at a time.
 */
public class DeviceHandle {
    public enum DeviceState { DISCONNECTED, CONNECTING, CONNECTED }

    private static final int RATE = 250, CHUNK = 25;
    private final String m_sName;
    private final DeviceManager m_oManager;
    private final CopyOnWriteArrayList<SignalAnalyzer> m_aoAnalyzers = new CopyOnWriteArrayList<>();
    private volatile DeviceState m_eState = DeviceState.DISCONNECTED;
    private volatile Thread m_oThread;

    DeviceHandle(String sName, DeviceManager oManager) {
        m_sName = sName;
        m_oManager = oManager;
    }

    public String getName() {
        return m_sName;
    }

    public DeviceState getState() {
        return m_eState;
    }

    public void connect() {
        m_eState = DeviceState.CONNECTED;
        m_oManager.Connected(this);
    }

    public void disconnect() {
        stopStreaming();
        m_eState = DeviceState.DISCONNECTED;
    }

    public void addAnalyzer(SignalAnalyzer o) {
        m_aoAnalyzers.addIfAbsent(o);
    }

    public void removeAnalyzer(SignalAnalyzer o) {
        m_aoAnalyzers.remove(o);
    }

    public void startStreaming() {
        if (m_oThread != null || m_eState != DeviceState.CONNECTED) return;
        m_oThread = new Thread(this::Stream, "Melon-Sim");
        m_oThread.start();
    }

    public void stopStreaming() {
        Thread oThread = m_oThread;
        m_oThread = null;
        if (oThread != null && oThread != Thread.currentThread()) {
            try {
                oThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void Stream() {
        Random oRandom = new Random();
        long iStart = System.nanoTime(), iSent = 0;
        while (m_oThread == Thread.currentThread()) {
            if ((System.nanoTime() - iStart) * RATE / 1000000000L >= iSent + CHUNK) {
                float[][] aaf = new float[2][CHUNK];
                for (int i = 0; i < CHUNK; i++, iSent++) {
                    double t = (double) iSent / RATE;
                    for (int c = 0; c < 2; c++) {
                        aaf[c][i] = (float) (8 * Math.sin(2 * Math.PI * 10 * t + c) + 4 * Math.sin(2 * Math.PI * 6 * t)
                                + 2 * Math.sin(2 * Math.PI * 20 * t) + 0.5 * oRandom.nextGaussian());
                    }
                }
                for (SignalAnalyzer o : m_aoAnalyzers) o.Analyzed(new AnalysisResult(aaf[0], false), new AnalysisResult(aaf[1], false));
                continue;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
