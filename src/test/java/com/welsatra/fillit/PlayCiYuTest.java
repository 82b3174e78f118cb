/*
 * Exercises the word game. start waits for the word list to load, and fill taps each character of
 * the current word on the key table. The tests then check scoring, the collapsible explanation,
 * hints, the automatic exchange of score into free hints, timeout penalties with pause, and
 * backward question order. Between rounds, the tests steer which word comes next by writing
 * last_ciyu and nextPatternCiYu into preferences. idle(2100) moves the scheduler past the delay
 * before the next word is shown.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayCiYuTest extends AppTestCase {

    static void fill(PlayCiYuActivity a) {
        for (int i = 0; i < a.word.length(); i++) {
            // A tap fails the test when no key on the board shows that character.
            assertTrue(tap(a.findViewById(R.id.tablelayout2), String.valueOf(a.word.charAt(i))));
        }
    }

    static PlayCiYuActivity start() throws InterruptedException {
        PlayCiYuActivity a = Robolectric.buildActivity(PlayCiYuActivity.class).setup().get();
        // Tests read word and puzzles, so they wait until wordsLoaded is set before touching them.
        waitUntil(() -> a.wordsLoaded);
        return a;
    }

    @Test
    public void rightAnswerScoresExplanationExpandsAndHintExplains() throws Exception {
        PlayCiYuActivity a = start();
        fill(a);
        // A right answer adds 3 to ciyuScore, which starts at 0.
        assertEquals(3, prefs().getInt("ciyuScore", 0));
        assertEquals("积3分", text(a, R.id.score));

        int index = 0;
        // length minus indexOf(" ") counts the space and the explanation after it, so the loop
        // stops at the first puzzle whose explanation runs past 60 characters.
        while (a.puzzles.get(index).length() - a.puzzles.get(index).indexOf(" ") <= 60) {
            index++;
        }
        // Forward order starting from index - 1 makes that long puzzle the next word. For example,
        // with index 4, last_ciyu is 3 and the next word is puzzle 4.
        prefs().edit().putInt("nextPatternCiYu", 0).putInt("last_ciyu", index - 1).commit();
        idle(2100);
        TextView explain = (TextView) a.findViewById(R.id.paraphrase);
        assertTrue(explain.getText().toString().endsWith("...展开"));
        clickLink(explain);
        // The expanded text is the prefix, the full explanation and the collapse link; a second
        // click returns it to the truncated form.
        assertEquals("释义：" + a.explanation + "+收起", explain.getText().toString());
        clickLink(explain);
        assertTrue(explain.getText().toString().endsWith("...展开"));

        // With one free hint, the first click shows the word and its explanation; the second
        // click, with none left, opens the pay screen for 词语.
        prefs().edit().putInt("freeCiYu", 1).commit();
        a.findViewById(R.id.hints).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.word, shadowOf(dialog).getTitle().toString());
        assertEquals(a.explanation, shadowOf(dialog).getMessage().toString());
        a.findViewById(R.id.hints).performClick();
        assertEquals("词语", shadowOf(a).getNextStartedActivity().getStringExtra("which"));
        a.findViewById(R.id.toline).performClick();
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.score);
        assertEquals("积分：3\n银币：0 枚\n金币：0 枚", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void autoExchangeConvertsTheWordScoreOnly() throws Exception {
        PlayCiYuActivity a = start();
        // Starting from 98, the right answer brings ciyuScore to 101. Exchanging 100 points gives
        // 10 hints and leaves 1, while riddleScore stays at 50.
        prefs().edit().putInt("ciyuScore", 98).putInt("riddleScore", 50).putBoolean("autoCash", true).commit();
        fill(a);
        assertEquals("恭喜您通过积分自动兑换获得了10次免费提示机会，剩余积分1分。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(10, prefs().getInt("freeCiYu", 0));
        assertEquals(50, prefs().getInt("riddleScore", 0));
        // the back key leaves the dialog up: only its button goes on to the next word
        AlertDialog exchange = ShadowAlertDialog.getLatestAlertDialog();
        exchange.onBackPressed();
        assertTrue(exchange.isShowing());
        exchange.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2100);
        // After the dialog's button and the normal delay, the game carries on with the next word
        // instead of closing.
        assertFalse(a.finished);
    }

    @Test
    public void timeoutsDeductThenPauseAndBackKeyDeductsChancesUsed() throws Exception {
        PlayCiYuActivity a = start();
        String word = a.word;
        // The first 30-second countdown spends one of three chances. Each later try takes about 33
        // s, including the delay, and keeps the same word until the third miss costs 3 points.
        idle(31000);
        assertEquals(2, a.chancesLeft);
        idle(33000);
        assertEquals(word, a.word);
        idle(33000);
        assertEquals(-3, prefs().getInt("ciyuScore", 0));
        // Six more tries are two more missed words at 3 points each, taking -3 to -9, and three
        // deductions in a row open the pause dialog.
        for (int i = 0; i < 6; i++) {
            idle(33000);
        }
        assertEquals(-9, prefs().getInt("ciyuScore", 0));
        AlertDialog pause = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您已经连续3次因未答题被扣分，已经为您暂停。", shadowOf(pause).getMessage().toString());
        pause.onBackPressed();
        assertTrue(pause.isShowing());
        pause.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After resuming, the first new countdown again spends one chance.
        idle(2000 + 32000);
        assertEquals(2, a.chancesLeft);

        // onKeyDown consumes the back key and asks for confirmation; confirming charges the one
        // chance used, taking -9 to -10, and closes the game.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(-10, prefs().getInt("ciyuScore", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void questionsGoBackwardFromTheFirstWord() throws Exception {
        PlayCiYuActivity a = start();
        // Item 1 of the order dialog is the backward order, and going backward from last_ciyu 0
        // wraps around to the last puzzle.
        shadowOf(a).clickMenuItem(R.id.nextPattern);
        idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        prefs().edit().putInt("last_ciyu", 0).commit();
        fill(a);
        idle(2100);
        int last = a.puzzles.size() - 1;
        assertEquals(last, prefs().getInt("last_ciyu", -1));
        // Each puzzle line begins with its word followed by a space.
        assertTrue(a.puzzles.get(last).startsWith(a.word + " "));
    }
}
