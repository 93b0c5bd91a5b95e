// Stand-in for the Insight engine (IEdk), which no registry serves: one simulated headset, no native library.
package com.zennelor.insight;

public enum IEdkErrorCode {
    EDK_OK(0), EDK_NO_EVENT(0x0600);

    private final int m_iCode;

    IEdkErrorCode(int iCode) {
        m_iCode = iCode;
    }

    public int ToInt() {
        return m_iCode;
    }
}
