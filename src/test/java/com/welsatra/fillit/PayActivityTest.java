/*
 * Drives the payment screen through Robolectric, building it with a "which" extra that names the
 * game being paid for. The first test covers the paying path, which records an order on the test
 * server and sends a request to WeChat. The second covers sharing, which lowers the price once the
 * shared flag is set. The third covers the refusals shown when the device address, WeChat or the
 * network is missing. Preferences written before each click decide which branch the activity
 * takes.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PayActivityTest extends AppTestCase {

    /**
     * setup() runs create, start and resume, so the returned activity is already laid out and
     * clickable.
     */
    static PayActivity start(String which) {
        return Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("which", which)).setup().get();
    }

    @Test
    public void payGetsAnOrderFromTheServerAndHandsItToWeChat() throws Exception {
        // Setting both the device address and the connected flag lets pay get past the checks that
        // the last test trips one at a time.
        prefs().edit().putString("mac", "02-00-00-00-00-00").putBoolean("netConnected", true).commit();
        installWeChat();
        PayActivity a = start("成语");
        assertTrue(text(a, R.id.payterms).startsWith("看成语提示需要支付人民币6分钱"));
        a.findViewById(R.id.pay).performClick();
        // The order is placed asynchronously, so the test polls until the activity finishes before
        // it reads the server's orders.
        waitUntil(a::isFinishing);
        assertTrue(sentToWeChat(", req type = 5"));
        // The last entry in server.orders is the order made by this click, and its amount of 6
        // matches the price quoted in the terms text.
        assertEquals("6", server.orders.get(server.orders.size() - 1).get("amount"));
        assertEquals("成语", server.orders.get(server.orders.size() - 1).get("which"));
        // Handing the request to WeChat does not by itself mark the hint as paid.
        assertFalse(prefs().getBoolean("paid", false));
    }

    @Test
    public void sharingMakesTheHintCostOneFenAndSharesTheAdImage() {
        installWeChat();
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("which", "单词")).setup();
        PayActivity a = controller.get();
        a.findViewById(R.id.share).performClick();
        assertTrue(sentToWeChat(""));
        // The flag is written straight into preferences, and only the pause/resume cycle makes the
        // activity read it again and redraw the one-fen terms without the share button.
        prefs().edit().putBoolean("shared", true).commit();
        controller.pause().resume();
        assertTrue(text(a, R.id.payterms).startsWith("您本次看单词提示只需支付人民币1分钱"));
        assertEquals(View.GONE, a.findViewById(R.id.share).getVisibility());
        a.findViewById(R.id.cancel).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void payNeedsTheDeviceWeChatAndTheNetwork() {
        PayActivity a = start("唐诗");
        a.findViewById(R.id.pay).performClick();
        // Each click reports only the first check that fails, in order: device address, then
        // WeChat, then network, so each fix moves on to the next message.
        assertEquals("无法识别您的设备！", ShadowToast.getTextOfLatestToast());
        prefs().edit().putString("mac", "02-00-00-00-00-00").commit();
        a.findViewById(R.id.pay).performClick();
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.share).performClick();
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
        installWeChat();
        a.findViewById(R.id.pay).performClick();
        assertEquals("无法连接网络，请联网后重试！", ShadowToast.getTextOfLatestToast());
        // A failed network check also starts the service with login false; the default of true
        // makes the assertion fail if that extra is missing.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals("com.welsatra.fillit.action.MyService", service.getAction());
        assertFalse(service.getBooleanExtra("login", true));
        assertFalse(a.isFinishing());
    }
}
