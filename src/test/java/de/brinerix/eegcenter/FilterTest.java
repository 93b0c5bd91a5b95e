/*
 * Tests the band filters in two ways. The first goes through the Filter screen and an emulated
 * run: notch and FFT window must take effect, be written to settings.json and be loaded again by a
 * new activity. The second calls Bci.Filter directly on sine arrays. Ratio compares a channel's
 * spectrum peak with its newest raw amplitude. Emulate presses the home screen's emulate button
 * until the device clock passes fMillis, and leaving the Filter screen for home is what stores its
 * form.
 */
package de.brinerix.eegcenter;

import static de.brinerix.eegcenter.DeviceScreensTest.Await;
import static de.brinerix.eegcenter.DeviceScreensTest.Click;
import static de.brinerix.eegcenter.DeviceScreensTest.Text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterTest {
    /** Spectrum peak of channel c against the amplitude of its newest raw window (about 0.27 for an unfiltered sine). */
    static double Ratio(MainActivity a, int c) {
        double fPeak = 0, fAmp = 0;
        // Searches bins 1 up to a quarter of the FFT size, leaving out bin 0.
        for (int k = 1; k < a.GetBci().m_iFftSize / 4; k++) fPeak = Math.max(fPeak, a.m_aSpectrum[c][k]);
        // Takes the last m_iFftSize samples ahead of the write index, wrapping at EEG_SIZE.
        for (int i = 1; i <= a.GetBci().m_iFftSize; i++) fAmp = Math.max(fAmp, Math.abs(a.m_aEeg[(a.m_iEeg + i) % MainActivity.EEG_SIZE][c]));
        return fPeak / fAmp;
    }

    static void Emulate(MainActivity a, double fMillis) throws InterruptedException {
        Click(a, R.id.nav_home);
        Click(a, R.id.bt_emulate);
        Await(() -> a.GetBci().GetMillisD() > fMillis);
        Click(a, R.id.bt_emulate);
    }

    @Test
    public void notchAndFftSecondsFromTheScreenActAndPersist() throws Exception {
        MainActivity a = AppTest.Start();
        Click(a, R.id.nav_filter);
        assertEquals("0", Text(a, R.id.FilterEtBandStopCenter));
        ((EditText) a.findViewById(R.id.FilterEtBandStopCenter)).setText("50");
        ((EditText) a.findViewById(R.id.FilterEtFftSeconds)).setText("2");
        Emulate(a, 3000);
        // Two seconds at 500 samples per second is 1000, which rounds to 1024 as in
        // HomeRulesTest's {2, 500, 1024} row.
        assertEquals(1024, a.GetBci().m_iFftSize);
        // Channel 3 carries the 50 Hz sine (see HomeTest), so with the notch at 50 its ratio falls
        // below 0.02. Channels 0 to 2 must keep ratios above 0.05.
        assertTrue(Ratio(a, 3) < 0.02);
        for (int c = 0; c < 3; c++) assertTrue(Ratio(a, c) > 0.05);
        String s = new String(Files.readAllBytes(new File(BciFile.getFileBase(), "settings.json").toPath()));
        assertTrue(s, s.contains("\"m_fBandStopCenter\":50") && s.contains("\"m_fFftSeconds\":2.0"));
        // A second activity must load 50 from the file into both the form and the current device.
        MainActivity a2 = AppTest.Start();
        Click(a2, R.id.nav_filter);
        assertEquals("50", Text(a2, R.id.FilterEtBandStopCenter));
        assertEquals(50, a2.GetBci().m_fBandStopCenter);
    }

    @Test
    public void filterIsOffAtCentreZeroAndBandPassKeepsItsBand() {
        AppTest.Start();
        Bci o = new BciDummy(null);
        double[] af = new double[1000], afMix = new double[1000];
        for (int i = 0; i < af.length; i++) {
            // Two seconds at 500 samples per second of a 12 Hz sine, plus a mixed copy with a 50
            // Hz sine added.
            af[i] = Math.sin(2 * Math.PI * 12 * i / 500.0);
            afMix[i] = af[i] + Math.sin(2 * Math.PI * 50 * i / 500.0);
        }
        double[] afOff = afMix.clone();
        // A centre of 0 must leave the array exactly as it was, even though Filter still returns
        // true.
        o.m_fBandStopCenter = 0;
        assertTrue(o.Filter(afOff));
        assertArrayEquals(afMix, afOff, 0);
        o.m_bBandPass = true;
        o.m_fBandPassFrom = 8;
        o.m_fBandPassTo = 16;
        assertTrue(o.Filter(afMix));
        double fRest = 0;
        // Only the second half is compared, giving the filter the first second to settle. The 50
        // Hz part must shrink enough that the difference from the plain 12 Hz sine stays under
        // 0.35.
        for (int i = 500; i < 1000; i++) fRest = Math.max(fRest, Math.abs(afMix[i] - af[i]));
        assertTrue(fRest < 0.35);
    }
}
