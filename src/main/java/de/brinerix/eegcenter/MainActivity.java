/*
 * Receives device data and keeps raw samples in a ring buffer; every quarter of the FFT window it
 * filters and transforms the newest window into five band powers per channel. Those go into a ring
 * of quarter-window slots and are averaged over ten seconds into one set of percentages per
 * second, while devices that send band powers directly fill a separate per-second array. Results
 * reach the fragment in m_rFragment through a Handler that merges and throttles paint and button
 * messages, and the same handler drains a spoken-message queue. A neurofeedback object tied to the
 * current device is advanced after each FFT or band packet.
 */
package de.brinerix.eegcenter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.jtransforms.fft.DoubleFFT_1D;

public class MainActivity extends AppCompatActivity implements INewSample {
    public static final String MAIN_FOLDER = "EegCenter";
    public static final double EEG_MAX = 1682.815;
    public static final int EEG_SIZE = 5 * 1000; //must be larger than FFT
    public static final int CHANNELS_MAX = 8;
    public static final int RECORDER_MAX_SAMPLERATE = 500;
    public static final int FFT_SIZE_MAX = 2048;
    /**
     * Number of quarter-window slots in the band ring m_aaEegBand; band positions are taken modulo
     * this.
     */
    private static final int BAND_SIZE = 1757;
    /**
     * Each FFT window advances in four steps, so an FFT runs every quarter window and band
     * positions count quarter windows.
     */
    private static final int FFT_Slides = 4;
    /**
     * One-second slots for an hour: the per-second band arrays are indexed by seconds of device
     * time modulo 3600, so entries are overwritten after an hour.
     */
    public static final int BANDS_SIZE = 60 * 60;
    /**
     * Number of recent band-power packets averaged for devices that send band powers.
     */
    public static final int MUSE_BAND_SIZE = 50;
    public static final int SLIDES_EegFft = 3;
    public static Settings m_oSettings;
    /**
     * Message codes are single bits (1, 2, 4), so handleMessage tests them with a bitwise and.
     */
    public static final int MESS_FFTPaint = 1;
    public static final int MESS_UIButtons = 2;
    public static final int MESS_Speak = 4;
    private static TextToSpeech m_oTextToSpeech;
    /**
     * Returns the application context stored by onCreate; it is null before the first onCreate.
     */
    public static Context getAppContext() {
        return m_rContext;
    }
    private static Context m_rContext;
    public void Mess(String _sMess) {
        Toast.makeText(getApplicationContext(), _sMess, Toast.LENGTH_LONG).show();
    }
    /**
     * Removes any still-queued message with the same code before posting, so bursts of paint or UI
     * requests from the data path collapse into one pending message.
     */
    public void SendMessage(int _iWhat) {
        mHandler.removeMessages(_iWhat);
        Message msg = new Message();
        msg.what = _iWhat;
        mHandler.sendMessage(msg);
    }

    private AppBarConfiguration mAppBarConfiguration;
    public FragmentRobo m_rFragment = null;
    private Bci m_oBci = null;
    private Handler mHandler;

    public Bci GetBci() {
        return m_oBci;
    }

    public NeuroFeedback m_oNeuroFeedback;

    /**
     * Stops the previous device only when the new one has a different name, then makes sure the
     * neurofeedback object belongs to the new device, resetting it if it already does. Settings
     * must be loaded first because CheckNeuroFeedback reads them.
     */
    public void SetBci(Bci _oBci) {
        if((m_oBci != null) && (!m_oBci.m_sName.equals(_oBci.m_sName))) {
            m_oBci.StopDevice();
        }
        m_oBci = _oBci;
        CheckNeuroFeedback(true);
    }

    /**
     * Keeps the current neurofeedback object and returns false when it already belongs to the
     * current device, resetting it only if asked. Otherwise it builds a new one from the name
     * stored for the device, using "new" when none is stored, writes that name back, saves the
     * settings and returns true. It runs on every data callback, so a device switch is picked up
     * there.
     */
    public boolean CheckNeuroFeedback(boolean _bReset) {
        Settings.Bci oBci = m_oSettings.GetBci(m_oBci);
        String sNeuroFeedback = oBci.m_sNeuroFeedback.isEmpty() ? "new" : oBci.m_sNeuroFeedback;
        if((m_oNeuroFeedback != null) && (m_oNeuroFeedback.BelongsTo(m_oBci))) {
            if(_bReset) {
                m_oNeuroFeedback.Reset();
            }
            return false;
        }
        m_oNeuroFeedback = new NeuroFeedback(sNeuroFeedback, m_oBci);
        oBci.m_sNeuroFeedback = sNeuroFeedback;
        m_oSettings.Save();
        return true;
    }

