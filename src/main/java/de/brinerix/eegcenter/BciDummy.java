/*
 * Generates a synthetic four-channel signal for testing without hardware: a timer produces one
 * sample per channel per tick and passes it to the callback as a one-row block. Each channel is a
 * sine at its own frequency, with an amplitude that slowly rises and falls.
 */
package de.brinerix.eegcenter;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BciDummy extends Bci {

    Thread m_oThreadProcessing;
    long m_iTimeLast = 0;
    public Timer myTimer = null;
    private long m_iEmulate = 0;

    public BciDummy(INewSample iCallback) {
        super("Dummy", iCallback);
        m_fEEGMax = 250;
        m_fEEGMin = -250;
        m_iDeltaMax = 150;
        m_iSampleRate = 500;
        m_iChannels = 4;
        m_iFftSize = 512;
    }

    @Override
    public boolean StopDevice() {
        if (myTimer == null) return false;
        myTimer.cancel();
        myTimer = null;
        return super.StopDevice();
    }

    @Override
    public boolean StartDevice() {
        if (myTimer != null) return false;
        myTimer = new Timer();
        myTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }

        }, 0, 1000 / m_iSampleRate);

        return super.StartDevice();
    }

    private void TimerMethod() {
        NowSending();
        final double[] afData = new double[m_iChannels];
        final Random random = new Random();
        // Channel i uses afFreq[i] Hz, scaled by 20 + 50·sin(2π·0.1·t + i·π/2), which swings
        // between -30 and 70 every 10 s with the phases a quarter turn apart.
        double[] afFreq={3.0,12.5,25.0 ,50.0};
        // sine per channel with a slowly modulated amplitude
        for (int i = 0; i < m_iChannels; i++) {
            afData[i] = Math.sin(1.0 * m_iEmulate / m_iSampleRate * 6.2831853 * afFreq[i]) *
                    (20 + 50 * Math.sin(1.0 * m_iEmulate / m_iSampleRate * 6.2831853 * 0.1 + i * 6.2831853 / 4));
        }
        m_CallbackNewsample.callback(new double[][]{afData}, m_iSampleRate, 1);
        AddMillis(1);
        // The sample counter is the time base, t = m_iEmulate / m_iSampleRate.
        m_iEmulate++;
    }

}
