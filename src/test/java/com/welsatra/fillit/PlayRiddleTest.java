/*
 * Exercises the riddle game. start waits until all riddles are loaded, fill taps the answer
 * characters that are not already fixed, and menu opens a menu item and returns the dialog it
 * shows. The tests cover scoring, the hint content setting, the fallback to the pay screen and
 * filtering riddles by type. They also cover 30-second timeouts that pause after three deductions,
 * the back-key penalty, and the backward, forward and random orders chosen through
 * nextPatternRiddle and last_riddle.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayRiddleTest extends AppTestCase {

    static void fill(PlayRiddleActivity a) {
        String answer = a.currentRiddle.getAnswer();
        for (int i = 0; i < answer.length(); i++) {
            // Positions in fixedPositions are already shown and have no key to tap.
            if (!a.fixedPositions.contains(i)) {
                assertTrue(tap(a.findViewById(R.id.tablelayout2), String.valueOf(answer.charAt(i))));
            }
        }
    }

    static PlayRiddleActivity start() throws InterruptedException {
        PlayRiddleActivity a = Robolectric.buildActivity(PlayRiddleActivity.class).setup().get();
        waitUntil(() -> a.allLoaded);
        return a;
    }

    static AlertDialog menu(PlayRiddleActivity a, int item) {
        shadowOf(a).clickMenuItem(item);
        // idle(0) runs the work the menu click posted, so the dialog exists before it is fetched.
        idle(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rightAnswerScoresAndMenusSetTypesHintContentAndScore() throws Exception {
        PlayRiddleActivity a = start();
        // Before any type is chosen, the first loaded riddle is of type 搞笑谜语.
        assertEquals("搞笑谜语", a.riddles.get(0).getType());
        fill(a);
        assertEquals(3, prefs().getInt("riddleScore", 0));
        assertEquals("积3分", text(a, R.id.score));
        idle(2100);

        // With two free hints, the first hint shows both the conundrum and the answer. Unticking
        // item 0 in the content dialog makes the second hint start with the answer only, and the
        // third click, with no hints left, opens the pay screen for 谜语.
        prefs().edit().putInt("freeRiddle", 2).commit();
        a.findViewById(R.id.hints).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.startsWith("谜面：" + a.currentRiddle.getConundrum() + "\n谜底：" + a.currentRiddle.getAnswer()));
        AlertDialog content = menu(a, R.id.hintcontent);
        shadowOf(content).clickOnItem(0);
        content.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        a.findViewById(R.id.hints).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("谜底："));
        a.findViewById(R.id.hints).performClick();
        assertEquals("谜语", shadowOf(a).getNextStartedActivity().getStringExtra("which"));

        // Types are stored comma-separated, so clicking item 0 unticks 搞笑谜语 and leaves only 字谜.
        // The riddles are then reloaded with that type, and a fresh countdown reads 30 one second
        // later.
        prefs().edit().putString("riddletypes", "搞笑谜语,字谜").commit();
        AlertDialog types = menu(a, R.id.types);
        shadowOf(types).clickOnItem(0);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("字谜", prefs().getString("riddletypes", null));
        idle(1000);
        assertEquals("30", text(a, R.id.timerTV));
        for (Riddle riddle : a.riddles) {
            assertEquals("字谜", riddle.getType());
        }

        a.findViewById(R.id.tofriend).performClick();
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        menu(a, R.id.score);
        assertEquals("积分：3\n银币：0 枚\n金币：0 枚", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void timeoutsDeductThenPauseAndBackKeyDeductsChancesUsed() throws Exception {
        PlayRiddleActivity a = start();
        String answer = a.currentRiddle.getAnswer();
        // One 30-second countdown spends a chance without changing the riddle. Two more tries of
        // 33 s each end the riddle and cost 3 points.
        idle(31000);
        assertEquals(2, a.chances);
        assertEquals(answer, a.currentRiddle.getAnswer());
        idle(2 * 33000);
        assertEquals(-3, prefs().getInt("riddleScore", 0));
        for (int i = 0; i < 6; i++) {
            idle(33000);
        }
        assertEquals(-9, prefs().getInt("riddleScore", 0));
        AlertDialog pause = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您已经连续3次因未答题被扣分，已经为您暂停。", shadowOf(pause).getMessage().toString());
        pause.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000 + 32000);
        assertEquals(2, a.chances);

        // Confirming the back key after one spent chance takes the score from -9 to -10 and closes
        // the game.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(-10, prefs().getInt("riddleScore", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void questionsGoBackwardForwardOrAtRandomThroughTheLoadedRiddles() throws Exception {
        PlayRiddleActivity a = start();
        AlertDialog order = menu(a, R.id.nextPattern);
        // Backward order from last_riddle 0 wraps to the last riddle; forward order from there
        // wraps back to riddle 0.
        shadowOf(order).clickOnItem(1);
        prefs().edit().putInt("last_riddle", 0).commit();
        fill(a);
        idle(2100);
        int last = a.riddles.size() - 1;
        assertEquals(last, prefs().getInt("last_riddle", -1));
        assertEquals(a.riddles.get(last), a.currentRiddle);
        prefs().edit().putInt("nextPatternRiddle", 0).commit();
        fill(a);
        idle(2100);
        assertEquals(a.riddles.get(0), a.currentRiddle);
        prefs().edit().putInt("nextPatternRiddle", 2).commit();
        fill(a);
        idle(2100);
        // With random order, the only check is that the riddle shown is the one whose index was
        // recorded in last_riddle.
        assertEquals(a.riddles.get(prefs().getInt("last_riddle", -1)), a.currentRiddle);
    }
}
