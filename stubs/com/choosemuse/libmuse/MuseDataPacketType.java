// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

public enum MuseDataPacketType { EEG, DELTA_RELATIVE, THETA_RELATIVE, ALPHA_RELATIVE, BETA_RELATIVE, GAMMA_RELATIVE, ACCELEROMETER, BATTERY }
