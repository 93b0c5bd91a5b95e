/*
 * Robolectric tests of the home screen. They cover emulating the Dummy into spectrum and band
 * seconds, tapping and holding the live and band graphs, persisting band choices, recording to wav
 * and zip, warnings and spoken messages, saving neurofeedback sections, drawing for band-only
 * devices, and redrawing after recreation. Get reads private fields by reflection, and Touch sends
 * a down and an up event with the main looper run in between. Recordings are looked up in
 * BciFile's base folder; Await, Click and Text come from DeviceScreensTest.
 */
package de.brinerix.eegcenter;

import static de.brinerix.eegcenter.DeviceScreensTest.Await;
import static de.brinerix.eegcenter.DeviceScreensTest.Click;
import static de.brinerix.eegcenter.DeviceScreensTest.Text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    static Object Get(Object o, String sField) throws Exception {
        // getDeclaredField searches only the object's own class, so fields declared in a
        // superclass are not found.
        Field f = o.getClass().getDeclaredField(sField);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Touches v at the given fractions of its size; a hold lets the main looper run that long first. */
    static void Touch(View v, double x, double y, long iHoldMs) {
        // Fractions are scaled by the view's size, so 0.9 across a 1000 px view is x = 900.
        float fx = (float) (x * v.getWidth()), fy = (float) (y * v.getHeight());
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fx, fy, 0));
        // Running the looper between down and up is what turns a touch into a hold. The tests use
        // 2100 ms for holds and 0 for taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(iHoldMs));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, fx, fy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File Newest(String sEnd) {
        File[] ao = BciFile.getFileBase().listFiles((d, s) -> s.endsWith(sEnd));
        // Returns the first match listFiles gives, or null when the folder has none.
        return ao == null || ao.length == 0 ? null : ao[0];
    }

    /** The recording is finished once the next sample has come after its stop: the zip holds the wav. */
    static void AwaitZip() throws InterruptedException {
        Await(() -> {
            // Any failure, such as a missing or half-written zip or a null from Newest, counts as
            // not done yet, so Await keeps polling.
            try (ZipFile z = new ZipFile(Newest(".zip"))) {
                return z.getEntry(Newest(".wav").getName()) != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void emulateFeedsSpectrumAndBandSeconds() throws Exception {
        MainActivity a = AppTest.Start();
        Click(a, R.id.bt_emulate);
        assertEquals("stop", Text(a, R.id.bt_emulate));
        Bci oDummy = a.GetBci();
        Await(() -> oDummy.GetMillisD() > 3000);
        Click(a, R.id.bt_emulate);
        assertFalse(oDummy.m_bStarted);
        assertEquals("emulate", Text(a, R.id.bt_emulate));
        double[] afFreq = {3, 12.5, 25, 50};
        // Bin width is twice the rate over the size, so at 500 per second and size 512 it is about
        // 1.95 Hz. Each channel's peak must lie within one bin of 3, 12.5, 25 and 50 Hz.
        double fStep = 2.0 * oDummy.m_iSampleRate / oDummy.m_iFftSize;
        // Seconds elapsed, rounded, minus one is used directly as the band slot. That slot's five
        // shares must add to 100 on every channel.
        long iSecond = Math.round(oDummy.GetMillisD() / 1000) - 1;
        for (int c = 0; c < 4; c++) {
            int iPeak = 1;
            for (int k = 1; k < oDummy.m_iFftSize / 4; k++) if (a.m_aSpectrum[c][k] > a.m_aSpectrum[c][iPeak]) iPeak = k;
            assertEquals("channel " + c, afFreq[c], iPeak * fStep, fStep);
            double fSum = 0;
            for (double f : a.m_aaEegBandS[(int) iSecond][c]) fSum += f;
            assertEquals(100, fSum, 1e-6);
        }
    }

    @Test
    public void liveViewTapsSwitchAndHoldScales() throws Exception {
        MainActivity a = AppTest.Start();
        Object oHome = a.m_rFragment;
        View v = a.findViewById(R.id.ivFFT);
        // getField finds only public fields, so m_bPaintWaves must be public, while the others are
        // read through Get.
        boolean bWaves = a.m_rFragment.getClass().getField("m_bPaintWaves").getBoolean(oHome);
        assertFalse(bWaves);
        // Bottom-left clears m_bHanning and bottom-right sets m_iFFTDivider to 1 while the
        // spectrum shows. A centre tap switches to waves. There, bottom-right turns relative mode
        // on and bottom-left keeps waves shown. A 2.1 s hold in the centre turns Y scaling on.
        Touch(v, 0.1, 0.9, 0);
        assertFalse(a.m_bHanning);
        Touch(v, 0.9, 0.9, 0);
        assertEquals(1, Get(oHome, "m_iFFTDivider"));
        Touch(v, 0.5, 0.5, 0);
        assertTrue((Boolean) Get(oHome, "m_bPaintWaves"));
        Touch(v, 0.9, 0.9, 0);
        assertTrue(a.GetBci().m_bRlative);
        Touch(v, 0.1, 0.9, 0);
        assertTrue((Boolean) Get(oHome, "m_bPaintWaves"));
        assertFalse((Boolean) Get(oHome, "m_bScalingY"));
        Touch(v, 0.5, 0.5, 2100);
        assertTrue((Boolean) Get(oHome, "m_bScalingY"));
    }

    @Test
    public void bandChoicesPersistTapAveragesHoldSavesPictures() throws Exception {
        // Built through an ActivityController so the test can pause it, since pausing is what
        // writes the band choices.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity a = c.get();
        // The choices are stored zero-based, so W3 becomes m_iWindow 2 and A2 becomes m_iAverage
        // 1. Clicking the sum box turns m_bSum off.
        Click(a, R.id.cb_BandsW3);
        Click(a, R.id.cb_BandsA2);
        Click(a, R.id.cb_BandsSum);
        View v = a.findViewById(R.id.ivBands);
        assertEquals(View.GONE, a.findViewById(R.id.HomeLlSave).getVisibility());
        // A tap on the band graph shows the save row, and a 2.1 s hold writes two pictures into
        // the images folder.
        Touch(v, 0.5, 0.6, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.HomeLlSave).getVisibility());
        Touch(v, 0.5, 0.6, 2100);
        File[] ao = new File(BciFile.getFileBase(), "images").listFiles();
        assertEquals(2, ao.length);
        c.pause();
        String s = new String(Files.readAllBytes(new File(BciFile.getFileBase(), "settings.json").toPath()));
        assertTrue(s, s.contains("\"m_iWindow\":2") && s.contains("\"m_iAverage\":1") && s.contains("\"m_bSum\":false"));
        MainActivity a2 = AppTest.Start();
        assertTrue(((CompoundButton) a2.findViewById(R.id.cb_BandsW3)).isChecked());
        assertTrue(((CompoundButton) a2.findViewById(R.id.cb_BandsA2)).isChecked());
        assertFalse(((CompoundButton) a2.findViewById(R.id.cb_BandsSum)).isChecked());
        assertTrue(MainActivity.m_oSettings.m_bSectionsAverage);
    }

    @Test
    public void recordWritesWavWithHeaderTagAndZip() throws Exception {
        MainActivity a = AppTest.Start();
        Click(a, R.id.bt_emulate);
        Click(a, R.id.bt_record);
        assertEquals("Stop Rec.", Text(a, R.id.bt_record));
        // More than 500 samples is more than one second at the Dummy's 500 per second.
        Await(() -> a.m_oFile.m_iSamples > 500);
        Click(a, R.id.bt_record);
        AwaitZip();
        File oWav = Newest(".wav");
        assertTrue(oWav.getName(), oWav.getName().matches("Dummy 4ch \\[new=5 minutes5\\] \\d{4}-\\d\\d-\\d\\d_\\d{4}\\.wav"));
        try (RandomAccessFile f = new RandomAccessFile(oWav, "r")) {
            byte[] ab = new byte[(int) f.length()];
            f.readFully(ab);
            // Reads the little-endian RIFF header. Byte 22 must give 4 channels, byte 32 a block
            // align of 8, and bytes 24–25 a rate of 500. Bytes 40–42 give the data size, which
            // must be a multiple of 8 covering at least 500 frames.
            assertEquals("RIFF", new String(ab, 0, 4, StandardCharsets.US_ASCII));
            assertEquals(4, ab[22]);
            assertEquals(8, ab[32]);
            assertEquals(500, (ab[24] & 0xff) | (ab[25] & 0xff) << 8);
            long iData = (ab[40] & 0xff) | (ab[41] & 0xff) << 8 | (ab[42] & 0xff) << 16;
            assertTrue(iData >= 500 * 8 && iData % 8 == 0);
            // The bytes after the data are read as Latin-1 and must hold an ID3 TPE1 frame along
            // with the device name.
            String sTag = new String(ab, 44 + (int) iData, ab.length - 44 - (int) iData, StandardCharsets.ISO_8859_1);
            assertTrue(sTag, sTag.contains("TPE1") && sTag.contains("Dummy"));
        }
        // where neither the wave file nor the zip can be written, the raw data stays and the recording still ends
        assertTrue(oWav.delete() && Newest(".zip").delete());
        Click(a, R.id.bt_record);
        Await(() -> a.m_oFile.m_iSamples > 500);
        // Builds the base name of this second recording from its private start time, following the
        // name pattern checked above.
        String sBase = BciFile.getFileBase() + "/Dummy 4ch [new=5 minutes5] " + DateFormat.format("yyyy-MM-dd_HHmm", (long) Get(a.m_oFile, "m_iTimeRecordingStart"));
        // Directories with the wav and zip names make both writes fail.
        assertTrue(new File(sBase + ".wav").mkdir() && new File(sBase + ".zip").mkdir());
        Click(a, R.id.bt_record);
        // The private processing thread becoming null marks the end of the recording's work.
        Await(() -> {
            try {
                return Get(a.m_oFile, "m_oThreadProcessing") == null;
            } catch (Exception e) {
                return false;
            }
        });
        // temp.raw must still hold more than 500 frames of 8 bytes.
        assertTrue(new File(BciFile.getFileBase(), "temp.raw").length() > 500 * 8);
        Click(a, R.id.bt_emulate);
    }

    @Test
    public void warnWaitsForGoodChannelsThenRecords() throws Exception {
        MainActivity a = AppTest.Start();
        Click(a, R.id.bt_emulate);
        Click(a, R.id.cb_Warn);
        Click(a, R.id.bt_record);
        assertEquals("Wait Rec.", Text(a, R.id.bt_record));
        // Moves the device clock 6000 ms ahead. The waiting recording must then start by itself
        // and the button must read "Stop Rec.".
        a.GetBci().m_fMillis += 6000;
        Await(() -> a.m_oFile.IsRecording());
        assertEquals("Stop Rec.", Text(a, R.id.bt_record));
        Click(a, R.id.bt_record);
        AwaitZip();
        Click(a, R.id.bt_emulate);
    }

    @Test
    public void warningsAndSectionsAreSpoken() throws Exception {
        MainActivity a = AppTest.Start();
        Bci oDummy = a.GetBci();
        // The delta limit is lowered to 100 and the clock started at 20000 ms before warnings are
        // switched on. The spoken texts, joined with "|", must then contain the minutes message
        // and a word "2 ".
        oDummy.m_iDeltaMax = 100;
        oDummy.m_fMillis = 20000;
        Click(a, R.id.cb_Warn);
        Click(a, R.id.bt_emulate);
        ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        Await(() -> String.join("|", t.getSpokenTextList()).contains("0 minutes now 5 minutes"));
        Await(() -> String.join("|", t.getSpokenTextList()).matches("(?s).*\\b2 .*"));
        Click(a, R.id.bt_emulate);
    }

    @Test
    public void saveNfTakesTheAveragedSections() throws Exception {
        MainActivity a = AppTest.Start();
        // The tap shows the save row, whose HomeBtSaveNF is clicked below.
        Touch(a.findViewById(R.id.ivBands), 0.5, 0.6, 0);
        Click(a, R.id.bt_emulate);
        NeuroFeedback oBefore = a.m_oNeuroFeedback;
        Await(() -> a.GetBci().GetMillisD() > 4000);
        Click(a, R.id.bt_emulate);
        Click(a, R.id.HomeBtSaveNF);
        // Saving must create a new NeuroFeedback. Its section 0 first level row must differ from
        // 50 in share 2 and add to 100 within 1.
        assertNotSame(oBefore, a.m_oNeuroFeedback);
        double[] af = a.m_oNeuroFeedback.GetSection(0).m_aafLevel[0];
        assertTrue(af[2] != 50);
        assertEquals(100, af[0] + af[1] + af[2] + af[3] + af[4], 1);
        // 90 s in, the minute shown holds two sections: the one begun left of it takes all its 30 samples
        NeuroFeedback o = a.m_oNeuroFeedback;
        NeuroFeedback.SectionS oLeft = o.new SectionS(o.GetSection(0), 0), oShown = o.new SectionS(o.GetSection(0), 60000);
        oLeft.m_fTime = 60000;
        oShown.m_fTime = 30000;
        o.m_aoSectionS.clear();
        o.m_aoSectionS.add(oLeft);
        o.m_aoSectionS.add(oShown);
        Bci b = a.GetBci();
        b.m_iTimeStart = 1;
        b.m_iTimeStop = 0;
        b.m_fMillis = 90000;
        // With the clock at 90000 ms and every band share set to 20, choosing window 1 rebuilds
        // the fragment's average. The share-2 counts summed over its sections must be 60, two
        // sections of 30 each.
        for (double[][] aaf : a.m_aaEegBandS) for (double[] af2 : aaf) Arrays.fill(af2, 20);
        Click(a, R.id.cb_BandsW1);
        NeuroFeedback oAverage = (NeuroFeedback) Get(a.m_rFragment, "m_oNeuroFeedbackAverage");
        int n = 0;
        for (int s = 0; s < oAverage.GetNumSections(); s++) n += oAverage.GetSection(s).m_aiSum[2];
        assertEquals(60, n);
    }

    @Test
    public void spectrumShowsTheBandValuesOfWaveDevices() throws Exception {
        MainActivity a = AppTest.Start();
        // With a BciInsight current, the spectrum view is drawn from the band slots. Filling the
        // last slot with 88 must change the bitmap from its empty copy.
        a.SetBci(new BciInsight(a));
        a.ClearCache();
        a.m_rFragment.UpdateData();
        ImageView iv = a.findViewById(R.id.ivFFT);
        Bitmap o = ((BitmapDrawable) iv.getDrawable()).getBitmap(), oEmpty = o.copy(o.getConfig(), false);
        for (double[] af : a.m_aaEegBandS[MainActivity.BANDS_SIZE - 1]) Arrays.fill(af, 88);
        a.m_rFragment.UpdateData();
        assertFalse(o.sameAs(oEmpty));
    }

    @Test
    public void graphsDrawAgainAfterTheScreenTurns() throws Exception {
        // Recreates the activity twice, once on home after a band click and once on the neuro
        // screen. Each time, a click or a slide afterwards must leave a drawable in the graph.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Click(c.get(), R.id.cb_BandsW2);
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Click(c.get(), R.id.cb_BandsW1);
        assertNotNull(((ImageView) c.get().findViewById(R.id.ivBands)).getDrawable());
        Click(c.get(), R.id.nav_neuro);
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        NeuroTest.Slide(c.get(), R.id.sbAlpha, 60);
        assertNotNull(((ImageView) c.get().findViewById(R.id.NeuroIvGraph)).getDrawable());
    }
}
