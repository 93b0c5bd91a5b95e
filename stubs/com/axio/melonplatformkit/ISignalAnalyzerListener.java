// Stand-in for the Melon SDK (melonplatformkit), which no registry serves: one simulated headband, no Bluetooth.
package com.axio.melonplatformkit;

public interface ISignalAnalyzerListener {
    void onAnalyzedSamples(SignalAnalyzer signalAnalyzer, AnalysisResult analysisResultCh0, AnalysisResult analysisResultCh1);
}
