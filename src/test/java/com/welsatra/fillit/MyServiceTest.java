/*
 * Tests the background service through the user_info preferences it writes and the toasts it
 * shows. It covers a login start, a plain start, a restart without an intent, and starts with no
 * network or with an unreachable server.
 */
package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class MyServiceTest extends AppTestCase {

    /**
     * Creates a service and delivers one start command with startId 1 and the given login extra.
     */
    static void start(boolean login) {
        Robolectric.buildService(MyService.class, new Intent().putExtra("login", login)).create().startCommand(0, 1);
    }

    @Test
    public void loginSetsFirstFreeCountsReportsTheMacAndMarksTheNetworkConnected() throws Exception {
        prefs().edit().putString("mac", "02-00-5e-00-53-01").commit();
        start(true);
        waitUntil(() -> prefs().getBoolean("netConnected", false));
        // A login start sets first free counts of 10 even when none were stored; the -1 defaults
        // show the keys were written.
        assertEquals(10, prefs().getInt("freeIdiom", -1));
        assertEquals(10, prefs().getInt("freeEnglish", -1));
        assertEquals(10, prefs().getInt("freeTang", -1));
        assertTrue(server.logins.contains("02-00-5e-00-53-01"));
        // A login start shows no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartToastsWhenConnectedAndClearsTheFlagWithoutNetworkOrServer() throws Exception {
        // A count set before a plain start must survive it.
        prefs().edit().putInt("freeIdiom", 3).commit();
        start(false);
        waitUntil(() -> "网络已连接".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, prefs().getInt("freeIdiom", -1));
        assertTrue(prefs().getBoolean("netConnected", false));

        // a sticky restart after the process was killed redelivers no intent: a plain restart
        ShadowToast.reset();
        // A null intent must be handled as a plain start, not as a login.
        Robolectric.buildService(MyService.class).create().get().onStartCommand(null, 0, 1);
        waitUntil(() -> "网络已连接".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, prefs().getInt("freeIdiom", -1));

        // With no active network, the service clears netConnected.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(false);
        waitUntil(() -> !prefs().getBoolean("netConnected", true));
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Restores the network and sets the flag again, so the next change can be seen.
        prefs().edit().putBoolean("netConnected", true).commit();
        System.setProperty("fillit.server", "http://127.0.0.1:1");
        start(true);
        waitUntil(() -> !prefs().getBoolean("netConnected", true));
        Thread.sleep(200);
        assertFalse(prefs().getBoolean("netConnected", true));
        // A login that cannot reach the server leaves the earlier count of 3 untouched.
        assertEquals(3, prefs().getInt("freeIdiom", -1));
    }
}
