/*
 * Exercises the song game, where blank line slots are filled from a board of shuffled lines. It
 * plays a right round and a wrong round, then checks that the hint shows the text, the translation
 * and the notes only when the song has them. It also checks that the hint content setting can drop
 * the translation and that the hint's buttons share or log in. The last check is that the
 * line-count setting rebuilds songs with 4 lines.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlaySongTest extends AppTestCase {

    static void fill(PlaySongActivity a, boolean right) {
        for (int i = 0; i < a.currentSong.getWords().size(); i++) {
            // The answer slots are Buttons with ids 0 to size - 1, and an empty label marks a
            // blank.
            if (((Button) a.findViewById(i)).getText().length() == 0) {
                // Tries the right line first when asked to. Otherwise, or if that tap fails, the
                // loop takes the first shuffled card that is not in the song, and short-circuiting
                // stops once a tap has succeeded.
                boolean tapped = right && tap(a.findViewById(R.id.tablelayout2), a.currentSong.getWords().get(i));
                for (String card : a.shuffledWords) {
                    tapped = tapped || !a.currentSong.getWords().contains(card) && tap(a.findViewById(R.id.tablelayout2), card);
                }
                assertTrue(tapped);
            }
        }
    }

    @Test
    public void roundsCountAndHintShowsTextTranslationNotesAndShares() throws Exception {
        // Two free hints are set so the hint can be opened twice further down.
        prefs().edit().putString("mac", "02-00-00-00-00-00").putInt("freeSong", 2).commit();
        ActivityController<PlaySongActivity> controller = Robolectric.buildActivity(PlaySongActivity.class).setup();
        PlaySongActivity a = controller.get();
        fill(a, true);
        assertEquals("1", text(a, R.id.yescount));
        idle(2100);
        fill(a, false);
        assertEquals("1", text(a, R.id.nocount));
        idle(2100);

        a.findViewById(R.id.hints).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.startsWith("「原文」\n" + a.currentSong.getWords().get(0)));
        // The translation and notes sections appear only when the song has them.
        assertEquals(a.currentSong.getTranslation() != null, message.contains("「译文」"));
        assertEquals(a.currentSong.getNote() != null, message.contains("「注释」"));
        // The neutral button shares the song, and with no WeChat that produces the toast.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());

        installWeChat();
        shadowOf(a).clickMenuItem(R.id.hintcontent);
        idle(0);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking items 0 and 1 toggles two content choices; the result checked is that showyiwen
        // becomes false, so the next hint has no translation.
        shadowOf(choices).clickOnItem(0);
        shadowOf(choices).clickOnItem(1);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(prefs().getBoolean("showyiwen", true));
        a.findViewById(R.id.hints).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).getMessage().toString().contains("「译文」"));
        // The second hint used up the last of the two free hints.
        assertEquals(0, prefs().getInt("freeSong", -1));
        // Once WeChat is installed, the negative button leads to this device's login on the test
        // server.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        waitUntil(() -> server.logins.contains("02-00-00-00-00-00"));

        shadowOf(a).clickMenuItem(R.id.sentences);
        idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 of the line-count dialog stores 4 and rebuilds the current song with 4 lines.
        assertEquals(4, prefs().getInt("linenumber", 8));
        assertEquals(4, a.currentSong.getWords().size());

        controller.destroy();
        // One right round and one wrong round leave songScore at 0 after destroy.
        assertEquals(0, prefs().getInt("songScore", 0));
    }
}
