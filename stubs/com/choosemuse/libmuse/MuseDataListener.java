// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

public abstract class MuseDataListener {
    public abstract void receiveMuseDataPacket(MuseDataPacket p, Muse muse);

    public abstract void receiveMuseArtifactPacket(MuseArtifactPacket p, Muse muse);
}
