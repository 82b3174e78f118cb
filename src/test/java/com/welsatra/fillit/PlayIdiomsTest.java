/*
 * Starts the idiom game from the launcher menu and plays one right round and one wrong round on
 * its key board. It then checks the yes and no counters, the hint dialog that shows the idiom and
 * its explanation, and the score kept once the activity is destroyed.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class PlayIdiomsTest extends AppTestCase {

    @Test
    public void launcherIdiomsPlayRoundsAndHintShowsExplanation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(tap(main.findViewById(R.id.menu), "成语"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<PlayIdiomsActivity> controller = Robolectric.buildActivity(PlayIdiomsActivity.class, intent).setup();
        PlayIdiomsActivity a = controller.get();
        View keys = a.findViewById(R.id.tablelayout2);
        // emptySlots is copied because each tap fills a slot; subtracting startIndex maps a board
        // slot to a character of currentIdiom.
        for (int slot : new ArrayList<Integer>(a.emptySlots)) {
            assertTrue(tap(keys, String.valueOf(a.currentIdiom.charAt(slot - a.startIndex))));
        }
        assertEquals("1", text(a, R.id.yescount));
        idle(2100);
        // every other key is a character of another idiom, never the missing one
        for (int slot : new ArrayList<Integer>(a.emptySlots)) {
            String missing = String.valueOf(a.currentIdiom.charAt(slot - a.startIndex));
            // Skips the missing character and stops at the first other key the board accepts, so
            // each blank gets exactly one wrong character.
            for (char c : a.shuffledLetters.toCharArray()) {
                if (!missing.equals(String.valueOf(c)) && tap(keys, String.valueOf(c))) {
                    break;
                }
            }
        }
        assertEquals("1", text(a, R.id.nocount));

        prefs().edit().putInt("freeIdiom", 1).commit();
        a.findViewById(R.id.hints).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.currentIdiom, shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().length() > 2);
        controller.destroy();
        // One right round and one wrong round leave idiomScore at 0 after destroy.
        assertEquals(0, prefs().getInt("idiomScore", 0));
    }
}
