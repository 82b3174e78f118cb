/*
 * Exercises the poem game, where blank line slots of the current poem are filled from a board of
 * options. It plays right, wrong and right rounds, and checks the hint dialog's title and
 * formatted text. It also checks that choosing the four-line setting keeps only four-line poems,
 * and that destroying the activity stores the result in poemScore.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayTangTest extends AppTestCase {

    /** Fills the blanks in order with the poem's own lines, or with lines of other poems when not right. */
    static void fill(PlayTangActivity a, boolean right) {
        for (int i = 0; i < a.currentPoem.getLines().size(); i++) {
            // Blank slots are Buttons with ids matching line indexes whose label is empty.
            if (((Button) a.findViewById(i)).getText().length() == 0) {
                boolean tapped = right && tap(a.findViewById(R.id.tablelayout2), a.currentPoem.getLines().get(i));
                for (String option : a.options) {
                    // Short-circuiting means that once one tap succeeds, no further options are
                    // tapped for this slot.
                    tapped = tapped || !a.currentPoem.getLines().contains(option) && tap(a.findViewById(R.id.tablelayout2), option);
                }
                assertTrue(tapped);
            }
        }
    }

    @Test
    public void roundsCountHintShowsPoemAndFourLineSettingKeepsShortPoems() {
        ActivityController<PlayTangActivity> controller = Robolectric.buildActivity(PlayTangActivity.class).setup();
        PlayTangActivity a = controller.get();
        fill(a, true);
        assertEquals("1", text(a, R.id.yescount));
        idle(2100);
        fill(a, false);
        assertEquals("1", text(a, R.id.nocount));
        idle(2100);

        prefs().edit().putInt("freeTang", 1).commit();
        a.findViewById(R.id.hints).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title joins the poem's title and its author with a full-width space.
        assertEquals(a.currentPoem.getTitle() + "　" + a.currentPoem.getAuthor(), shadowOf(dialog).getTitle().toString());
        assertEquals(a.currentPoem.getFormattedText(), shadowOf(dialog).getMessage().toString());

        shadowOf(a).clickMenuItem(R.id.setup);
        // Item 1 of the setup dialog stores 4 lines, after which every loaded poem has exactly 4
        // lines.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(4, prefs().getInt("linenumber", 8));
        for (Poem poem : a.poems) {
            assertEquals(4, poem.getLines().size());
        }
        fill(a, true);
        assertEquals("2", text(a, R.id.yescount));
        controller.destroy();
        // Two right rounds and one wrong round leave poemScore at 1 once the activity is
        // destroyed.
        assertEquals(1, prefs().getInt("poemScore", 0));
    }
}
