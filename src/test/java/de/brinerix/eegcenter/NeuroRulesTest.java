/*
 * Checks NeuroFeedback's rules without the UI. The rules covered are how SectionNF.SetLevel moves
 * one band and shares the change among the others, which section is active at a given minute, how
 * Advance splits played time into SectionS records and announces each change, how Load treats
 * levels saved for a different channel count, and the feedback strings GetFeedback returns. The
 * Section helper builds a bare SectionNF. The tests that need a device first start the app through
 * AppTest.Start and build a NeuroFeedback on its Bci.
 */
package de.brinerix.eegcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class NeuroRulesTest {
    /**
     * Builds a SectionNF and replaces its levels with the given rows. Each row belongs to one
     * channel and holds five band values.
     */
    static NeuroFeedback.SectionNF Section(String sName, int iMinutes, double[]... aaf) {
        NeuroFeedback.SectionNF o = new NeuroFeedback.SectionNF(sName, iMinutes);
        o.m_aafLevel = aaf;
        return o;
    }

    @Test
    public void setLevelKeepsSumsAndBoundsAndSpreadsWhatItCan() {
        NeuroFeedback.SectionNF o = Section("s", 5, new double[]{11, 10, 50, 20, 9}, new double[]{13, 10, 50, 20, 7});
        // Both channels are flagged, so band 0 of each is set to 22. Channel 0 started at 11 with
        // the other bands summing 89. Those bands must now share 78, and 7+47+18+6 gives 78.
        // Channel 1 began differently but ends with the same row.
        o.SetLevel(new boolean[]{true, true}, 0, 22);
        assertArrayEquals(new double[]{22, 7, 47, 18, 6}, o.m_aafLevel[0], 0);
        assertArrayEquals(o.m_aafLevel[0], o.m_aafLevel[1], 0);
        // A band set to 100 leaves nothing for the other bands, so each of them drops to 0.
        o.SetLevel(0, 2, 100);
        assertArrayEquals(new double[]{0, 0, 100, 0, 0}, o.m_aafLevel[0], 0);
        // The freed 100 is spread evenly over the four bands that are all at zero, giving 25 each.
        o.SetLevel(0, 2, 0);
        assertArrayEquals(new double[]{25, 25, 0, 25, 25}, o.m_aafLevel[0], 0);
        // This row sums to only 60, yet setting band 2 to 100 still zeroes the rest, so the result
        // sums to 100.
        o = Section("s", 5, new double[]{0, 0, 50, 0, 10});
        o.SetLevel(0, 2, 100);
        assertArrayEquals(new double[]{0, 0, 100, 0, 0}, o.m_aafLevel[0], 0);
        // Each band stops at 100. The result therefore sums to 400, while the input summed to 420.
        o = Section("s", 5, new double[]{99, 98, 30, 97, 96});
        o.SetLevel(0, 2, 0);
        assertArrayEquals(new double[]{100, 100, 0, 100, 100}, o.m_aafLevel[0], 0);
    }

    @Test
    public void activeSectionRepeatsAndMarksItsStart() {
        MainActivity a = AppTest.Start();
        NeuroFeedback o = new NeuroFeedback("rules", a.GetBci());
        // A new NeuroFeedback already holds a section (named "5 minutes" in the next test).
        // Removing it leaves only o5 and o10, a cycle of 15 minutes.
        o.RemoveSection(0);
        NeuroFeedback.SectionNF o5 = new NeuroFeedback.SectionNF("five", 5), o10 = new NeuroFeedback.SectionNF("ten", 10);
        o.AddSection(o5, new int[]{20, 20, 20, 20, 20});
        o.AddSection(o10, new int[]{20, 20, 20, 20, 20});
        // Minute 0 opens o5 and marks it new. At minute 17 the cycle has restarted (17 mod 15 is
        // 2), so o5 is active again but no longer new. Minute 20 gives 5, the start of o10, and
        // minute 29 gives 14, still o10.
        assertSame(o5, o.GetActiveSection(0));
        assertTrue(o5.m_bNew);
        assertSame(o5, o.GetActiveSection(17));
        assertFalse(o5.m_bNew);
        assertSame(o10, o.GetActiveSection(20));
        assertTrue(o10.m_bNew);
        assertSame(o10, o.GetActiveSection(29));
        assertFalse(o10.m_bNew);
    }

    @Test
    public void advanceCarriesTheOvershootAndAnnounces() {
        MainActivity a = AppTest.Start();
        NeuroFeedback o = new NeuroFeedback("rules", a.GetBci());
        o.AddSection(new NeuroFeedback.SectionNF("rest", 1), null);
        // Each Advance call passes the samples played since the last call, here at 500 Hz. A call
        // with zero samples announces the first section at minute 0.
        o.Advance(0, false, 500, a);
        assertEquals("0 minutes now 5 minutes", o.m_sSectionNow);
        o.Advance(500 * 290, false, 500, a);
        // The totals reach 290 s and then 310 s. The 300 s section closes at 300000 ms, and the 10
        // s overshoot opens a "rest" record that begins at 300000 with 10000 ms.
        NeuroFeedback.SectionS oNow = o.Advance(500 * 20, false, 500, a);
        assertEquals(2, o.m_aoSectionS.size());
        assertEquals(300000, o.GetSectionS(0).m_fTime, 1e-6);
        assertEquals("rest", oNow.m_rSectionNF.m_sSection);
        assertEquals(300000, oNow.m_fTimeBegin, 1e-6);
        assertEquals(10000, oNow.m_fTime, 1e-6);
        assertEquals("5 minutes now rest", o.m_sSectionNow);
        // The playback reaches 370 s, past rest's end at 360 s, so the cycle returns to "5
        // minutes" in minute 6.
        o.Advance(500 * 60, false, 500, a);
        assertEquals("6 minutes now 5 minutes", o.m_sSectionNow);
    }

    @Test
    public void loadResetsLevelsOfAnotherChannelCount() throws Exception {
        MainActivity a = AppTest.Start();
        NeuroFeedback o = new NeuroFeedback("two", a.GetBci());
        // The file claims 4 channels but stores level rows for only 2. Load keeps the minutes and
        // replaces the levels with four rows of 20s.
        try (FileWriter f = new FileWriter(o.GetFileName("two"))) {
            f.write("{\"m_aSection\":[{\"m_iMinutes\":3,\"m_sSection\":\"x\",\"m_aafLevel\":[[1,2,3,4,90],[1,2,3,4,90]]}],\"m_iChannels\":4}");
        }
        assertTrue(o.Load());
        NeuroFeedback.SectionNF oS = o.GetSection(0);
        assertEquals(4, oS.m_aafLevel.length);
        for (double[] af : oS.m_aafLevel) assertArrayEquals(new double[]{20, 20, 20, 20, 20}, af, 0);
        assertEquals(3, oS.m_iMinutes);
    }

    @Test
    public void feedbackSaysUpDownOrCount() {
        NeuroFeedback.SectionNF o = Section("s", 5, new double[]{20, 20, 20, 20, 20});
        // The same section is reused for every call. At 102 and 103 an identical input first gives
        // "u" and then "", so GetFeedback keeps state from one call to the next.
        double[][] aaf = {{0.2, 0.2, 0.2, 0.2, 0.2}};
        // the gap score falls from 99 to 0: down
        assertEquals("d 99", o.GetFeedback(aaf));
        aaf[0] = new double[]{0.22, 0.18, 0.22, 0.18, 0.2};
        assertEquals("u u", o.GetFeedback(aaf));
        aaf[0] = new double[]{0.24, 0.16, 0.23, 0.17, 0.2};
        assertEquals("u", o.GetFeedback(aaf));
        assertEquals("", o.GetFeedback(aaf));
        aaf[0] = new double[]{0.3, 0.1, 0.3, 0.1, 0.2};
        assertEquals("u 5", o.GetFeedback(aaf));
        aaf[0] = new double[]{0.2, 0.2, 0.2, 0.2, 0.2};
        assertEquals("d 8", o.GetFeedback(aaf));
    }
}