    /**
     * Replaces the active neurofeedback and records its name against the current device in the
     * saved settings.
     */
    public void SetNeuroFeedback(NeuroFeedback _oNeuroFeedback) {
        m_oNeuroFeedback = _oNeuroFeedback;
        Settings.Bci oBci = m_oSettings.GetBci(m_oBci);
        oBci.m_sNeuroFeedback = m_oNeuroFeedback.m_sNeuroFeedback;
        m_oSettings.Save();
    }

    public BciFile m_oFile = null;

    public int Channels() {
        return m_oBci.m_iChannels;
    }

    public MainActivity() {
        // Paint requests are dropped when less than 200 ms have passed since the last paint, and
        // that early return also skips the speech check below for that message.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                long llTimeNow = System.currentTimeMillis();
                if((msg.what & MESS_FFTPaint) != 0) {
                    if( llTimeNow - m_iTimePaint < 200) {
                        return;
                    }
                    m_iTimePaint = llTimeNow;
                    // Data is pushed to the fragment only while it is visible and the device is
                    // sending.
                    if ((m_rFragment != null) && m_rFragment.isVisible() && m_oBci.IsSending()) {
                        m_rFragment.UpdateData();
                    }
                }
                if((msg.what & MESS_UIButtons) != 0) {
                    if((m_rFragment != null) && m_rFragment.isVisible()) {
                        m_rFragment.UpdateUI();
                    }
                }
                // The speech queue is served on an explicit speak message, or on any message once
                // more than a second has passed since the last check, so regular paint traffic
                // also keeps speech flowing. A pending log text is shown once and then cleared.
                if((msg.what == MESS_Speak) || (llTimeNow - m_iTimeCheckSpeak > 1000)) {
                    SpeakNow();
                    m_iTimeCheckSpeak = llTimeNow;
                    if (!m_sLog.isEmpty()) {
                        Toast.makeText(getApplicationContext(), m_sLog, Toast.LENGTH_SHORT).show();
                        m_sLog = "";
                    }
                }
            }
        };
    }

    /**
     * Returns the first visible fragment in the manager's list, or null when none is visible.
     */
    public Fragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments != null){
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Three rotating copies of the FFT input window, one per FFT run, so the copy read elsewhere
     * is not overwritten by the very next run; m_iEegFft counts the runs.
     */
    public final double[][][] m_aaEegFft= new double[SLIDES_EegFft][CHANNELS_MAX][FFT_SIZE_MAX];
    public int m_iEegFft = 0;

    /**
     * Ring of the last 5000 raw sample rows. m_iEeg is the write position and moves downward, so
     * the slots above it hold older samples; m_iEegLastFft is the write position at the last FFT.
     */
    public final double[][] m_aEeg = new double[EEG_SIZE][CHANNELS_MAX];
    public int m_iEeg = 0;
    private int m_iEegLastFft = 0;
    public boolean m_bHanning = true;

    public LinkedList<SpeakThis> m_asSpeakStack = new LinkedList<SpeakThis>();
    public int m_iSpeakMinutes = 5;

    public String m_sSession = "";
    private long m_iTimeCheckSpeak = 0;
    private long m_iTimePaint = 0;
    private long m_iTime;

    public String m_sLog = "";
    /**
     * Peak-to-peak amplitude of each channel's filtered window in the last FFT, compared against
     * the device limit to reject a window.
     */
    public final double[] m_aDeltaFFT = new double[CHANNELS_MAX];
    /**
     * Magnitude spectrum per channel from the latest FFT; FFT fills only the first
     * quarter-of-FFT-size entries.
     */
    public final double[][] m_aSpectrum = new double[CHANNELS_MAX][FFT_SIZE_MAX/2];




    /**
     * Five band powers per channel for each quarter-window slot; -1 marks a slot with no valid
     * value, and the averaging in FFT skips it.
     */
    private final double[][][] m_aaEegBand = new double[BAND_SIZE][CHANNELS_MAX][5];
    long m_iPosTimeLast = -1;
    /**
     * Per-second band percentages: m_aaEegBandS holds those computed from FFT bands and
     * m_aaMuseBandS those from device-supplied band powers; -1 means no value for that second.
     */
    public final double[][][] m_aaEegBandS = new double[BANDS_SIZE][CHANNELS_MAX][5];
    public final double[][][] m_aaMuseBandS = new double[BANDS_SIZE][CHANNELS_MAX][5];
    /**
     * Ring of the last 50 normalized band-power packets, indexed [packet][band][channel].
     * m_iMuseBandPos counts packets and m_iMuseBandSum counts filled slots, capped at 50.
     */
    public final double[][][] m_aMuseBand = new double[MUSE_BAND_SIZE][5][CHANNELS_MAX];
    public int m_iMuseBandPos = 0;
    public int m_iMuseBandSum = 0;

    public boolean m_bEmulate = false;

    /**
     * Resets every buffer and counter to the empty state. It needs the file, neurofeedback and
     * device objects to exist, so in onCreate it runs only after SetBci and the BciFile. Band
     * arrays get -1 (no data) rather than 0 so the averages ignore them.
     */
    public void ClearCache() {
        m_iMuseBandPos = 0;
        m_iMuseBandSum = 0;
        m_iEeg = 0;
        m_oFile.m_iSamples = 0;
        m_oNeuroFeedback.Reset();
        for(int i = 0; i < m_aaEegBand.length; i++) {
            for(int iChannel = 0; iChannel < CHANNELS_MAX; iChannel++) {
                for(int iBand = 0; iBand < 5; iBand++) {
                    m_aaEegBand[i][iChannel][iBand] = -1;
                }
            }
        }
        for (int i = 0; i < m_aaEegBandS.length; i++) {
            for (int iChannel = 0; iChannel < CHANNELS_MAX; iChannel++) {
                for (int iBand = 0; iBand < 5; iBand++) {
                    m_aaMuseBandS[i][iChannel][iBand] = -1;
                    m_aaEegBandS[i][iChannel][iBand] = -1;
                }
            }
        }
        // Only the active device's channels are cleared here.
        for (int i = 0; i < m_oBci.m_iChannels; i++) {
            m_aDeltaFFT[i] = 0;
            for(int j = 0; j < m_aSpectrum[0].length; j++) {
                m_aSpectrum[i][j] = 0;
            }
        }
    }

    /**
     * Requests, with request code 1, only the permissions not yet granted; nothing is requested
     * when all are already granted.
     */
    private void CheckPermissions(String[] _asPermission) {
        int iRequestCode = 1;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for(int i = 0; i < _asPermission.length; i++) {
            if (ContextCompat.checkSelfPermission(this, _asPermission[i]) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(_asPermission[i]);
            }
        }
        if (listPermissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), iRequestCode);
        }    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_rContext = getApplicationContext();
        CheckPermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_NETWORK_STATE,
        });
        // Order matters here: SetBci needs the loaded settings, and ClearCache needs the device,
        // the neurofeedback object SetBci creates, and the file.
        m_oSettings = new Settings(this);
        m_oSettings.Load(this);
        SetBci(new BciDummy(this));
        m_oFile = new BciFile(this, this);
        ClearCache();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Text-to-speech starts asynchronously; the language, rate and progress listener are set
        // only on success.
        m_oTextToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int iStatus) {
                if(iStatus == TextToSpeech.SUCCESS){
                    m_oTextToSpeech.setLanguage(Locale.UK);
                    m_oTextToSpeech.setSpeechRate(0.8f);
                    m_oTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String _sUtteranceID) {
                            Log.i("TextToSpeech: " + System.currentTimeMillis(), "On Start");
                            m_iTime = System.currentTimeMillis();
                        }

                        // When an utterance finishes, a speak message lets the handler start the
                        // next batch straight away instead of waiting for the one-second check.
                        @Override
                        public void onDone(String _sUtteranceID) {
                            Log.i("TextToSpeach: " + System.currentTimeMillis(), "on Done: ms= " + (System.currentTimeMillis() - m_iTime));
                            SendMessage(MESS_Speak);
                        }

                        @Override
                        public void onError(String _sUtteranceID) {
                            Log.i("TextToSpeech", "On Error");
                        }
                    });
                }
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_filter, R.id.nav_neuro, R.id.nav_gallery, R.id.nav_slideshow
                , R.id.nav_melon, R.id.nav_insight, R.id.nav_brainflow)
                .setDrawerLayout(drawer)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        // Queues a greeting and asks the handler to try speaking it.
        Speak("hello E e g Center", 0);
        SendMessage(MESS_Speak);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_WhatsNew) {
            m_oSettings.WhatsNew(this, "please send feedback !");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * One queued utterance with its speech rate; a rate of 0 means the default of 0.8.
     */
    private class SpeakThis {
        public SpeakThis(String _sSpeak, float _fSpeed) {
            m_sSpeak = _sSpeak;
            m_fSpeed = _fSpeed;
        }
        public String m_sSpeak;
        public float m_fSpeed;
    }

    /**
     * Appends the words to the speech queue and returns them unchanged. A negative speed first
     * discards everything still queued and then uses the default rate; empty text is not queued.
     */
    public String Speak(String _sWords, float _fSpeed) {
        if (!_sWords.isEmpty()) {
            Log.i("Speak", _sWords);
            if(_fSpeed < 0) {
                m_asSpeakStack.clear();
                _fSpeed = 0;
            }
            m_asSpeakStack.addLast(new SpeakThis(_sWords, _fSpeed));
        }
        return _sWords;
    }

    /**
     * Does nothing while the engine is speaking or the queue is empty. Otherwise it joins
     * consecutive entries that share the same effective rate into one utterance and stops at the
     * first entry with a different rate, which waits for the next call. Example: a queue of
     * ("a",0), ("b",0.8), ("c",1.2) speaks "a b" at 0.8 and leaves "c".
     */
    private void SpeakNow() {
        Log.i("SpeakNow: " + System.currentTimeMillis(), "stack: " + m_asSpeakStack.size());
        if (m_asSpeakStack.size() == 0) {
            return;
        }
        if (m_oTextToSpeech.isSpeaking()) {
            return;
        }
        String sWordsAll = "";
        float fSpeed = 0;
        SpeakThis oSpeakThis;
        while(true) {
            oSpeakThis = m_asSpeakStack.get(0);
            float fSpeedThis = oSpeakThis.m_fSpeed == 0 ? 0.8f : oSpeakThis.m_fSpeed;
            if (sWordsAll.isEmpty()) {
                sWordsAll = oSpeakThis.m_sSpeak;
                fSpeed = fSpeedThis;
            } else {
                if (fSpeedThis != fSpeed) {
                    break;
                } else {
                    sWordsAll += ' ' + oSpeakThis.m_sSpeak;
                }
            }
            m_asSpeakStack.pollFirst();
            if(m_asSpeakStack.size() <= 0) {
                break;
            }
        }
        m_oTextToSpeech.setSpeechRate(fSpeed);
        Toast.makeText(getAppContext(), sWordsAll, Toast.LENGTH_SHORT).show();
        m_oTextToSpeech.speak(sWordsAll, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
    }

    /**
     * Forwards to the registered fragment, if any.
     */
    public void ResetMinMax() {
        if(m_rFragment != null) {
            m_rFragment.ResetMinMax();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the text-to-speech engine created in onCreate.
        m_oTextToSpeech.shutdown();
        super.onDestroy();
    }

    /**
     * Multiplies the array in place by a Hamming window 0.54 - 0.46 cos(2πi/(N-1)); the ends are
     * scaled by 0.08 and the middle by about 1.
     */
    public static final void hamming(double[] window) {
        int length = window.length;
        for(int i = 0; i < length; ++i) {
            window[i] = window[i] * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (length - 1)));
        }

    }
    /**
     * Entry point for device data. Type 3 only refreshes the UI buttons, types 0 and 1 are raw
     * samples fed row by row into doRecording, and type 2 is five band powers per channel.
     */
    @Override
    public void callback(double[][] aData, int _iLen, int _iType) {
        CheckNeuroFeedback(false);
        // transmission ended
        if(_iType == 3) {
            SendMessage(MESS_UIButtons);
            return;
        }
        // samples as [channel][sample]
        if(_iType == 0) {
            int iChannels = aData.length;
            int iChunk = aData[0].length;
            double[] aRow = new double[iChannels];
            for(int iSample = 0; iSample < iChunk; iSample++) {
                for(int iChannel = 0; iChannel < iChannels; iChannel++) {
                    aRow[iChannel] = aData[iChannel][iSample];
                }
                doRecording(aRow);
            }
        }
        // samples as [sample][channel]
        if(_iType == 1) {
            // Here each row of aData is one sample, so the second dimension is the channel count.
            int iSampleLen = aData.length;
            int iChunk = aData[0].length;
            double[] aRow = new double[iChunk];
            for(int iSample = 0; iSample < iSampleLen; iSample++) {
                for(int iChannel = 0; iChannel < iChunk; iChannel++) {
                    aRow[iChannel] = aData[iSample][iChannel];
                }
                doRecording(aRow);
            }
        }
        // band powers as [channel][band]
        if (_iType == 2) {
            // Band packets are stored by whole seconds of device time.
            long iTime = Math.round(m_oBci.GetMillisD() / 1000.0);
            m_iMuseBandSum = (m_iMuseBandSum < MUSE_BAND_SIZE) ? m_iMuseBandSum + 1 : m_iMuseBandSum;
            // Each band becomes its fraction of the channel total, is averaged over the filled
            // ring slots and is stored as a percent. Example: powers 1, 1, 2, 4, 2 give fractions
            // 0.1, 0.1, 0.2, 0.4, 0.2, and with one slot filled they are stored as 10, 10, 20, 40,
            // 20. A NaN fraction, as from a zero total, adds 0 but still counts in the divisor.
            for (int iChannel = 0; iChannel < m_oBci.m_iChannels; iChannel++) {
                double fTotal = 0;
                for (int i = 0; i < 5; i++) {
                    fTotal += aData[iChannel][i];
                }
                for(int i = 0; i < 5; i++) {
                    m_aMuseBand[m_iMuseBandPos % MUSE_BAND_SIZE][i][iChannel] = aData[iChannel][i] / fTotal;
                    double fBetaAv = 0;
                    // Averages over the slots filled so far (at most 50), the one just written
                    // included; the write slot is the position counter, modulo 50, so after the
                    // increment the newest is one behind.
                    for (int ii = 0; ii < m_iMuseBandSum; ii++) {
                        fBetaAv += Double.isNaN(m_aMuseBand[ii][i][iChannel]) ? 0 : m_aMuseBand[ii][i][iChannel];
                    }
                    m_aaMuseBandS[(int) (iTime % BANDS_SIZE)][iChannel][i] = fBetaAv * 100 / m_iMuseBandSum;
                }
            }
            m_oFile.WriteBands(m_aaMuseBandS[(int) (iTime % BANDS_SIZE)], _iLen);
            // A paint is requested once every _iLen/4 packets.
            m_iMuseBandPos = m_iMuseBandPos + 1;
            if (m_iMuseBandPos % (_iLen / FFT_Slides) == 0) {
                SendMessage(MESS_FFTPaint);
            }
            // When the device sends no raw EEG no FFT runs, so the neurofeedback is advanced here,
            // one step per packet.
            if (!m_oBci.m_bEegData) {
                m_oNeuroFeedback.Advance(1,  false, _iLen, this);
            }
        }
    }

    /**
     * Stores one sample row at the write position and runs an FFT when enough new samples have
     * come. It then moves the write position down one with wrap-around (0 becomes 4999) and
     * appends the raw row to the file. Only the active device's channels are stored, and the FFT
     * size is refreshed from the device on every sample.
     */
    private void doRecording(double[] _aData) {
        for(int iChannel = 0; iChannel < m_oBci.m_iChannels; iChannel++) {
            m_aEeg[m_iEeg][iChannel] = _aData[iChannel];
        }
        m_oBci.SetFftSize();
        int iSlide = m_oBci.m_iFftSize / FFT_Slides;
        // Runs an FFT every quarter window: with an FFT size of 256 it fires once 64 new samples
        // have come, measured by how far the index moved since the last run; after a change to a
        // smaller size more may have come already, and it fires at once.
        if ((m_iEegLastFft + EEG_SIZE - m_iEeg) % EEG_SIZE >= iSlide) {
            // FFT returns true on every path, so each run requests a paint.
            boolean bPaint = FFT();
            if(bPaint) {
                SendMessage(MESS_FFTPaint);
            }
            m_iEegLastFft = m_iEeg;
        }
        m_iEeg = (m_iEeg+EEG_SIZE-1) % EEG_SIZE;
        m_oFile.WriteFile(_aData);
    }

    /**
     * Turns the newest FFT-size window into a spectrum and five band powers per channel for the
     * current quarter-window slot, then updates the per-second ten-second averages. It runs on the
     * thread that delivers samples and raises that thread's priority.
     */
    private boolean FFT() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Slot index in quarter windows of device time: at 10 s, 256 Hz and an FFT size of 256 it
        // is 10 * 256 / 256 * 4 = 40.
        long iBandsPosNew = Math.round(m_oBci.GetMillisD() / 1000.0 * m_oBci.m_iSampleRate / m_oBci.m_iFftSize * FFT_Slides);
        long iBandsPosSecondNew = Math.round(m_oBci.GetMillisD() / 1000.0);
        // Slots skipped since the previous run are set to -1 so stale values from an earlier pass
        // around the ring are not averaged.
        if(m_iPosTimeLast >= 0) {
            for(long iPos = m_iPosTimeLast + 1; iPos % BAND_SIZE != iBandsPosNew % BAND_SIZE; iPos++) {
                for(int iChannel = 0; iChannel < m_oBci.m_iChannels; iChannel++) {
                    double[] aBand = m_aaEegBand[(int) (iPos % BAND_SIZE)][iChannel];
                    for (int iBand = 0; iBand < aBand.length; iBand++) {
                        aBand[iBand] = -1;
                    }
                }
            }
        }
        // Copies the window newest sample first: index 0 is the row just written at m_iEeg, and
        // higher indexes are older rows.
        double[][] aEegFft = m_aaEegFft[++m_iEegFft % SLIDES_EegFft];
        for(int iSample = 0; iSample < m_oBci.m_iFftSize; iSample++) {
            for(int iChannel = 0; iChannel < m_oBci.m_iChannels; iChannel++) { //copy for non block
                aEegFft[iChannel][iSample] = m_aEeg[(m_iEeg + iSample) % EEG_SIZE][iChannel];
            }
        }
        // Each channel is filtered in place, then its peak-to-peak range is kept for the rejection
        // check below.
        for(int iChannel = 0; iChannel < m_oBci.m_iChannels; iChannel++) {
            double[] fEegTimeData = aEegFft[iChannel];
            m_oBci.Filter(fEegTimeData);
            double fEegMin = 999999999.0;
            double fEegMax = -999999999.0;
            for(int iSample = 0; iSample < m_oBci.m_iFftSize; iSample++) {
                fEegMin = fEegMin > fEegTimeData[iSample] ? fEegTimeData[iSample] : fEegMin;
                fEegMax = fEegMax < fEegTimeData[iSample] ? fEegTimeData[iSample] : fEegMax;
            }
            m_aDeltaFFT[iChannel] = Math.abs(fEegMax - fEegMin);
        }
        // DoRelative works on the filtered windows of all channels together before the transform.
        m_oBci.DoRelative(aEegFft);
        DoubleFFT_1D doubleFFT_1D = new DoubleFFT_1D(m_oBci.m_iFftSize);
        boolean bPaint = false;
        for(int iChannel = 0; iChannel < m_oBci.m_iChannels; iChannel++) {
            // The transform runs on a copy so the filtered time data in the slide stays intact;
            // realForward packs bin k as its real part at index 2k and its imaginary part at 2k+1.
            double[] fEegTimeData = aEegFft[iChannel].clone();
            if(m_bHanning) {
                MainActivity.hamming(fEegTimeData);
            }
            doubleFFT_1D.realForward(fEegTimeData);
            double[] fEegFFT = fEegTimeData;
            double fEegFFTReal = 0;
            double fEegFFTImag = 0;
            fEegFFTReal = Math.pow(fEegFFT[0], 2);
            fEegFFTImag = Math.pow(fEegFFT[1], 2);
            double fEegFFTSum = Math.sqrt(fEegFFTReal + fEegFFTImag);
            double multFactor = 1.0 / m_oBci.m_iFftSize;
            int iFreqPos = 0;
            //power sum sqrt
            double[] fEegPower = m_aSpectrum[iChannel];
            // Takes every other bin: entry k gets the magnitude of bin 2k+1 divided by the FFT
            // size, so an FFT size of 256 fills 64 entries and iFreqPos ends at 64.
            for(int iFreq = 1; iFreq < m_oBci.m_iFftSize / 2; iFreq += 2) {
                fEegFFTReal = Math.pow(fEegFFT[iFreq * 2], 2);
                fEegFFTImag = Math.pow(fEegFFT[iFreq * 2 + 1], 2);
                fEegFFTSum = Math.sqrt(fEegFFTReal + fEegFFTImag);
                fEegPower[iFreqPos++] = fEegFFTSum * multFactor;
            }
            //bands
            double[] aBand = m_aaEegBand[(int) (iBandsPosNew % BAND_SIZE)][iChannel];
            // A window whose peak-to-peak range reaches the device limit is rejected: its slot
            // gets -1 and is left out of the averages.
            if (m_aDeltaFFT[iChannel] >= m_oBci.m_iDeltaMax) {
                for(int i = 0; i < aBand.length; i++) {
                    aBand[i] = -1;
                }
                bPaint = true;
                continue;
            }
            // upper limits in Hz of the five bands
            double[] afTransitionFrequencies = {4.0, 8.0, 13.0, 30.0, 62.5};
            int iBand = 0;
            aBand[iBand] = 0;
            int iBandHz = 0;
            // Entry 0 is skipped and entry k is placed at k * 2 * rate / size Hz; a band closes
            // when that exceeds its upper limit, and its sum is divided by its entry count.
            // Example at 256 Hz and size 256: entries 1 and 2 (2 and 4 Hz) form band 0, and entry
            // 3 (6 Hz) starts band 1. The loop stops once the fifth band closes.
            for(int iFreq = 1; iFreq < iFreqPos; iFreq++) {
                double fFreq = iFreq * 2.0 * m_oBci.m_iSampleRate / m_oBci.m_iFftSize;
                if( fFreq > afTransitionFrequencies[iBand]) {
                    aBand[iBand] /= iBandHz;
                    iBand++;
                    if(iBand >= aBand.length) {
                        break;
                    }
                    aBand[iBand] = 0;
                    iBandHz = 0;
                }
                aBand[iBand] += fEegPower[iFreq];
                iBandHz++;
            }
        }
        // Neurofeedback advances by the quarter window of samples consumed per run.
        m_oNeuroFeedback.Advance(m_oBci.m_iFftSize / FFT_Slides, bPaint,  m_oBci.m_iSampleRate, this);
        // Number of quarter-window slots in ten seconds: 256 Hz and size 256 give 256 * 10 * 4 /
        // 256 = 40.
        int ii = m_oBci.m_iSampleRate * 10  * FFT_Slides / m_oBci.m_iFftSize;
        for(int iChannel = 0; iChannel < m_oBci.m_iChannels; iChannel++) {
            double[] aBandsSecond = m_aaEegBandS[(int) (iBandsPosSecondNew % BANDS_SIZE)][iChannel];
            double[] aBandsSecondNext = m_aaEegBandS[(int) ((iBandsPosSecondNew + 1) % BANDS_SIZE)][iChannel];
            // The next second's slot is cleared to -1 so a value left there from an hour earlier
            // is not shown.
            Arrays.fill(aBandsSecondNext, -1);
            double[] aBandsNew = {0, 0, 0, 0, 0};
            int iBandIndex = 4;
            // Averages each band over the last ii slots, ignoring -1 entries, working from band 4
            // down. The first band with no valid slot gets -1 and ends the loop, leaving this
            // second's slot untouched.
            while (iBandIndex >= 0) {
                int cnt = 0;
                for (int i = 0; i < ii; i++) {
                    double[] aBand = m_aaEegBand[(int) ((iBandsPosNew + BAND_SIZE - i) % BAND_SIZE)][iChannel];
                    if (aBand[iBandIndex] >= 0) {
                        aBandsNew[iBandIndex] += aBand[iBandIndex];
                        cnt++;
                    }
                }
                if (cnt <= 0) {
                    aBandsNew[iBandIndex] = -1;
                    break;
                } else {
                    aBandsNew[iBandIndex] /= cnt;
                }
                iBandIndex--;
            }
            // Only when all five bands have data are they stored as percents of their sum:
            // averages 2, 1, 1, 0.5, 0.5 become 40, 20, 20, 10, 10.
            if (iBandIndex < 0) {
                double fEegBandAbsolute = 0;
                for (int iBand = 0; iBand < 5; iBand++) {
                    fEegBandAbsolute += aBandsNew[iBand];
                }
                for (int iBand = 0; iBand < 5; iBand++) {
                    aBandsSecond[iBand] = aBandsNew[iBand] * 100 / fEegBandAbsolute;
                }
            }
        }
        // Remembered so the next run can clear the slots it skips.
        m_iPosTimeLast = iBandsPosNew;
        return true;
    }
}
