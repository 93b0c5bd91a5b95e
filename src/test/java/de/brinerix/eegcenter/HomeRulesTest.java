/*
 * Tests the home processing rules by calling MainActivity.callback directly instead of through a
 * running device. Covered are band seconds that skip artefacts and emptied slots, FFT size
 * rounding and refresh after a shrink, relative-mode channel combining per device class, and the
 * speech queue. Feed advances the current Dummy's m_fMillis by hand and sends one sample per call.
 * Second steps back through the band ring to the newest filled second.
 */
package de.brinerix.eegcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    /** Feeds the current (idle) Dummy's samples to MainActivity as its timer does: sines of afHz with afAmp per channel. */
    static void Feed(MainActivity a, double fSeconds, double[] afHz, double[] afAmp) {
        Bci o = a.GetBci();
        // The sample count is seconds times rate: 3 s at 500 per second is 1500 calls, with the
        // clock moving 2 ms each call.
        for (int i = 0; i < fSeconds * o.m_iSampleRate; i++) {
            double t = o.m_fMillis / 1000;
            double[] af = new double[4];
            for (int c = 0; c < 4; c++) af[c] = afAmp[c] * Math.sin(2 * Math.PI * afHz[c] * t);
            a.callback(new double[][]{af}, o.m_iSampleRate, 1);
            o.m_fMillis += 1000.0 / o.m_iSampleRate;
        }
    }

    /** The band shares of the newest second that has them. */
    static double[] Second(MainActivity a, int c) {
        // Starts one slot past the current second and steps back while share 0 is negative, which
        // is how an unfilled slot reads here. The index is taken modulo BANDS_SIZE.
        long i = Math.round(a.GetBci().m_fMillis / 1000) + 1;
        while (a.m_aaEegBandS[(int) (i % MainActivity.BANDS_SIZE)][c][0] < 0) i--;
        return a.m_aaEegBandS[(int) (i % MainActivity.BANDS_SIZE)][c];
    }

    @Test
    public void bandSecondsSkipArtefactAndEmptySlides() {
        MainActivity a = AppTest.Start();
        double[] afAlpha = {11, 11, 11, 11}, afAmp = {40, 40, 40, 40};
        Feed(a, 3, afAlpha, afAmp);
        // Pure 11 Hz sines must put more than 60 of the 100 into share 2.
        assertTrue(Second(a, 0)[2] > 60);
        // a large slow wave on channel 0 is an artefact: its slides stay out of the average
        Feed(a, 1.5, new double[]{2, 11, 11, 11}, new double[]{300, 40, 40, 40});
        // The wave of amplitude 300 at 2 Hz must push channel 0's delta value to at least the
        // device's m_iDeltaMax.
        assertTrue(a.m_aDeltaFFT[0] >= a.GetBci().m_iDeltaMax);
        assertTrue(Second(a, 0)[2] > 60);
        // a jump of ten slides less than the band ring: the slides skipped over are emptied, so the
        // alpha slides written before do not come back into the ten-second average
        double[] afDelta = {2, 2, 2, 2};
        Feed(a, 1.2, afDelta, afAmp);
        // Each slide is 1000 × 512 / 500 / 4 = 256 ms, so the clock jumps 1747 × 256 = 447232 ms.
        a.GetBci().m_fMillis += (1757 - 10) * 1000.0 * 512 / 500 / 4;
        Feed(a, 0.3, afDelta, afAmp);
        double[] af = Second(a, 1);
        // With only 2 Hz input since the jump, channel 1 must show more than 50 in share 0 and
        // under 20 in share 2, with all five shares adding to 100.
        assertTrue(af[0] > 50 && af[2] < 20);
        assertEquals(100, af[0] + af[1] + af[2] + af[3] + af[4], 1e-6);
    }

    @Test
    public void fftRunsAtOnceWhenTheSlideShrinks() {
        MainActivity a = AppTest.Start();
        double[] afHz = {3, 12.5, 25, 50}, afAmp = {40, 40, 40, 40};
        // 200 samples at size 512: the FFT ran after 128, 72 samples ago
        Feed(a, 0.4, afHz, afAmp);
        // 0.25 s gives size 128, whose slide of 32 has passed already
        a.GetBci().m_fFftSeconds = 0.25;
        double[] af = a.m_aSpectrum[0].clone();
        // 0.002 s at 500 per second is one sample, so the spectrum must change on that single call
        // after the size change.
        Feed(a, 0.002, afHz, afAmp);
        assertEquals(128, a.GetBci().m_iFftSize);
        assertFalse(Arrays.equals(af, a.m_aSpectrum[0]));
    }

    @Test
    public void fftSizeRoundsToMultiplesOf128WithinLimits() {
        AppTest.Start();
        Bci o = new BciDummy(null);
        // Each row is seconds, rate and expected size, rounded to the nearest multiple of 128
        // between 128 and 2048. For example, 1 × 250 = 250 gives 256, 1.3 × 220 = 286 gives 256,
        // 0.1 × 250 = 25 rises to 128, 0.35 × 500 = 175 gives 128, 10 × 500 = 5000 is capped at
        // 2048, and 2 × 500 = 1000 gives 1024.
        double[][] aa = {{1, 250, 256}, {1.3, 220, 256}, {0.1, 250, 128}, {0.35, 500, 128}, {10, 500, 2048}, {2, 500, 1024}};
        for (double[] a : aa) {
            o.m_fFftSeconds = a[0];
            o.m_iSampleRate = (int) a[1];
            assertEquals((int) a[2], o.SetFftSize());
            assertEquals((int) a[2], o.m_iFftSize);
        }
    }

    static double[][] Relative(Bci o, int iChannels) {
        // Four channels holding 1, 10, 100 and 1000 with an FFT size of 1, so each channel's
        // single value shows the result.
        double[][] aa = {{1}, {10}, {100}, {1000}};
        o.m_iChannels = iChannels;
        o.m_iFftSize = 1;
        o.m_bRlative = true;
        assertTrue(o.DoRelative(aa));
        return aa;
    }

    @Test
    public void relativeModePairsChannels() {
        AppTest.Start();
        // With three channels the values become 10−1, 100−10 and 1−100, and channel 3 stays 1000.
        // With four channels the last two become 1000−1 and 100−1000. BciBrainFlow follows
        // whichever of the two patterns its channel count gives.
        assertArrayEquals(new double[][]{{9}, {90}, {-99}, {1000}}, Relative(new BciDummy(null), 3));
        double[][] aPairs = {{9}, {90}, {999}, {-900}};
        assertArrayEquals(aPairs, Relative(new BciMuse(null), 4));
        assertArrayEquals(aPairs, Relative(new BciBrainFlow(null), 4));
        assertArrayEquals(new double[][]{{9}, {90}, {-99}, {1000}}, Relative(new BciBrainFlow(null), 3));
    }

    @Test
    public void speechQueueJoinsEqualRatesAndNegativeSpeedClears() {
        MainActivity a = AppTest.Start();
        ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        a.Speak("one", 0);
        a.Speak("two", 0.8f);
        a.Speak("three", 1.5f);
        // One MESS_Speak must speak "one two", so the first two queued entries were sent together
        // while "three" waited.
        a.SendMessage(MainActivity.MESS_Speak);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> as = t.getSpokenTextList();
        assertEquals("one two", as.get(as.size() - 1));
        a.Speak("four", 1.5f);
        // A negative speed empties the queue, dropping the waiting entries, and "now" is spoken
        // alone.
        a.Speak("now", -1);
        a.SendMessage(MainActivity.MESS_Speak);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("now", t.getLastSpokenText());
        assertEquals(0, a.m_asSpeakStack.size());
    }
}
