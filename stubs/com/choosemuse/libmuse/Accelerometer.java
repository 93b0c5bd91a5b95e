// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

public enum Accelerometer { FORWARD_BACKWARD, UP_DOWN, LEFT_RIGHT }
