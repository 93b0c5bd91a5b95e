// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

public enum Battery { CHARGE_PERCENTAGE_REMAINING, TEMPERATURE_CELSIUS }
