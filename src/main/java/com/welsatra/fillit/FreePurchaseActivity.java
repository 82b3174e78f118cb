/*
 * Lets the user choose a coin package for one game module and pay for it through the WeChat SDK.
 * Checking a radio button parses its label into a price and a coin count, which are kept in two
 * fields. The pay button checks the stored device id, whether WeChat is installed and the network
 * state, then runs PayOrderTask off the UI thread. That task fetches order fields from the prepay
 * URL. Back on the UI thread it either sends a PayReq to WeChat and records the pending coins
 * under the "item" preference, or credits 100 coins directly when no order came back.
 */
package com.welsatra.fillit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class FreePurchaseActivity extends Activity {

    /**
     * Price of the chosen package, parsed from its label; it stays 0 until a radio button is
     * checked, which is how the pay button tells that nothing was picked.
     */
    int purchaseCount = 0;
    /**
     * Coin count of the chosen package; it is sent to the server as qty and stored with the
     * pending item.
     */
    int giftCount = 0;
    /**
     * Indexed by moduleIndex together with the key table in onPostExecute, so the order of entries
     * must match that table position for position.
     */
    String[] moduleNames = new String[]{"单词", "成语", "唐诗", "宋词", "谜语", "词语"};
    /**
     * Module position taken from the "which" extra; it selects both the display name and the
     * preference key suffix.
     */
    int moduleIndex;
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_purchase);

        setTitle("购买银币");

        // Created once per activity and reused by onPostExecute to send the pay request.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        wxApi.registerApp("YOUR_WX_APP_ID");

        moduleIndex = getIntent().getIntExtra("which", -1);

        TextView payTerms = (TextView) findViewById(R.id.payterms);
        payTerms.setText(Html.fromHtml("“填一填”目前仅支持微信支付。如果您的手机上没有安装微信，您将无法支付。" +
                "<font color='#FF2D2D'><br/>交货方法：支付成功后请点击“返回商家”，您购买的银币将立即转到您的手机中。</font>"));
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton rb = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                // A label such as "6元买600枚" loses 枚 and splits on 元买 into ["6","600"], giving
                // purchaseCount 6 and giftCount 600; a label without 元买 yields one element and
                // contents[1] throws.
                String content = rb.getText().toString().replace("枚", "");
                String[] contents = content.split("元买");
                purchaseCount = Integer.parseInt(contents[0]);
                giftCount = Integer.parseInt(contents[1]);
            }
        });

        ((ImageButton) findViewById(R.id.pay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // purchaseCount is still 0 when no package has been chosen, so this blocks
                // ordering without a selection.
                if (purchaseCount == 0) {
                    Toast.makeText(FreePurchaseActivity.this, "请选择购买数量！", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences pref = FreePurchaseActivity.this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                String myMac = pref.getString("mac", null);
                // The stored netConnected flag and the live connectivity check must both be true
                // before an order is requested.
                boolean netConnected = pref.getBoolean("netConnected", false);
                // The checks run in this order: stored device id, then WeChat installed, then
                // network; each failure shows its own toast and stops there.
                if (AppUtils.isNotEmpty(myMac)) {
                    if (AppUtils.isAppInstalled(FreePurchaseActivity.this, "com.tencent.mm")) {
                        if (AppUtils.isNetworkConnected(FreePurchaseActivity.this) && netConnected) {
                            // Arguments become strs[0..3] in requestOrder: device id, price times
                            // 100 (6 becomes "600"), module display name and coin count.
                            new PayOrderTask().execute(myMac, String.valueOf(purchaseCount * 100), moduleNames[moduleIndex], String.valueOf(giftCount));
                        } else {
                            // Restart the background service without logging in, then ask the user to retry
                            Intent serviceWorkIntent = new Intent();
                            serviceWorkIntent.setAction("com.welsatra.fillit.action.MyService");
                            serviceWorkIntent.setPackage(getPackageName());
                            serviceWorkIntent.putExtra("login", false);
                            // Stopping before starting makes the service start anew with login set
                            // to false, instead of only receiving the intent while it is already
                            // running.
                            FreePurchaseActivity.this.stopService(serviceWorkIntent);
                            FreePurchaseActivity.this.startService(serviceWorkIntent);
                            Toast.makeText(FreePurchaseActivity.this, "无法连接网络，请联网后重试！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(FreePurchaseActivity.this, "没有安装微信！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(FreePurchaseActivity.this, "无法识别您的设备！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FreePurchaseActivity.this.finish();
            }
        });
    }

    /**
     * Fetches the order on a background thread and acts on it on the UI thread; moduleIndex and
     * giftCount are read when the task completes, not when it is launched.
     */
    private class PayOrderTask extends AsyncTask<String, Integer, Map<String, String>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(String... strs) {
            return requestOrder(strs);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Map<String, String> po) {
            super.onPostExecute(po);
            // po is null when requestOrder caught an exception or the parser returned null.
            if (po == null) {
                // No order returned: grant 100 free coins for the current module instead
                String[] tables = new String[]{"English", "Idiom", "Tang", "Song", "Riddle", "CiYu"};
                SharedPreferences pref = FreePurchaseActivity.this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                // Balances are stored per module under "free" plus the table suffix, for example
                // freeIdiom for index 1; a missing key counts as 0.
                int currentFreeCount = pref.getInt("free" + tables[moduleIndex], 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("free" + tables[moduleIndex], currentFreeCount + 100);
                editor.commit();

                AlertDialog.Builder builder = new AlertDialog.Builder(FreePurchaseActivity.this);
                builder.setTitle("中奖啦！");
                builder.setMessage("恭喜您获赠100枚“" + moduleNames[moduleIndex] + "填一填”模块的银币。");
                builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                FreePurchaseActivity.this.finish();
            } else {
                PayReq req = new PayReq();
                req.appId = po.get("appid");
                req.partnerId = po.get("partnerid");
                req.prepayId = po.get("prepayid");
                // Fixed value set by the client; all the other fields are copied from the server's
                // response keys.
                req.packageValue = "Sign=WXPay";
                req.nonceStr = po.get("noncestr");
                req.timeStamp = po.get("timestamp");
                req.sign = po.get("sign");
                // No coins are credited on this path; only the pending item below is stored.
                wxApi.sendReq(req);
                // Remember the pending item so it can be delivered after payment
                String[] tables = new String[]{"English", "Idiom", "Tang", "Song", "Riddle", "CiYu"};
                SharedPreferences pref = FreePurchaseActivity.this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Stored as key and count joined by a semicolon, for example "freeIdiom;600"; it
                // overwrites any earlier pending item, so only one is kept.
                editor.putString("item", "free" + tables[moduleIndex] + ";" + giftCount);
                editor.commit();
                FreePurchaseActivity.this.finish();
            }
        }

        /**
         * Builds a GET URL by concatenating the four arguments as query values, reads the whole
         * body and parses it; any exception is printed and the method returns null.
         */
        protected Map<String, String> requestOrder(String... strs) {
            Map<String, String> po = null;
            ByteArrayOutputStream baos = null;
            InputStream is = null;
            try {
                String url = ApiConfig.getPrePayIdUrl() + "?mac=" + strs[0] +
                        "&amount=" + strs[1] + "&which=" + strs[2] + "&qty=" + strs[3];
                URL myUrl = new URL(url);
                is = myUrl.openConnection().getInputStream();
                int len = -1;
                byte[] buf = new byte[1024];
                baos = new ByteArrayOutputStream();

                // Copies 1 KB chunks until read returns -1 at end of stream.
                while ((len = is.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }

                // Decoding after the loop, rather than per chunk, keeps multi-byte UTF-8
                // characters that straddle a chunk boundary intact.
                String content = new String(baos.toByteArray(), "utf-8");
                po = com.welsatra.fillit.wxapi.PayResponseParser.parse(content);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after both success and failure; an error while closing is only printed and
                // does not change the returned map.
                try {
                    if (baos != null)
                        baos.close();
                    if (is != null)
                        is.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }

            return po;
        }
    }
}
