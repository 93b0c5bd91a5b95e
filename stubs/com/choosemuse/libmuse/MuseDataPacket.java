// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

/** One packet: its values are indexed by the ordinal of Eeg, Accelerometer or Battery. */
public class MuseDataPacket {
    private final MuseDataPacketType m_eType;
    private final double[] m_afValues;

    MuseDataPacket(MuseDataPacketType eType, double[] afValues) {
        m_eType = eType;
        m_afValues = afValues;
    }

    public MuseDataPacketType packetType() {
        return m_eType;
    }

    public long valuesSize() {
        return m_afValues.length;
    }

    public double getEegChannelValue(Eeg e) {
        return m_afValues[e.ordinal()];
    }

    public double getAccelerometerValue(Accelerometer e) {
        return m_afValues[e.ordinal()];
    }

    public double getBatteryValue(Battery e) {
        return m_afValues[e.ordinal()];
    }
}
