/*
 * Records the emulated Dummy, opens the recording from the gallery and checks that playback
 * reproduces the recorded samples and then stops. It also checks that a tap on the spectrum seeks,
 * that the record button toggles fast forward, that recording names parse, and that WAV files play
 * at the rate in their header. Played reads the position from the file's clock. Jumped reads how
 * far the real position is offset from that clock, a value that changes only when a seek happens.
 * AssertSeeks combines the two to confirm a seek landed on the expected sample.
 */
package de.brinerix.eegcenter;

import static de.brinerix.eegcenter.DeviceScreensTest.Await;
import static de.brinerix.eegcenter.DeviceScreensTest.Click;
import static de.brinerix.eegcenter.DeviceScreensTest.Text;
import static de.brinerix.eegcenter.HomeTest.AwaitZip;
import static de.brinerix.eegcenter.HomeTest.Newest;
import static de.brinerix.eegcenter.HomeTest.Touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    /** Records the Dummy from the Home screen until iSamples are written, then opens the recording from the Recordings screen. */
    static File RecordAndPlay(MainActivity a, int iSamples) throws Exception {
        // Starts the Dummy and records. After stopping the recording it waits for the zip, then
        // stops the device before opening the gallery.
        Click(a, R.id.bt_emulate);
        Click(a, R.id.bt_record);
        Await(() -> a.m_oFile.m_iSamples > iSamples);
        Click(a, R.id.bt_record);
        AwaitZip();
        Click(a, R.id.bt_emulate);
        Click(a, R.id.nav_gallery);
        ListView lv = a.findViewById(R.id.GalleryLvRecorded);
        // The test starts without recordings, so exactly one row is expected.
        assertEquals(1, lv.getCount());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return Newest(".wav");
    }

    @Test
    public void recordingPlaysBackTheRecordedSamplesAndStops() throws Exception {
        MainActivity a = AppTest.Start();
        File oWav = RecordAndPlay(a, 1000);
        BciFile oFile = a.m_oFile;
        // Opening a recording makes the file the activity's active Bci.
        assertSame(oFile, a.GetBci());
        assertEquals("Dummy", oFile.GetName());
        assertEquals(4, oFile.m_iChannels);
        assertEquals(500, oFile.m_iSampleRate);
        Await(() -> !oFile.m_bStarted);
        ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        Await(() -> t.getSpokenTextList().contains("playback stopped"));
        byte[] ab = Files.readAllBytes(oWav.toPath());
        // Reads the WAV data-chunk size from bytes 40 to 42, little-endian, and divides by 8 bytes
        // per frame (4 channels of 16 bits). For example, 0x8000 bytes give 4096 frames.
        int iFrames = ((ab[40] & 0xff) | (ab[41] & 0xff) << 8 | (ab[42] & 0xff) << 16) / 8;
        for (int i = 0; i < iFrames; i++) {
            // Frame i is compared with ring slot (m_iEeg + m_iPlayLength - i) mod EEG_SIZE,
            // walking backward through m_aEeg.
            double[] af = a.m_aEeg[(int) ((a.m_iEeg + oFile.m_iPlayLength - i) % MainActivity.EEG_SIZE)];
            // The high byte is not masked, so it sign-extends. The short cast yields the signed
            // 16-bit sample.
            for (int c = 0; c < 4; c++) assertEquals(i + "/" + c, (short) ((ab[44 + 8 * i + 2 * c] & 0xff) | ab[45 + 8 * i + 2 * c] << 8), af[c], 0);
        }
    }

    /** Samples played by the file's clock. */
    static long Played(BciFile o) {
        // Converts the clock's milliseconds into samples: 2000 ms at 500 Hz gives 1000.
        return Math.round(o.GetMillisD() * o.m_iSampleRate / 1000);
    }

    /** How far the playback stands past what its clock has played: it changes only when a seek jumps. */
    static long Jumped(BciFile o) {
        long i, iPlayed;
        // Rereads m_iSamples until the clock shows the same count before and after, so both values
        // belong to one moment.
        do {
            iPlayed = Played(o);
            i = o.m_iSamples;
        } while (iPlayed != Played(o));
        // m_iPlayLength - m_iSamples is the number of samples played by position. Subtracting the
        // clock's count leaves the jump offset.
        return o.m_iPlayLength - i - iPlayed;
    }

    /** Taps the top of the spectrum at x: the playback jumps to sample iTo, at a sample played since the tap. */
    static void AssertSeeks(MainActivity a, double x, long iTo) throws InterruptedException {
        BciFile o = a.m_oFile;
        long iJumped = Jumped(o), iPlayed = Played(o);
        Touch(a.findViewById(R.id.ivFFT), x, 0.1, 0);
        // Waits until the offset moves by more than one sample, which allows for the clock's
        // rounding.
        Await(() -> Math.abs(Jumped(o) - iJumped) > 1);
        // Target minus the new offset gives the clock position where the jump happened. That
        // position must lie between the count before the tap and the count now, within one sample.
        long iAt = iTo - Jumped(o);
        assertTrue(iAt + " after " + iPlayed, iAt >= iPlayed - 1 && iAt <= Played(o) + 1);
    }

    @Test
    public void playingFileSeeksSpeedsUpAndSlowsDown() throws Exception {
        MainActivity a = AppTest.Start();
        RecordAndPlay(a, 3000);
        BciFile oFile = a.m_oFile;
        Click(a, R.id.nav_home);
        // A tap at the middle seeks to half the length, and a tap at 0.1 is expected to seek to
        // sample 0.
        AssertSeeks(a, 0.5, oFile.m_iPlayLength / 2);
        AssertSeeks(a, 0.1, 0);
        View vRecord = a.findViewById(R.id.bt_record);
        // Holding the main queue's lock stops the fast-forward thread at its next FFT message, so
        // it cannot reach the end of the file between the two clicks.
        synchronized (Looper.getMainLooper().getQueue()) {
            vRecord.performClick();
            // The first click turns fast forward on and relabels the button "slow down". The
            // second click turns it off again.
            assertEquals("slow down", Text(a, R.id.bt_record));
            vRecord.performClick();
        }
        assertFalse(oFile.IsFastFwd());
        assertEquals("speed up", Text(a, R.id.bt_record));
        // Waits until normal playback's timer is running again.
        Await(() -> oFile.m_oTimer != null);
        long iNormal = oFile.m_iSamples, iStart = System.currentTimeMillis();
        Thread.sleep(400);
        assertTrue(oFile.m_bStarted);
        // the timer plays at the sample rate again; twice that leaves room for its catching up
        assertTrue(iNormal - oFile.m_iSamples < (System.currentTimeMillis() - iStart) * oFile.m_iSampleRate / 500);
        long iLeft = oFile.m_iSamples;
        iStart = System.currentTimeMillis();
        Click(a, R.id.bt_record);
        Await(() -> !oFile.m_bStarted);
        // fast forward plays the rest in less than half the time the sample rate takes
        assertTrue(System.currentTimeMillis() - iStart < iLeft * 500 / oFile.m_iSampleRate);
    }

    @Test
    public void namesParseInBothFormsAndFilesOpenAndPlayAtTheirRate() throws Exception {
        MainActivity a = AppTest.Start();
        // A name holds the device, the channel count as "4ch", an optional "[name=sections]" part
        // and the date.
        BciFile.ParsedName o = new BciFile.ParsedName("Muse 4ch 2026-12-12_2003");
        assertTrue(o.isValid());
        assertEquals("Muse", o.m_sBci);
        assertEquals(4, o.m_iChannels);
        assertEquals("", o.m_sNeuroFeedback);
        o = new BciFile.ParsedName("Melon 2ch [calm=sleep2,think3] 2026-12-12_2003");
        assertEquals("Melon", o.m_sBci);
        assertEquals(2, o.m_iChannels);
        assertEquals("calm", o.m_sNeuroFeedback);
        assertArrayEquals(new String[]{"sleep2", "think3"}, o.m_aSection);
        assertEquals("2026-12-12_2003", o.m_sDate);
        assertTrue(o.m_iDate > 0);
        assertFalse(new BciFile.ParsedName("notes").isValid());
        // 0x8000 data bytes: byte 1 of the length is 0x80
        byte[] ab = new byte[44 + 0x8000];
        // Byte 22 sets the channel count. Bytes 24 and 25 set the rate 0x01f4, which is 500 Hz
        // little-endian.
        ab[22] = 4;
        ab[24] = (byte) 0xf4;
        ab[25] = 1;
        ab[41] = (byte) 0x80;
        try (FileOutputStream f = new FileOutputStream(new File(BciFile.getFileBase(), "Dummy 4ch 2026-12-12_2003.wav"))) {
            f.write(ab);
        }
        // OpenFile returns the channel count, the sample rate and the frame count, here 0x8000 / 8
        // = 4096 frames.
        long[] ai = new BciFile(null, null).OpenFile("Dummy 4ch 2026-12-12_2003", true);
        assertNotNull(ai);
        assertEquals(4, ai[0]);
        assertEquals(500, ai[1]);
        assertEquals(0x8000 / 8, ai[2]);
        // a 256 Hz file plays 256 samples a second
        ab[24] = 0;
        try (FileOutputStream f = new FileOutputStream(new File(BciFile.getFileBase(), "Dummy 4ch 2026-12-12_2004.wav"))) {
            f.write(ab);
        }
        Click(a, R.id.nav_gallery);
        ListView lv = a.findViewById(R.id.GalleryLvRecorded);
        long iStart = System.nanoTime();
        // The timer starts before the click so the elapsed time bounds the playback. The 256 Hz
        // assertion shows that row 1 opens this file.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
        BciFile oFile = a.m_oFile;
        assertEquals(256, oFile.m_iSampleRate);
        Await(() -> oFile.m_iPlayLength - oFile.m_iSamples > 256);
        long iPlayed = oFile.m_iPlayLength - oFile.m_iSamples, iMillis = (System.nanoTime() - iStart) / 1000000;
        // Playback must not run faster than real time, with two samples of slack. After 1000 ms,
        // at most 258 samples may have played.
        assertTrue(iPlayed + " in " + iMillis + " ms", iPlayed <= iMillis * 256 / 1000 + 2);
        // Stops the playback so it does not keep running after the test.
        oFile.StopDevice();
    }
}
