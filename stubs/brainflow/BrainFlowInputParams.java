// Stand-in for the BrainFlow Java binding, which no registry serves: simulated boards, nothing is contacted.
package brainflow;

public class BrainFlowInputParams {
    public String ip_address = "";
    public int ip_port = 0;
}
