// Stand-in for the BrainFlow Java binding, which no registry serves: simulated boards, nothing is contacted.
package brainflow;

public class BrainFlowError extends Exception {
    public final int exit_code;

    public BrainFlowError(String sMessage, int iExitCode) {
        super(sMessage + ": " + iExitCode);
        exit_code = iExitCode;
    }
}
