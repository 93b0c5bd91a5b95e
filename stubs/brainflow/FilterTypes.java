// Stand-in for the BrainFlow Java binding, which no registry serves: simulated boards, nothing is contacted.
package brainflow;

public enum FilterTypes {
    BUTTERWORTH, CHEBYSHEV_TYPE_1, BESSEL;

    public int get_code() {
        return ordinal();
    }
}
