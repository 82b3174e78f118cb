/*
 * Tests the coin screens. A purchase must have a MAC, WeChat and a network before it sends an
 * order to the server and leaves the package pending under item. A transfer must move a checked
 * amount from module 0 to the chosen module.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class FreeCoinsTest extends AppTestCase {

    @Test
    public void purchaseOrdersTheChosenPackageAndLeavesItPending() throws Exception {
        // Meets every purchase precondition up front: a stored MAC and the network flag.
        prefs().edit().putString("mac", "02-00-00-00-00-00").putBoolean("netConnected", true).commit();
        installWeChat();
        // which 1 is the idiom module, hence the freeIdiom key in the pending item.
        FreePurchaseActivity a = Robolectric.buildActivity(FreePurchaseActivity.class, new Intent().putExtra("which", 1)).setup().get();
        a.findViewById(R.id.pay).performClick();
        // Paying with no package chosen only shows a toast.
        assertEquals("请选择购买数量！", ShadowToast.getTextOfLatestToast());
        ((RadioButton) a.findViewById(R.id.buy5)).setChecked(true);
        a.findViewById(R.id.pay).performClick();
        // Waits for background work to finish the screen before reading the order.
        waitUntil(a::isFinishing);
        // The latest order the test server received.
        Map<String, String> order = server.orders.get(server.orders.size() - 1);
        assertEquals("500", order.get("amount"));
        assertEquals("60", order.get("qty"));
        // The pending package that WXPayEntryActivity credits once payment succeeds.
        assertEquals("freeIdiom;60", prefs().getString("item", null));
        // Checks the SDK log for the request handed to WeChat.
        assertTrue(sentToWeChat(", req type = 5"));
    }

    @Test
    public void purchaseNeedsTheDeviceWeChatAndTheNetwork() {
        // The checks run in a fixed order, MAC, then WeChat, then network; each is satisfied in
        // turn to reach the next message.
        FreePurchaseActivity a = Robolectric.buildActivity(FreePurchaseActivity.class, new Intent().putExtra("which", 0)).setup().get();
        ((RadioButton) a.findViewById(R.id.buy1)).setChecked(true);
        a.findViewById(R.id.pay).performClick();
        assertEquals("无法识别您的设备！", ShadowToast.getTextOfLatestToast());
        prefs().edit().putString("mac", "02-00-00-00-00-00").commit();
        a.findViewById(R.id.pay).performClick();
        assertEquals("没有安装微信！", ShadowToast.getTextOfLatestToast());
        installWeChat();
        a.findViewById(R.id.pay).performClick();
        assertEquals("无法连接网络，请联网后重试！", ShadowToast.getTextOfLatestToast());
        // Cancelling closes the screen and leaves no pending item.
        a.findViewById(R.id.cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(null, prefs().getString("item", null));
    }

    /**
     * Opens a transfer from module 0, enters the count, picks the target by button text unless it
     * is null, and presses OK.
     */
    static FreeTransferActivity transfer(String times, String target) {
        FreeTransferActivity a = Robolectric.buildActivity(FreeTransferActivity.class, new Intent().putExtra("which", 0)).setup().get();
        ((EditText) a.findViewById(R.id.times_out)).setText(times);
        if (target != null) {
            assertTrue(tap(a.findViewById(R.id.radioGroup), target));
        }
        a.findViewById(R.id.ok).performClick();
        return a;
    }

    @Test
    public void transferMovesCoinsBetweenModules() {
        // Moving 4 of the 10 English coins to Idiom, which holds 2, leaves 6 in each.
        prefs().edit().putInt("freeEnglish", 10).putInt("freeIdiom", 2).commit();
        FreeTransferActivity a = Robolectric.buildActivity(FreeTransferActivity.class, new Intent().putExtra("which", 0)).setup().get();
        assertEquals("单词", text(a, R.id.module_out));
        // The count field starts filled with the whole balance.
        assertEquals("10", text(a, R.id.times_out));
        a = transfer("4", "成语");
        assertEquals("划拨成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(6, prefs().getInt("freeEnglish", 0));
        assertEquals(6, prefs().getInt("freeIdiom", 0));
    }

    @Test
    public void transferChecksItsInput() {
        prefs().edit().putInt("freeEnglish", 10).commit();
        // An empty count fails and keeps the screen open.
        assertFalse(transfer("", "成语").isFinishing());
        assertEquals("请输入正确的数字！", ShadowToast.getTextOfLatestToast());
        transfer("0", "成语");
        // Both 0 and 11 fall outside 1 to the balance of 10.
        assertEquals("输入的数字只能在1和10之间！", ShadowToast.getTextOfLatestToast());
        transfer("11", "成语");
        assertEquals("输入的数字只能在1和10之间！", ShadowToast.getTextOfLatestToast());
        transfer("5", null);
        assertEquals("请选择拟划入的模块！", ShadowToast.getTextOfLatestToast());
        // None of the rejected attempts changed the balance.
        assertEquals(10, prefs().getInt("freeEnglish", 0));
    }
}
