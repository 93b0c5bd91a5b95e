/*
 * Robolectric tests of the app's start: a first start over a truncated settings file, the What's
 * New menu item, and navigation to each drawer destination. Start builds MainActivity, sets it up
 * and runs the main looper until idle, so that work posted during setup has run before any check.
 * The other test classes reuse it.
 */
package de.brinerix.eegcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static MainActivity Start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this idle, the feedback dialog and the spoken greeting checked below would not
        // yet be visible.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void firstStartGreetsAndAsksForFeedback() throws Exception {
        // a settings file cut short counts as none
        Files.write(new File(BciFile.getFileBase(), "settings.json").toPath(), "{\"m_sVersion\":".getBytes());
        MainActivity a = Start();
        // With no readable settings, the current device is the Dummy, and a complete settings.json
        // has been written in place of the cut one.
        assertEquals("Dummy", a.GetBci().GetName());
        assertTrue(new File(BciFile.getFileBase(), "settings.json").exists());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("please send feedback !", shadowOf(d).getTitle().toString());
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("hello E e g Center", shadowOf(t).getLastSpokenText());
    }

    @Test
    public void whatsNewMenuOpensTheDialog() {
        MainActivity a = Start();
        // Clears the dialog shown at start, so the check below sees only the one opened by the
        // menu click.
        ShadowAlertDialog.reset();
        shadowOf(a).clickMenuItem(R.id.action_WhatsNew);
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertEquals("please send feedback !", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void eachDrawerDestinationOpensItsScreen() {
        MainActivity a = Start();
        // Each pair holds a drawer item and an id that exists only in the screen it opens, so
        // finding the second id proves the navigation ran. Home comes last and returns to the
        // start screen.
        int[][] aai = {{R.id.nav_neuro, R.id.FragmentNeuro}, {R.id.nav_slideshow, R.id.FragmentMuse},
                {R.id.nav_melon, R.id.FragmentMelon}, {R.id.nav_insight, R.id.FragmentInsight},
                {R.id.nav_brainflow, R.id.FragmentBrainFlow}, {R.id.nav_home, R.id.FragmentHome}};
        for (int[] ai : aai) {
            a.findViewById(ai[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(a.findViewById(ai[1]));
        }
    }
}
