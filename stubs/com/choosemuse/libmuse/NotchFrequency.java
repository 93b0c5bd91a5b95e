// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

public enum NotchFrequency { NOTCH_NONE, NOTCH_50HZ, NOTCH_60HZ }
