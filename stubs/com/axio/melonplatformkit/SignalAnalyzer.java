// Stand-in for the Melon SDK (melonplatformkit), which no registry serves: one simulated headband, no Bluetooth.
package com.axio.melonplatformkit;

import java.util.concurrent.CopyOnWriteArrayList;

public class SignalAnalyzer {
    private final CopyOnWriteArrayList<ISignalAnalyzerListener> m_aoListeners = new CopyOnWriteArrayList<>();

    public void addListener(ISignalAnalyzerListener o) {
        m_aoListeners.addIfAbsent(o);
    }

    public void removeListener(ISignalAnalyzerListener o) {
        m_aoListeners.remove(o);
    }

    void Analyzed(AnalysisResult oCh0, AnalysisResult oCh1) {
        for (ISignalAnalyzerListener o : m_aoListeners) o.onAnalyzedSamples(this, oCh0, oCh1);
    }
}
