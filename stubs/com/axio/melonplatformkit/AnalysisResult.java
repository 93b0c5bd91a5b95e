// Stand-in for the Melon SDK (melonplatformkit), which no registry serves: one simulated headband, no Bluetooth.
package com.axio.melonplatformkit;

public class AnalysisResult {
    private final float[] m_afSamples;
    private final boolean m_bAlert;

    AnalysisResult(float[] afSamples, boolean bAlert) {
        m_afSamples = afSamples;
        m_bAlert = bAlert;
    }

    public float[] getAnalysisSample() {
        return m_afSamples;
    }

    public int getSampleSize() {
        return m_afSamples.length;
    }

    public boolean getHeadbandAlert() {
        return m_bAlert;
    }
}
