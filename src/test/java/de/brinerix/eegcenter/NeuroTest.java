/*
 * Drives the neurofeedback screen through Robolectric, clicking, typing, sliding and dragging as a
 * user would. The tests cover template editing and persistence, the session's section list,
 * setting levels by seek bar and by graph drag, averaging and deleting saved level sets, and a run
 * with the emulated device that speaks its announcements. Each test starts a fresh activity
 * through OpenNeuro. The helpers read list rows as strings, click rows by prefix, move seek bars
 * with the user flag set and read a section's levels from the activity.
 */
package de.brinerix.eegcenter;

import static de.brinerix.eegcenter.DeviceScreensTest.Await;
import static de.brinerix.eegcenter.DeviceScreensTest.Click;
import static de.brinerix.eegcenter.DeviceScreensTest.Text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeuroTest {
    /**
     * Starts the app and switches to the neuro screen through the navigation item.
     */
    static MainActivity OpenNeuro() {
        MainActivity a = AppTest.Start();
        Click(a, R.id.nav_neuro);
        return a;
    }

    /**
     * Collects the toString of every adapter item, which is the text the assertions match against.
     */
    static List<String> Rows(MainActivity a, int id) {
        ListView lv = a.findViewById(id);
        List<String> as = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) as.add(lv.getItemAtPosition(i).toString());
        return as;
    }

    /**
     * Clicks the first row whose text starts with sStart, searching from row 0, so some row must
     * match. An empty prefix picks row 0.
     */
    static void ClickRow(MainActivity a, int id, String sStart) {
        ListView lv = a.findViewById(id);
        int i = 0;
        while (!lv.getItemAtPosition(i).toString().startsWith(sStart)) i++;
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        // Runs the work the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void Slide(MainActivity a, int id, int iValue) {
        SeekBar sb = a.findViewById(id);
        sb.setProgress(iValue);
        // setProgress reports the change with fromUser false, so the listener is called again with
        // true, as a drag would be.
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, iValue, true);
    }

    static void Type(MainActivity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static double[] Levels(MainActivity a, int iSection, int iChannel) {
        return a.m_oNeuroFeedback.GetSection(iSection).m_aafLevel[iChannel];
    }

    @Test
    public void templatesListEditAndPersist() {
        MainActivity a = OpenNeuro();
        List<String> as = Rows(a, R.id.NeuroLvTmpl);
        // The template list ends with sleep, one more template and meditate. Each row reads the
        // name, then the minutes, such as "2m".
        assertTrue(as.toString(), as.get(as.size() - 3).startsWith("sleep 2m") && as.get(as.size() - 1).startsWith("meditate 2m"));
        ClickRow(a, R.id.NeuroLvTmpl, "think");
        assertEquals("think", Text(a, R.id.NeuroEtSection));
        // Clicking a template loads its name into the section field and its minutes into
        // sbMinutes.
        assertEquals(2, ((SeekBar) a.findViewById(R.id.sbMinutes)).getProgress());
        Type(a, R.id.NeuroEtSection, "focus");
        // Save renames "think" to "focus", Add appends another "focus", and Del removes "sleep".
        // The count therefore ends unchanged, and neither old name is left.
        Click(a, R.id.NeuroBtTmplSave);
        Click(a, R.id.NeuroBtTmplAdd);
        ClickRow(a, R.id.NeuroLvTmpl, "sleep");
        Click(a, R.id.NeuroBtTmplDel);
        List<String> asNow = Rows(a, R.id.NeuroLvTmpl);
        assertEquals(as.size(), asNow.size());
        assertFalse(asNow.toString().contains("sleep") || asNow.toString().contains("think"));
        assertTrue(asNow.get(asNow.size() - 1).startsWith("focus 2m"));
        // Templates are written per device under neuro/. Reopening the screen reads the same rows
        // back.
        assertTrue(new File(BciFile.getFileBase(), "neuro/Dummy 4ch templates.json").exists());
        assertEquals(asNow, Rows(OpenNeuro(), R.id.NeuroLvTmpl));
    }

    @Test
    public void sectionsInsertAddDeleteLoadAndRename() {
        MainActivity a = OpenNeuro();
        ClickRow(a, R.id.NeuroLvTmpl, "sleep");
        // Ins puts the template before the existing "5 minutes" section and Add appends it. The
        // assertion after Del shows the appended copy was the one removed.
        Click(a, R.id.NeuroBtSessionIns);
        Click(a, R.id.NeuroBtSessionAdd);
        assertEquals(3, Rows(a, R.id.NeuroLvMed).size());
        Click(a, R.id.NeuroBtSessionDel);
        List<String> as = Rows(a, R.id.NeuroLvMed);
        assertTrue(as.toString(), as.size() == 2 && as.get(0).startsWith("sleep 2m") && as.get(1).startsWith("5 minutes 5m"));
        ClickRow(a, R.id.NeuroLvMed, "5 minutes");
        ClickRow(a, R.id.NeuroLvMed, "5 minutes");
        assertEquals("5 minutes", Text(a, R.id.NeuroEtSection));
        View et = a.findViewById(R.id.NeuroEtSection);
        // While the name field has focus, the delete button turns into "save". Clicking it renames
        // row 1 to "calm" and switches the button back to "del".
        et.requestFocusFromTouch();
        shadowOf(a).setCurrentFocus(et);
        assertEquals("save", Text(a, R.id.NeuroBtSessionDel));
        Type(a, R.id.NeuroEtSection, "calm");
        Click(a, R.id.NeuroBtSessionDel);
        assertEquals("del", Text(a, R.id.NeuroBtSessionDel));
        assertTrue(Rows(a, R.id.NeuroLvMed).get(1).startsWith("calm 5m"));
    }

    @Test
    public void seekBarsAndGraphDragSetLevels() {
        MainActivity a = OpenNeuro();
        Slide(a, R.id.sbAlpha, 70);
        Click(a, R.id.NeuroCbChannel2);
        Slide(a, R.id.sbDelta, 16);
        Type(a, R.id.NeuroEtDisc, "mine");
        Click(a, R.id.NeuroBtDiscSave);
        Click(a, R.id.NeuroCbYes);
        // Both rows sum to 100. The delta move changed channel 0 only, while the row at index 1
        // kept alpha at 70, so the checkbox click left that channel out of later moves.
        assertArrayEquals(new double[]{16, 2, 67, 13, 2}, Levels(a, 0, 0), 0);
        assertArrayEquals(new double[]{6, 5, 70, 15, 4}, Levels(a, 0, 1), 0);
        View v = a.findViewById(R.id.NeuroIvGraph);
        // The drag starts at 30% of the width and moves up by a fifth of the height. It sets band
        // 0 of channel 1 to 22, keeps that row's sum at 100 and leaves channel 0 untouched.
        float x = v.getWidth() * 0.3f, y = v.getHeight() * 0.5f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y - v.getHeight() * 0.2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y - v.getHeight() * 0.2f, 0));
        Click(a, R.id.NeuroCbYes);
        double[] af = Levels(a, 0, 1);
        assertEquals(22, af[0], 0);
        assertEquals(100, af[0] + af[1] + af[2] + af[3] + af[4], 0);
        assertArrayEquals(new double[]{16, 2, 67, 13, 2}, Levels(a, 0, 0), 0);
        // with every section deleted the graph still shows the checked session, and a drag changes nothing
        for (int i = 0; i < 5 && !Rows(a, R.id.NeuroLvMed).isEmpty(); i++) {
            // The empty prefix always selects row 0. The loop stops after five deletions or once
            // the list is empty.
            ClickRow(a, R.id.NeuroLvMed, "");
            Click(a, R.id.NeuroBtSessionDel);
        }
        assertTrue(Rows(a, R.id.NeuroLvMed).isEmpty());
        // Nothing is asserted here: the drag only has to pass without an error while no section
        // remains.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y - v.getHeight() * 0.2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y - v.getHeight() * 0.2f, 0));
    }

    @Test
    public void savedSessionsAverageApplyAndDelete() throws Exception {
        MainActivity a = OpenNeuro();
        Type(a, R.id.NeuroEtDisc, "a");
        Click(a, R.id.NeuroBtDiscSave);
        Slide(a, R.id.sbAlpha, 70);
        Type(a, R.id.NeuroEtDisc, "b");
        Click(a, R.id.NeuroBtDiscSave);
        assertEquals(List.of("a", "b"), Rows(a, R.id.NeuroLvDisc));
        ListView lv = a.findViewById(R.id.NeuroLvDisc);
        // Unchecks both rows first, so the two clicks below leave both checked whatever the
        // starting state was.
        if (lv.isItemChecked(1)) ClickRow(a, R.id.NeuroLvDisc, "b");
        if (lv.isItemChecked(0)) ClickRow(a, R.id.NeuroLvDisc, "a");
        ClickRow(a, R.id.NeuroLvDisc, "b");
        ClickRow(a, R.id.NeuroLvDisc, "a");
        assertTrue(lv.isItemChecked(0) && lv.isItemChecked(1));
        Click(a, R.id.NeuroCbYes);
        // Applying both checked sets averages them per band. Set b saved alpha 70, so an average
        // of 60 means set a held 50 there.
        assertArrayEquals(new double[]{8.5, 7.5, 60, 17.5, 6.5}, Levels(a, 0, 3), 1e-9);
        // The chosen feedback name is also written to settings.json.
        assertEquals("a", a.m_oNeuroFeedback.m_sNeuroFeedback);
        String s = new String(Files.readAllBytes(new File(BciFile.getFileBase(), "settings.json").toPath()));
        assertTrue(s, s.contains("\"m_sNeuroFeedback\":\"a\""));
        ClickRow(a, R.id.NeuroLvDisc, "b");
        Click(a, R.id.NeuroBtDiscDel);
        // Delete only takes effect after the "confirm delete" dialog's positive button. It then
        // removes the set's json file as well.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("confirm delete", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a"), Rows(a, R.id.NeuroLvDisc));
        assertFalse(new File(BciFile.getFileBase(), "neuro/Dummy 4ch b.json").exists());
    }

    @Test
    public void sessionRunAnnouncesSectionsAndSpeaksFeedback() throws Exception {
        MainActivity a = OpenNeuro();
        Click(a, R.id.NeuroCbSpeak);
        assertTrue(MainActivity.m_oSettings.m_bSpeakNF);
        // Deletes the existing section before adding "sleep" at 0 minutes and "think" at 1 minute.
        Click(a, R.id.NeuroBtSessionDel);
        ClickRow(a, R.id.NeuroLvTmpl, "sleep");
        Slide(a, R.id.sbMinutes, 0);
        Click(a, R.id.NeuroBtSessionAdd);
        ClickRow(a, R.id.NeuroLvTmpl, "think");
        Slide(a, R.id.sbMinutes, 1);
        Click(a, R.id.NeuroBtSessionAdd);
        Click(a, R.id.NeuroCbYes);
        Click(a, R.id.nav_home);
        Click(a, R.id.bt_emulate);
        ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Because sleep lasts 0 minutes, the run announces think at minute 0 as well. The pattern
        // then looks for a feedback string: "u" or "d", optionally followed by a second letter or
        // a number.
        Await(() -> {
            String s = String.join(" ", t.getSpokenTextList());
            return s.contains("0 minutes now sleep") && s.contains("0 minutes now think") && s.matches("(?s).*\\b[ud]( [ud]| \\d+)?\\b.*");
        });
        // The second click stops the emulated device.
        Click(a, R.id.bt_emulate);
    }
}
