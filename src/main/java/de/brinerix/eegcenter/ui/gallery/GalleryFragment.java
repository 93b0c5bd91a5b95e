/*
 * Builds the gallery list from the wav files in BciFile's base folder, one sorted row per
 * recording name. A click hands that name to the activity's shared BciFile. If it opens, the file
 * becomes the current device and is started.
 */
package de.brinerix.eegcenter.ui.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProviders;

import de.brinerix.eegcenter.BciFile;
import de.brinerix.eegcenter.FragmentRobo;
import de.brinerix.eegcenter.MainActivity;
import de.brinerix.eegcenter.R;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Lists the recordings in the EegCenter folder; a click plays one back as the current device.
 */
public class GalleryFragment extends FragmentRobo implements AdapterView.OnItemClickListener {

    private GalleryViewModel galleryViewModel;
    private MainActivity m_rMain = null;
    private ArrayAdapter<String> m_aAdapterRecorded;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        galleryViewModel = ViewModelProviders.of(this).get(GalleryViewModel.class);
        // The layout's root view is itself the ListView.
        ListView rRoot = (ListView) inflater.inflate(R.layout.fragment_gallery, container, false);
        m_rMain = (MainActivity) inflater.getContext();
        setRetainInstance(true);
        // A "_bands" wav belongs to the recording of the same name, so each recording is one row.
        TreeSet<String> asRecorded = new TreeSet<>();
        for (String s : BciFile.getFileBase().list()) {
            if (s.endsWith(".wav")) {
                // Strips a trailing ".wav" or "_bands.wav", so "rec.wav" and "rec_bands.wav" both
                // become "rec". The TreeSet then drops the duplicate and keeps the names in string
                // order.
                asRecorded.add(s.replaceFirst("(_bands)?\\.wav$", ""));
            }
        }
        m_aAdapterRecorded = new ArrayAdapter<>(m_rMain, R.layout.listrecorded, new ArrayList<>(asRecorded));
        rRoot.setAdapter(m_aAdapterRecorded);
        rRoot.setOnItemClickListener(this);
        m_rMain.m_rFragment = this;
        return rRoot;
    }

    @Override
    public void onItemClick(AdapterView<?> rParent, View rView, int iPosition, long lId) {
        BciFile oFile = m_rMain.m_oFile;
        // The row text is the name without extension. Only when Init returns true is the file made
        // current and started; otherwise the current device stays as it was.
        if (oFile.Init(m_aAdapterRecorded.getItem(iPosition))) {
            m_rMain.SetBci(oFile);
            oFile.StartDevice();
        }
    }
}
