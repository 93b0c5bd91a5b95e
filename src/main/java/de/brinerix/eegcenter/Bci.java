/*
 * Base for EEG data sources: it keeps display and filter settings, session timing and the listener
 * that receives sample blocks. Subclasses set their own defaults after the constructor, override
 * StartDevice and StopDevice, and report data through m_CallbackNewsample while calling AddMillis
 * and NowSending. Session time comes from the number of samples delivered, not from the clock, so
 * GetMillis advances only as data arrives. The helpers DoRelative and Filter change the arrays
 * they are given in place.
 */
package de.brinerix.eegcenter;

import android.util.Log;

import brainflow.BrainFlowError;
import brainflow.DataFilter;
import brainflow.FilterTypes;

public class Bci {

    public double[] m_afEeg;
    public double[][] m_aaBands;
    public String[] m_asChannelCode;
    public String m_sStatus;
    public boolean m_bWaveData = false;
    public boolean m_bEegData = true;
    public String[] m_asBand = new String[]{"delta", "theta", "alpha", "beta", "gamma"};
    public long m_iDateRecorded = 0;
    public boolean m_bStarted = false;
    public long m_iTimeStart = 0;
    public long m_iTimeStop = 0;
    protected double m_fMillis = 0.0;
    public double m_fEEGMax = 1000.0;
    public double m_fEEGMin = 500.0;
    public int m_iDeltaMax = 150;
    public int m_iSampleRate = 500;
    public int m_iChannels = 4;
    public int m_iFftSize = 512;
    public double m_fFftSeconds = 1.0;
    public boolean m_bRlative = false;
    public double m_fBattery = 0.0;
    public int m_iPreset = 0;
    public boolean m_bBandPass = false;
    public int m_fBandPassFrom = 4;
    public int m_fBandPassTo = 60;
    public boolean m_bNotch = true;
    public int m_fBandStopCenter = 0;
    public int m_fBandStopWidth = 4;
    public boolean m_bAccel = false;
    public final double[] m_afAccel = new double[3];
    protected long m_iTimeLast = 0;
    protected String m_sName;

    protected INewSample m_CallbackNewsample;

    /**
     * ReloadBci receives this object before a subclass constructor body runs, so any field a
     * subclass constructor assigns afterwards overrides what ReloadBci set.
     */
    public Bci(String sName, INewSample iCallback) {
        m_sName = sName;
        m_CallbackNewsample = iCallback;
        MainActivity.m_oSettings.ReloadBci(this);
    }

    public String GetFilenameBase() {
        return GetName() + " " + m_iChannels + "ch ";
    }

    /**
     * Passing false always switches relative mode off; passing true flips it, so a second true
     * turns it back off. Returns the new state.
     */
    public boolean ToggleRealtive(boolean bForce) {
        // turns relative mode on only if requested and currently off
        return m_bRlative = bForce && !m_bRlative;
    }

    /**
     * Works in place on m_iChannels rows of at least m_iFftSize values. Each channel becomes the
     * next channel minus itself, and the last becomes the original first minus the last; with
     * channels a, b, c this gives b-a, c-b, a-c. prev keeps row 0, because that row is overwritten
     * first.
     */
    public boolean DoRelative(double afEEG[][]) {
        // calculate relative values
        if (m_bRlative == false) return false;
        for (int i = 0; i < m_iFftSize; i++) {
            double prev = afEEG[0][i];
            for (int j = 0; j < m_iChannels - 1; j++) {
                afEEG[j][i] = afEEG[j + 1][i] - afEEG[j][i];
            }
            afEEG[m_iChannels - 1][i] = prev - afEEG[m_iChannels - 1][i];
        }
        return true;
    }

    public int SetFftSize() {
        // Rounds the sample count to the nearest multiple of 128 and clamps it to 128..2048: 1.0 s
        // at 500 Hz gives 500/128 = 3.9, then 4 × 128 = 512, while 0.1 s at 250 Hz rounds to 0 and
        // becomes 128.
        int i = (int) Math.round(m_fFftSeconds * m_iSampleRate / 128.0) * 128;
        if (i == 0) i = 128;
        if (i > 2048) i = 2048;
        return m_iFftSize = i;
    }

    public long GetMillis() {
        // The +1 keeps the result at or above 1, so NowSending stores a non-zero start and
        // IsSending can test for m_iTimeStart > 0.
        return (long) m_fMillis + 1;
    }

    public double GetMillisD() {
        return m_fMillis;
    }

    protected void AddMillis(int iSamples) {
        // For example, 25 samples at 250 Hz add 100 ms; a double avoids losing fractions between
        // blocks.
        m_fMillis += 1000.0 * iSamples / m_iSampleRate;
    }

    public boolean Filter(double[] afEEG) {
        // apply filters
        try {
            int order = 2;
            // The notch runs only when a centre above 0 is set, so with the default centre of 0 it
            // is skipped even though m_bNotch is true.
            if (m_bNotch && m_fBandStopCenter > 0) {
                DataFilter.perform_bandstop(afEEG, m_iSampleRate, m_fBandStopCenter, m_fBandStopWidth, order, FilterTypes.BUTTERWORTH.get_code(), 0.0);
            }
            if (m_bBandPass) {
                // The centre uses integer division: 4..60 gives centre 32 and width 56. If this
                // call fails after the notch has run, the array stays notched and false is
                // returned.
                DataFilter.perform_bandpass(afEEG, m_iSampleRate, (m_fBandPassTo + m_fBandPassFrom) / 2, m_fBandPassTo - m_fBandPassFrom, order, FilterTypes.BUTTERWORTH.get_code(), 0.0);
            }
        } catch (BrainFlowError e) {
            Log.i("Bci.Filter()", e.getMessage());
            return false;
        }
        return true;
    }

    public String GetName() {
        return m_sName;
    }

    public Bci GetIfName(String sName) {
        return m_sName.equals(sName) ? this : null;
    }

    /**
     * Becomes true only after StartDevice and after the first data block has called NowSending.
     */
    public boolean IsSending() {
        return m_bStarted && m_iTimeStart > 0;
    }

    public boolean StopDevice() {
        m_bStarted = false;
        m_iTimeStop = GetMillis();
        return true;
    }

    protected void NowSending() {
        if (m_iTimeStart == 0) m_iTimeStart = GetMillis();
    }

    public boolean StartDevice() {
        m_bStarted = true;
        // Zeroing the start lets the next NowSending record a fresh start time.
        m_iTimeStart = m_iTimeStop = 0;
        m_iDateRecorded = System.currentTimeMillis();
        return true;
    }

    protected void LogTime(String s) {
        long now = GetMillis();
        // The log tag carries the milliseconds elapsed since the previous LogTime call.
        Log.i("Bci: " + (now - m_iTimeLast), s);
        m_iTimeLast = now;
    }

    public boolean Init() {
        return true;
    }

}
