// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

public class MuseConnectionPacket {
    private final ConnectionState m_ePrevious, m_eCurrent;

    MuseConnectionPacket(ConnectionState ePrevious, ConnectionState eCurrent) {
        m_ePrevious = ePrevious;
        m_eCurrent = eCurrent;
    }

    public ConnectionState getPreviousConnectionState() {
        return m_ePrevious;
    }

    public ConnectionState getCurrentConnectionState() {
        return m_eCurrent;
    }
}
