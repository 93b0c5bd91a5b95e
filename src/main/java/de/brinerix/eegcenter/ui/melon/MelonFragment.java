/*
 * Runs the screen for a Melon EEG device. onCreateView inflates the layout, looks up any "Melon"
 * interface already registered with the activity's BCI holder, and stores itself as the activity's
 * m_rFragment. The connect button creates a BciMelon if none is registered, then starts or stops
 * whatever BCI the activity holds, and relabels itself through UpdateUI. UpdateData reads
 * MainActivity's shared EEG ring buffer m_aEeg, one slot past m_iEeg, and shows two values.
 */
package de.brinerix.eegcenter.ui.melon;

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

import de.brinerix.eegcenter.BciMelon;
import de.brinerix.eegcenter.FragmentRobo;
import de.brinerix.eegcenter.MainActivity;
import de.brinerix.eegcenter.R;

public class MelonFragment extends FragmentRobo implements View.OnClickListener {

    private MelonViewModel melonViewModel;

    private View           m_rRoot    = null;
    private MainActivity   m_rMain    = null;
    /**
     * Stays null until a Melon interface exists: it is filled at view creation if one is
     * registered, otherwise on the first connect press.
     */
    private BciMelon       m_rMelon    = null;

    /**
     * Attached to melons_spinner in onCreateView; this class never adds entries to it.
     */
    private ArrayAdapter<String> spinnerAdapter;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        melonViewModel = ViewModelProviders.of(this).get(MelonViewModel.class);
        m_rRoot = inflater.inflate(R.layout.fragment_melon, container, false);
        m_rMain = (MainActivity) inflater.getContext();
        // The cast is applied directly to GetIfName's result, so a null there leaves m_rMelon
        // null.
        m_rMelon = (BciMelon) m_rMain.GetBci().GetIfName("Melon");
        // Keeps this fragment instance across configuration changes, so the fields above survive a
        // rotation.
        setRetainInstance(true);
        GetB(R.id.btMelonConnect).setOnClickListener(this);
        spinnerAdapter = new ArrayAdapter<>(m_rMain, android.R.layout.simple_spinner_item);
        ((Spinner) m_rRoot.findViewById(R.id.melons_spinner)).setAdapter(spinnerAdapter);
        // Each fragment created this way overwrites the activity's previous m_rFragment.
        m_rMain.m_rFragment = this;
        return m_rRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        UpdateUI();
    }

    private TextView GetTV(int id){
        return m_rRoot.findViewById(id);
    }
    private EditText  GetET(int id){
        return m_rRoot.findViewById(id);
    }
    private SeekBar  GetSB(int id){
        return m_rRoot.findViewById(id);
    }
    private CheckBox  GetCB(int id){
        return m_rRoot.findViewById(id);
    }
    private RadioButton  GetRB(int id){
        return m_rRoot.findViewById(id);
    }
    private Button  GetB(int id){
        return m_rRoot.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void UpdateUI() {

        // Returns when the activity's hierarchy has no FragmentMelon view, so button lookups below
        // are not attempted on a detached layout.
        if (m_rMain.findViewById(R.id.FragmentMelon) == null) {
            return;
        }
        // The started flag comes from the activity's current BCI, not from m_rMelon, so the label
        // shows "Disconnect" only if both a Melon exists and that BCI is running.
        GetB(R.id.btMelonConnect).setText(m_rMelon != null && m_rMain.GetBci().m_bStarted ? "Disconnect" : "Connect");
    }

    public void UpdateData() {
        // Shows the newest sample, one past m_iEeg; only the first two values are displayed.
        double[] adPow = m_rMain.m_aEeg[(m_rMain.m_iEeg + 1) % MainActivity.EEG_SIZE];
        // "%6.2f" pads to width 6 with two decimals, so 3.14159 becomes "  3.14"; String.format
        // uses the default locale, so the decimal separator can be a comma.
        GetTV(R.id.tvMelonEeg1).setText(String.format("%6.2f", adPow[0]));
        GetTV(R.id.tvMelonEeg2).setText(String.format("%6.2f", adPow[1]));
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btMelonConnect:
                // A BciMelon is created only when none is active, so a second press stops the
                // running one.
                if (m_rMain.GetBci().GetIfName("Melon") == null) {
                    // The assignment updates both the activity's BCI and this fragment's m_rMelon
                    // in one step.
                    m_rMain.SetBci(m_rMelon = new BciMelon(m_rMain));
                }
                // Toggles whichever BCI the activity now holds; right after a creation above, that
                // is the new BciMelon.
                if (m_rMain.GetBci().m_bStarted) {
                    m_rMain.GetBci().StopDevice();
                }
                else {
                    m_rMain.GetBci().StartDevice();
                }
                break;
            default:
                // Clicks from other views leave the button label untouched.
                return;
        }
        UpdateUI();
    }
}
