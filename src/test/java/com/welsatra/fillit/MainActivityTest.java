package com.welsatra.fillit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStoresMacAndStartsServiceWithLogin() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("user_info", 0);
        assertTrue(AppUtils.isMacAddress(prefs.getString("mac", null)));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.welsatra.fillit.action.MyService", service.getAction());
        assertTrue(service.getBooleanExtra("login", false));
    }
}
