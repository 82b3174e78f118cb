package com.welsatra.fillit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welsatra.fillit.server.FillitServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs each test against the server stand-in, with the app's sounds registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static FillitServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FillitServer(0);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpHost() {
        System.setProperty("fillit.server", server.baseUrl());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("user_info", 0);
    }

    static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Lets the main looper run for the given time (timers, animations). */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until background work (threads, AsyncTasks) has made the condition true. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met");
    }

    /** Clicks the first visible button under root whose text is the given one; false when none. */
    static boolean tap(View root, String text) {
        if (root instanceof Button && root.isShown()
                && text.equals(((Button) root).getText().toString())) {
            root.performClick();
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tap(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the app handed WeChat's SDK a request starting so (WeChat itself is not here). */
    static boolean sentToWeChat(String request) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("MicroMsg.SDK.WXApiImplV10") && item.msg.startsWith("sendReq" + request)) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the explanation's expand/collapse link. */
    static void clickLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
