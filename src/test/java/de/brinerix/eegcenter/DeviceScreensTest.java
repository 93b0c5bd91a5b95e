/*
 * Robolectric tests that drive each device screen through the activity's own buttons with the
 * devices available in the test environment. They check that connecting streams data into the
 * views with the expected sample rate and channel count, and that disconnecting stops the device.
 * Open, Click and Text wrap navigation, a click followed by a looper idle, and reading a TextView.
 * Await polls with real sleeps because devices deliver on their own threads. FilterTest and
 * HomeTest import these helpers.
 */
package de.brinerix.eegcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    /** Lets real time pass for the device threads while the main looper runs, until b holds (two minutes at most, far beyond any wait here). */
    static void Await(BooleanSupplier b) throws InterruptedException {
        // 2400 rounds of 50 ms real sleep give the two minutes. Each round also moves the looper
        // clock on by 200 ms so timers posted there fire, meaning looper time runs four times
        // faster than wall time.
        for (int i = 0; i < 2400 && !b.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        // Checks once more after the loop, so a timeout fails here instead of returning quietly.
        assertTrue(b.getAsBoolean());
    }

    /** A stopped device sends nothing more: the EEG ring stays where it is. */
    static void AssertNoMoreSamples(MainActivity a) throws InterruptedException {
        // m_iEeg is the ring's write index; if it moves within 300 ms of real time, samples are
        // still arriving.
        int iEeg = a.m_iEeg;
        Thread.sleep(300);
        assertEquals(iEeg, a.m_iEeg);
    }

    static MainActivity Open(int iNav) {
        MainActivity a = AppTest.Start();
        a.findViewById(iNav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static String Text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void Click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // The idle runs whatever the click posted to the main looper before the caller checks the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void museRefreshListsConnectStreamsDisconnectStops() throws Exception {
        MainActivity a = Open(R.id.nav_slideshow);
        Click(a, R.id.MuseBtRefresh);
        Spinner sp = a.findViewById(R.id.muses_spinner);
        // Refresh must list exactly one device, and its name must start with "Muse-Sim".
        assertEquals(1, sp.getCount());
        assertTrue(sp.getItemAtPosition(0).toString().startsWith("Muse-Sim"));
        ((Spinner) a.findViewById(R.id.MuseSpMode)).setSelection(0);
        Click(a, R.id.MuseBtConnect);
        Await(() -> Text(a, R.id.MuseTvData).contains("accel") && Text(a, R.id.MuseTvStatus).equals("CONNECTED"));
        String s = Text(a, R.id.MuseTvData);
        assertTrue(s, s.contains("alpha") && !s.contains("NaN"));
        // Once streaming, the current device reports 220 samples per second.
        assertEquals(220, a.GetBci().m_iSampleRate);
        assertEquals("Disconnect", Text(a, R.id.MuseBtConnect));
        Click(a, R.id.MuseBtConnect);
        assertFalse(a.GetBci().m_bStarted);
        AssertNoMoreSamples(a);
    }

    @Test
    public void melonConnectShowsChangingValuesDisconnectStops() throws Exception {
        MainActivity a = Open(R.id.nav_melon);
        // the first start scans, the next one reconnects: a stop within their one-second connect check cancels it
        for (int i = 0; i < 2; i++) {
            Click(a, R.id.btMelonConnect);
            Click(a, R.id.btMelonConnect);
            // Two seconds of looper time after each start and stop lets the cancelled one-second
            // connect check run out before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        Click(a, R.id.btMelonConnect);
        Await(() -> !Text(a, R.id.tvMelonEeg1).isEmpty());
        String s = Text(a, R.id.tvMelonEeg1);
        Await(() -> !Text(a, R.id.tvMelonEeg1).equals(s));
        // The two channel views must differ, showing each is filled from its own channel.
        assertNotEquals(Text(a, R.id.tvMelonEeg1), Text(a, R.id.tvMelonEeg2));
        assertEquals("Disconnect", Text(a, R.id.btMelonConnect));
        Bci oMelon = a.GetBci();
        Click(a, R.id.btMelonConnect);
        // Disconnecting keeps the same device object current and only stops it.
        assertTrue(oMelon == a.GetBci() && !oMelon.m_bStarted);
        AssertNoMoreSamples(a);
    }

    @Test
    public void insightConnectShowsBandsDisconnectStops() throws Exception {
        MainActivity a = Open(R.id.nav_insight);
        Click(a, R.id.btInsightConnect);
        Await(() -> Text(a, R.id.tvInsightBands).contains("gamma"));
        String[] as = Text(a, R.id.tvInsightBands).split("\n");
        // The delta row is the fifth line from the end. Split on runs of spaces, it gives the name
        // plus five values, and each value must be above zero.
        String[] asDelta = as[as.length - 5].trim().split(" +");
        assertEquals("delta", asDelta[0]);
        assertEquals(6, asDelta.length);
        for (int i = 1; i < 6; i++) assertTrue(Double.parseDouble(asDelta[i]) > 0);
        Click(a, R.id.btInsightConnect);
        assertFalse(a.GetBci().m_bStarted);
        assertEquals("Connect", Text(a, R.id.btInsightConnect));
    }

    @Test
    public void brainFlowSyntheticShowsChannelsAndReconnects() throws Exception {
        MainActivity a = Open(R.id.nav_brainflow);
        Click(a, R.id.btBrainFlowConnect);
        Await(() -> Text(a, R.id.tvBrainFlowBands).startsWith("eeg"));
        // The synthetic board gives 8 channels at 250 samples per second.
        assertEquals(8, a.Channels());
        assertEquals(250, a.GetBci().m_iSampleRate);
        String[] as = Text(a, R.id.tvBrainFlowBands).split("\\s+");
        // The band text must split into exactly twelve whitespace-separated tokens.
        assertEquals(9, as.length - 3);
        boolean bNegative = false;
        // Walks 99 samples of channel 0 forward from the write index, wrapping at EEG_SIZE. A
        // package counter never goes negative, so a single negative value shows the channel
        // carries EEG.
        for (int i = 1; i < 100; i++) bNegative |= a.m_aEeg[(a.m_iEeg + i) % MainActivity.EEG_SIZE][0] < 0;
        assertTrue("channel 1 holds EEG, not the package counter", bNegative);
        Click(a, R.id.btBrainFlowConnect);
        assertFalse(a.GetBci().m_bStarted);
        // Disconnecting clears the static board handle and connecting again creates a new one. The
        // last click stops the device once more.
        assertTrue(BciBrainFlow.m_rBoardShim == null);
        Click(a, R.id.btBrainFlowConnect);
        assertTrue(a.GetBci().m_bStarted && BciBrainFlow.m_rBoardShim != null);
        Click(a, R.id.btBrainFlowConnect);
    }

    @Test
    public void bandScreensShowTheNewestBandPacket() {
        MainActivity a = AppTest.Start();
        // Makes a BciInsight current and shows its screen without connecting. One band packet of
        // five rows {1,2,3,4,0} is then fed straight into callback, and the screen is refreshed by
        // hand. The expected text shows delta at 10.0 and the next row at 20.0, ten times the fed
        // 1 and 2.
        a.SetBci(new BciInsight(a));
        Click(a, R.id.nav_insight);
        a.ClearCache();
        double[][] aaf = new double[5][];
        for (int c = 0; c < 5; c++) aaf[c] = new double[]{1, 2, 3, 4, 0};
        a.callback(aaf, 200, 2);
        a.m_rFragment.UpdateData();
        String s = Text(a, R.id.tvInsightBands);
        assertTrue(s, s.contains("\ndelta 10.0 10.0 10.0 10.0 10.0\nalpha 20.0"));
    }
}
