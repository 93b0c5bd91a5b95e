// Stand-in for the BrainFlow Java binding, which no registry serves: simulated boards, nothing is contacted.
package brainflow;

import java.util.Arrays;

import uk.me.berndporr.iirj.Butterworth;

/** Filters in place with iirj's Butterworth filters; downsampling takes the mean or median of each period. */
public class DataFilter {
    public static void perform_bandstop(double[] data, int sampling_rate, double center_freq, double band_width,
                                        int order, int filter_type, double ripple) throws BrainFlowError {
        Butterworth o = Check(sampling_rate, center_freq, band_width, order, filter_type);
        o.bandStop(order, sampling_rate, center_freq, band_width);
        for (int i = 0; i < data.length; i++) data[i] = o.filter(data[i]);
    }

    public static void perform_bandpass(double[] data, int sampling_rate, double center_freq, double band_width,
                                        int order, int filter_type, double ripple) throws BrainFlowError {
        Butterworth o = Check(sampling_rate, center_freq, band_width, order, filter_type);
        o.bandPass(order, sampling_rate, center_freq, band_width);
        for (int i = 0; i < data.length; i++) data[i] = o.filter(data[i]);
    }

    private static Butterworth Check(int iRate, double fCenter, double fWidth, int iOrder, int iType) throws BrainFlowError {
        // Every filter type other than Butterworth is rejected here, unlike BrainFlow, which also
        // offers Chebyshev and Bessel filters.
        if (iType != FilterTypes.BUTTERWORTH.get_code()) throw new BrainFlowError("unsupported filter type", 13);
        if (iRate <= 0 || iOrder < 1 || fWidth <= 0 || fCenter - fWidth / 2 <= 0 || fCenter + fWidth / 2 >= iRate / 2.0) {
            throw new BrainFlowError("invalid filter arguments", 13);
        }
        return new Butterworth();
    }

    public static double[] perform_downsampling(double[] data, int period, int agg_operation) throws BrainFlowError {
        if (period <= 0) throw new BrainFlowError("invalid period", 13);
        double[] af = new double[data.length / period];
        for (int i = 0; i < af.length; i++) {
            double[] afPart = Arrays.copyOfRange(data, i * period, (i + 1) * period);
            if (agg_operation == AggOperations.MEDIAN.get_code()) {
                Arrays.sort(afPart);
                af[i] = period % 2 == 1 ? afPart[period / 2] : (afPart[period / 2 - 1] + afPart[period / 2]) / 2;
            } else {
                // EACH falls into this mean branch, unlike BrainFlow, where EACH keeps single
                // samples instead of averaging them.
                af[i] = Arrays.stream(afPart).average().orElse(0);
            }
        }
        return af;
    }
}
