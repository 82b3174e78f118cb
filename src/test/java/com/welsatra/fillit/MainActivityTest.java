/*
 * Checks the launcher end to end: the stored MAC format, the service intent and its login flag,
 * that each menu label opens its screen with the idiom extras, and that a second launch with the
 * same MAC asks for no login.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class MainActivityTest extends AppTestCase {

    @Test
    public void launcherStoresTheMacStartsTheServiceAndOffersEveryScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String mac = prefs().getString("mac", null);
        // The stored value must already be in the lowercase dash form.
        assertTrue(AppUtils.isMacAddress(mac));
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals("com.welsatra.fillit.action.MyService", service.getAction());
        assertEquals(app().getPackageName(), service.getPackage());
        // First launch: no MAC was stored, so login is true.
        assertTrue(service.getBooleanExtra("login", false));

        // Mirrors MainActivity's arrays; both must change together with the menu.
        String[] labels = {"单词", "单词 英-英", "成语", "唐诗", "宋词", "谜语", "词语", "积分与银币", "帮助", "关于"};
        Class<?>[] screens = {WhichEnglishActivity.class, PlayEnglishWord2Activity.class, PlayIdiomsActivity.class,
                PlayTangActivity.class, PlaySongActivity.class, PlayRiddleActivity.class, PlayCiYuActivity.class,
                ScoreManageActivity.class, HelpActivity.class, AboutActivity.class};
        for (int i = 0; i < labels.length; i++) {
            assertTrue(tap(main.findViewById(R.id.menu), labels[i]));
            // Each tap starts one activity, so the next started activity belongs to this label.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (i == 2) {
                ArrayList<String> idioms = started.getStringArrayListExtra("idioms");
                // Depends on the first line of idioms_full.txt.
                assertEquals("画蛇添足", idioms.get(0));
                assertEquals(String.join(" ", idioms), started.getStringExtra("words"));
            }
        }

        // A second launch finds the same MAC already saved.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(mac, prefs().getString("mac", null));
        // The default is true, so reading false proves the extra was set to false.
        assertFalse(shadowOf(app()).getNextStartedService().getBooleanExtra("login", true));
    }
}
