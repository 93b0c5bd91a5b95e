// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

public enum MusePreset { PRESET_AD, PRESET_14 }
