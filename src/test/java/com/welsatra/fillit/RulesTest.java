/*
 * These tests check what the poem, riddle and song screens load by building each activity with
 * Robolectric and reading its lists once setup returns. They then check AppUtils.exchangeScore
 * against values seeded through prefs(), and PayResponseParser against a full order, an answer
 * without one, and text that is not JSON.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welsatra.fillit.wxapi.PayResponseParser;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** The loaders' formats, the score exchange and the order parser the jobs rest on. */
public class RulesTest extends AppTestCase {

    @Test
    public void tangPoemsAfterTheByteOrderMarkAreKeptByEvenLineCountUpToTheSetting() {
        PlayTangActivity a = Robolectric.buildActivity(PlayTangActivity.class).setup().get();
        assertEquals("登鹳雀楼", a.poems.get(0).getTitle());
        assertEquals("王之涣", a.poems.get(0).getAuthor());
        boolean six = false;
        for (Poem poem : a.poems) {
            int lines = poem.getLines().size();
            // Every poem must have an even number of lines, and no more than eight.
            assertTrue(lines % 2 == 0 && lines <= 8);
            // This flag proves that at least one six-line poem is kept, not only four- and
            // eight-line ones.
            six |= lines == 6;
            assertFalse(poem.getTitle().contains("END"));
        }
        assertTrue(six);
        // Each pair of lines is joined with no separator, and every couplet ends in a newline,
        // including the last.
        assertEquals("床前明月光，疑是地上霜。\n举头望明月，低头思故乡。\n", a.poems.get(4).getFormattedText());
    }

    @Test
    public void riddleLinesGiveTheirPartsAndAKeyPoolWithoutPunctuation() {
        PlayRiddleActivity a = Robolectric.buildActivity(PlayRiddleActivity.class).setup().get();
        Riddle first = a.riddles.get(0);
        assertEquals("小明的爸爸有三个儿子，大儿子叫大毛，二儿子叫二毛，三儿子叫什么？", first.getConundrum());
        assertEquals("小明", first.getAnswer());
        // A riddle line without a tip leaves the tip null, not an empty string.
        assertNull(first.getTip());
        assertEquals("搞笑谜语", first.getType());
        assertTrue(a.answerCache.get("搞笑谜语").startsWith("小明名字纪录"));
        // The key pool for a type may contain none of these punctuation marks, so keys can be
        // drawn from it as plain characters.
        assertFalse(a.answerCache.get("搞笑谜语").matches(".*[，？?、《》].*"));
    }

    @Test
    public void songTextSplitsIntoSentencesEndingInTheirPunctuation() {
        PlaySongActivity a = Robolectric.buildActivity(PlaySongActivity.class).setup().get();
        SongEntry song = a.currentSong;
        String text = "";
        for (String word : song.getWords()) {
            // Every word is at least one character free of angle brackets, followed by exactly one
            // closing mark, so the <br/> tags never reach a word.
            assertTrue(word.matches("[^<>]+[，。、？！]"));
            text += word;
        }
        // Joining the words must give back the original text minus its <br/> tags, so nothing is
        // lost or doubled when the text is split.
        assertEquals(song.getOriginal().replace("<br/>", ""), text);
        assertTrue(song.getOriginal().contains("<br/>"));
        assertEquals(5, a.songs.size());
    }

    @Test
    public void exchangeTurnsEveryFullTenPointsIntoOneFreeHint() {
        prefs().edit().putInt("songScore", 37).putInt("freeSong", 2).putInt("riddleScore", -7).commit();
        // Worked example for index 3 (song): 37 points give 37 / 10 = 3 hints with 7 points left,
        // and the stored free count goes from 2 to 5.
        assertArrayEquals(new int[]{7, 3}, AppUtils.exchangeScore(3, app()));
        assertEquals(7, prefs().getInt("songScore", 0));
        assertEquals(5, prefs().getInt("freeSong", 0));
        // A negative score (index 4, riddle) comes back unchanged with zero hints, and the free
        // count is not written.
        assertArrayEquals(new int[]{-7, 0}, AppUtils.exchangeScore(4, app()));
        assertEquals(0, prefs().getInt("freeRiddle", 0));
    }

    @Test
    public void orderParserReadsAnOrderAndNothingFromAnAnswerWithout() throws Exception {
        Map<String, String> order = PayResponseParser.parse("{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"wx1\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"S\",\"package\":\"Sign=WXPay\"}");
        assertEquals("wx1", order.get("prepayid"));
        assertEquals("S", order.get("sign"));
        // Seven keys go in and six entries come out, so one field of the answer is not carried
        // into the map.
        assertEquals(6, order.size());
        // Valid JSON that holds no order gives null rather than an empty map.
        assertNull(PayResponseParser.parse("{\"result\":\"none\"}"));
        try {
            PayResponseParser.parse("ok");
            fail();
        } catch (JSONException expected) {
            // not an answer of the order server
        }
    }
}
