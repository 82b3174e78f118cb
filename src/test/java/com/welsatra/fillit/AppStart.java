/*
 * Prints a walk-through of app startup. It shows the server address, the launcher's title and
 * visible texts, and the service intent the launcher started. Once the service has run, it also
 * prints the reported MAC, the server's logins and all user_info preferences.
 */
package com.welsatra.fillit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): Robolectric hosts the app, the server stand-in runs,
 * the launcher starts and its screen is printed. Not part of the test run (no *Test name).
 */
public class AppStart extends AppTestCase {

    /**
     * Walks the view tree depth first and skips hidden views together with their subtrees. Buttons
     * are TextViews, so the menu labels print too, indented two spaces per level.
     */
    static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("== server stand-in: " + server.baseUrl());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== launcher: " + main.getTitle());
        print(main.getWindow().getDecorView(), "");
        // The service intent that MainActivity queued during setup, including its login extra.
        Intent service = shadowOf(app()).getNextStartedService();
        System.out.println("== starting " + service.getAction() + " login=" + service.getBooleanExtra("login", false));
        // Robolectric does not start services by itself, so the test creates one with that intent
        // and delivers one start command.
        Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
        // Waits for the service to set netConnected before reading what it stored.
        waitUntil(() -> prefs().getBoolean("netConnected", false));
        System.out.println("== device " + prefs().getString("mac", null) + " reported to the server: " + server.logins);
        // A TreeMap sorts the preference keys so the output is stable.
        System.out.println("== prefs user_info: " + new java.util.TreeMap<String, Object>(prefs().getAll()));
    }
}
