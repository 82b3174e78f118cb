/*
 * Lets the user pay for hints in the category passed as the "which" extra, or share a promotional
 * image through the WeChat OpenSDK. onCreate sets the price in fen from the category; when the
 * "shared" preference is true, it lowers the price to 1 and hides the share button, and onResume
 * repeats that check. The pay button checks the stored MAC, the installed app and the
 * "netConnected" flag written by MyService. If all pass, it runs PrepayTask, which either hands a
 * PayReq to the SDK or records a free grant as "paid".
 */
package com.welsatra.fillit;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welsatra.fillit.wxapi.PayResponseParser;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class PayActivity extends Activity{
    /**
     * Created in onCreate before any listener is set; both shareImage and PrepayTask.onPostExecute
     * send requests through it.
     */
    private IWXAPI wxApi;
    String category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        setTitle("付费");//action bar 的标题
        ActionBar actionBar = getActionBar();
        actionBar.setIcon(R.drawable.point);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        category = getIntent().getStringExtra("which");
        // Prices in fen are 6 for "成语", 8 for "单词" and 2 for "唐诗". Any other category leaves
        // payAmount at 0.
        if (category.equals("成语")) {
            payAmount = 6;
        }
        if (category.equals("单词")) {
            payAmount = 8;
        }
        if (category.equals("唐诗")) {
            payAmount = 2;
        }

        TextView paymentNote = (TextView) findViewById(R.id.payheadline);
        // Reads the "shared" flag. When it is true, the price shown and sent becomes 1, so "单词"
        // drops from 8 to 1.
        boolean firstTimeLogin = getSharedPreferences("user_info", 0)
                .getBoolean("shared", false);
        TextView tv=(TextView)findViewById(R.id.payterms);
        String s="看" + category + "提示需要支付人民币" + String.valueOf(payAmount) + "分钱，但支付成功后在您退出“" + category + "填一填”之前无须重复付费。您也有机会获得免费赠送或优惠。";
        if (firstTimeLogin) {
            payAmount = 1;
            s="您本次看" + category + "提示只需支付人民币" + String.valueOf(payAmount) + "分钱，且支付成功后在您退出“" + category + "填一填”之前无须重复付费。";
        }
        tv.setText(s);

        ImageButton jb = (ImageButton) findViewById(R.id.pay);
        jb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences mSsm = PayActivity.this.getSharedPreferences("user_info", 0);
                String mac = mSsm.getString("mac", null);
                boolean netConnected = mSsm.getBoolean("netConnected", false);
                // A value accepted by AppUtils.isMacAddress is required because it becomes the
                // first query parameter of the prepay request.
                if (AppUtils.isMacAddress(mac)) {
                    if (!AppUtils.isAppInstalled(PayActivity.this, "com.tencent.mm")) {
                        Toast.makeText(PayActivity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
                    } else {
                        if (!AppUtils.isNetworkConnected(PayActivity.this) || !netConnected) {
                            Intent intent = new Intent();
                            intent.setAction("com.welsatra.fillit.action.MyService");
                            intent.setPackage(getPackageName());
                            intent.putExtra("login", false);
                            // Stopping before starting makes MyService run a new check with
                            // "login" false, so it retests the network without seeding counters or
                            // reporting the MAC.
                            PayActivity.this.stopService(intent);
                            PayActivity.this.startService(intent);
                            Toast.makeText(PayActivity.this, "无法连接网络，请联网后重试！", Toast.LENGTH_SHORT).show();
                        } else {
                            // The argument order must stay mac, amount, category, to match
                            // params[0], params[1] and params[2] in doInBackground.
                            new PrepayTask().execute(mac, String.valueOf(payAmount), category);
                        }
                    }
                } else {
                    Toast.makeText(PayActivity.this, "无法识别您的设备！", Toast.LENGTH_SHORT).show();
                }
            }

        });
        Button share = (Button) findViewById(R.id.share);
        if (firstTimeLogin) {
            share.setVisibility(View.GONE);
        }
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isAppInstalled(PayActivity.this, "com.tencent.mm")) {
                    Toast.makeText(PayActivity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
                } else {
                    shareImage();
                }
            }
        });
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayActivity.this.finish();
            }
        });
    }

    /**
     * The scene value sent with every share request.
     */
    private int wxScene = 1;

    private void shareImage() {
        Bitmap sb = BitmapFactory.decodeResource(getResources(), R.drawable.ad);
        WXImageObject imgObj = new WXImageObject(sb);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The thumbnail is a 150x150 scaled copy. The full bitmap is recycled only after both the
        // image object and the copy have been built from it.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(sb, 150, 150, true);
        sb.recycle();
        msg.thumbData = AppUtils.bitmapToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Produces an ID such as "img12345": the type followed by the current milliseconds.
        req.transaction = generateTransactionId("img");
        req.message = msg;
        req.scene = wxScene;

        wxApi.sendReq(req);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads "shared" each time the screen returns, so a flag set while the activity was
        // paused updates the text and hides the share button.
        boolean firstTimeLogin = getSharedPreferences("user_info", 0)
                .getBoolean("shared", false);
        TextView tv=(TextView)findViewById(R.id.payterms);
        String s="看" + category + "提示需要支付人民币" + String.valueOf(payAmount) + "分钱，但支付成功后在您退出“" + category + "填一填”之前无须重复付费。您也有机会获得免费赠送或优惠。";
        if (firstTimeLogin) {
            payAmount = 1;
            s="您本次看" + category + "提示只需支付人民币" + String.valueOf(payAmount) + "分钱，且支付成功后在您退出“" + category + "填一填”之前无须重复付费。";
        }
        tv.setText(s);
        Button share = (Button) findViewById(R.id.share);
        if (firstTimeLogin) {
            share.setVisibility(View.GONE);
        }
    }


    /**
     * Requests prepay parameters off the main thread and acts on them on the main thread.
     * requestFailed records an error separately because a null map on its own means a free grant.
     */
    private class PrepayTask extends AsyncTask<String, Integer, Map<String, String>> {

        private boolean requestFailed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            InputStream is = null;
            ByteArrayOutputStream baos = null;

            Map<String, String> map = null;
            try {
                // For "单词" at price 8, the query is mac=<mac>&amount=8&which=单词.
                String urlstr = ApiConfig.getPrePayIdUrl()+"?mac=" + params[0]+"&amount="+params[1]+"&which="+params[2];
                URL url = new URL(urlstr);
                is = url.openConnection().getInputStream();
                baos = new ByteArrayOutputStream();
                int len = -1;
                byte[] buf = new byte[1024];
                while ((len = is.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }
                String result = new String(baos.toByteArray(), "utf-8");

                map = PayResponseParser.parse(result);

            } catch (Exception e) {
                // Any exception from the network, decoding or parsing marks the request as failed.
                requestFailed = true;
                map = null;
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
            return map;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            // Checked before the null test so that a failure is reported as an error rather than
            // as a free grant.
            if (requestFailed) {
                Toast.makeText(PayActivity.this, "无法连接网络，请联网后重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            // A null map without a failure stores "paid" as true and leaves the screen open.
            if (result == null) {
                Toast.makeText(PayActivity.this, "恭喜您获得一次免费赠送", Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = getSharedPreferences("user_info", 0).edit();
                editor.putBoolean("paid", true);
                editor.commit();
            } else {
                PayReq req = new PayReq();
                req.appId = result.get("appid");
                req.partnerId = result.get("partnerid");
                req.prepayId = result.get("prepayid");
                // The package value is fixed; every other field comes from the map key named on
                // its line, and a missing key leaves that field null.
                req.packageValue = "Sign=WXPay";
                req.nonceStr = result.get("noncestr");
                req.timeStamp = result.get("timestamp");
                req.sign = result.get("sign");
                wxApi.sendReq(req);
                // The activity closes right after the request is handed to the SDK, so the payment
                // result is not handled here.
                finish();
            }
        }
    }

    /**
     * Price in fen, set by category in onCreate and overwritten with 1 when "shared" is true. It
     * is sent as the amount parameter.
     */
    int payAmount = 0;

    /**
     * 生成一个事务ID，用于唯一标识一个请求
     */
    private String generateTransactionId(String type) {
        // A null type yields just the millisecond count.
        return type == null ? String.valueOf(System.currentTimeMillis()) :
                type + System.currentTimeMillis();
    }
}
