// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

public class MuseConfiguration {
    private final int m_iOutputFrequency;

    MuseConfiguration(int iOutputFrequency) {
        m_iOutputFrequency = iOutputFrequency;
    }

    public int getAdcFrequency() {
        return m_iOutputFrequency;
    }

    public int getDownsampleRate() {
        return 1;
    }

    public int getOutputFrequency() {
        return m_iOutputFrequency;
    }
}
