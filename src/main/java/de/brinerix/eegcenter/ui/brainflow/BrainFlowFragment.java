/*
 * Shows a BrainFlow connection screen with a spinner of four board types, IP and port fields and
 * one connect button. onClick creates and installs a BciBrainFlow in the activity when none is
 * present, then either stops the running device or starts one with the board id mapped from the
 * spinner position. UpdateUI relabels the button from the activity's started flag, while
 * UpdateData and UpdateBands write channel values or band percentages into the same text view.
 * onCreateView sets m_rRoot and m_rMain, which the helpers and handlers rely on.
 */
package de.brinerix.eegcenter.ui.brainflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import de.brinerix.eegcenter.BciBrainFlow;
import de.brinerix.eegcenter.FragmentRobo;
import de.brinerix.eegcenter.MainActivity;
import de.brinerix.eegcenter.R;

public class BrainFlowFragment extends FragmentRobo implements View.OnClickListener
{

    private BrainFlowViewModel brainFlowViewModel;
    private View m_rRoot = null;
    private MainActivity m_rMain = null;
    private ArrayAdapter <String> m_asBci;
    private BciBrainFlow m_rBrainFlow = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        brainFlowViewModel = ViewModelProviders.of(this).get(BrainFlowViewModel.class);
        m_rRoot = inflater.inflate(R.layout.fragment_brainflow, container, false);
        m_rMain = (MainActivity) inflater.getContext();
        // Keeps this fragment instance across configuration changes, so its fields survive a
        // recreated activity.
        setRetainInstance(true);
        GetB(R.id.btBrainFlowConnect).setOnClickListener(this);
        // Entry order must match the aBoards table in onClick, because the selected position
        // indexes that table directly.
        m_asBci = new ArrayAdapter <String>(m_rMain, android.R.layout.simple_spinner_item);
        m_asBci.add("Synthetic");
        m_asBci.add("Ganglion WIFI");
        m_asBci.add("Cyton WIFI");
        m_asBci.add("Cyton Daisy WIFI");
        Spinner rSp = m_rRoot.findViewById(R.id.BrainFlowSpBci);
        rSp.setAdapter(m_asBci);
        rSp.setSelection(0);
        // The cast requires that whatever is returned for "BrainFlow" is a BciBrainFlow or null; a
        // null leaves the button reading "Connect".
        m_rBrainFlow = (BciBrainFlow) m_rMain.GetBci().GetIfName("BrainFlow");
        m_rMain.m_rFragment = this;
        // Deferred to the view's queue so UpdateUI runs after onCreateView returns; before the
        // layout is in the activity, UpdateUI's lookup fails and it returns without changing
        // anything.
        m_rRoot.post(new Runnable() { @Override public void run() { UpdateUI(); } });
        return m_rRoot;
    }

    /**
     * Each helper searches only this fragment's inflated root, with the return type inferred from
     * the declared result.
     */
    private TextView GetTV (int Id) { return m_rRoot.findViewById(Id); }
    private EditText GetET (int Id) { return m_rRoot.findViewById(Id); }
    private SeekBar GetSB (int Id) { return m_rRoot.findViewById(Id); }
    private CheckBox GetCB (int Id) { return m_rRoot.findViewById(Id); }
    private RadioButton GetRB (int Id) { return m_rRoot.findViewById(Id); }
    private Button GetB (int Id) { return m_rRoot.findViewById(Id); }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void UpdateUI()
    {
        // Returns early whenever the activity does not contain FragmentBrainFlow, so calls
        // arriving while another screen is shown do nothing.
        if(m_rMain.findViewById(R.id.FragmentBrainFlow) == null) return;
        GetB(R.id.btBrainFlowConnect).setText((m_rBrainFlow == null || !m_rMain.GetBci().m_bStarted) ? "Connect" : "Disconnect");
    }

    @Override
    public void UpdateData()
    {
        String s = "eeg max 8 channels:\n";
        int i;

        for(i = 0; i < m_rBrainFlow.m_iChannels; i++)
        {
            // Reads the slot after m_iEeg in the activity's sample ring, wrapping to 0 when m_iEeg
            // is the last index.
            s += String.format(" %6.1f", m_rMain.m_aEeg[(m_rMain.m_iEeg + 1) % MainActivity.EEG_SIZE][i]);
            // Breaks the line after every fourth value, i.e. after i = 3 and i = 7.
            if(i % 4 == 3) s += "\n";
        }
        GetTV(R.id.tvBrainFlowBands).setText(s);
    }

    public void UpdateBands(double [][] aBands)
    {
        // Builds a header and then five band rows, each with one value per channel scaled by 100
        // and printed to one decimal, so 0.123 shows as " 12.3".
        String s = "AF3 = forehead left\nT7  = ear left\nPz  = top\nT8  = ear right\nAF4 = forehad right\nband  AF3   T7   Pz   T8   AF4";
        String aBandName [] = { "delta", "alpha", "beta0", "beta1", "gamma"};
        int i,j;
        for(i = 0; i < 5; i++)
        {
            s += "\n" + aBandName[i];
            // aBands needs five rows and at least Channels() columns.
            for(j = 0; j < m_rMain.Channels(); j++) s += String.format(" %4.1f", aBands[i][j]*100.0);
        }
        GetTV(R.id.tvBrainFlowBands).setText(s);
    }

    @Override
    public void onClick(View rView)
    {
        int iId = rView.getId(), iPos, iBoard;
        Spinner rSp;
        String sIP;
        // BrainFlow board ids for the spinner entries: synthetic, Ganglion WIFI, Cyton WIFI, Cyton Daisy WIFI
        int aBoards [] = { -1, 4, 5, 6 };
        switch (iId)
        {
        case R.id.btBrainFlowConnect:
            // A BciBrainFlow is created only when none is active, so a second press stops the
            // running one.
            if(m_rMain.GetBci().GetIfName("BrainFlow") == null) m_rMain.SetBci((m_rBrainFlow = new BciBrainFlow(m_rMain)));
            // Stopping goes through the activity's current BCI, not m_rBrainFlow.
            if(m_rMain.GetBci().m_bStarted) m_rMain.GetBci().StopDevice();
            else
            {
                rSp = m_rMain.findViewById(R.id.BrainFlowSpBci);
                iPos = rSp.getSelectedItemPosition();
                iBoard = aBoards[iPos];
                sIP = GetET(R.id.BrainFlowEtIP).getText().toString();
                // iPos is reused to hold the port; if the port field is not a valid integer, it
                // stays 0.
                iPos = 0;
                try { iPos = Integer.parseInt(GetET(R.id.BrainFlowEtPort).getText().toString()); } catch(NumberFormatException e) {}
                m_rBrainFlow.StartDevice(iBoard, sIP, iPos, "EEG");
            }
            // Refreshes the button label to reflect the new started state.
            UpdateUI();
            break;
        }
    }
}
