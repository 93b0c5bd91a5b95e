/*
 * Controls the screen for a Muse headband. onCreateView inflates the layout, picks up any
 * registered "Muse" interface, fills the mode spinner with two sample-rate presets and copies the
 * stored preset into it. Refresh creates and initializes a BciMuse when none is registered, gives
 * it a fresh spinner adapter and restarts discovery. museListChanged then refills that adapter
 * from the manager's list. Connect saves the preset and starts the selected headband, or stops the
 * running BCI. UpdateData renders the newest EEG sample, plus optional band powers and
 * accelerometer values, into one text view.
 */
package de.brinerix.eegcenter.ui.muse;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.choosemuse.libmuse.Muse;

import de.brinerix.eegcenter.BciMuse;
import de.brinerix.eegcenter.FragmentRobo;
import de.brinerix.eegcenter.MainActivity;
import de.brinerix.eegcenter.R;

import java.util.ArrayList;

public class MuseFragment extends FragmentRobo implements View.OnClickListener {

    private MuseViewModel museViewModel;

    private View           m_rRoot    = null;
    private MainActivity   m_rMain    = null;
    private BciMuse        m_rMuse    = null;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        museViewModel = ViewModelProviders.of(this).get(MuseViewModel.class);
        m_rRoot = inflater.inflate(R.layout.fragment_muse, container, false);
        m_rMain = (MainActivity) inflater.getContext();
        m_rMuse = (BciMuse)m_rMain.GetBci().GetIfName("Muse");
        setRetainInstance(true);
        m_rRoot.findViewById(R.id.MuseBtRefresh).setOnClickListener(this);
        m_rRoot.findViewById(R.id.MuseBtConnect).setOnClickListener(this);
        m_rRoot.findViewById(R.id.MuseBtToggle).setOnClickListener(this);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(m_rMain, android.R.layout.simple_spinner_item);
        spinnerAdapter.add("samples: 220 Hz");
        spinnerAdapter.add("samples: 500 Hz");
        Spinner spPreset = m_rRoot.findViewById(R.id.MuseSpMode);
        spPreset.setAdapter(spinnerAdapter);
        // With no Muse yet, UpdateForm returns false and the form defaults to index 1, the 500 Hz
        // entry; otherwise the stored m_iPreset is shown.
        if (!UpdateForm(true)){
            spPreset.setSelection(1);
        }
        m_rMain.m_rFragment = this;
        return m_rRoot;
    }


    // out == true: copy the stored preset into the form, otherwise store the form's selection
    private boolean UpdateForm(boolean out) {

        // Without a BciMuse the form is left untouched and false tells the caller nothing was
        // copied.
        if (m_rMuse == null) {
            return false;
        }
        Spinner spPreset = m_rRoot.findViewById(R.id.MuseSpMode);
        if (out) {
            spPreset.setSelection(m_rMuse.m_iPreset);
        }
        else {
            // The stored value is the spinner position: 0 for the 220 Hz entry, 1 for 500 Hz, in
            // the order added in onCreateView.
            m_rMuse.m_iPreset = spPreset.getSelectedItemPosition();
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UpdateUI();
    }

    @Override
    public void onPause() {
        // Saving on pause lets a recreated view restore the selection through UpdateForm(true).
        UpdateForm(false);
        super.onPause();
    }

    private TextView GetTV(int id){
        return m_rRoot.findViewById(id);
    }
    private Button  GetB(int id){
        return m_rRoot.findViewById(id);
    }
    private CheckBox  GetCB(int id){
        return m_rRoot.findViewById(id);
    }
    private RadioButton  GetRB(int id){
        return m_rRoot.findViewById(id);
    }
    private RadioGroup  GetRG(int id){
        return m_rRoot.findViewById(id);
    }
    private EditText  GetET(int id){
        return m_rRoot.findViewById(id);
    }

    /**
     * Parses the field as a decimal int: "12" gives 12, while empty or non-numeric text is logged
     * and yields 0.
     */
    private int GetInt(int id) {
        String sText = GetET(id).getText().toString();
        try {
            return Integer.parseInt(sText);
        }
        catch (NumberFormatException e){
            Log.i("Getint" + sText, e.getMessage());
        }
        return 0;
    }

    public void UpdateUI() {

        Log.i("Muse.UpdateUI", "m_bStarted:" + (m_rMuse == null ? "null" : m_rMuse.m_bStarted));
        // Unlike the Melon screen, this checks the inflated root rather than the activity for the
        // FragmentMuse view.
        if (m_rRoot.findViewById(R.id.FragmentMuse) == null) {
            return;
        }
        if (m_rMuse != null) {
            GetB(R.id.MuseBtConnect).setText(m_rMuse.m_bStarted ? "Disconnect" : "Connect");
            GetTV(R.id.MuseTvStatus).setText(m_rMuse.m_sStatus);
        }
        Button btPause = m_rRoot.findViewById(R.id.MuseBtToggle);
        // The toggle button is disabled on every call; only its label tracks the Muse state.
        btPause.setEnabled(false);
        btPause.setText(m_rMuse == null ? "no Muse" : m_rMuse.m_bStarted ? "Pause Muse" : "Resume Muse");
    }

    @Override
    public void UpdateData() {
        if (m_rMuse == null){
            return;
        }
        // The modulo wraps the read index, so when m_iEeg is the last slot this reads slot 0.
        double[] adData = m_rMain.m_aEeg[(m_rMain.m_iEeg+1) % MainActivity.EEG_SIZE];
        String sData = "";
        // One column per channel reported by the Muse, each six wide with one decimal.
        for (int i = 0; i < m_rMuse.m_iChannels; i++) {
            sData += String.format(" %6.1f", adData[i]);
        }
        if (m_rMuse.m_bWaveData) {
            // Reads one slot behind m_iMuseBandPos; adding MUSE_BAND_SIZE before the modulo keeps
            // the index non-negative, so position 0 yields the last slot.
            double[][] aadBand = m_rMain.m_aMuseBand[(m_rMain.m_iMuseBandPos + MainActivity.MUSE_BAND_SIZE - 1) % MainActivity.MUSE_BAND_SIZE];
            sData += "\n\nT7  = ear left\nAF3 = forehead left\nAF4 = forehad right\nT8  = ear right\nband  T7   AF3   AF4   T8";
            // Five band rows, each labelled from m_asBand, with one column per activity channel
            // scaled by 100, so 0.123 prints as " 12.3".
            for (int iBand = 0; iBand < 5; iBand++) {
                sData += "\n" + m_rMuse.m_asBand[iBand];
                for (int iDim = 0; iDim < m_rMain.Channels(); iDim++) {
                    sData += String.format(" %4.1f", aadBand[iBand][iDim] * 100);
                }
            }
        }
        if (m_rMuse.m_bAccel) {
            sData += "\n\naccel: ";

            for (int iDim = 0; iDim < 3; iDim++) {
                sData += String.format(" %6.1f", m_rMuse.m_afAccel[iDim]);
            }
        }
        GetTV(R.id.MuseTvData).setText(sData);
    }

    @Override
    public void onClick(View src) {

        // Looked up on each click because the Connect branch reads its selection and the Refresh
        // branch replaces its adapter.
        Spinner mySpinner = m_rRoot.findViewById(R.id.muses_spinner);

        switch (src.getId()) {
            case R.id.MuseBtConnect:
                // Connect does nothing until Refresh has created a BciMuse, and it also skips
                // UpdateUI.
                if (m_rMuse == null) {
                    return;
                }
                if (m_rMain.GetBci().m_bStarted) {
                    m_rMain.GetBci().StopDevice();
                }
                else {
                    // Stores the chosen rate into m_iPreset, then starts the headband at its
                    // position in muses_spinner.
                    UpdateForm(false);
                    m_rMuse.StartDevice(mySpinner.getSelectedItemPosition());
                }
                break;
            case R.id.MuseBtRefresh:
                // The user has pressed the "Refresh" button.
                // Start listening for nearby or paired Muse headbands. We call stopListening
                // first to make sure startListening will clear the list of headbands and start fresh.
                if (m_rMain.GetBci().GetIfName("Muse") == null){
                    m_rMain.SetBci(m_rMuse = new BciMuse(m_rMain));
                    m_rMuse.Init(this);
                }
                // A new adapter on each refresh drops all previously listed headbands from the
                // spinner.
                m_rMuse.spinnerAdapter = new ArrayAdapter<>(m_rMain, android.R.layout.simple_spinner_item);
                mySpinner.setAdapter(m_rMuse.spinnerAdapter);
                m_rMuse.manager.stopListening();
                m_rMuse.manager.startListening();
                break;
            default:
                return;
        }
        UpdateUI();
    }

    public void museListChanged() {

        // m_rMuse is used without a null check, so this relies on Refresh having created it first.
        final ArrayList<Muse> list = m_rMuse.manager.getMuses();
        m_rMuse.spinnerAdapter.clear();

        for (Muse m : list) {
            // Name and MAC address are joined with no separator. Because the adapter is cleared
            // and refilled in list order, spinner position i matches list index i, the value
            // Connect passes on.
            String id = m.getName().concat(m.getMacAddress());
            m_rMuse.spinnerAdapter.add(id);
        }

    }
}
