// Stand-in for the BrainFlow Java binding, which no registry serves: simulated boards, nothing is contacted.
package brainflow;

import java.util.Random;

/**
 * Simulated boards: row 0 counts packages, rows 1..n are the channels (sines of 6, 10 and 20 Hz
 * plus noise, in microvolts), the last row is the timestamp; get_board_data returns what
 * accumulated since the last call at the board's rate.
 */
public class BoardShim {
    private final int m_iBoard;
    private boolean m_bPrepared = false;
    private long m_iStart = -1, m_iTaken = 0;
    private final Random m_oRandom = new Random();

    public BoardShim(int board_id, BrainFlowInputParams params) throws BrainFlowError {
        Channels(board_id);
        m_iBoard = board_id;
    }

    /** Channel count by board: synthetic, Ganglion, Cyton and Cyton with Daisy. */
    private static int Channels(int iBoard) throws BrainFlowError {
        switch (iBoard) {
            case -1: return 8;
            case 4: return 4;
            case 5: return 8;
            case 6: return 16;
            default: throw new BrainFlowError("unsupported board", 7);
        }
    }

    public static int get_sampling_rate(int board_id) throws BrainFlowError {
        return new int[]{250, 200, 250, 125}[Index(board_id)];
    }

    private static int Index(int iBoard) throws BrainFlowError {
        Channels(iBoard);
        return iBoard < 0 ? 0 : iBoard - 3;
    }

    public static int[] get_eeg_channels(int board_id) throws BrainFlowError {
        int[] ai = new int[Channels(board_id)];
        for (int i = 0; i < ai.length; i++) ai[i] = i + 1;
        return ai;
    }

    public static int[] get_emg_channels(int board_id) throws BrainFlowError {
        return get_eeg_channels(board_id);
    }

    public static int[] get_ecg_channels(int board_id) throws BrainFlowError {
        return get_eeg_channels(board_id);
    }

    public void prepare_session() throws BrainFlowError {
        if (m_bPrepared) throw new BrainFlowError("session already prepared", 18);
        m_bPrepared = true;
    }

    public void start_stream() throws BrainFlowError {
        if (!m_bPrepared) throw new BrainFlowError("session not prepared", 15);
        m_iStart = System.nanoTime();
        m_iTaken = 0;
    }

    /**
     * Samples are made up from the time since start_stream, unlike BrainFlow, which returns what
     * the board streamed into its buffer.
     */
    public synchronized double[][] get_board_data() throws BrainFlowError {
        if (!m_bPrepared) throw new BrainFlowError("session not prepared", 15);
        int iRate = get_sampling_rate(m_iBoard), iChannels = Channels(m_iBoard);
        long iDue = m_iStart < 0 ? m_iTaken : (System.nanoTime() - m_iStart) * iRate / 1000000000L;
        int n = (int) (iDue - m_iTaken);
        double[][] aaf = new double[iChannels + 2][n];
        for (int i = 0; i < n; i++, m_iTaken++) {
            double t = (double) m_iTaken / iRate;
            aaf[0][i] = m_iTaken % 256;
            for (int c = 1; c <= iChannels; c++) {
                aaf[c][i] = 40 * Math.sin(2 * Math.PI * 10 * t + c) + 20 * Math.sin(2 * Math.PI * 6 * t)
                        + 10 * Math.sin(2 * Math.PI * 20 * t + c) + 2 * m_oRandom.nextGaussian();
            }
            aaf[iChannels + 1][i] = t;
        }
        return aaf;
    }

    public void release_session() throws BrainFlowError {
        if (!m_bPrepared) throw new BrainFlowError("session not prepared", 15);
        m_bPrepared = false;
        m_iStart = -1;
    }
}
