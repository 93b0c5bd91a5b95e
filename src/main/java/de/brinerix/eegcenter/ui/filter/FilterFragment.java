/*
 * Binds a form to the stored settings entry of the device that MainActivity reports as current. On
 * view creation, the entry's FFT window, relative flag, band-pass flag and range, and notch centre
 * and width are written into the fields. On pause they are read back, saved through the shared
 * settings object and reloaded into the device. Every read and write goes through findViewById on
 * the root inflated in onCreateView, so UpdateForm needs that root to exist.
 */
package de.brinerix.eegcenter.ui.filter;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProviders;

import de.brinerix.eegcenter.FragmentRobo;
import de.brinerix.eegcenter.MainActivity;
import de.brinerix.eegcenter.R;
import de.brinerix.eegcenter.Settings;

/**
 * Form for the current device's FFT window, relative mode, band-pass and notch; the values are
 * saved and reloaded into the device when the screen pauses.
 */
public class FilterFragment extends FragmentRobo {

    private FilterViewModel filterViewModel;
    private View m_rRoot = null;
    private MainActivity m_rMain = null;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        filterViewModel = ViewModelProviders.of(this).get(FilterViewModel.class);
        m_rRoot = inflater.inflate(R.layout.fragment_filter, container, false);
        m_rMain = (MainActivity) inflater.getContext();
        setRetainInstance(true);
        UpdateForm(true);
        // The gallery screen also writes itself into this activity field, so the field names
        // whichever of these screens was created last.
        m_rMain.m_rFragment = this;
        return m_rRoot;
    }

    @Override
    public void onPause() {
        // Storing happens on pause, so leaving this screen (FilterTest goes to home) is what
        // writes the form to settings.json.
        UpdateForm(false);
        super.onPause();
    }

    // bFirst: fill the form from the device's settings, otherwise store, save and reload them
    private boolean UpdateForm(boolean bFirst) {
        Settings.Bci o = MainActivity.m_oSettings.GetBci(m_rMain.GetBci());
        if (bFirst) {
            // FFT seconds is a double and shows as e.g. "2.0". The four band fields are stored as
            // whole numbers, so a centre of 50 shows as "50".
            GetET(R.id.FilterEtFftSeconds).setText(String.valueOf(o.m_fFftSeconds));
            GetCB(R.id.FilterCbRelative).setChecked(o.m_bRlative);
            GetCB(R.id.FilterCbBandPass).setChecked(o.m_bBandPass);
            GetET(R.id.FilterEtBandPassFrom).setText(String.valueOf(o.m_fBandPassFrom));
            GetET(R.id.FilterEtBandPassTo).setText(String.valueOf(o.m_fBandPassTo));
            GetET(R.id.FilterEtBandStopCenter).setText(String.valueOf(o.m_fBandStopCenter));
            GetET(R.id.FilterEtBandStopWidth).setText(String.valueOf(o.m_fBandStopWidth));
        }
        else {
            o.m_fFftSeconds = GetDouble(R.id.FilterEtFftSeconds);
            o.m_bRlative = GetCB(R.id.FilterCbRelative).isChecked();
            o.m_bBandPass = GetCB(R.id.FilterCbBandPass).isChecked();
            // The band fields are truncated to whole numbers, so 49.9 is stored as 49.
            o.m_fBandPassFrom = (int) GetDouble(R.id.FilterEtBandPassFrom);
            o.m_fBandPassTo = (int) GetDouble(R.id.FilterEtBandPassTo);
            o.m_fBandStopCenter = (int) GetDouble(R.id.FilterEtBandStopCenter);
            o.m_fBandStopWidth = (int) GetDouble(R.id.FilterEtBandStopWidth);
            // The file is written first and the current device is then reloaded, so both the file
            // and the device take up the new values.
            MainActivity.m_oSettings.Save();
            MainActivity.m_oSettings.ReloadBci(m_rMain.GetBci());
        }
        return true;
    }

    private EditText GetET(int id) {
        return m_rRoot.findViewById(id);
    }

    private CheckBox GetCB(int id) {
        return m_rRoot.findViewById(id);
    }

    /**
     * Returns 0 for empty or unparsable text after logging it. A cleared notch centre therefore
     * stores 0, which FilterTest shows leaves the signal unfiltered.
     */
    private double GetDouble(int id) {
        String sText = GetET(id).getText().toString();
        try {
            return Double.parseDouble(sText);
        }
        catch (NumberFormatException e) {
            Log.i("GetDouble" + sText, e.getMessage());
        }
        return 0;
    }
}
