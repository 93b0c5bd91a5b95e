// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

public enum Eeg { EEG1, EEG2, EEG3, EEG4 }
