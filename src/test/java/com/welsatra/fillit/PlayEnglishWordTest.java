/*
 * Plays one level of the English spelling game opened from the level chooser. It fills blanks
 * right or wrong to move the yes and no counters, then checks the free hint, the fallback to the
 * pay screen, the mute toggle and the best-score dialog. Destroying the activity writes the
 * level's result into englishScore.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class PlayEnglishWordTest extends AppTestCase {

    /** Fills every blank with the word's own letter, or with a capital (no word has one) when wrong. */
    static void fill(PlayEnglishWordActivity a, boolean right) {
        // The set is copied because filling a slot changes emptySlots while the loop runs.
        for (int slot : new ArrayList<Integer>(a.emptySlots)) {
            // Subtracting blankStart turns a board slot number into an index into currentWord.
            String letter = String.valueOf(a.currentWord.charAt(slot - a.blankStart));
            View keys = a.findViewById(R.id.tablelayout2);
            assertTrue(right ? tap(keys, letter) : tapCapital(keys));
        }
    }

    /**
     * Returns after the first capital key that is found; returns false if the board has none.
     */
    static boolean tapCapital(View keys) {
        for (char c = 'A'; c <= 'Z'; c++) {
            if (tap(keys, String.valueOf(c))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void levelRoundsCountHintsAndKeepTheBestScore() {
        WhichEnglishActivity which = Robolectric.buildActivity(WhichEnglishActivity.class).setup().get();
        // Choosing 小学 starts the game with an intent, and that intent is used to build the game
        // activity below.
        assertTrue(tap(which.findViewById(R.id.tablelayout), "小学"));
        Intent intent = shadowOf(which).getNextStartedActivity();
        ActivityController<PlayEnglishWordActivity> controller = Robolectric.buildActivity(PlayEnglishWordActivity.class, intent).setup();
        PlayEnglishWordActivity a = controller.get();
        // The first row of the answer board must have 11 cells.
        assertEquals(11, ((TableRow) ((TableLayout) a.findViewById(R.id.tablelayout1)).getChildAt(0)).getChildCount());

        fill(a, true);
        assertEquals("1", text(a, R.id.yescount));
        idle(2100);
        fill(a, false);
        assertEquals("1", text(a, R.id.nocount));
        idle(2100);
        fill(a, true);
        assertEquals("2", text(a, R.id.yescount));

        prefs().edit().putInt("freeEnglish", 1).commit();
        a.findViewById(R.id.hints).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.currentWord, shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().matches(".*\\p{IsHan}.*"));
        // Showing the hint used up the only free hint, so the next click goes to the pay screen
        // for 单词.
        assertEquals(0, prefs().getInt("freeEnglish", -1));
        a.findViewById(R.id.hints).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("单词", pay.getStringExtra("which"));

        a.findViewById(R.id.soundbutton).performClick();
        assertTrue(prefs().getBoolean("isMute", false));
        shadowOf(a).clickMenuItem(R.id.score);
        // The best score still reads 0 while the level is in progress.
        assertEquals("您的历史最好成绩：0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        controller.destroy();
        // Two right rounds and one wrong round leave englishScore at 1 once the activity is
        // destroyed.
        assertEquals(1, prefs().getInt("englishScore", 0));
    }
}
