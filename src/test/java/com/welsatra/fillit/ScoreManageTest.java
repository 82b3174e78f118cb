/*
 * This test drives ScoreManageActivity across its convert, purchase and transfer tabs, reading
 * every count from the shared preferences. With purpose 0 the convert tab opens highlighted.
 * Tapping a score row exchanges points for coins and turns on auto-exchange. A coin row on the
 * other two tabs starts FreePurchaseActivity or FreeTransferActivity, passing the kind's index as
 * "which". Finally it checks that pages stay in the content view when switching tabs, and that
 * only one is visible after re-creation.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScoreManageTest extends AppTestCase {

    @Test
    public void tabsConvertScoreSetAutoExchangeAndOpenPurchaseAndTransfer() {
        prefs().edit().putInt("idiomScore", 25).putInt("freeIdiom", 1).commit();
        ActivityController<ScoreManageActivity> controller = Robolectric.buildActivity(ScoreManageActivity.class,
                new Intent().putExtra("purpose", 0)).setup();
        ScoreManageActivity a = controller.get();
        idle(0);
        View content = a.findViewById(R.id.id_content);
        assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.id_tab_score_convert_tv)).getCurrentTextColor());
        assertTrue(tap(content, "积分：25　成语　银币：1 枚　兑换"));
        // Worked example: 25 points give 2 coins with 5 left, so freeIdiom rises from 1 to 3.
        assertEquals("兑换获得2枚银币，剩余积分5分。", ShadowToast.getTextOfLatestToast());
        assertEquals(3, prefs().getInt("freeIdiom", 0));
        // After the exchange, the row's label must show the new point and coin counts.
        assertTrue(tap(content, "积分：5　成语　银币：3 枚　兑换"));
        assertTrue(tap(content, "积分满100分时自动兑换"));
        assertTrue(prefs().getBoolean("autoCash", false));

        a.findViewById(R.id.id_tab_free_purchase_tv).performClick();
        idle(0);
        assertTrue(tap(content, "宋词　银币：0 枚"));
        Intent purchase = shadowOf(a).getNextStartedActivity();
        assertEquals(FreePurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The song index here, 3, matches the index that exchangeScore uses for songScore.
        assertEquals(3, purchase.getIntExtra("which", -1));

        a.findViewById(R.id.id_tab_free_transfer_tv).performClick();
        idle(0);
        prefs().edit().putInt("freeIdiom", 7).commit();
        // Pausing and resuming makes the transfer page show the count written while the activity
        // was running.
        controller.pause().resume();
        assertTrue(tap(content, "成语　银币：7 枚"));
        Intent transfer = shadowOf(a).getNextStartedActivity();
        assertEquals(FreeTransferActivity.class.getName(), transfer.getComponent().getClassName());
        assertEquals(1, transfer.getIntExtra("which", -1));

        // a tab shown again keeps its page, and after re-creation only the chosen page shows
        a.findViewById(R.id.id_tab_score_convert_tv).performClick();
        idle(0);
        // After all three tabs have been opened, the content view holds three pages, so returning
        // to a tab reuses its page rather than adding another.
        assertEquals(3, ((ViewGroup) content).getChildCount());
        content = controller.recreate().get().findViewById(R.id.id_content);
        idle(0);
        int shown = 0;
        for (int i = 0; i < ((ViewGroup) content).getChildCount(); i++) {
            shown += ((ViewGroup) content).getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        // After re-creation, only one page is visible.
        assertEquals(1, shown);
        // The page restored after re-creation must read the current preferences, 5 points and 7
        // coins.
        assertTrue(tap(content, "积分：5　成语　银币：7 枚　兑换"));
    }
}
