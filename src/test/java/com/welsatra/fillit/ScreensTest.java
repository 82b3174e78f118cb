/*
 * These tests cover the hint screen's text, sharing and back button, the help and about texts, and
 * the WeChat callback activities. A payment result credits the pending coin count held in "item",
 * and a share result sets the "shared" flag. allText flattens a view tree into one string, so a
 * phrase can be matched even when it spans several views. installWeChat, server, waitUntil and
 * sentToWeChat come from AppTestCase.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welsatra.fillit.wxapi.WXEntryActivity;
import com.welsatra.fillit.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The hint, help and about screens, and WeChat's results. */
public class ScreensTest extends AppTestCase {

    /**
     * Returns a TextView's own text, or the texts of a ViewGroup's children joined depth-first
     * with no separator; any other view gives an empty string.
     */
    static String allText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void hintScreenShowsTheHintSharesAndGoesBack() throws Exception {
        // The stored MAC is what the share step must report to the server's login list.
        prefs().edit().putString("mac", "02-00-00-00-00-01").commit();
        Intent intent = new Intent().putExtra("type", "唐诗").putExtra("title", "静夜思").putExtra("author", "李白")
                .putExtra("msg", "床前明月光，<br/>疑是地上霜。").putExtra("sharedtext", "静夜思\n床前明月光，");
        HintActivity a = Robolectric.buildActivity(HintActivity.class, intent).setup().get();
        // The title is the hint type followed by the word for hint.
        assertEquals("唐诗提示", a.getTitle().toString());
        assertEquals("静夜思", text(a, R.id.title));
        assertEquals("李白", text(a, R.id.author));
        // Each <br/> in the message is shown as a newline.
        assertEquals("床前明月光，\n疑是地上霜。", text(a, R.id.msg));
        a.findViewById(R.id.tofriend).performClick();
        // Without WeChat installed, the share button only shows a toast.
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        installWeChat();
        a.findViewById(R.id.toline).performClick();
        // The login shows up in the server's list only after it has handled the request, so the
        // test waits for it before checking what was sent.
        waitUntil(() -> server.logins.contains("02-00-00-00-00-01"));
        assertTrue(sentToWeChat(""));
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void helpAndAboutShowTheirText() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(allText(help.findViewById(android.R.id.content)).contains("谜语、词语：看谜面或释义"));
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(allText(about.findViewById(android.R.id.content)).startsWith("填一填"));
    }

    @Test
    public void successfulPaymentDeliversThePendingCoinsOrTheHintAndSharingIsRemembered() {
        // The pending item names the preference key and the coin count, separated by a semicolon.
        prefs().edit().putString("item", "freeSong;60").putInt("freeSong", 5).commit();
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp failed = new PayResp();
        failed.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        pay.onResp(failed);
        // A cancelled payment leaves the count at 5.
        assertEquals(5, prefs().getInt("freeSong", 0));
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        pay.onResp(paid);
        // A successful payment adds the pending coins: 5 + 60 = 65.
        assertEquals(65, prefs().getInt("freeSong", 0));
        assertEquals(null, prefs().getString("item", null));
        assertTrue(pay.isFinishing());
        // A second success, with no pending item left, adds no coins and leaves "paid" set.
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(paid);
        assertTrue(prefs().getBoolean("paid", false));
        assertEquals(65, prefs().getInt("freeSong", 0));

        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        WXEntryActivity share = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // A successful share sets the "shared" flag and closes the activity.
        share.onResp(shared);
        assertTrue(prefs().getBoolean("shared", false));
        assertTrue(share.isFinishing());
    }
}
