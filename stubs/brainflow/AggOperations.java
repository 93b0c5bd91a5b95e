// Stand-in for the BrainFlow Java binding, which no registry serves: simulated boards, nothing is contacted.
package brainflow;

public enum AggOperations {
    MEAN, MEDIAN, EACH;

    public int get_code() {
        return ordinal();
    }
}
