/*
 * Checks on a new background thread for each start whether the device can reach the network, and
 * records the result as "netConnected" in the "user_info" preferences. When started with the
 * "login" extra, it first seeds the free-hint counters and sends the stored MAC address to the
 * login endpoint. The flag is cleared before every check and set only when the check passes, so a
 * failed check leaves it false. PayActivity reads this flag and restarts the service when it finds
 * it false.
 */
package com.welsatra.fillit;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MyService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        // A null intent is treated the same as a missing or false "login" extra.
        final boolean newMacToReport = intent != null && intent.getBooleanExtra("login", false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (newMacToReport) {
                    initFreeCounts();
                    reportMac();
                }
                //先假设登录断开
                SharedPreferences mConfig = MyService.this.
                        getSharedPreferences("user_info", MODE_PRIVATE);
                // Cleared first so that readers see false until updateNetState has confirmed the
                // network.
                SharedPreferences.Editor editor = mConfig.edit();
                editor.putBoolean("netConnected", false);
                editor.commit();
                updateNetState(newMacToReport);
            }
        }).start();
        return ret;
    }

    /**
     * Seeds each of the three counters to 10 only when all three are absent and read back as -1.
     * If freeIdiom is already 3, for example, nothing is written, so existing counts are never
     * reset.
     */
    private void initFreeCounts() {
        SharedPreferences mConfig = this.getSharedPreferences("user_info", 0);
        int freeIdiom = mConfig.getInt("freeIdiom", -1);
        int freeEnglish = mConfig.getInt("freeEnglish", -1);
        int freeTang = mConfig.getInt("freeTang", -1);
        if (freeIdiom == -1 && freeEnglish == -1 && freeTang == -1) {
            SharedPreferences.Editor editor = mConfig.edit();
            editor.putInt("freeIdiom", 10);
            editor.putInt("freeEnglish",10);
            editor.putInt("freeTang",10);
            editor.commit();
        }
    }


    private void updateNetState(boolean newMacToReport) {
        // Both the connectivity check and the ping must pass; otherwise the flag stays false, as
        // the caller set it.
        if (!AppUtils.isNetworkConnected(this) || !AppUtils.isPingReachable()) {
            return;
        }

        //假设登录成功
        SharedPreferences mConfig = MyService.this.
                getSharedPreferences("user_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = mConfig.edit();
        editor.putBoolean("netConnected", true);
        editor.commit();

        // The toast appears only for non-login starts, and it is posted to the main looper because
        // this code runs on the worker thread.
        if (!newMacToReport) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "网络已连接", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sends the stored MAC as the "mac" query parameter and reads the whole response, 1024 bytes
     * per read. It returns early when the stored value fails AppUtils.isMacAddress, and any
     * exception is printed and swallowed.
     */
    protected void reportMac() {
        InputStream is = null;
        ByteArrayOutputStream baos = null;

        SharedPreferences mConfig = this.getSharedPreferences("user_info", MODE_PRIVATE);
        String mac = mConfig.getString("mac", null);
        if (!AppUtils.isMacAddress(mac)) {
            return;
        }

        try {
            String urlstr = ApiConfig.getLoginUrl()+"?mac=" + mac;

            URL url = new URL(urlstr);
            is = url.openConnection().getInputStream();
            baos = new ByteArrayOutputStream();
            int len = -1;
            byte[] buf = new byte[1024];
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            String result = new String(baos.toByteArray(), "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
