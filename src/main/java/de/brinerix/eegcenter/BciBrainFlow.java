/*
 * Streams samples from a BrainFlow board: StartDevice opens and starts a BoardShim session, then a
 * java.util.Timer calls Run every 100 ms to fetch all new data, optionally downsample it and pass
 * the selected channel rows to the callback. The board and its channel index table are static, so
 * instances share one session, and StartDevice refuses to run while a timer or board already
 * exists. StopDevice stops the timer through a volatile handshake flag before it releases the
 * session. Sample rate and FFT size are taken from the board at start, replacing the constructor
 * defaults.
 */
package de.brinerix.eegcenter;

import android.util.Log;

import brainflow.AggOperations;
import brainflow.BoardShim;
import brainflow.BrainFlowError;
import brainflow.BrainFlowInputParams;
import brainflow.DataFilter;

import java.util.Timer;
import java.util.TimerTask;

public class BciBrainFlow extends Bci {

    /**
     * Static, so every instance sees the same session; null means no session is open.
     */
    static public BoardShim m_rBoardShim;
    static public int[] m_aiChannel;
    public Timer myTimer = null;
    /**
     * Handshake between threads: 0 runs normally, StopDevice sets 1, and the next Run raises it to
     * 2 to confirm it has stopped working.
     */
    private volatile long m_iExit = 0;
    /**
     * Values above 1 turn on median downsampling in Run; 1 leaves the data as delivered.
     */
    public int downnsamplingOrder = 1;

    public BciBrainFlow(INewSample iCallback) {
        super("BrainFlow", iCallback);
        m_fEEGMax = 255.0;
        m_fEEGMin = -100.0;
        m_iDeltaMax = 500;
        m_iSampleRate = 250;
        m_iChannels = 4;
        m_iFftSize = 256;
        m_bEegData = true;
        m_bWaveData = false;
        m_asBand = new String[]{"delta", "theta", "alpha", "beta", "gamma"};
    }

    @Override
    public boolean DoRelative(double afEEG[][]) {
        if (m_bRlative == false) return false;
        if (m_iChannels != 4) return super.DoRelative(afEEG);
        for (int i = 0; i < m_iFftSize; i++) {
            // Copies the four values first, because each row is overwritten; the result is ch0 =
            // B-A, ch1 = C-B, ch2 = D-A and ch3 = C-D, where A to D are channels 0 to 3.
            final double[] afChannel = {afEEG[0][i], afEEG[1][i], afEEG[2][i], afEEG[3][i]};
            afEEG[0][i] = afChannel[1] - afChannel[0];
            afEEG[1][i] = afChannel[2] - afChannel[1];
            afEEG[2][i] = afChannel[3] - afChannel[0];
            afEEG[3][i] = afChannel[2] - afChannel[3];
        }
        return true;
    }

    @Override
    public boolean StopDevice() {
        Log.i("StopDevice : " + m_iTimeStart, "time: " + System.currentTimeMillis());
        if (myTimer != null) {
            Log.i("StopDevice", "canncel timer");
            // This thread spins here until Run sees 1 and raises it; the flag goes back to 0 only
            // after the timer is cancelled, ready for the next start.
            m_iExit = 1;
            // wait until the timer task has seen the exit request
            while (m_iExit == 1)
                Log.i("StopDevice", "wait: " + System.currentTimeMillis());
            myTimer.cancel();
            myTimer = null;
            m_iExit = 0;
        }
        if (m_rBoardShim != null) {
            try {
                m_rBoardShim.release_session();
            } catch (BrainFlowError e) {
                Log.i("BciBrainFlow", e.getMessage());
            }
            // cleared even when the release fails, so that a later start is not refused
            m_rBoardShim = null;
        }
        // Cleanup above runs first, so a second call still releases anything left, but it then
        // returns false.
        if (m_bStarted == false) {
            Log.i("already stopped", "time: " + System.currentTimeMillis());
            return false;
        }
        return super.StopDevice();
    }

    public boolean StartDevice(int iBoard, String sIP, int iPort, String sChannelType) {
        Log.i("StartDevice", "time: " + System.currentTimeMillis());
        if (myTimer != null) return false;
        if (m_rBoardShim != null) return false;
        try {
            BrainFlowInputParams rParams = new BrainFlowInputParams();
            rParams.ip_address = sIP;
            rParams.ip_port = iPort;
            m_rBoardShim = new BoardShim(iBoard, rParams);
            m_rBoardShim.prepare_session();
            m_rBoardShim.start_stream();
            // The board's sampling rate replaces the default, and the FFT size follows it, for
            // example 250 Hz × 1.0 s gives 256.
            m_iSampleRate = BoardShim.get_sampling_rate(iBoard);
            SetFftSize();

            // Any type other than "EEG" or "EMG" uses the ECG channels.
            if (sChannelType.equals("EEG")) m_aiChannel = BoardShim.get_eeg_channels(iBoard);
            else if (sChannelType.equals("EMG")) m_aiChannel = BoardShim.get_emg_channels(iBoard);
            else  m_aiChannel = BoardShim.get_ecg_channels(iBoard);
            // At most 8 rows are used: a board with 16 EEG channels delivers only the first 8
            // indexes in m_aiChannel.
            m_iChannels = (m_aiChannel.length > 8 ? 8 : m_aiChannel.length);
            myTimer = new Timer();
            // The first Run fires at once, then every 100 ms.
            myTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Run();
                }

            }, 0, 100);
        } catch (Exception e) {
            Log.i("BrainFlowFragment", e.getMessage());
            // releases a prepared session, so that a later start is not refused
            StopDevice();
            return false;
        }

        return super.StartDevice();
    }

    private void Run() {
        // Confirms the stop request to StopDevice and reads no data on this tick.
        if (m_iExit > 0) {
            m_iExit++;
            return;
        }
        if (m_rBoardShim == null) {
            return;
        }
        try {
            // Returns every buffered row of the board; only the m_aiChannel rows go to the callback.
            double[][] aafChannel = m_rBoardShim.get_board_data();
            // Counted before downsampling, so time advances by the raw sample count: 25 samples at
            // 250 Hz add 100 ms whatever the downsampling order.
            int samples = aafChannel[0].length;
            double[][] afEEG = new double[m_iChannels][];
            if (downnsamplingOrder > 1) {
                double[][] dataDownsampling;
                dataDownsampling = new double[aafChannel.length][];
                for (int i = 0; i < aafChannel.length; i++)
                {
                    // Each row is replaced by the medians of groups of downnsamplingOrder samples,
                    // for example 25 samples with order 5 become 5 values.
                    dataDownsampling[i] = DataFilter.perform_downsampling(aafChannel[i], downnsamplingOrder, AggOperations.MEDIAN.get_code());
                }
                aafChannel = dataDownsampling;
            }
            // The rows are references into the fetched data, not copies, and only the first
            // m_iChannels indexes are used.
            for (int i = 0; i < m_iChannels; i++) afEEG[i] = aafChannel[m_aiChannel[i]];
            m_CallbackNewsample.callback(afEEG, 100, 0);
            AddMillis(samples);
            NowSending();
        } catch (BrainFlowError e) {
            // A failed fetch is only logged; the timer keeps running and the next tick tries
            // again.
            Log.i("BciBrainFlow", e.getMessage());
        }
    }


    @Override
    public boolean Init() {
        return true;
    }
}
