/*
 * Displays live EEG data in two image views and turns touches on those views into actions.
 * UpdateData redraws the upper view as either raw waves or a spectrum. It also tracks per-channel
 * warnings, which can hold back a recording start, and then calls PaintBands. PaintBands turns the
 * checked radio buttons into an averaging span and a time window in seconds. It passes them to
 * PaintBandsDo, which plots band powers from a per-second ring buffer together with neurofeedback
 * section markers and per-section averages. Both canvases are created lazily once their view has a
 * height, and each band repaint feeds its peak back as the next y scale.
 */
package de.brinerix.eegcenter.ui.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import de.brinerix.eegcenter.Bci;
import de.brinerix.eegcenter.BciDummy;
import de.brinerix.eegcenter.BciFile;
import de.brinerix.eegcenter.FragmentRobo;
import de.brinerix.eegcenter.MainActivity;
import de.brinerix.eegcenter.NeuroFeedback;
import de.brinerix.eegcenter.R;
import de.brinerix.eegcenter.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Listens for clicks from its buttons, channel check boxes and band radio buttons, and for changes
 * of the amplify seek bar. It keeps display state across redraws because the instance is retained.
 */
public class HomeFragment extends FragmentRobo implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private HomeViewModel homeViewModel;
    /**
     * Root view inflated in onCreateView; every Get* helper searches only inside it.
     */
    private View m_rRoot = null;
    private ImageView m_ivFFT;
    private ImageView m_ivBands;
    /**
     * Eight channel check boxes, where index i is channel i. Their checked state decides which
     * channels are drawn, averaged and watched for warnings.
     */
    private CheckBox[] m_acbChannel;
    /**
     * Host activity, taken from the inflater's context. It supplies the Bci, the settings, the
     * band ring buffers and the neurofeedback objects.
     */
    private MainActivity m_rMain = null;
    /**
     * Time on the Bci clock before which no further spoken feedback is given; it is set to now
     * plus 10000 ms after each check.
     */
    long m_iTimeNF = 0;
    /**
     * Normalized 0..1 position, x then y, where the last finger-down on the bands view landed.
     */
    float[] m_aBandsDownPos = new float[] {0f, 0f};
    /**
     * m_fBandsMax is the band value drawn at full height. The scroll fields are in hours of
     * history: a drag of half the view width with a 300 s window adds 0.5*300/3600 hours, which
     * becomes 150 s in PaintBandsDo.
     */
    private double m_fBandsMax = 0.3, m_fBandsScroll = 0, m_fBandsScrollNew = 0, m_fBandsScrollDelta = 0;
    /**
     * Runs the 2 s long-press timers. ACTION_UP on either view calls
     * removeCallbacksAndMessages(null), which drops every pending runnable on this handler, not
     * only its own.
     */
    private final Handler handler = new Handler();
    /**
     * Finger-down times for long-press detection, where zero means no press is pending. The bands
     * view uses the wall clock and the spectrum view uses the Bci clock.
     */
    private long m_iTouchDownTimeBands = 0, m_iTouchDownTimeFft = 0;
    /**
     * When set, the wave view widens its min/max by 50 on each frame in which a curve leaves the
     * view.
     */
    private boolean m_bScalingY = false;
    /**
     * Switches the upper view between raw waves (true) and the spectrum (false).
     */
    public boolean m_bPaintWaves = false;
    /**
     * Spectrum zoom divider. Taps cycle it 4, 1, 2, 4, because doubling 4 gives 8, which wraps to
     * 1.
     */
    private int m_iFFTDivider = 4;
    /**
     * Per-channel warning start time and last spoken time, sized for eight channels. A spoken time
     * of 1 marks a warning that is due to be spoken on the next frame.
     */
    private long m_aiTimeWarn[] = new long[8], m_aiTimeWarnSpoken[] = new long[8];
    /**
     * Set when recording was requested with warnings enabled. UpdateData starts the recording once
     * no checked channel has a pending warning.
     */
    private boolean m_bRecordingWait = false;
    /**
     * Vertical range of the wave view, copied from the Bci by ResetMinMax.
     */
    private double m_fEEGMax = 1000, m_fEEGMin = 500;
    /**
     * Spectrum value drawn at full height. UpdateData adapts it on every frame.
     */
    private double m_yFFTMax = 1.0;
    private double m_fFFTMax = 1.0;
    private double m_fScaleY = 1.0;
    /**
     * Canvases drawn into the bitmaps shown by the two image views; null until the view has been
     * laid out.
     */
    private Canvas m_cFFT = null;
    private Canvas m_cBands = null;
    /**
     * Clone built by the latest PaintBandsDo, holding the per-section averages. The save button
     * turns it into the active neurofeedback.
     */
    NeuroFeedback m_oNeuroFeedbackAverage;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        m_rRoot = inflater.inflate(R.layout.fragment_home, container,  false);
        // a retained fragment gets new image views: their canvases are made anew
        m_cFFT = m_cBands = null;
        // Assumes the fragment is inflated inside MainActivity; any other context would make this
        // cast throw.
        m_rMain = (MainActivity)inflater.getContext();
        // Must follow the assignment of m_rMain, because ResetMinMax reads the Bci from it.
        ResetMinMax();
        setRetainInstance(true);

        GetB(R.id.bt_emulate).setOnClickListener(this);
        GetB(R.id.bt_record).setOnClickListener(this);
        // Order matters: position i in this array is treated as channel i everywhere in this
        // class.
        m_acbChannel = new CheckBox[]{ GetCB(R.id.cb_EEG1), GetCB(R.id.cb_EEG2), GetCB(R.id.cb_EEG3), GetCB(R.id.cb_EEG4), GetCB(R.id.cb_EEG5), GetCB(R.id.cb_EEG6), GetCB(R.id.cb_EEG7), GetCB(R.id.cb_EEG8) };
        for( int i = 0; i < m_acbChannel.length; i++ )
        {
            m_acbChannel[i].setOnClickListener(this);
            // Boxes beyond the device's channel count are removed from the layout.
            m_acbChannel[i].setVisibility(i<m_rMain.Channels()?View.VISIBLE:View.GONE);
        }
        GetB(R.id.HomeBtSaveNF).setOnClickListener(this);
        GetSB(R.id.HomeSbAmplify).setOnSeekBarChangeListener(this);

        // Every band radio button, and the sum and Muse boxes, go through onClick, which stores
        // the form in the settings and repaints the bands.
        GetRB(R.id.cb_BandsW1).setOnClickListener(this);
        GetRB(R.id.cb_BandsW2).setOnClickListener(this);
        GetRB(R.id.cb_BandsW3).setOnClickListener(this);
        GetRB(R.id.cb_BandsW4).setOnClickListener(this);
        GetRB(R.id.cb_BandsA1).setOnClickListener(this);
        GetRB(R.id.cb_BandsA2).setOnClickListener(this);
        GetRB(R.id.cb_BandsA3).setOnClickListener(this);
        GetRB(R.id.cb_BandsA4).setOnClickListener(this);
        GetCB(R.id.cb_BandsSum).setOnClickListener(this);
        GetCB(R.id.cb_BandsMuse).setOnClickListener(this);

        m_ivBands = m_rRoot.findViewById(R.id.ivBands);
        m_ivBands.setOnClickListener(this);
        // Handles gestures on the bands view: short taps, a 2 s long press, horizontal drags for
        // scrolling, and long vertical swipes for reset or clear.
        m_ivBands.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                long i = System.currentTimeMillis();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        m_iTouchDownTimeBands = i;
                        final int width = view.getWidth(), height = view.getHeight();
                        // Coordinates are stored as fractions of the view size so the thresholds
                        // below do not depend on screen size.
                        float x1 = event.getX() / width, y1 = event.getY() / height;
                        m_aBandsDownPos[0] = x1;
                        m_aBandsDownPos[1] = y1;
                        // After 2 s without a move or lift, saves the band images. Zeroing the
                        // down time afterwards keeps the following ACTION_UP from also counting as
                        // a tap.
                        handler.postDelayed(new Runnable() { public void run() { if( m_iTouchDownTimeBands > 0 ) { PrintBandsAll(); m_iTouchDownTimeBands = 0; } } }, 2000);
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacksAndMessages(null);
                        // A tap is a lift within 200 ms of the down. A long press or a cancelling
                        // move has already set the down time to 0, which fails this test.
                        if (i - m_iTouchDownTimeBands < 200) {
                            float x = m_aBandsDownPos[0];
                            // Taps below the top fifth toggle section averaging. Taps in the top
                            // fifth toggle exclusion of the section under the finger.
                            if( m_aBandsDownPos[1] > 0.2 )
                            {
                                m_rMain.m_oSettings.m_bSectionsAverage = !m_rMain.m_oSettings.m_bSectionsAverage;
                                m_rMain.m_oSettings.Save();
                                UpdateUI();
                            }
                            else
                            {
                                NeuroFeedback p = m_rMain.m_oNeuroFeedback;
                                if (p.m_aoSectionS.size() == 0) {
                                    return true;
                                }
                                // Converts the tap back to pixels so it can be compared with the
                                // section x positions that PaintBandsDo stored.
                                x = x * m_ivBands.getWidth();
                                float x2 = 0;
                                // Walks from the last section back to the first and uses the same
                                // rule as PaintBandsDo. It picks the first section, going
                                // backwards, whose start lies left of the tap, or one starting
                                // off-screen (x of -1) while the later section is visible.
                                for (int pi = p.m_aoSectionS.size() - 1; pi >= 0; pi--) {
                                    NeuroFeedback.SectionS oSectionS = p.GetSectionS(pi);
                                    if (oSectionS.m_fX >= 0 && oSectionS.m_fX < x || oSectionS.m_fX < 0 && x2 > 0) {
                                        // A manual toggle overrides any automatic exclusion of the
                                        // section.
                                        oSectionS.m_bExculde = !oSectionS.m_bExculde;
                                        oSectionS.m_bAutoExclude = false;
                                        break;
                                    }
                                    x2 = oSectionS.m_fX;
                                }
                            }
                            PaintBands();
                        }
                        m_iTouchDownTimeBands = 0;
                        // Commits the drag: the scroll computed during the last repaint becomes
                        // the base, and the delta is cleared.
                        m_fBandsScroll = m_fBandsScrollNew;
                        m_fBandsScrollDelta = 0;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        int width = view.getWidth(), height = view.getHeight();
                        float x = event.getX() / width, y = event.getY() / height;
                        float dx = x - m_aBandsDownPos[0], dy = y - m_aBandsDownPos[1];
                        // Moving more than 5% of the width or 10% of the height cancels both the
                        // tap and the long press.
                        if( Math.abs(dx) > 0.05 || Math.abs(dy) > 0.1 )
                            m_iTouchDownTimeBands = 0;
                        // Scrolling starts on a mostly horizontal move. A nonzero delta keeps it
                        // following the finger even if the move later turns vertical.
                        if( m_fBandsScrollDelta !=0 || Math.abs(dx) > 0.05 && Math.abs(dy) < 0.1 )
                        {
                            m_fBandsScrollDelta = dx;
                            PaintBands();
                        }
                        // A downward swipe over 80% of the height restarts the session clock and
                        // resets the neurofeedback sections.
                        if( Math.abs(dx) < 0.1 && dy > 0.8 )
                        {
                            m_rMain.GetBci().m_iTimeStart = m_rMain.GetBci().GetMillis();
                            m_rMain.m_oNeuroFeedback.Reset();
                            PaintBands();
                        }
                        else if( Math.abs(dx) < 0.1 && dy < -0.8 )
                        {
                            // An upward swipe over 80% of the height clears the activity cache,
                            // the scroll offset and the scales.
                            m_rMain.ClearCache();
                            m_fBandsScroll = m_fBandsScrollDelta = 0;
                            ResetMinMax();
                            PaintBands();
                        }
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }

        });

        m_ivFFT = m_rRoot.findViewById(R.id.ivFFT);
        m_ivFFT.setOnClickListener(this);
        // Handles taps on the upper view. Corner zones change settings, the top strip seeks during
        // playback, any other tap switches between waves and spectrum, and a 2 s hold toggles
        // auto-scaling.
        m_ivFFT.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only compared with zero, so the Bci clock here does not need to match
                        // the wall clock used by the bands view.
                        m_iTouchDownTimeFft = m_rMain.GetBci().GetMillis();
                        // Turning auto-scaling off restores the device's own min/max.
                        handler.postDelayed(new Runnable() { public void run() { if( m_iTouchDownTimeFft > 0 ) { m_bScalingY = !m_bScalingY; if(!m_bScalingY) ResetMinMax(); m_iTouchDownTimeFft = 0; } } }, 2000);
                        final int width = view.getWidth(), height = view.getHeight();
                        // Fractions of the view: x 0..1 from the left, y 0..1 from the top.
                        double x = (double)event.getX() / width, y = (double)(event.getY()) / height;
                        if( m_bPaintWaves )
                        {
                            // In wave mode, the bottom-left corner resets the range and the
                            // bottom-right corner toggles relative mode in the Bci.
                            if( x < 0.2 && y > 0.75 )
                            {
                                ResetMinMax();
                                Mess("reset min/max");
                                return true;
                            }
                            else if( x > 0.8 && y > 0.75 )
                            {
                                m_rMain.GetBci().ToggleRealtive(true);
                                ResetMinMax();
                                return true;
                            }
                        }
                        else
                        {
                            // In spectrum mode, the bottom-right corner cycles the zoom divider
                            // and the bottom-left corner toggles the activity's Hanning flag.
                            if( x > 0.8 && y > 0.75 )
                            {
                                m_iFFTDivider *= 2; if( m_iFFTDivider == 8 ) m_iFFTDivider =1;
                                return true;
                            }
                            else if( x < 0.2 && y > 0.75 )
                            {
                                m_rMain.m_bHanning = !m_rMain.m_bHanning;
                                Mess( "hanning: " + m_rMain.m_bHanning );
                                return true;
                            }
                        }
                        if( m_rMain.m_oFile.m_fPlay != null )
                        {
                            if( y < 0.2 )
                            {
                                // Maps x from 0.1..0.9 of the width onto 0..1 of the file, clamped
                                // at both ends. For example, x = 0.5 gives 0.5*1.25-0.125 = 0.5,
                                // which seeks to half of m_iPlayLength.
                                double x2 = x * 1.25 - 0.125;
                                if( x2 > 1 ) x2 = 1; if( x2 < 0 ) x2 = 0;
                                m_rMain.m_oFile.m_iPlaySeek = (long) (m_rMain.m_oFile.m_iPlayLength * x2);
                                return true;
                            }
                        }
                        // Reached by any tap that hit no zone above.
                        m_bPaintWaves = !m_bPaintWaves;
                        return true;

                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacksAndMessages(null);
                        // Also stops the pending long-press runnable from toggling the scaling.
                        m_iTouchDownTimeFft = 0;
                        return true;
                }
                return false;
            }
        });

        // Copies the stored settings into the controls before anything repaints.
        UpdateForm(true);
        m_rMain.m_rFragment = this;
        // Posted so the labels are set after the view hierarchy is attached.
        m_rRoot.post(new Runnable(){ public void run(){ UpdateUI(); }  });
        return m_rRoot;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)  { super.onSaveInstanceState(bundle); }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retained, so the fields survive a configuration change while onCreateView builds new
        // views.
        setRetainInstance(true);
    }

    @Override public void onDestroyView() { super.onDestroyView(); }
    /**
     * Writes the control state back to the settings before the fragment leaves the foreground.
     */
    @Override public void onPause() { UpdateForm(false); super.onPause(); }


    @Override
    public void onClick(View v) {
        // May be replaced below by a dummy device, so later calls use the local variable.
        Bci bci = m_rMain.GetBci();
        switch (v.getId())
        {
            case R.id.bt_emulate:
                // Stops a running device. Otherwise, when GetIfName("Dummy") returns null, it
                // installs a new BciDummy first and then starts it.
                if( bci.m_bStarted )
                    bci.StopDevice();
                else
                {
                    if( bci.GetIfName("Dummy") == null )
                    {
                        bci = new BciDummy( m_rMain );
                        m_rMain.SetBci(bci);
                    }
                    bci.StartDevice();
                    // Picks up the range of the device that was just started.
                    ResetMinMax();
                }
                UpdateUI();
                break;

            case R.id.bt_record:
                BciFile oFile = m_rMain.m_oFile;
                // One button with several meanings, checked in this order: stop recording, toggle
                // fast forward during playback, cancel a pending wait, arm a wait when warnings
                // are enabled, and otherwise start recording at once.
                if( oFile.IsRecording() )
                    oFile.m_bStopRecording = true;
                else if( oFile.IsPlaying() )
                    oFile.ToggleFastFwd();
                else if( m_bRecordingWait )
                    m_bRecordingWait = false;
                else if( GetCB(R.id.cb_Warn).isChecked() )
                {
                    // Marks each channel as warning now, so the wait lasts until UpdateData clears
                    // each checked channel. A channel that stays good is cleared 5 s after this
                    // press.
                    for( int i = 0; i < m_rMain.Channels(); i++ )
                        m_aiTimeWarn[i] = bci.GetMillis();
                    m_bRecordingWait = true;
                }
                else
                    oFile.startRecording(bci);
                UpdateUI();
                break;

            case R.id.HomeBtSaveNF:
                if( m_oNeuroFeedbackAverage != null ) {
                    boolean ab[] = new boolean[m_rMain.Channels()];
                    // Only checked channels feed the saved average.
                    for (int i = 0; i < ab.length; i++) ab[i] = m_acbChannel[i].isChecked();
                    // The clone decouples the new active feedback from the object that
                    // PaintBandsDo rebuilds on every repaint. Returns without repainting.
                    m_rMain.m_oNeuroFeedback = m_oNeuroFeedbackAverage.AverageSave(ab).clone();
                }
                return;

            default:
                switch (v.getId())
                {
                    case R.id.HomeSbAmplify:
                    case R.id.cb_EEG1:
                    case R.id.cb_EEG2:
                    case R.id.cb_EEG3:
                    case R.id.cb_EEG4:
                    case R.id.cb_EEG5:
                    case R.id.cb_EEG6:
                    case R.id.cb_EEG7:
                    case R.id.cb_EEG8:
                    case R.id.cb_BandsW1:
                    case R.id.cb_BandsW2:
                    case R.id.cb_BandsW3:
                    case R.id.cb_BandsW4:
                    case R.id.cb_BandsA1:
                    case R.id.cb_BandsA2:
                    case R.id.cb_BandsA3:
                    case R.id.cb_BandsA4:
                    case R.id.cb_BandsSum:
                    case R.id.cb_BandsMuse:
                        UpdateForm(false);
                        // PaintBands replaces m_fBandsMax with the new peak. If that moved the
                        // scale by more than 5%, for example from 0.3 to 0.5 (|1-0.6| = 0.4), a
                        // second pass redraws with the new scale.
                        double m = m_fBandsMax;
                        PaintBands();
                        if( Math.abs(1 - m/m_fBandsMax)>0.05 )
                            PaintBands();
                        break;
                }
        }
    }

    private boolean UpdateForm(boolean bFirst)
    {
        Settings o = m_rMain.m_oSettings;
        // With bFirst, settings flow into the controls. Otherwise, control states flow into the
        // settings, which are then saved.
        if( bFirst )
        {
            // The seek bar works in half steps, so amplify 1.5 is shown as progress 3.
            GetSB(R.id.HomeSbAmplify).setProgress( (int)(o.m_fAmplify * 2) );
            GetTV(R.id.HomeTvAmplify).setText(String.format("x %.1f", o.m_fAmplify));
            GetCB(R.id.cb_BandsSum).setChecked(o.m_bSum);
            GetCB(R.id.cb_BandsMuse).setChecked(o.m_bMuse);
            // Stored indices 0..3 select A1..A4; any other value falls back to A1. The window
            // radio buttons below use the same mapping.
            GetRB( o.m_iAverage == 3 ? R.id.cb_BandsA4 : o.m_iAverage == 2 ? R.id.cb_BandsA3 : o.m_iAverage == 1 ? R.id.cb_BandsA2 : R.id.cb_BandsA1 ).setChecked(true);
            GetRB( o.m_iWindow == 3 ? R.id.cb_BandsW4 : o.m_iWindow == 2 ? R.id.cb_BandsW3 : o.m_iWindow == 1 ? R.id.cb_BandsW2 : R.id.cb_BandsW1 ).setChecked(true);
        }
        else
        {
            // Reverses the half-step mapping: progress 3 gives amplify 1.5.
            o.m_fAmplify = (double)GetSB(R.id.HomeSbAmplify).getProgress() / 2;
            o.m_bSum = GetCB(R.id.cb_BandsSum).isChecked();
            o.m_bMuse = GetCB(R.id.cb_BandsMuse).isChecked();
            o.m_iAverage = GetRB(R.id.cb_BandsA4).isChecked() ? 3 : GetRB(R.id.cb_BandsA3).isChecked() ? 2 : GetRB(R.id.cb_BandsA2).isChecked() ? 1 : 0;
            o.m_iWindow = GetRB(R.id.cb_BandsW4).isChecked() ? 3 : GetRB(R.id.cb_BandsW3).isChecked() ? 2 : GetRB(R.id.cb_BandsW2).isChecked() ? 1 : 0;
            o.Save();
        }
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean bUser)
    {
        // Also runs for programmatic changes such as setProgress in UpdateForm, since bUser is not
        // checked. Settings changed here are saved only by a later UpdateForm(false).
        if( sb == GetSB(R.id.HomeSbAmplify) )
        {
            // Progress 3 gives a factor of 1.5, shown as "x 1.5".
            double f = progress * 0.5;
            m_rMain.m_oSettings.m_fAmplify = f;
            GetTV(R.id.HomeTvAmplify).setText(String.format("x %.1f",f));
            PaintBands();
        }
    }

    @Override public void onStartTrackingTouch(SeekBar sb) { }

    @Override public void onStopTrackingTouch(SeekBar sb) { }

    @Override
    public void UpdateUI()
    {
        Bci oBci = m_rMain.GetBci();
        // Does nothing while the home layout is not in the activity's view tree.
        if( m_rMain.findViewById(R.id.FragmentHome) == null ) return;

        // The save row is shown only when section averaging is on.
        GetLL(R.id.HomeLlSave).setVisibility(m_rMain.m_oSettings.m_bSectionsAverage?View.VISIBLE:View.GONE);
        CheckBox o = GetCB(R.id.cb_BandsMuse);
        // The Muse box appears only when the device delivers wave data. It is forced off without
        // wave data and forced on when there is wave data but no EEG data.
        o.setVisibility(oBci.m_bWaveData?View.VISIBLE:View.GONE);
        String s = oBci.GetName();
        // The label gets a trailing "*" when GetIfName returns null for the device's own name.
        o.setText(oBci.GetIfName(s) == null ? s+"*" : s);
        if( !oBci.m_bWaveData ) o.setChecked(false);
        else if( !oBci.m_bEegData ) o.setChecked(true);

        Button oEmulate = GetB(R.id.bt_emulate);
        oEmulate.setText(oBci.m_bStarted ?"stop":"emulate");

        Button oRecord = GetB( R.id.bt_record );
        BciFile oFile = m_rMain.m_oFile;
        // Recording is blocked while an upload runs.
        oRecord.setEnabled(oFile.m_bUpload==false);
        oRecord.setText(oFile.IsRecording() ? "Stop Rec." : oFile.IsSending() ? (oFile.IsFastFwd() ? "slow down" : "speed up") : m_bRecordingWait?"Wait Rec.": "Start Rec.");
    }

    @Override
    public void ResetMinMax()
    {
        Bci oBci = m_rMain.GetBci();
        // The EEG range comes from the current device, so it must be re-read whenever the device
        // changes.
        m_fFFTMax = 1.0;
        m_fEEGMax = oBci.m_fEEGMax;
        m_fEEGMin = oBci.m_fEEGMin;
    }

    private void Mess( String sMes )
    {
        Toast.makeText(m_rMain.getApplicationContext(), sMes, Toast.LENGTH_LONG).show();
    }
    private Button GetB(int i) { return m_rRoot.findViewById(i); }
    private CheckBox GetCB(int i) { return m_rRoot.findViewById(i); }
    private RadioButton GetRB(int i) { return m_rRoot.findViewById(i); }
    private TextView GetTV(int i) { return m_rRoot.findViewById(i); }
    private LinearLayout GetLL(int i) { return m_rRoot.findViewById(i); }
    private SeekBar GetSB(int i) { return m_rRoot.findViewById(i); }


    @Override
    public void UpdateData()
    {
        // Skips the frame while the home layout is absent from the activity.
        if( m_rMain.findViewById(R.id.FragmentHome) == null ) return;
        Bci bci = m_rMain.GetBci();
        // A stopped device freezes the time at its stop moment, so the display keeps showing the
        // last data.
        long iTimeNow = bci.m_iTimeStop > 0 ? bci.m_iTimeStop : bci.GetMillis();
        // The bitmap is made once, at the view's size. A height of 0 means not laid out yet, and
        // the frame is skipped.
        if( m_cFFT == null )
        {
            int h = m_ivFFT.getHeight();
            if( h == 0 ) return;
            Bitmap oBitmap  = Bitmap.createBitmap(m_ivFFT.getWidth(), h, Bitmap.Config.ARGB_8888);
            m_cFFT = new Canvas( oBitmap );
            m_ivFFT.setImageBitmap(oBitmap);
        }
        m_cFFT.drawColor(Color.WHITE);
        // Horizontal positions use the display width, while the bitmap uses the view width.
        int w = m_rMain.getWindowManager().getDefaultDisplay().getWidth();
        int h = m_ivFFT.getHeight();

        // draw grid
        Paint p = new Paint();
        p.setColor(Color.rgb(0,0,0));
        p.setStrokeWidth(2);
        p.setTextSize((float)(h*0.08));

        if( bci.m_bEegData )
        {
            // Waves use every sample. The spectrum keeps only fftSize*250/(rate*divider) bins; for
            // example, 256*250/(250*4) = 64.
            int iFftSize2 = m_bPaintWaves ? bci.m_iFftSize : (int)(bci.m_iFftSize * 250.0 / (bci.m_iSampleRate * m_iFFTDivider));
            // Stroke width is w/bins rounded up, so neighbouring spectrum bars touch; with 64 bins
            // on 640 px it is 10.
            int iStrokeBase = (int) Math.ceil((double) w / iFftSize2);

            // One color per channel index, for up to eight channels.
            Paint[] ap = { new Paint(), new Paint(), new Paint(), new Paint(), new Paint(), new Paint(), new Paint(), new Paint() };
            ap[0].setColor(Color.rgb(0, 0, 255));
            ap[1].setColor(Color.rgb(255, 0, 0));
            ap[2].setColor(Color.rgb(0, 255, 0));
            ap[3].setColor(Color.rgb(255, 128, 0));
            ap[4].setColor(Color.rgb(128, 0, 128));
            ap[5].setColor(Color.rgb(128, 128, 0));
            ap[6].setColor(Color.rgb(0, 128, 128));
            ap[7].setColor(Color.rgb(128, 0, 255));

            for( int i = 0; i < bci.m_iChannels; i++ )
            {
                ap[i].setStrokeWidth(iStrokeBase);
                ap[i].setTextSize((float)(h*0.14));
            }


            if( m_bPaintWaves )
            {
                // The modulo selects one of the rotating EEG frames.
                double af[][] = m_rMain.m_aaEegFft[m_rMain.m_iEegFft%MainActivity.SLIDES_EegFft];
                // scale y axis to the current min/max
                double fScaleY = h / (m_fEEGMax - m_fEEGMin);
                // y keeps each channel's previous point so consecutive samples can be joined by a
                // line.
                float xBack = 0, y[] = new float[bci.m_iChannels];
                boolean bUp = false, bDown = false;
                for (int i = 0; i < iFftSize2; i++)
                {
                    // Index 0 is drawn at the right edge, and higher indices step left by w/bins.
                    float x = (float) w - i * w / iFftSize2;
                    for (int c = 0; c < bci.m_iChannels; c++)
                    {
                        if( !m_acbChannel[c].isChecked() ) continue;
                        // m_fEEGMin maps to the bottom and m_fEEGMax to the top. Points past
                        // either edge set bUp or bDown for auto-scaling.
                        double y2 = h - (af[c][i] - m_fEEGMin) * fScaleY;
                        if (y2 <= 0) bUp = true;
                        if (y2 >= h) bDown = true;
                        if( i > 0 )
                        {
                            m_cFFT.drawLine(xBack, y[c], x, (float) y2, ap[c]);
                        }
                        y[c] = (float)y2;
                    }
                    xBack = x;
                }
                // Grows the range by 50 on each frame that clips while auto-scaling is on, so a
                // lasting overshoot widens it step by step.
                if( m_bScalingY )
                {
                    if( bUp   ) m_fEEGMax += 50;
                    if( bDown ) m_fEEGMin -= 50;
                }
            }
            else
            {
                double fScaleY = h / m_yFFTMax;
                double yMax = 0;
                boolean bTop = false;
                for( int c = 0; c < bci.m_iChannels; c++ )
                {
                    if (!m_acbChannel[c].isChecked()) continue;
                    // A channel whose m_aDeltaFFT is at or above m_iDeltaMax gets no bars. The
                    // warning check below uses the same test.
                    if( m_rMain.m_aDeltaFFT[c] < bci.m_iDeltaMax )
                        for (int i = 1; i < iFftSize2; i++) {
                            if (i == m_rMain.m_aSpectrum[c].length) break;
                            // Bars are spaced 2*w/bins apart, so only the lower half of the bins
                            // lands inside the width.
                            float x = i * 2.0f * w / iFftSize2;
                            double a = m_rMain.m_aSpectrum[c][i];
                            if (yMax < a) yMax = a;
                            double y = h - a * fScaleY;
                            if (y <= 0) bTop = true;
                            m_cFFT.drawLine(x, (float) y, x, h, ap[c]);
                        }
                }
                // The ratio of the tallest bar to the current range. Above 1.1 the range grows by
                // a fifth of the excess; below 0.9 it shrinks by a tenth of the gap. For example,
                // peak 2 with range 1 gives range 1.2, and peak 0.5 gives 0.95.
                double fScaleCheck = fScaleY * yMax / h;
                if( fScaleCheck > 1.1 )
                {
                    m_yFFTMax *= 1.0+(fScaleCheck-1)*0.2;
                }
                else if( fScaleCheck < 0.9 )
                {
                    m_yFFTMax *= 1.0-(1.0-fScaleCheck)*0.1;
                }
                if( bTop   ) m_fFFTMax += 1;
            }

            // check warn condition
            boolean b = GetCB(R.id.cb_Warn).isChecked();
            String sSpeak = "";
            for( int c = 0; c < bci.m_iChannels; c++ )
            {
                if( !m_acbChannel[c].isChecked() ) continue;
                if( m_rMain.m_aDeltaFFT[c] < bci.m_iDeltaMax )
                {
                    // A good channel whose warning started over 5 s ago is cleared, and "n go" is
                    // announced only if its warning had been spoken.
                    if( m_aiTimeWarn[c] > 0 && iTimeNow - m_aiTimeWarn[c] > 5000 ) { if( m_aiTimeWarnSpoken[c] > 0 ) sSpeak += ""+(c+1)+" go "; m_aiTimeWarn[c] = m_aiTimeWarnSpoken[c] = 0;  }
                }
                else if( b )
                {
                    // A bad channel starts its timer. After 2 s the start is pinned to now minus
                    // 2000, so it always needs about 3 s of good signal to clear, and it is marked
                    // due to speak.
                    if( m_aiTimeWarn[c] == 0 ) m_aiTimeWarn[c] = iTimeNow;
                    if( m_aiTimeWarn[c] > 0 && iTimeNow - m_aiTimeWarn[c] > 2000 ) {m_aiTimeWarn[c] = iTimeNow - 2000; if( m_aiTimeWarnSpoken[c] == 0 ) m_aiTimeWarnSpoken[c] = 1; }
                    // A spoken time of 1 is always older than 10 s, so the first announcement is
                    // immediate. After that the channel number repeats every 10 s while it stays
                    // bad.
                    if( m_aiTimeWarnSpoken[c] > 0 && iTimeNow - m_aiTimeWarnSpoken[c] > 10000 ) {sSpeak += ""+(c+1)+" "; m_aiTimeWarnSpoken[c]=iTimeNow;}
                }
            }
            // All channels due this frame are spoken in one call.
            if( !sSpeak.isEmpty() ) m_rMain.Speak(sSpeak, 0);

            // A pending recording starts on the first frame in which no checked channel has a
            // warning time.
            if( m_bRecordingWait )
            {
                b = true;
                for( int c = 0; c < bci.m_iChannels; c++ )
                    if( m_acbChannel[c].isChecked() && m_aiTimeWarn[c]>0 ) b = false;
                if( b )
                {
                    m_rMain.m_oFile.startRecording(bci);
                    m_bRecordingWait = false;
                    UpdateUI();
                }
            }

            if( m_bPaintWaves )
            {
                // Labels in wave mode: max at top left, min at bottom left, "relative" when
                // active, and a center line.
                if( bci.m_bRlative ) m_cFFT.drawText( "relative", (float)(w*0.51), h, p);
                m_cFFT.drawText(m_fEEGMax+"", 10, (float)(h*0.1), p);
                m_cFFT.drawText(m_fEEGMin+"", 10, h, p);
                m_cFFT.drawLine(w/2, 0, w/2, h, p);
            }
            else
            {
                // grid vertical..
                for (int i = 1; i < 5; i++) {
                    m_cFFT.drawLine((float) w * i / 5, 0, (float) w * i / 5, h, p);
                }
                m_cFFT.drawText(String.format("%.2f", m_yFFTMax), 10, (float)(h*0.1), p);
                m_cFFT.drawText((200/m_iFFTDivider)+ " Hz", (float)(w*0.8), (float)(h*0.1), p);
                // draw channel dominances
                for (int c = 0; c < bci.m_iChannels; c++) {
                    ap[c].setTextSize((float) (h*0.8/bci.m_iChannels) );
                    m_cFFT.drawText(String.format("%3.0f", m_rMain.m_aDeltaFFT[c]), (float) (w * 0.8), (float)(h*0.1 + (h*0.8/bci.m_iChannels)*(c+1)),  ap[c]);
                }
            }

            if( m_rMain.m_oFile.m_fPlay != null )
            {
                p.setStyle(Paint.Style.STROKE);
                BciFile oFile = m_rMain.m_oFile;
                // The marker's left edge starts at 0.875 of the width and moves left by 0.8 of the
                // width as m_iSamples goes from 0 to m_iPlayLength. At half it sits at 0.475.
                double x = w * (0.875 - (double)oFile.m_iSamples / oFile.m_iPlayLength * 0.8);
                m_cFFT.drawRect( (float)x, 0, (float)(x+w*0.05), (float)(h*0.05), p);

            }
        }


        if( !m_bPaintWaves && bci.m_bWaveData )
        {
            // Current second rounded. The slot one second earlier is read, and adding BANDS_SIZE
            // keeps the index non-negative; at second 0 it reads slot BANDS_SIZE-1.
            long iTimeLast = Math.round( (double)iTimeNow / 1000 );
            for( int channel = 0; channel < bci.m_iChannels; channel++ )
            {
                double af[] = m_rMain.m_aaEegBandS[(int)((iTimeLast-1+MainActivity.BANDS_SIZE)%MainActivity.BANDS_SIZE)][channel];
                for( int i = 0; i < 5; i++ )
                {
                    // Negative values mean no data and are shown as "-". Each channel gets a
                    // column one fifth of the width wide, with one row per band.
                    String s = af[i] < 0 ? "-" : String.format("%6.0f",af[i]);
                    m_cFFT.drawText(s, (float)(w*0.2*(channel+0.55)), (float)(h*0.1)*(i+2), p);
                    if( m_rMain.m_iMuseBandSum > 0 )
                    {
                        // The newest Muse slot is the one before m_iMuseBandPos. It is scaled by
                        // 100 and placed left of the EEG value in the same column; NaN is shown as
                        // "x".
                        double fMuse = m_rMain.m_aMuseBand[(m_rMain.m_iMuseBandPos+MainActivity.MUSE_BAND_SIZE-1)%MainActivity.MUSE_BAND_SIZE][i][channel];
                        s = Double.isNaN(fMuse) ? "x" : String.format("%6.0f",fMuse*100);
                        m_cFFT.drawText(s, (float)(w*0.2*(channel+0.15)), (float)(h*0.1)*(i+2), p);
                    }
                }
            }
        }


        m_ivFFT.invalidate();
        // The band plot is refreshed on every data frame, not only on user input.
        PaintBands();

        BciFile oFile = m_rMain.m_oFile;
        // Elapsed playback seconds, such as 2500/250 → 10, with band-file seconds appended when a
        // band file plays.
        String s = oFile.m_fPlay == null || oFile.m_iSamples < 0 ? "" : String.valueOf(oFile.m_iSamples / oFile.m_iSampleRate);
        if( oFile.m_fPlayBands != null && oFile.m_iSamplesBands >= 0 ) s += " "+String.valueOf(oFile.m_iSamplesBands/oFile.m_iSampleRateBands);
        GetTV(R.id.HomeTvSamples).setText(s);
    }


    private void PaintBands()
    {
        Bci bci = m_rMain.GetBci();
        long iTimeNow = bci.m_iTimeStop > 0 ? bci.m_iTimeStop : bci.GetMillis();
        // Seconds since the session clock was set, or 0 when it is unset.
        int iStart = bci.m_iTimeStart == 0 ? 0 : (int)(iTimeNow - bci.m_iTimeStart) / 1000;

        // Averaging span in seconds: A4 300, A3 60, A2 30, otherwise 2.
        int iAverage = GetRB(R.id.cb_BandsA4).isChecked() ? 5*60 : GetRB(R.id.cb_BandsA3).isChecked() ? 60 : GetRB(R.id.cb_BandsA2).isChecked() ? 30 : 2;
        // Window in seconds: W4 covers the whole session (900 s if none started), W3 1800, W2 300,
        // otherwise 60.
        int iWindow = GetRB(R.id.cb_BandsW4).isChecked() ? (iStart>0?iStart:15*60) : GetRB(R.id.cb_BandsW3).isChecked() ? 30*60 : GetRB(R.id.cb_BandsW2).isChecked() ? 5*60 : 1*60;

        Settings o = m_rMain.m_oSettings;
        boolean ab[] = new boolean[bci.m_iChannels];
        for( int i = 0; i < ab.length; i++ ) ab[i] = m_acbChannel[i].isChecked();

        // Sum and averaging modes come from the settings, which onClick keeps in step with the
        // check boxes.
        PaintBandsDo(ab, o.m_bSum, o.m_bSectionsAverage, iStart, iAverage, iWindow);
    }

    /**
     * Draws the band curves for the channels flagged in ab over the last iWindow seconds. Each
     * point is a moving average over iAverage seconds; bSum averages across channels first. Side
     * effects: it updates section x positions, m_fBandsMax, the scroll result and
     * m_oNeuroFeedbackAverage.
     */
    private void PaintBandsDo(boolean ab[], boolean bSum, boolean bSectionsAverage, int iStart, int iAverage, int iWindow)
    {
        if( m_rMain.findViewById(R.id.FragmentHome) == null ) return;
        long iTimeStart = System.currentTimeMillis();
        Bci bci = m_rMain.GetBci();
        long iTimeNow = bci.m_iTimeStop > 0 ? bci.m_iTimeStop : bci.GetMillis();
        // Sized by display width and view height. Nothing is drawn until the view has a height.
        if( m_cBands == null )
        {
            int w = m_rMain.getWindowManager().getDefaultDisplay().getWidth();
            int h = m_ivBands.getHeight();
            if( h == 0 ) return;
            Bitmap oBitmap  = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            m_cBands = new Canvas( oBitmap );
            m_ivBands.setImageBitmap(oBitmap);
        }

        int w = m_ivBands.getWidth(), h = m_ivBands.getHeight();
        m_cBands.drawColor(Color.WHITE);

        // The Muse box picks which ring buffer is plotted. Both are indexed [second
        // slot][channel][band].
        double aaBands[][][] = GetCB(R.id.cb_BandsMuse).isChecked() ? m_rMain.m_aaMuseBandS : m_rMain.m_aaEegBandS;

        // One color per band index 0..4.
        Paint[] ap = { new Paint(), new Paint(), new Paint(), new Paint(), new Paint() };
        ap[0].setColor(Color.rgb(0,0,255));
        ap[1].setColor(Color.rgb(0,255,0));
        ap[2].setColor(Color.rgb(200,200,0));
        ap[3].setColor(Color.rgb(255,128,0));
        ap[4].setColor(Color.rgb(200,0,0));
        // Curve thickness is 1% of the view height.
        int iStroke = h / 100;
        for( int i = 0; i < ap.length; i++ )
        {
            ap[i].setStrokeWidth(iStroke);
            ap[i].setTextSize((float)(h*0.15));
        }

        Settings o = MainActivity.m_oSettings;

        // local sections
        Paint p = new Paint();
        p.setColor(Color.rgb(90,90,90));
        p.setStrokeWidth(2);
        p.setTextSize((float)(h*0.1));
        float fTextHeight = p.getTextSize();

        Paint pShade = new Paint();
        pShade.setColor(Color.rgb(225,225,225));
        pShade.setStrokeWidth(1);

        long iTimeLast = Math.round( (double)iTimeNow / 1000 ); // time in seconds
        // Band fractions are divided by the last peak, so a value equal to m_fBandsMax reaches the
        // top.
        double fScaleY = 1.0 / m_fBandsMax;
        // Turns the drag fraction into hours of history at this window, then into whole seconds. A
        // 0.5 drag with a 300 s window gives 150 s.
        m_fBandsScrollNew = m_fBandsScroll + m_fBandsScrollDelta * iWindow / 3600;
        int iScroll = (int)Math.round(m_fBandsScrollNew * 3600);
        // Keeps the window inside the ring buffer: the offset is never negative and iScroll +
        // iWindow never exceeds BANDS_SIZE.
        if( iScroll < 0 ) iScroll = 0; else if( iScroll + iWindow >= MainActivity.BANDS_SIZE ) iScroll = MainActivity.BANDS_SIZE - iWindow;


        int iChannels = m_rMain.Channels();
        NeuroFeedback oNeuroFeedback = m_rMain.m_oNeuroFeedback;
        // Averaging works on a clone, leaving the active feedback's averages untouched. The clone
        // is kept for the save button.
        NeuroFeedback oNeuroFeedbackAverage = oNeuroFeedback.clone();
        m_oNeuroFeedbackAverage = oNeuroFeedbackAverage;
        oNeuroFeedbackAverage.AverageReset();
        float xBefore = 0;
        for (int pi = oNeuroFeedback.m_aoSectionS.size() - 1; pi >= 0; pi--) {
            NeuroFeedback.SectionS oSectionS = oNeuroFeedback.GetSectionS(pi);
            // Each section starts as not averaged and off-screen (x = -1). Only the visible ones
            // get a real x below, which the tap handler relies on.
            oSectionS.m_bAverage = false;
            oSectionS.m_fX = -1;
            // Seconds from the window's left edge. For example, start 400 s, iStart 600, window
            // 300 and no scroll gives 100, which is one third of the width.
            float x = (float)oSectionS.m_fTimeBegin/1000 - iStart + (iWindow + iScroll );
            // Drawn when it starts inside the window, or when it starts before the window while
            // the later section, stored in xBefore, is visible.
            if( x >= 0 && x < iWindow || x < 0 && xBefore > 0 )
            {
                float xPos = w * x / iWindow;
                // Section width in pixels, taken from its duration in ms.
                double f = oSectionS.m_fTime / 1000.0 * w / iWindow;
                double fSize = h * 0.1;
                // Shrinks the font by 10% per step until the name fits the section width. The
                // label is placed at the already shrunk size.
                do
                {
                    p.setTextSize((float) fSize);
                    fSize *= 0.9;
                } while (f < p.measureText(oSectionS.m_rSectionNF.m_sSection) );
                // Excluded sections are shaded only while section averaging is on.
                if( o.m_bSectionsAverage && oSectionS.m_bExculde ) m_cBands.drawRect(xPos, 0, xPos + (float) f, h, pShade);
                m_cBands.drawText(oSectionS.m_rSectionNF.m_sSection, xPos, (float) fSize, p);
                if( oSectionS.m_iErrors > 0 ) m_cBands.drawText(""+oSectionS.m_iErrors, xPos, (float) fSize *2, p);
                m_cBands.drawLine(xPos, 0, xPos, h, p);
                // Start minute at the bottom, for example 400000 ms shown as "7m".
                m_cBands.drawText( String.format("%.0fm", oSectionS.m_fTimeBegin / 60000.0), xPos, (float) (h*0.97), p);
                p.setTextSize(fTextHeight);
                oSectionS.m_fX = xPos;
            }
            xBefore = x;
        }

        String sPerf = ""+Elapsed(iTimeStart);

        // Per channel and band, sums and counts over the newest iAverage seconds of the window.
        // After the label loop they hold means that feed the spoken feedback.
        double afAverage[][] = new double[iChannels][5];
        int aiAverage[][] = new int[iChannels][5];
        // afWave is a ring of the last iAverage values per band, used for the moving average.
        double fMax = 0, afWave[][] = new double[iAverage][5];
        int iLast = 0;
        for( int band = 0; band < 5; band++ )
        {
            if( bSum )
            { // sum over all channels
                // The section cursor starts at the last section only when averaging. Otherwise it
                // is -1 and the section loop is skipped.
                int i = 0, piBands = !bSectionsAverage ? -1 : oNeuroFeedback.m_aoSectionS.size() - 1, ii = 0, nAverage = 0;
                boolean bDo = false; float xLast = 0, yLast = 0, x2 = 0;
                while( i < iWindow )
                {
                    // Second i back in time sits at x = (iWindow-i)*w/iWindow. With 60 s on 600
                    // px, i = 15 lands at 450.
                    float x = (iWindow-i) * w / iWindow;
                    double fSum = 0; int n = 0;
                    for( int channel = 0; channel < iChannels; channel++ )
                    {
                        if( !ab[channel] ) continue;
                        // Reads the slot for second iTimeLast-(i+iScroll); adding BANDS_SIZE
                        // avoids negative indices. Dividing by 100 turns percent into a fraction,
                        // and negative entries mean no data.
                        double f = aaBands[(int)((iTimeLast + MainActivity.BANDS_SIZE - (i + iScroll)) % MainActivity.BANDS_SIZE)][channel][band] / 100;
                        if( f >= 0 )
                        {
                            fSum += f; n++;
                            if( i < iAverage )
                            {
                                afAverage[channel][band] += f;
                                aiAverage[channel][band] ++;
                            }
                        }
                    }

                    if( n > 0 )
                    {
                        // Mean over checked channels that had data this second.
                        fSum /= n;
                        // As i grows, x moves left, so the cursor only steps toward earlier
                        // sections. It stops at the first section, going backwards, that starts
                        // left of this point, using the same rule as the marker loop.
                        for( ; piBands >= 0; piBands-- )
                        {
                            NeuroFeedback.SectionS oSectionS = oNeuroFeedback.GetSectionS(piBands);
                            if( oSectionS.m_fX >= 0 && oSectionS.m_fX < x || oSectionS.m_fX < 0 && x2 > 0 )
                            {
                                if( !oSectionS.m_bExculde )
                                {
                                    // The average index wraps by GetNumSections, so repeated
                                    // instances of one section share one average.
                                    oNeuroFeedbackAverage.AverageAdd((piBands) % oNeuroFeedback
                                    .GetNumSections(), band, fSum);
                                    oSectionS.m_bAverage = true;
                                }
                                break;
                            }
                            x2 = oSectionS.m_fX;
                        }

                        // Moving average over up to iAverage recent points. With iAverage 2,
                        // values 0.2 then 0.4 give 0.3.
                        afWave[ii++ % iAverage][band] = fSum;
                        if( nAverage < iAverage ) nAverage++;
                        double fSum2 = 0;
                        for( int ii2 = 0; ii2 < nAverage; ii2++ ) fSum2 += afWave[ii2][band];
                        fSum2 /= nAverage;
                        float y = (float)(h - h * fScaleY * fSum2);
                        // After a gap, or for the first point, a zero-length line marks the point,
                        // so curves never bridge missing seconds.
                        if( bDo ) m_cBands.drawLine(xLast, yLast, x, y, ap[band]);
                            else m_cBands.drawLine(x, y, x, y, ap[band]);
                        if( fMax < fSum2 )
                        {
                            fMax = fSum2;
                        }
                        // iLast ends as the oldest second back that had data.
                        bDo = true; yLast = y; iLast = i;
                    }
                    else bDo = false;
                    xLast = x;
                    i ++;
                }

            }
            else
            { // per channel

                // Per-channel mode draws one curve per checked channel in the band's color. Only
                // the freshly written afWave slots are averaged, because nAverage restarts for
                // each channel.
                for( int channel = 0; channel < iChannels; channel++ )
                {
                    if( !ab[channel] ) continue;
                    int ii = 0, nAverage = 0; boolean bDo = false; float yLast = 0, xLast = 0;
                    for( int i = 0; i < iWindow; i++ )
                    {
                        float x = (iWindow-i) * w / iWindow;
                        double f = aaBands[(int)((iTimeLast+MainActivity.BANDS_SIZE-(i+iScroll)) % MainActivity.BANDS_SIZE)][channel][band] / 100;
                        if( f >= 0 )
                        {
                            afWave[ii++ % iAverage][band] = f;
                            if( nAverage < iAverage ) nAverage++;
                            double fSum = 0;
                            for( int i2 = 0; i2 < nAverage; i2++ ) fSum += afWave[i2][band];
                            if( nAverage > 0 ) fSum /= nAverage;
                            float y = (float)(h - h * fScaleY * fSum);
                            if( bDo ) m_cBands.drawLine(xLast, yLast, x, y, ap[band]);
                                else m_cBands.drawLine(x, y, x, y, ap[band]);
                            if(fMax < fSum) fMax = fSum;
                            if( i < iAverage )
                            {
                                // Unlike sum mode, which adds raw values, this accumulates the
                                // smoothed value.
                                afAverage[channel][band] += fSum;
                                aiAverage[channel][band] ++;
                            }
                            iLast = i;
                            yLast = y;
                            bDo = true;
                        }
                        else bDo = false;
                        xLast = x;
                    }
                }

            }
        }

        sPerf += ""+Elapsed(iTimeStart);

        // A section counts as finished when its average received data in every band. The slider
        // and the amplification need all sections finished.
        int iSections = oNeuroFeedbackAverage.GetNumSections(), iSize = oNeuroFeedback.m_aoSectionS.size();
        final boolean bComplete = iSize >= iSections; boolean bAllFinished = bComplete;
        boolean abFinished[] = new boolean[iSections];
        for( int i = 0; i < iSections; i++ )
        {
            abFinished[i] = true;
            for( int band = 0; band < 5; band++ )
                if( oNeuroFeedbackAverage.GetSection(i).m_aiSum[band] == 0 ) { abFinished[i] = false; bAllFinished = false; }
        }
        GetSB(R.id.HomeSbAmplify).setEnabled(bAllFinished);
        boolean abAmp[] = new boolean[iSections];

        // Spreads each band's section averages away from their mean by the amplify factor. With
        // 0.2 and 0.4, mean 0.3 and factor 2, they become 0.1 and 0.5.
        if( bAllFinished && o.m_fAmplify != 1 )
        {

            long i1 = System.currentTimeMillis();
            double af[][] = new double[iSections][5];
            for( int band = 0; band < 5; band++ )
            {
                double fAverage = 0;
                for( int i = 0; i < iSections; i++ )
                   fAverage += oNeuroFeedbackAverage.AverageGet(i, band);
                fAverage /= iSections;

                for( int i = 0; i < iSections; i++ )
                {
                    af[i][band] = fAverage + (oNeuroFeedbackAverage.AverageGet(i, band) - fAverage) * o.m_fAmplify;
                }

            }

            for( int i = 0; i < iSections; i++ )
            {
                // clip the first band leaving 0..1 and spread the excess over the other bands
                int band = 0; double fDelta = 0;
                // Only the first band outside 0..1 is clipped in each section. For example, 1.2
                // becomes 1.0, and the excess 0.2 adds 0.05 to each of the other four bands.
                for(; band < 5; band++ )
                {
                    if( af[i][band] >= 1.005 )
                    {
                        fDelta = af[i][band] - 1.0;
                        af[i][band] = 1.0;
                        abAmp[i] = true;
                        break;
                    }
                    if( af[i][band] <= -0.005 )
                    {
                        fDelta = af[i][band] - 0.0;
                        af[i][band] = 0.0;
                        abAmp[i] = true;
                        break;
                    }
                }
                // With no band clipped, band is -1 and fDelta stays 0, so only the sum is taken.
                if( band >= 5 ) band = -1;
                double fSum = 0;
                for( int band2 = 0; band2 < 5; band2++ )
                {
                    if( band >= 0 && band2 != band ) af[i][band2] += fDelta/4.0;
                    fSum += af[i][band2];
                }

                // Rescales when the bands no longer add up to 100% after rounding. A sum of 1.03
                // rounds to 103, so each band is divided by 1.03.
                if( Math.round(fSum*100.0) != 100 )
                    for( int band2 = 0; band2 < 5; band2++ )
                        af[i][band2] *= 1.0 / fSum;

                for( int band2 = 0; band2 < 5; band2++ )
                    oNeuroFeedbackAverage.AverageSet(i, band2, af[i][band2]);

            }


        }

        // Draws each averaged, finished section as a flat line at its band average, across its
        // length in minutes. A section starting off-screen runs from the left edge to the later
        // section's x.
        for( int band = 0; band < 5; band++ )
        {
            float xLast = 0;
            for( int pi = oNeuroFeedback.m_aoSectionS.size()-1; pi>=0; pi-- )
            {
                NeuroFeedback.SectionS oSectionS = oNeuroFeedback.GetSectionS(pi);
                float x = oSectionS.m_fX;
                if( oSectionS.m_bAverage && abFinished[pi%iSections] )
                {
                    float xStart;
                    if( x >= 0 )
                    {
                        xLast = x + (float)(oNeuroFeedbackAverage.GetSection(pi%oNeuroFeedback.GetNumSections()).m_iMinutes*60.0 * w / iWindow);
                        xStart = x;
                    }
                    else
                        xStart = 0;
                    double fSum = oNeuroFeedbackAverage.AverageGet(pi%oNeuroFeedback.GetNumSections(), band);
                    float y = (float)(h - h * fScaleY * fSum);
                    // Sections that were clipped during amplification are drawn three times as
                    // thick.
                    ap[band].setStrokeWidth(iStroke*(abAmp[pi%iSections]?3:1));
                    m_cBands.drawLine(xStart, y, xLast, y, ap[band]);
                }
                xLast = x;
            }
        }

        sPerf += ""+Elapsed(iTimeStart);

        // Band percentage labels at the height of the average over the newest iAverage seconds.
        // Per-channel means are taken in place and then averaged over channels.
        for (int band = 0; band < 5; band++) {
            double f = 0; int n = 0;
            for( int channel = 0; channel < iChannels; channel++ )
                if( ab[channel] && aiAverage[channel][band] > 0 ) // zero means not started
                {
                    f += (afAverage[channel][band] /= aiAverage[channel][band]);
                    n ++;
                }
            if( n > 1 ) f /= n;
            if( f > 0 )
            {
                float y = (float)(h - h * fScaleY * f );
                double fPercent = f * 100;
                String s = String.format("%2.0f", fPercent);
                // The band name is added only when data reaches back less than half the window.
                // Labels alternate between 0 and 0.1 of the width by band parity.
                if( iLast < iWindow/2 )
                    s += "% "+ bci.m_asBand[band];
                ap[band].setStrokeWidth(iStroke);
                m_cBands.drawText(s, w*0.1f * (band%2), (float)(y+h*0.075), ap[band] );
            }
        }

        // The active section is chosen by whole minutes since the session start.
        NeuroFeedback.SectionNF oSectionNF = oNeuroFeedback.GetActiveSection(iStart/60);

        // Spoken feedback from the channel band means, at most once per 10 s of Bci time.
        if( o.m_bSpeakNF && iTimeNow > m_iTimeNF )
        {
            String sText = oSectionNF.GetFeedback(afAverage);

            if( !sText.isEmpty() )
                m_rMain.Speak(sText, 0);
            m_iTimeNF = iTimeNow + 10000;
        }

        // The peak becomes the next pass's y scale, so curves fill the height one repaint later; a
        // pass without data keeps the scale.
        if( fMax > 0 ) m_fBandsMax = fMax;
        // Shows the scroll offset as m:ss in the top right, for example 150 s as "2:30".
        if( iScroll > 0 ) m_cBands.drawText(String.format("%d:%02d",iScroll/60,iScroll%60), (float) (w * 0.9), (float) (fTextHeight), p);
        m_ivBands.invalidate();
        Log.i("PaindBandsDo took", "ms: "+(System.currentTimeMillis()-iTimeStart)+"\tglobal: "+(System.currentTimeMillis()) % 1000);
    }

    /**
     * Milliseconds since iTime, padded to four characters.
     */
    private String Elapsed(long iTime)      { return String.format("%4d",System.currentTimeMillis()-iTime); }



    /**
     * Once called, it re-posts itself every 200 ms and does nothing else.
     */
    private void PrintBandsAll2()
    {
        handler.postDelayed(new Runnable() { public void run() { PrintBandsAll2(); } }, 200);

    }

    /**
     * Renders the band plot several times with fixed settings and saves two images. The first is a
     * 2×2 grid of sum or per-channel curves at 2 s or 30 s averaging; the second is a grid with
     * one 30 s sum plot per channel. The window is the whole session.
     */
    private void PrintBandsAll()
    {
        Bci bci = m_rMain.GetBci();
        int sz = bci.m_iFftSize, sps = bci.m_iSampleRate;
        // Locale.US keeps the decimal point in the file names independent of the device language.
        String sRate = (bci.m_bRlative?" (R":" (")+String.format(Locale.US, "%dsps,%.1fs)", sps, (float)sz/sps);
        String sTop = bci.GetName() + sRate;

        String sAdd = "";
        ArrayList aSets = new ArrayList();
        // Active filter settings are listed in the title in parentheses.
        if( bci.m_fBandStopCenter>0 ) aSets.add(bci.m_fBandStopCenter+"Hz");
        if( bci.m_bBandPass ) aSets.add(bci.m_fBandPassFrom+"-"+bci.m_fBandPassTo+"Hz");
        if( aSets.size()>0) sAdd = " (" + TextUtils.join(",",aSets) + ")" ;

        NeuroFeedback oNeuroFeedback = m_rMain.m_oNeuroFeedback;
        aSets.clear();
        aSets.add(String.format(Locale.US,"%.1fx",m_rMain.m_oSettings.m_fAmplify));
        aSets.add(oNeuroFeedback.toString());
        // Counts visible sections marked as excluded, shown as "-n".
        int iHide = 0;
        for( int pi = 0; pi < oNeuroFeedback.m_aoSectionS.size(); pi++ )
        {
            NeuroFeedback.SectionS oSectionS = oNeuroFeedback.GetSectionS(pi);
            if( oSectionS.m_fX>=0 && oSectionS.m_bExculde ) iHide ++;
        }
        if( iHide>0) aSets.add("-"+iHide);
        sAdd += " (" + TextUtils.join(" ",aSets) + ")" ;

        int iAverage = GetRB(R.id.cb_BandsA4).isChecked() ? 5*60 : GetRB(R.id.cb_BandsA3).isChecked() ? 60 : GetRB(R.id.cb_BandsA2).isChecked() ? 30 : 2;

        long iTimeNow = bci.m_iTimeStop > 0 ? bci.m_iTimeStop : bci.GetMillis();
        int iStart = bci.m_iTimeStart == 0 ? 0 : (int)((iTimeNow - bci.m_iTimeStart) / 1000);
        int iWindow = iStart>0?iStart:15*60;

        boolean ab[] = new boolean[bci.m_iChannels];
        Arrays.fill(ab, true);
        // Section averaging is used only when the feedback defines more than one section.
        boolean bSections = oNeuroFeedback.GetNumSections()>1;
        // Every PaintBandsDo call redraws the shared bands canvas, so each capture must directly
        // follow its paint. The calls also overwrite the scale, section positions and averages
        // that the live view uses.
        PaintBandsDo(ab, true, bSections, iStart, 2, iWindow); Bitmap oSum2 = GetBitmapBands(sTop+" 10s"+sAdd);
        PaintBandsDo(ab, true, bSections, iStart, 30, iWindow); Bitmap oSum30 = GetBitmapBands(sTop+" 30s"+sAdd);
        PaintBandsDo(ab, false, bSections, iStart,2, iWindow); Bitmap oChannels2 = GetBitmapBands(sTop+" 10s"+sAdd);
        PaintBandsDo(ab, false, bSections, iStart,30, iWindow); Bitmap oChannels30 = GetBitmapBands(sTop+" 30s"+sAdd);
        int w = oChannels2.getWidth(), h = oChannels2.getHeight();

        // Grid layout: sums in the left column, per-channel curves in the right, 2 s averaging on
        // top and 30 s below.
        Bitmap oBitmap  = Bitmap.createBitmap(w*2, h*2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas( oBitmap );
        c.drawColor(Color.LTGRAY);
        Paint p = new Paint();
        c.drawBitmap(oSum2, 0, 0, p);
        c.drawBitmap(oSum30, 0, h, p);
        c.drawBitmap(oChannels2, w, 0, p);
        c.drawBitmap(oChannels30, w, h, p);


        // The file name starts with the device name and the recording date.
        String s = bci.GetName() + DateFormat.format(" yyyy-MM-dd_HHmm ", new Date(bci.m_iDateRecorded)).toString();
        SaveBitmap(oBitmap, s+sRate+sAdd);

        // show how each channel does
        oBitmap  = Bitmap.createBitmap(w*(int)Math.ceil((double)bci.m_iChannels/2), h*2, Bitmap.Config.ARGB_8888);
        c = new Canvas( oBitmap );
        c.drawColor(Color.LTGRAY);
        for( int i = 0; i < bci.m_iChannels; i++ )
        {
            Arrays.fill(ab,false); ab[i] = true;
            PaintBandsDo(ab, true, bSections, iStart, 30, iWindow);
            c.drawBitmap( GetBitmapBands(sTop+" ch"+(1+i)+" (30s-fit)"+sAdd), w*(i/2), h*(i%2), p );
        }

        SaveBitmap(oBitmap, s+sRate+" channels"+sAdd);
    }


    /**
     * Copies the bands view's drawing cache below a 50 px headline band. The headline font shrinks
     * by 10% per step until the text fits the width.
     */
    private Bitmap GetBitmapBands(String sHeadLine)
    {
        // The drawing cache reflects the canvas painted just before, which is why PrintBandsAll
        // captures after each paint.
        m_ivBands.buildDrawingCache();
        Bitmap i = m_ivBands.getDrawingCache();

        Bitmap oBitmap  = Bitmap.createBitmap(i.getWidth(), i.getHeight()+50, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas( oBitmap );
        c.drawColor(Color.rgb(225, 225, 255));
        Paint p = new Paint();
        p.setColor(Color.rgb(0,0,50));
        p.setStrokeWidth(1);
        float fSize = 50*0.9f;
        do
        {
            p.setTextSize(fSize);
            fSize *= 0.9;
        } while( i.getWidth() < p.measureText(sHeadLine) );

        c.drawText(sHeadLine, 0 , 50*0.8f, p );
        c.drawBitmap(i, 0, 50, new Paint());
        return oBitmap;
    }


    /**
     * Writes a PNG to the images folder under BciFile's base directory, creating the folder if
     * needed. Opening and compressing fail separately, each with its own toast and a false result.
     */
    private boolean SaveBitmap( Bitmap oBitmap, String sInputFileName )
    {
        String sFileName = sInputFileName+".png";
        FileOutputStream out = null;
        try
        {
            File fd = BciFile.getFileBase();
            File f = new File( fd.getAbsolutePath() + File.separator + "images"+ File.separator );
            if (!f.exists()) f.mkdirs();
            File file = new File(f, sFileName);
            out = new FileOutputStream(file);
        }
        catch( Exception e )
        {
            Mess("Could not open folder to save images");
            return false;
        }

        try
        {
            oBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        }
        catch( Exception e )
        {
            Mess("Could not compress and save "+sFileName);
            return false;
        }
        Mess("saved: "+sFileName);
        return true;
    }

}
