// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

public class LibmuseVersion {
    private static final LibmuseVersion m_oInstance = new LibmuseVersion();

    public static LibmuseVersion instance() {
        return m_oInstance;
    }

    /**
     * Always this fixed text, while libmuse returns its own version string.
     */
    public String getString() {
        return "stand-in";
    }
}
