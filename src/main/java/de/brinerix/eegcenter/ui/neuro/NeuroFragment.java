/*
 * Lets the user edit a neuro-feedback session: a list of sections, each with a name, a number of
 * minutes and one level per channel and band (five bands). onCreateView wires every control and
 * loads three sources. The templates come from a file named "templates" and get defaults when none
 * load. The working session m_oNF is cloned from the main activity's current feedback. Saved
 * sessions are the JSON files found by UpdateListDisc. Every edit lands in m_oSection, the section
 * shown in the editor, which buttons then copy into the session or the templates. UpdateGraph
 * redraws the working session and the checked saved sessions as bars, and dragging on that graph
 * changes single levels.
 */
package de.brinerix.eegcenter.ui.neuro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import de.brinerix.eegcenter.Bci;
import de.brinerix.eegcenter.FragmentRobo;
import de.brinerix.eegcenter.MainActivity;
import de.brinerix.eegcenter.NeuroFeedback;
import de.brinerix.eegcenter.NeuroFeedback.SectionNF;
import de.brinerix.eegcenter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A retained fragment that listens to its own buttons, check boxes, radio buttons and seek bars;
 * onClick and onProgressChanged dispatch by view id or by seek bar identity.
 */
public class NeuroFragment extends FragmentRobo implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /** The (MVVM-Pattern) neuroViewModel related with this Fragment */
    private NeuroViewModel neuroViewModel;

    /** The one NF-graph */
    private ImageView m_ivBands;

    /** The Views to set checked/shown/hidden */
    private CheckBox[] m_acbChannel;

    /** the vertical seekbars to adjust the levels */
    private SeekBar[] m_asbBand = {null,null,null,null,null};

    /** the 5 buttons to select delta..gamma */
    private RadioButton[] m_arbBand;

    /** the Listview for NF templates */
    private ListView m_lvTmpl;

    /** the Listview for NF-disc sessions */
    private ListView m_lvDisc;

    /** the Listview for the sections of the current neuro-feedback */
    private ListView m_lvSections;

    /** the SeekBar for Minutes */
    private SeekBar m_sbMinutes;

    /** 5 textviews for the band level percent values */
    private TextView[] m_atvBand = {null,null,null,null,null};

    /**
     * Chooses the editing mode. When true, UpdateSeekbars only redraws the graph and
     * UpdateEditSection skips copying seek bar levels, so levels change only by dragging on the
     * graph.
     */
    private boolean m_bGraph = true;

    /** Canvas on the bitmap shown by m_ivBands */
    private Canvas m_cBands;

    /**
     * The hosting activity, taken from the inflater's context in onCreateView; every update method
     * depends on it.
     */
    private MainActivity m_rMain = null;

    /**
     * Runs the 2 s timeout that clears m_iTouchDownTimeBands after a touch-down; ACTION_UP removes
     * every pending callback.
     */
    private final Handler handler = new Handler();

    /**
     * Time of the last touch-down on the graph in ms. It is 0 when no press is running, when the
     * press timed out, or when a drag moved too far.
     */
    private long m_iTouchDownTimeBands = 0;

    /** This is the position in relative percentages 0..1, where the user pressed on band-image */
    private float[] m_aBandsDownPos = {0,0};

    /**
     * The inflated layout; all GetXX helpers search it, so they only work after onCreateView has
     * set it.
     */
    private View m_rRoot = null;

    /** The maximum of the whole graph, channels and bands of the selected discfiles */
    private double m_fMax = 0;

    /** Which channel section bar to modify */
    private int m_iChange = -1;

    /**
     * The working session shown in the section list and the graph. The "save" check box hands a
     * clone of it to the activity, and SaveNF writes it to a file.
     */
    private NeuroFeedback m_oNF;

    /**
     * The section in the editor. After a double tap in the section list it is the session's own
     * object, so edits change m_oNF directly. For a template it is whatever clone() returned.
     */
    private SectionNF m_oSection;

    /**
     * Channel count of the current Bci, read once in onCreateView; it bounds every channel loop
     * and the visible check boxes.
     */
    private int m_iChannels = 0;

    /**
     * Selected row in the section list, -1 when none; insert, add and delete all work relative to
     * it.
     */
    private int m_iSection = -1;

    /**
     * Selected template row. It starts at 0 and drops to -1 after the last template is deleted,
     * which the save and delete cases check for.
     */
    private int m_iTmpl = 0;

    /**
     * Row of the saved-session list last clicked, or the row whose name matches the name field
     * after a rescan; -1 when none.
     */
    private int m_iDisc = -1;

    /**
     * Every saved session that loaded, in the same order as the rows of m_aAdapterDisc, so a list
     * position indexes both.
     */
    private ArrayList<NeuroFeedback> m_aoDisc = new ArrayList<NeuroFeedback>();
    private ArrayList<NeuroFeedback> m_aoDiscSelected = new ArrayList<NeuroFeedback>();

    /**
     * Each mirrors whether its name field has focus. While true, the matching delete button only
     * closes the keyboard, and the section delete button reads "save".
     */
    private boolean m_bDiscSaveAs = false;
    private boolean m_bNeuroSaveAs = false;

    private long m_iTimeClickDisc = 0;
    /**
     * Time of the last tap in the section list; a second tap within 300 ms counts as a double tap.
     */
    private long m_iTimeClickSections = 0;

    /**
     * Each holds the display strings for one list view; rows map by position onto m_oTmpl,
     * m_aoDisc and the sections of m_oNF.
     */
    private ArrayAdapter<String> m_aAdapterTmpl;
    private ArrayAdapter<String> m_aAdapterDisc;
    private ArrayAdapter<String> m_aAdapterSections;

    /**
     * The template collection. Its sections are the templates themselves, listed in m_lvTmpl and
     * saved as a whole after each change.
     */
    NeuroFeedback m_oTmpl;

    /**
     * Builds and wires the whole UI. Order matters: the working session and templates must exist
     * before LoadEditSection sets m_oSection, and m_oSection must exist before UpdateSeekbars
     * reads its minutes. The first graph is drawn through post() because the image view has no
     * height until layout.
     */
    public View onCreateView(LayoutInflater rInflater, ViewGroup rContainer, Bundle rSavedInstanceState) {
        neuroViewModel = ViewModelProviders.of(this).get(NeuroViewModel.class);
        m_rRoot = rInflater.inflate(R.layout.fragment_neuro, rContainer, false);
        m_rMain = (MainActivity) rInflater.getContext();
        // Keeps this instance across configuration changes, so fields survive while views are
        // inflated anew; that is why m_cBands is reset below.
        setRetainInstance(true);

        Bci rBci = m_rMain.GetBci();

        m_iChannels = rBci.m_iChannels;

        GetB(R.id.NeuroCbYes).setOnClickListener(this);
        GetB(R.id.NeuroCbYes).setText(rBci.GetName()+": save");

        m_oTmpl = new NeuroFeedback("templates", rBci);
        // Falls back to three built-in sections when the file fails to load or holds none, so the
        // template list is filled whenever Load reports failure or no sections.
        if (! m_oTmpl.Load() || m_oTmpl.GetNumSections() == 0) {
            // Default templates for this bci:
            m_oTmpl.AddSection(new SectionNF("sleep",2), new int[] {11,10,50,20,9});
            m_oTmpl.AddSection(new SectionNF("think",2), new int[] {9,10,20,50,11});
            m_oTmpl.AddSection(new SectionNF("meditate",2), new int[] {9,10,11,20,50});
        }

        // Called before the clone below, so the fragment works on whatever feedback the activity
        // holds after this check.
        m_rMain.CheckNeuroFeedback(false);

        // Edits go to this copy; the activity's feedback changes only when the "save" check box is
        // clicked.
        m_oNF = m_rMain.m_oNeuroFeedback.clone();

        m_sbMinutes = GetSB(R.id.sbMinutes);
        m_sbMinutes.setOnSeekBarChangeListener(this);

        m_arbBand = new RadioButton[]{
                GetRB(R.id.NeuroRbB1),
                GetRB(R.id.NeuroRbB2),
                GetRB(R.id.NeuroRbB3),
                GetRB(R.id.NeuroRbB4),
                GetRB(R.id.NeuroRbB5)};
        for (int b = 0; b < m_arbBand.length; b++) {
            m_arbBand[b].setOnClickListener(this);
        }

        // Graph of the band levels:
        m_ivBands = m_rRoot.findViewById(R.id.NeuroIvGraph);
        // a retained fragment gets a new image view: its canvas is made anew
        m_cBands = null;
        // The click listener stays live because the touch listener below returns false at its end.
        // That lets the view's own touch handling, including clicks, still see the events.
        m_ivBands.setOnClickListener(this);

        // Maps vertical drags on the graph onto level changes. The horizontal down position picks
        // a channel and section slot, the checked band radio button picks the band, and the
        // vertical distance moved scales by m_fMax.
        m_ivBands.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View rView, MotionEvent rMotionEvent) {
                final long iTouchTime = System.currentTimeMillis();

                switch (rMotionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Store Time and position. and relative position:
                        m_iTouchDownTimeBands = iTouchTime;
                        final int iW = rView.getWidth();
                        final int iH = rView.getHeight();
                        m_aBandsDownPos[0] = rMotionEvent.getX() / iW;
                        m_aBandsDownPos[1] = rMotionEvent.getY() / iH;
                        final int iChannels = m_iChannels;
                        final int iSections = m_oNF.GetNumSections();

                        // Each channel gets an equal share of the width, split again into one slot
                        // per section. With 4 channels, 3 sections and a touch at 30 % width, fW
                        // is 1/12 and m_iChange becomes floor(3.6) = 3.
                        double fW = 1.0d / (iChannels * iSections);
                        m_iChange = (int) Math.floor(m_aBandsDownPos[0] / fW);

                        // After 2 s the press time is cleared unless ACTION_UP cancels this first.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (m_iTouchDownTimeBands > 0) {
                                    m_iTouchDownTimeBands = 0;
                                }
                            }
                        }, 2000);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // If drag too far, then kill search for long-click:
                        final int iWm = rView.getWidth();
                        final int iHm = rView.getHeight();
                        float fXm = rMotionEvent.getX() / iWm;
                        float fYm = rMotionEvent.getY() / iHm;
                        float fXDiff = fXm - m_aBandsDownPos[0];
                        float fYDiff = fYm - m_aBandsDownPos[1];
                        // Any move beyond 5 % of the width or 10 % of the height ends the
                        // long-press tracking.
                        if (Math.abs(fXDiff) > 0.05 || Math.abs(fYDiff) > 0.1) {
                            m_iTouchDownTimeBands = 0;
                        }

                        // Avoid touching two or more channels:
                        if (!(Math.abs(fXDiff) < 0.1)) {
                            // Once the finger is 10 % of the width from the last anchor, editing
                            // stops, so one drag cannot spill into a neighbouring slot.
                            return true;
                        }
                        // a feedback without sections has no level to drag
                        if (m_oNF.GetNumSections() == 0) {
                            return true;
                        }
                        int iBandEdit = GetBandEdit();
                        // Slot index splits back into section and channel by the section count:
                        // slot 3 with 3 sections gives section 0 of channel 1.
                        int iChange = m_iChange % m_oNF.GetNumSections();
                        int iChannel = m_iChange / m_oNF.GetNumSections();
                        SectionNF rSection = m_oNF.GetSection(iChange);

                        double fB = rSection.m_aafLevel[iChannel][iBandEdit];
                        // Moving up gives a negative fYDiff, which raises the level. With m_fMax
                        // 60, a drag up by 5 % of the height adds 3.
                        double fBNew = fB - m_fMax * fYDiff;
                        Log.i("fB:" + fB, "fBNew:" + fBNew);

                        // Changes under one level are dropped without moving the anchor, so slow
                        // drags build up until they reach a whole unit.
                        if (Math.abs(fBNew - fB) < 1) {
                            return true;
                        }
                        // Levels are kept within 0..100.
                        if (fBNew > 100) {
                            fBNew = 100;
                        } else if (fBNew < 0) {
                            fBNew = 0;
                        }
                        rSection.SetLevel(iChannel, iBandEdit, fBNew);
                        // The anchor moves only after an applied change, so the next change is
                        // measured from here.
                        m_aBandsDownPos[0] = fXm;
                        m_aBandsDownPos[1] = fYm;
                        // The list is rebuilt so its row text shows the new level.
                        UpdateListSections();
                        break;

                    case MotionEvent.ACTION_UP:
                        // Remove all pending Runnables of the handler:
                        handler.removeCallbacksAndMessages(null);

                        boolean bShort = (iTouchTime - m_iTouchDownTimeBands) < 200;
                        if (bShort) {
                            float fX = m_aBandsDownPos[0];
                            float fY = m_aBandsDownPos[1];
                        }
                        m_iTouchDownTimeBands = 0;
                        // -1 removes the grey slot highlight on the next redraw.
                        m_iChange = -1;
                        break;
                }
                // Every event that does not return early redraws, which keeps the highlight and
                // the dragged level current.
                UpdateGraph();
                return false;
            }
        });

        m_acbChannel = new CheckBox[]{
                GetCB(R.id.NeuroCbChannel1),
                GetCB(R.id.NeuroCbChannel2),
                GetCB(R.id.NeuroCbChannel3),
                GetCB(R.id.NeuroCbChannel4),
                GetCB(R.id.NeuroCbChannel5),
                GetCB(R.id.NeuroCbChannel6),
                GetCB(R.id.NeuroCbChannel7),
                GetCB(R.id.NeuroCbChannel8)};
        for (int c = 0; c < m_acbChannel.length; c++) {
            m_acbChannel[c].setOnClickListener(this);
            // The layout holds eight channel boxes; only the first m_iChannels are shown, and
            // loops elsewhere never index past m_iChannels.
            m_acbChannel[c].setVisibility( (c < m_iChannels) ? View.VISIBLE : View.GONE);
        }

        m_asbBand[0] = GetSB(R.id.sbDelta);
        m_asbBand[1] = GetSB(R.id.sbTheta);
        m_asbBand[2] = GetSB(R.id.sbAlpha);
        m_asbBand[3] = GetSB(R.id.sbBeta);
        m_asbBand[4] = GetSB(R.id.sbGamma);

        m_atvBand[0] = GetTV(R.id.tvDelta);
        m_atvBand[1] = GetTV(R.id.tvTheta);
        m_atvBand[2] = GetTV(R.id.tvAlpha);
        m_atvBand[3] = GetTV(R.id.tvBeta);
        m_atvBand[4] = GetTV(R.id.tvGamma);

        // Setup 5 bands: seekbar listeners and names:

        final TextView[] atvBand = {
                GetTV(R.id.NeuroTvBand1),
                GetTV(R.id.NeuroTvBand2),
                GetTV(R.id.NeuroTvBand3),
                GetTV(R.id.NeuroTvBand4),
                GetTV(R.id.NeuroTvBand5)
        };
        // Band names come from the Bci's band array, which must hold at least five entries.
        for (int b = 0; b<m_asbBand.length; b++) {
            m_asbBand[b].setOnSeekBarChangeListener(this);
            atvBand[b].setText(rBci.m_asBand[b]);
        }

        GetCB(R.id.NeuroCbSpeak).setOnClickListener(this);

        // Buttons for session templates
        GetB(R.id.NeuroBtTmplSave).setOnClickListener(this);
        GetB(R.id.NeuroBtTmplAdd).setOnClickListener(this);
        GetB(R.id.NeuroBtTmplDel).setOnClickListener(this);

        m_aAdapterTmpl = new ArrayAdapter<String>(m_rMain, R.layout.listrecorded);
        m_lvTmpl = GetLV(R.id.NeuroLvTmpl);
        m_lvTmpl.setAdapter(m_aAdapterTmpl);
        // Single choice keeps exactly one template highlighted.
        m_lvTmpl.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        m_lvTmpl.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                m_iTmpl = position;

                // A single tap loads the template into the editor; the template changes only
                // through the save button.
                LoadEditSection(m_oTmpl.GetSection( m_iTmpl).clone() );

            }
        });

        // Setup the sections of the neuro-feedback session
        GetB(R.id.NeuroBtSessionIns).setOnClickListener(this);
        GetB(R.id.NeuroBtSessionAdd).setOnClickListener(this);
        GetB(R.id.NeuroBtSessionDel).setOnClickListener(this);

        m_aAdapterSections = new ArrayAdapter<String>(m_rMain, R.layout.listrecorded);

        m_lvSections = GetLV(R.id.NeuroLvMed);
        m_lvSections.setAdapter(m_aAdapterSections);
        m_lvSections.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        m_lvSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                m_iSection = position;
                // A single tap only selects the row for insert and delete; a second tap within 300
                // ms also loads that section for editing.
                if (System.currentTimeMillis() - m_iTimeClickSections < 300) {
                    LoadEditSection(m_oNF.GetSection(m_iSection));
                }
                m_iTimeClickSections = System.currentTimeMillis();
            }
        });

        GetET(R.id.NeuroEtSection).setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View rView, boolean bHasFocus) {
                // Focus toggles the section delete button into a "save" button via UpdateUI.
                m_bNeuroSaveAs = bHasFocus;

                if (!bHasFocus) {
                    // When focus leaves with a changed name, the edited section is stored only if
                    // a row is selected; otherwise the typed name waits in the field.
                    if ( ! ((EditText)rView).getText().toString().equals(m_oSection.m_sSection) ) {
                        if (m_iSection < 0) {
                            UpdateUI();
                            return;
                        }
                        // Copies the name and minutes into m_oSection. After a double tap that is
                        // the session's own section, so the list row changes with it.
                        UpdateEditSection();
                        UpdateListSections();
                    }
                }
                UpdateUI();
            }
        });

        // Neuro feedback discovery, select a session
        GetB(R.id.NeuroBtDiscSave).setOnClickListener(this);
        GetB(R.id.NeuroBtDiscDel).setOnClickListener(this);

        m_aAdapterDisc = new ArrayAdapter<String>(m_rMain, R.layout.listrecorded);

        m_lvDisc = GetLV(R.id.NeuroLvDisc);
        m_lvDisc.setAdapter(m_aAdapterDisc);
        m_lvDisc.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                m_iDisc = position;

                // Only a click that leaves the row checked loads that session; unchecking keeps
                // m_oNF and just recomputes the averages below.
                if (m_lvDisc.isItemChecked(position)) {
                    NeuroFeedback oSession = m_aoDisc.get(m_iDisc);

                    // Compares against the selection as last collected. A session whose section
                    // count differs from the first selected one is unchecked again, because
                    // averaging needs matching sections.
                    if (m_aoDiscSelected.size() > 0 && m_aoDiscSelected.get(0).GetNumSections() != oSession.GetNumSections()) {
                        m_lvDisc.setItemChecked(position, false);
                        return;
                    }

                    // The clicked session becomes the working session; its levels are then
                    // overwritten by the average below.
                    m_oNF = oSession.clone();

                    GetET(R.id.NeuroEtDisc).setText(m_oNF.m_sNeuroFeedback);
                    UpdateListSections();
                    if (m_oNF.GetNumSections() > 0) {
                        m_iSection = 0;
                        LoadEditSection(m_oNF.GetSection(m_iSection));
                    }
                }

                // Show average over all checked files:

                int iSection;
                int iChannel;

                // Re-collects the checked rows with a common section count; when none is found the
                // loop below runs zero times.
                int iSections = ResetSelectedSessions();

                // Each working level becomes the mean over the selected sessions: alpha levels of
                // 40 and 60 for channel 0, section 1 give 50.
                for (iSection = 0; iSection < iSections; iSection++) {

                    for (iChannel = 0; iChannel < m_iChannels; iChannel++) {

                        for (int iBand = 0; iBand < 5; iBand++) {
                            double fAverage = 0;
                            for (int iChecked = 0; iChecked < m_aoDiscSelected.size(); iChecked++) {
                                NeuroFeedback rSession = m_aoDiscSelected.get(iChecked);
                                double fLevel = rSession.GetSection(iSection).m_aafLevel[iChannel][iBand];
                                // For selected files, average over session and channel.:
                                fAverage += fLevel;
                            }
                            fAverage /= m_aoDiscSelected.size();
                            m_oNF.GetSection(iSection).m_aafLevel[iChannel][iBand] = fAverage;
                        }
                    }
                }

                UpdateGraph();

                m_iTimeClickDisc = System.currentTimeMillis();

            }
        });


        GetET(R.id.NeuroEtDisc).setText(m_oNF.m_sNeuroFeedback);
        // Focus on the session name only switches the disc delete button into keyboard-closing
        // mode.
        GetET(R.id.NeuroEtDisc).setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View rView, boolean bHasFocus) {
                m_bDiscSaveAs = bHasFocus;
                UpdateUI();
            }
        });

        // The editor starts on the first section of the working session. An empty session falls
        // back to a template, which is present whenever the defaults above were added.
        if (m_oNF.GetNumSections() > 0) {
            m_iSection = 0;
            LoadEditSection(m_oNF.GetSection(m_iSection));
        } else if (m_oTmpl.GetNumSections() > 0) {
            LoadEditSection(m_oTmpl.GetSection(0).clone());
        }
        // Fills the three lists. UpdateListDisc(false) does not draw, since the image view has no
        // size yet.
        UpdateListSections();
        UpdateListTmpl();
        UpdateListDisc(false);

        UpdateSeekbars();

        // Registers this fragment with the activity as its current fragment.
        m_rMain.m_rFragment = this;

        // Draw the graph of this session at startup:
        m_rRoot.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, when the image view has a height, so UpdateGraph can create
                // its bitmap.
                UpdateGraph();

            }
        });

        return m_rRoot;
    }

    /** Delete an existing feedback session */
    private boolean DeleteDisc(String sDisc) {

        // The file path comes from the activity's feedback object, keyed by the session name.
        String sFile = m_rMain.m_oNeuroFeedback.GetFileName(sDisc);
        try {
            File discFile = new File(sFile);
            // A false return from delete is turned into an exception so that both failure kinds
            // take the same message path and return false.
            if (!discFile.delete()) {
                throw new Exception(sFile + " not deleted");
            }

        } catch (Exception e) {
            e.printStackTrace();
            m_rMain.Mess("deleted failed :-(");
            return false;
        }
        m_rMain.Mess(sDisc + " deleted");

        // Rescans the directory and redraws, so the deleted session leaves the list and the graph.
        UpdateListDisc(true);

        return true;
    }

    /**
     * Rebuilds the saved-session list from the directory of m_oNF, keeping only loadable JSON
     * files whose base name starts with the filename base of m_oNF. The remainder of the base name
     * is the session name, and the row matching the name field is checked. Redraws only when
     * bDelFile is true.
     */
    private void UpdateListDisc(boolean bDelFile) {

        Bci rBci = m_rMain.GetBci();
        m_aAdapterDisc.clear();
        m_aoDisc.clear();
        // The check is cleared so that a missing name leaves no stale row selected.
        m_iDisc = -1;
        String sName = GetET(R.id.NeuroEtDisc).getText().toString();
        String sFilenameBase = m_oNF.GetFilenameBase();

        File oDir = m_oNF.getFileBase();
        File[] afFiles = oDir.listFiles();

        // Sorted by path, so rows appear in file-name order.
        Arrays.sort(afFiles);

        for (File rFile : afFiles) {

            if (rFile.isDirectory()) {
                continue;
            }
            String sFilename = rFile.getName();
            // The last dot splits name and type, so "a.b.json" gives the base "a.b".
            int iPoint = sFilename.lastIndexOf(".");
            String sType = sFilename.substring(iPoint + 1);
            if (!sType.equalsIgnoreCase("json")) {
                continue;
            }

            String sBase = sFilename.substring(0, iPoint);
            // With a prefix "P", a file "Pcalm.json" passes both checks and lists as "calm";
            // shorter names cannot hold the prefix and are skipped.
            if (sBase.length() < sFilenameBase.length()) {
                continue;
            }

            if (!sBase.substring(0, sFilenameBase.length()).equals(sFilenameBase)) {
                continue;
            }
            String sBaseFile = sBase.substring(sFilenameBase.length());
            NeuroFeedback oNF = new NeuroFeedback(sBaseFile, rBci);
            // Files that fail to load are left out of both lists, keeping adapter rows and
            // m_aoDisc aligned.
            if (oNF.Load()) {
                // The index is taken before adding, so it is the new row's position.
                if (sBaseFile.equals(sName)) {
                    m_iDisc = m_aAdapterDisc.getCount();
                }

                m_aAdapterDisc.add(sBaseFile);
                m_aoDisc.add(oNF);
            }
        }

        if (m_iDisc >= 0) {
            m_lvDisc.setItemChecked(m_iDisc, true);
        }

        if (bDelFile) {
            UpdateGraph();
        }
    }

    /**
     * Rebuilds one row per section of m_oNF with the Bci's band names, then restores the row
     * check; m_iSection must stay below the section count.
     */
    private void UpdateListSections() {
        m_aAdapterSections.clear();
        for (int i=0; i<m_oNF.GetNumSections(); i++) {
            m_aAdapterSections.add( m_oNF.SectionToString(i, m_rMain.GetBci().m_asBand));
        }
        if (m_iSection >= 0) {
            m_lvSections.setItemChecked(m_iSection, true);
        }
    }

    private void UpdateListTmpl() {
        m_aAdapterTmpl.clear();
        for (int i=0; i<m_oTmpl.GetNumSections(); i++) {
            m_aAdapterTmpl.add( m_oTmpl.SectionToString(i, m_rMain.GetBci().m_asBand));
        }
    }

    /**
     * Shows the edited section's minutes. In graph mode it then only redraws; otherwise each band
     * seek bar shows the mean level over the checked channels, for example 30 and 50 giving 40.
     */
    private void UpdateSeekbars() {
        m_sbMinutes.setProgress(m_oSection.m_iMinutes);
        GetTV(R.id.tvMinutes).setText(String.format("%dm", m_oSection.m_iMinutes));

        if (m_bGraph) {
            UpdateGraph();
            return;
        }

        // Sums per band first and divides once after counting the checked channels.
        double[] afLevelAvg = new double[5];
        int iChannels = 0;
        for (int c=0; c<m_iChannels; c++) {
            if (m_acbChannel[c].isChecked()) {
                for (int b=0; b<m_asbBand.length; b++) {

                    afLevelAvg[b] += m_oSection.m_aafLevel[c][b];
                }
                iChannels++;
            }
        }
        for (int b=0; b<m_asbBand.length; b++) {
            int iLevel = (int) (afLevelAvg[b] / iChannels);
            SetProgress(b, iLevel);
        }
    }

    /**
     * Sets one band's seek bar and its percent label to the same value.
     */
    private void SetProgress(int iBand, int iLevel) {
        m_asbBand[iBand].setProgress(iLevel);
        m_atvBand[iBand].setText(String.format("%d%%", iLevel));
    }

    @Override
    public void onProgressChanged(SeekBar rSeekBar, int iValue, boolean bFromUser) {
        // Programmatic setProgress calls from UpdateSeekbars arrive with bFromUser false; ignoring
        // them prevents a feedback loop.
        if (!bFromUser) {
            return;
        }
        if (rSeekBar == m_sbMinutes) {

            // Values below 5 are kept; others snap to the nearest multiple of 5: 12 gives
            // round(2.4)·5 = 10 and 13 gives round(2.6)·5 = 15.
            if (iValue < 5) {
                m_oSection.m_iMinutes = iValue;
            } else {
                m_oSection.m_iMinutes = (int) Math.round( iValue / 5.0) * 5  ;
            }

            // Writes the snapped value back into the bar. This must come before UpdateEditSection,
            // which reads the minutes from the bar.
            UpdateSeekbars();

            // In graph mode the name and minutes are copied into the edited section; the list is
            // rebuilt only when a row is selected.
            if (m_bGraph) {
                UpdateEditSection();
                if (m_iSection >= 0) {
                    UpdateListSections();
                }
            }
            return;
        }
        for (int iBand = 0; iBand<m_asbBand.length; iBand++) {
            if (m_asbBand[iBand] == rSeekBar) {
                // Only checked channels receive the new level; unchecked channels keep theirs.
                boolean[] abChannelEdit = new boolean[m_iChannels];
                for (int c = 0; c < m_iChannels; c++) {
                    abChannelEdit[c] = m_acbChannel[c].isChecked();
                }
                // The section stores the value for the flagged channels; UpdateSeekbars then
                // re-reads the averages.
                m_oSection.SetLevel( abChannelEdit, iBand, iValue);
                UpdateSeekbars();
                break;
            }
        }
    }

    public void onStartTrackingTouch(SeekBar rSeekBar) {
    }

    public void onStopTrackingTouch(SeekBar rSeekBar) {
    }

    private Button GetB(final int iID) {
        return m_rRoot.findViewById(iID);
    }

    private TextView GetTV(final int iID) {
        return m_rRoot.findViewById(iID);
    }

    private EditText GetET(final int iID) {
        return m_rRoot.findViewById(iID);
    }

    private SeekBar GetSB(final int iID) {
        return m_rRoot.findViewById(iID);
    }

    private CheckBox GetCB(final int iID) {
        return m_rRoot.findViewById(iID);
    }

    private RadioButton GetRB(final int iID) {
        return m_rRoot.findViewById(iID);
    }

    private RadioGroup GetRG(final int iID) {
        return m_rRoot.findViewById(iID);
    }

    private ListView GetLV(final int iID) {
        return m_rRoot.findViewById(iID);
    }

    private LinearLayout GetLL(final int iID) {
        return m_rRoot.findViewById(iID);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Syncs the speak box and the delete button label once the view exists.
        UpdateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Copy name, minutes and (if not in graph mode) the band levels
     * of the checked channels from the UI into the edited section.
     */
    private void UpdateEditSection() {
        m_oSection.m_sSection = GetET(R.id.NeuroEtSection).getText().toString();
        // Reads the bar rather than the section, so the bar must already show the wanted minutes.
        m_oSection.m_iMinutes = m_sbMinutes.getProgress();

        // In graph mode levels are changed only by dragging, so the seek bars are not copied.
        if (m_bGraph) {
            return;
        }

        for (int b=0; b<m_asbBand.length; b++) {
            for (int c=0; c < m_iChannels; c++) {
                if (m_acbChannel[c].isChecked()) {
                    m_oSection.m_aafLevel[c][b] = m_asbBand[b].getProgress();
                }
            }
        }
    }

    /**
     * Dispatches every click by view id. Section and template buttons first pull the UI into
     * m_oSection via UpdateEditSection, then copy it into the session or templates.
     */
    public void onClick(View rView) {

        switch (rView.getId()) {

            case R.id.NeuroCbSpeak:
                // The speak preference is stored right away.
                MainActivity.m_oSettings.m_bSpeakNF = ((CheckBox)rView).isChecked();
                MainActivity.m_oSettings.Save();
                break;

            case R.id.NeuroCbYes:
                // Hands a clone to the activity, so later edits here do not reach the activity's
                // feedback until the next click.
                m_rMain.SetNeuroFeedback(m_oNF.clone());
                break;

            case R.id.NeuroBtTmplSave:
                // The -1 guard covers an empty template list.
                if (m_iTmpl < 0) {
                    break;
                }
                UpdateEditSection();
                // Overwrites the selected template with a clone of the edited section and saves
                // the whole template file.
                m_oTmpl.SetSection(m_iTmpl, m_oSection.clone());
                m_oTmpl.Save();

                UpdateListTmpl();

                break;

            case R.id.NeuroBtTmplAdd:
                UpdateEditSection();
                // The new template's index is the count before adding, so the selection moves to
                // it.
                m_iTmpl = m_oTmpl.GetNumSections();

                // Passes null where the built-in defaults pass level arrays.
                m_oTmpl.AddSection(m_oSection.clone(), null);
                m_oTmpl.Save();

                UpdateListTmpl();

                break;

            case R.id.NeuroBtTmplDel:
                if (m_iTmpl < 0) {
                    break;
                }
                m_oTmpl.RemoveSection(m_iTmpl);
                m_oTmpl.Save();

                // Keeps the selection on a row that still exists; an emptied list gives -1.
                if (m_iTmpl > m_oTmpl.GetNumSections()-1) {
                    m_iTmpl = m_oTmpl.GetNumSections()-1;
                }

                UpdateListTmpl();

                break;

            case R.id.NeuroBtSessionIns:
                UpdateEditSection();

                // Inserts at the selected row, pushing it down, so the selection now points at the
                // new section; with no selection the section goes first.
                if (m_iSection < 0) {
                    m_iSection = 0;
                }
                m_oNF.InsertSection(m_iSection, m_oSection.clone());

                UpdateListSections();

                break;

            case R.id.NeuroBtSessionAdd:
                UpdateEditSection();

                // Inserts after the selected row and selects the new one; with no selection, -1 +
                // 1 puts it at the front.
                m_oNF.InsertSection(m_iSection+1, m_oSection.clone());
                m_iSection++;

                UpdateListSections();

                break;

            case R.id.NeuroBtSessionDel:
                // While the name field has focus this button acts as "save": clearing focus runs
                // the focus listener, which stores the name.
                if (m_bNeuroSaveAs) {
                    View view = m_rMain.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)m_rMain.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        view.clearFocus();
                    }
                    return;
                }

                if (m_iSection < 0) {
                    break;
                }

                m_oNF.RemoveSection(m_iSection);

                // Keeps the selection in range after removal; an emptied session gives -1.
                if (m_iSection > m_oNF.GetNumSections()-1) {
                    m_iSection = m_oNF.GetNumSections()-1;
                }

                UpdateListSections();

                break;

            case R.id.NeuroBtDiscSave:
                // Closing the keyboard here ends the name edit before saving; the name is read
                // from the field either way.
                if (m_bDiscSaveAs) {
                    View view = m_rMain.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)m_rMain.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        view.clearFocus();
                    }
                }

                SaveNF();
                // Rescans so the saved file appears; its row is checked because its name matches
                // the field.
                UpdateListDisc(true);
                break;

            case R.id.NeuroBtDiscDel:
                // While the name field has focus this button only closes the keyboard and does
                // nothing else.
                if (m_bDiscSaveAs) {
                    View view = m_rMain.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)m_rMain.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        view.clearFocus();
                    }
                    return;
                }

                if (m_iDisc < 0) {
                    break;
                }

                // The name is fixed before the dialog opens, so the confirmed delete uses the row
                // shown in the message.
                String sSelected = m_aAdapterDisc.getItem(m_iDisc);
                new AlertDialog.Builder(m_rMain)
                        .setTitle("confirm delete")
                        .setMessage("Do you really want to delete\n"+sSelected+"\n?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // Deletes, then rescans again.
                                        DeleteDisc(sSelected);
                                        UpdateListDisc(true);
                                    }
                                })
                        .setNegativeButton(android.R.string.no, null).show();

                break;

            case R.id.NeuroCbChannel1:
            case R.id.NeuroCbChannel2:
            case R.id.NeuroCbChannel3:
            case R.id.NeuroCbChannel4:
            case R.id.NeuroCbChannel5:
            case R.id.NeuroCbChannel6:
            case R.id.NeuroCbChannel7:
            case R.id.NeuroCbChannel8:
                // A changed channel selection changes the averages shown on the seek bars.
                UpdateSeekbars();
                break;

            case R.id.NeuroRbB1:
            case R.id.NeuroRbB2:
            case R.id.NeuroRbB3:
            case R.id.NeuroRbB4:
            case R.id.NeuroRbB5:
                // Redraws so the newly chosen band is shown thick with its values labelled.
                UpdateGraph();
                break;
        }
    }

    /**
     * Makes the given object the edited section and shows its name and minutes; the caller decides
     * whether it is shared or a clone.
     */
    private void LoadEditSection(SectionNF rSection) {
        m_oSection = rSection;
        GetET(R.id.NeuroEtSection).setText(m_oSection.m_sSection);
        UpdateSeekbars();
    }

    /**
     * Stores the name from the field into the working session, writes it, then records that name
     * in the settings for the current Bci.
     */
    public void SaveNF() {
        m_oNF.m_sNeuroFeedback = GetET(R.id.NeuroEtDisc).getText().toString();
        m_oNF.Save();

        // Saving the settings makes this session the remembered one for this Bci.
        MainActivity.m_oSettings.GetBci(m_rMain.GetBci()).m_sNeuroFeedback = m_oNF.m_sNeuroFeedback;
        MainActivity.m_oSettings.Save();
    }

    /** Which of the 5 bands is edited, by the checked radio button (the count of buttons if none matches) */
    private int GetBandEdit() {
        // The checked id is looked up as a view and compared by identity with the five band
        // buttons.
        int iEdit = GetRG(R.id.NeuroRgB).getCheckedRadioButtonId();
        RadioButton rRadio = GetRB(iEdit);
        // The loop leaves iBandEdit at the matching index.
        int iBandEdit = 0;
        for (; iBandEdit < m_arbBand.length; iBandEdit++) {
            if (m_arbBand[iBandEdit] == rRadio) {
                break;
            }
        }
        return iBandEdit;
    }

    /** Update graphics, etc. */
    public void UpdateUI() {
        // Does nothing while this fragment's layout is not in the activity's view tree.
        if (m_rMain.findViewById(R.id.FragmentNeuro) == null) {
            return;
        }
        GetCB(R.id.NeuroCbSpeak).setChecked(MainActivity.m_oSettings.m_bSpeakNF);

        // The delete button shows "save" while the section name is being edited.
        GetB(R.id.NeuroBtSessionDel).setText(m_bNeuroSaveAs ? "save" : "del");
    }

    /**
     * Collect the selected (=checked) sessions that have the same
     * number of sections as the first checked session with sections.
     * Returns that number of sections, 0 if there is none.
     */
    private int ResetSelectedSessions() {
        m_aoDiscSelected.clear();

        int iSections = 0;

        int iItems = m_lvDisc.getCount();
        // Positions are read for every row and tested one by one.
        SparseBooleanArray aiChecked = m_lvDisc.getCheckedItemPositions();


        for (int iChecked = 0; iChecked < iItems; iChecked++) {
            if (aiChecked.get(iChecked)) {

                NeuroFeedback rSession = m_aoDisc.get(iChecked);
                int iSectionsSession = rSession.GetNumSections();

                // The first checked session with sections fixes the count. Checked: 0, 3, 4, 3
                // sections gives 3, drops the 4 and keeps the rest, including the empty one seen
                // before the count was set.
                if (iSections == 0) {
                    if (iSectionsSession > 0) {
                        iSections = iSectionsSession;
                    }
                } else if (iSections != iSectionsSession) {
                    continue;
                }

                // Rows and m_aoDisc share positions, so the row index picks the session directly.
                m_aoDiscSelected.add(m_aoDisc.get(iChecked));
            }
        }
        return iSections;
    }

    /** Plot the 5 band levels of all channels and sections as a graph */
    private void UpdateGraph() {
        // Skips drawing while the layout is not attached.
        if (m_rMain.findViewById(R.id.FragmentNeuro) == null) {
            return;
        }

        Bci rBci = m_rMain.GetBci();

        // First, request data area
        if (m_cBands == null) {
            // The bitmap is made once, as wide as the display and as high as the image view; it is
            // reused until onCreateView resets m_cBands.
            Display rDisplay = m_rMain.getWindowManager().getDefaultDisplay();
            int iW = rDisplay.getWidth();
            int iH = m_ivBands.getHeight();
            // Before layout the height is 0 and no bitmap can be made, so drawing waits for a
            // later call.
            if (iH == 0)
                return;

            Bitmap oBmp = Bitmap.createBitmap( iW, iH, Bitmap.Config.ARGB_8888);
            m_cBands = new Canvas(oBmp);
            m_ivBands.setImageBitmap(oBmp);
        }

        // Drawing uses the view's own width, which may be less than the bitmap width.
        int iW = m_ivBands.getWidth();
        int iH = m_ivBands.getHeight();

        m_cBands.drawColor( Color.WHITE );

        // Refreshes the selection on every draw, so the graph always follows the checked rows.
        int iSections = ResetSelectedSessions();
        if (iSections == 0) {
            // No common section count:
            m_ivBands.invalidate();
            return;
        }

        Paint[] apBand = {new Paint(), new Paint(), new Paint(), new Paint(), new Paint()};
        apBand[0].setColor( Color.rgb(0,0,255));
        apBand[1].setColor( Color.rgb(0,255,0));
        apBand[2].setColor( Color.rgb(200,200,0));
        apBand[3].setColor( Color.rgb(255,128,0));
        apBand[4].setColor( Color.rgb(200,0,0));

        // Line width and text size scale with the view height.
        final int iStrokeWidth = iH / 100;
        for (int b=0; b<5; b++) {
            apBand[b].setStrokeWidth(iStrokeWidth);
            apBand[b].setTextSize(iH * 0.1f);
        }

        Paint pBlack = new Paint();
        int iGrey = 140;
        pBlack.setColor( Color.rgb(iGrey,iGrey,iGrey));
        pBlack.setStrokeWidth(2);
        pBlack.setTextSize(iH * 0.1f);

        Paint pGrey = new Paint();
        int iVeryLight = 235;
        pGrey.setColor( Color.rgb(iVeryLight,iVeryLight,iVeryLight));
        pGrey.setStrokeWidth(1);

        Paint pPaint;

        final int iBandEdit = GetBandEdit();

        // Paint area:
        final float fBarsPerChannel = iSections * m_aoDiscSelected.size();

        // The width splits into channels, each channel into sections, and each section into one
        // bar per selected session. With 1200 px, 2 channels, 3 sections and 2 sessions: fWc 600,
        // fWCh 200, fW 100.
        final float fW = (float) iW / (m_iChannels * fBarsPerChannel);
        final float fWc = (float) iW / m_iChannels;
        final float fWCh = (float) iW / (m_iChannels * iSections);
        final float fH = iH;

        final int iStart = m_iChange;

        // Greys the slot the finger went down on, using the same slot index as the touch handler.
        if (iStart >= 0) {
            m_cBands.drawRect(
                    iStart * fWCh,
                    0,
                    iStart * fWCh + fWCh,
                    fH,
                    pGrey);
        }

        // Rebuilt from the selected sessions on every draw; the touch handler uses it to scale
        // drags.
        m_fMax = 0;

        NeuroFeedback rLastSession = null;
        for (int iChecked = 0; iChecked < m_aoDiscSelected.size(); iChecked++) {

            rLastSession = m_aoDiscSelected.get(iChecked);

            // Find the maximum level over all selected sessions:

            for (int c = 0; c < m_iChannels; c++) {

                for (int s = 0; s < rLastSession.GetNumSections(); s++) {
                    SectionNF rSec = rLastSession.GetSection(s);
                    double[] afLevel = rSec.m_aafLevel[c];
                    for (int b = 0; b < 5; b++) {
                        if (m_fMax < afLevel[b]) {
                            m_fMax = afLevel[b];
                        }
                    }
                }
            }
        }

        // Adds 10 of headroom, capped at 100: a peak of 45 gives 55.
        m_fMax += 10;
        if (m_fMax > 100) {
            m_fMax = 100;
        }

        // Level y is (1 - level/m_fMax)·height, so 55 sits at the top and 27.5 at half height. The
        // text starts at the height of 10 levels.
        float fTextHeight = (float) (iH * (10 / m_fMax));

        // Text shrinks by 10 % steps until a sample label fits one channel's width; the loop also
        // leaves fTextHeight one step below the last size it tried.
        do {
            pBlack.setTextSize(fTextHeight);
            fTextHeight *= 0.9;
        } while (fWc < pBlack.measureText("channel 4 "));

        // Draw channel Text:
        for (int c = 0; c < m_iChannels; c++) {
            pBlack.setTextSize(fTextHeight);
            m_cBands.drawText("channel " + c, c * fWc, fTextHeight, pBlack);
            // Channel dividers start at the second channel.
            if (c > 0) {
                m_cBands.drawLine(c * fWc, 0, c * fWc, fH, pBlack);
            }

            // Section separators and names, taken from the last selected session:
            for (int s = 0; s < iSections; s++) {
                SectionNF rSes = rLastSession.GetSection(s);
                float fChannelSection = (float) s / iSections;
                float fX = (c + fChannelSection) * fWc;

                // Section dividers start two text lines down, below the channel label.
                if (s > 0) {
                    m_cBands.drawLine(
                            fX,
                            fTextHeight * 2,
                            fX,
                            fH,
                            pBlack);
                }
                float fTextSizeH = fTextHeight;
                // Each name shrinks until it fits one section slot; names come from the last
                // selected session.
                do {
                    pBlack.setTextSize(fTextSizeH);
                    fTextSizeH *= 0.9;
                } while (fWCh < pBlack.measureText(rSes.m_sSection));

                // The name sits one line under the channel label.
                m_cBands.drawText(rSes.m_sSection, fX, fTextSizeH + fTextHeight, pBlack);
            }
        }

        // Bar for current section:

        int iXBand = 0;
        // iXBand counts bar positions left to right across all channels and sections, one per
        // selected session.
        for (int c = 0; c < m_iChannels; c++) {

            for (int s = 0; s < iSections; s++) {

                // The working feedback's levels are drawn as a line across all bars of the slot,
                // with the edited band's value written at the bottom; a feedback without sections
                // has none.
                if (m_oNF.GetNumSections() > 0) {
                    // The working session's levels are drawn as lines spanning all session bars of
                    // this slot; they need as many sections as the selection.
                    SectionNF rSec = m_oNF.GetSection(s);

                    float fXs = iXBand * fW;

                    double[] afLevel = rSec.m_aafLevel[c];

                    for (int b = 0; b < 5; b++) {
                        pPaint = apBand[b];
                        final float fY = (float) (1.0 - afLevel[b] / m_fMax) * fH;
                        m_cBands.drawLine(
                                fXs,
                                fY,
                                fXs + (m_aoDiscSelected.size()) * fW,
                                fY,
                                pPaint);

                        // Only the edited band's value is written, as a whole number at the bottom
                        // of the slot.
                        if (b == iBandEdit) {
                            m_cBands.drawText(
                                    String.format("%.0f", afLevel[b]),
                                    fXs,
                                    fH,
                                    apBand[iBandEdit]);
                        }
                    }
                }

                // Once for each selected session:
                for (int iChecked = 0; iChecked < m_aoDiscSelected.size(); iChecked++) {

                    // Each selected session gets its own bar column.
                    NeuroFeedback rSession = m_aoDiscSelected.get(iChecked);

                    SectionNF rSec0 = rSession.GetSection(s);
                    double[] afLevel0 = rSec0.m_aafLevel[c];
                    float fY0 = 0;
                    float fY = 0;
                    for (int b = 0; b < 5; b++) {
                        pPaint = apBand[b];

                        fY = (float) (1.0 - afLevel0[b] / m_fMax) * fH;

                        // The edited band is held back and drawn after the others, so its thicker
                        // line lies on top.
                        if (b == iBandEdit) {
                            fY0 = fY;
                        } else {
                            m_cBands.drawLine(
                                    iXBand * fW,
                                    fY,
                                    (iXBand + 1) * fW,
                                    fY,
                                    pPaint);
                        }
                    }

                    // Doubles the width only for this line and restores it afterwards, so the
                    // shared paint draws other bands normally.
                    apBand[iBandEdit].setStrokeWidth(iStrokeWidth * 2);

                    // Show the edited level thicker:
                    m_cBands.drawLine(
                            iXBand * fW,
                            fY0,
                            (iXBand + 1) * fW,
                            fY0,
                            apBand[iBandEdit]);
                    apBand[iBandEdit].setStrokeWidth(iStrokeWidth);

                    iXBand++;
                }
            }
        }

        // Makes the image view show the redrawn bitmap.
        m_ivBands.invalidate();
    }

}
