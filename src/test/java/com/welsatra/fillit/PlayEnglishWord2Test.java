/*
 * Exercises the second English word game, where some letters of each word are already shown and
 * fill taps only the hidden ones. The tests cover scoring, the collapsible explanation, the hint
 * with pronunciation, and sharing that reports a login to the test server. They also cover
 * 60-second countdowns whose misses spend chances, then deduct points and then pause. Other tests
 * cover the back-key penalty and the forward and backward question order combined with automatic
 * exchange. Preferences such as last_english and nextPatternEnglish are written between rounds to
 * choose the next word.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayEnglishWord2Test extends AppTestCase {

    static void fill(PlayEnglishWord2Activity a) {
        for (int i = 0; i < a.answerWord.length(); i++) {
            // Indexes in shownIndexes are already on the board and have no key to tap.
            if (!a.shownIndexes.contains(i)) {
                assertTrue(tap(a.findViewById(R.id.tablelayout2), String.valueOf(a.answerWord.charAt(i))));
            }
        }
    }

    static PlayEnglishWord2Activity start() throws InterruptedException {
        PlayEnglishWord2Activity a = Robolectric.buildActivity(PlayEnglishWord2Activity.class).setup().get();
        // listsLoaded guards reads of answerWord and paragraphs, which are filled while loading.
        waitUntil(() -> a.listsLoaded);
        return a;
    }

    @Test
    public void rightAnswerScoresChancesHintExplainsAndShares() throws Exception {
        // The device address is what the test server later receives as a login when the word is
        // shared.
        prefs().edit().putString("mac", "02-00-00-00-00-00").commit();
        PlayEnglishWord2Activity a = start();
        fill(a);
        assertEquals(3, prefs().getInt("englishScore", 0));
        assertEquals("积3分", text(a, R.id.score));

        // the long explanation of paragraph0 collapses to 150 characters and expands on its link
        prefs().edit().putInt("nextPatternEnglish", 0).putInt("last_english", -1).commit();
        idle(2100);
        TextView explain = (TextView) a.findViewById(R.id.chineseTV);
        assertTrue(explain.getText().toString().endsWith("...展开"));
        clickLink(explain);
        assertEquals("释义：" + a.explanation + "+收起", explain.getText().toString());
        clickLink(explain);
        assertTrue(explain.getText().toString().endsWith("...展开"));

        // Adds up the lines of the nine pro asset files, and the hint is opened only once proWords
        // holds every one of them.
        int proLines = 0;
        for (String level : new String[]{"primary", "secondary", "highschool", "level4", "level6", "graduate", "ielts", "toefl", "gre"}) {
            proLines += AppUtils.readAssetLines(a, "english/english_" + level + "_pro.txt").size();
        }
        // The total is copied into an effectively final local so the lambda below can read it.
        int all = proLines;
        waitUntil(() -> a.proWords.size() == all);
        prefs().edit().putInt("freeEnglish", 1).commit();
        a.findViewById(R.id.hints).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.answerWord, shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.contains("\n（音）") && message.contains("["));
        // The hint used the only free hint, leaving 0, so the next click opens PayActivity
        // instead.
        assertEquals(0, prefs().getInt("freeEnglish", -1));
        a.findViewById(R.id.hints).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Without WeChat, sharing shows a toast; after installWeChat, the toline share reports
        // this device's login to the test server.
        a.findViewById(R.id.tofriend).performClick();
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        installWeChat();
        a.findViewById(R.id.toline).performClick();
        waitUntil(() -> server.logins.contains("02-00-00-00-00-00"));

        shadowOf(a).clickMenuItem(R.id.score);
        assertEquals("积分：3\n银币：0 枚\n金币：0 枚", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void timeoutsSpendChancesThenDeductAndThreeIdleDeductionsPause() throws Exception {
        PlayEnglishWord2Activity a = start();
        String word = a.answerWord;
        // After a 60-second countdown, one chance is spent and the score is unchanged. After two
        // more 62-second tries the word is missed: the score drops by 3 and chances reset to 3.
        idle(61000);
        assertEquals(2, a.chancesLeft);
        assertEquals(0, prefs().getInt("englishScore", 0));
        idle(62000);
        assertEquals(word, a.answerWord);
        idle(62000);
        assertEquals(-3, prefs().getInt("englishScore", 0));
        assertEquals(3, a.chancesLeft);
        for (int i = 0; i < 6; i++) {
            idle(62000);
        }
        assertEquals(-9, prefs().getInt("englishScore", 0));
        AlertDialog pause = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您已经连续3次因未答题被扣分，已经为您暂停。", shadowOf(pause).getMessage().toString());
        // While paused, 200 s pass with no countdown spending chances.
        idle(200000);
        assertEquals(3, a.chancesLeft);
        pause.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000 + 62000);
        assertEquals(2, a.chancesLeft);
    }

    @Test
    public void pausedAndResumedAfterARoundTheNextCountdownTicksOnceASecond() throws Exception {
        // The activity is paused and resumed right after a right answer. 3.1 s later, which covers
        // the 2.1 s wait before the next word, the timer must read 60.
        ActivityController<PlayEnglishWord2Activity> controller = Robolectric.buildActivity(PlayEnglishWord2Activity.class).setup();
        PlayEnglishWord2Activity a = controller.get();
        fill(a);
        controller.pause().resume();
        idle(2100 + 1000);
        assertEquals("60", text(a, R.id.timerTV));
    }

    @Test
    public void backKeyAfterAMissDeductsTheChancesUsed() throws Exception {
        PlayEnglishWord2Activity a = start();
        idle(61000);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // After one miss, 2 chances remain and leaving now costs 1 point.
        assertEquals("您还有2次答题机会。现在退出视同放弃答题，将扣1分。", shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(-1, prefs().getInt("englishScore", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void questionsComeForwardBackwardOrAtRandomAndScoreExchangesAutomatically() throws Exception {
        PlayEnglishWord2Activity a = start();
        // Going backward from 0 wraps to the last paragraph. 97 plus the 3 for a right answer
        // makes 100, which is exchanged for 10 hints with 0 left.
        prefs().edit().putInt("nextPatternEnglish", 1).putInt("last_english", 0)
                .putInt("englishScore", 97).putBoolean("autoCash", true).commit();
        fill(a);
        assertEquals("恭喜您通过积分自动兑换获得了10次免费提示机会，剩余积分0分。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(10, prefs().getInt("freeEnglish", 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2100);
        int last = a.paragraphs.size() - 1;
        assertEquals(last, prefs().getInt("last_english", -1));
        assertTrue(a.paragraphs.get(last).startsWith(a.answerWord + " "));

        shadowOf(a).clickMenuItem(R.id.nextPattern);
        idle(0);
        // Item 0 of the order dialog is forward order, which wraps from the last paragraph back to
        // paragraph 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        fill(a);
        idle(2100);
        assertEquals(0, prefs().getInt("last_english", -1));
        assertTrue(a.paragraphs.get(0).startsWith(a.answerWord + " "));
    }
}
