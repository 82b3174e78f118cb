/*
 * Shows a hint for the current puzzle from intent extras and lets the user share its text as an
 * image through WeChat. Both share buttons take the same path: check that WeChat is installed,
 * report the stored device id with MacReportTask when one exists, draw sharedtext into a bitmap,
 * then call shareImage with the chosen scene. The WeChat API object is registered in onCreate and
 * reused for every share.
 */
package com.welsatra.fillit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class HintActivity extends Activity {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        wxApi.registerApp("YOUR_WX_APP_ID");

        String type = getIntent().getStringExtra("type");
        String title = getIntent().getStringExtra("title");
        String author = getIntent().getStringExtra("author");
        String msg = getIntent().getStringExtra("msg");
        final String sharedText = getIntent().getStringExtra("sharedtext");

        // type is used as a prefix to the title; msg is rendered as HTML, so any markup in it
        // appears as formatting.
        setTitle(type + "提示");
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.author)).setText(author);
        ((TextView) findViewById(R.id.msg)).setText(Html.fromHtml(msg));
        ((ImageButton) findViewById(R.id.tofriend)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isAppInstalled(HintActivity.this, "com.tencent.mm")) {
                    SharedPreferences pref = HintActivity.this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                    String myMac = pref.getString("mac", null);
                    if (AppUtils.isNotEmpty(myMac)) {
                        // The report runs asynchronously and does not hold up the share, which
                        // also proceeds when no id is stored.
                        new MacReportTask().execute(myMac);
                    }
                    // The text is drawn at size 20, and the resulting bitmap is the full image
                    // that gets sent.
                    Bitmap viewBitmap = AppUtils.textToBitmap(sharedText, 20f);
                    shareImage(viewBitmap, false);
                } else {
                    Toast.makeText(HintActivity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((ImageButton) findViewById(R.id.toline)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isAppInstalled(HintActivity.this, "com.tencent.mm")) {
                    SharedPreferences pref = HintActivity.this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                    String myMac = pref.getString("mac", null);
                    if (AppUtils.isNotEmpty(myMac)) {
                        new MacReportTask().execute(myMac);
                    }
                    Bitmap viewBitmap = AppUtils.textToBitmap(sharedText, 20f);
                    shareImage(viewBitmap, true);
                } else {
                    Toast.makeText(HintActivity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((Button) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HintActivity.this.finish();
            }
        });
    }

    // Shares the bitmap to the WeChat timeline when isTimeline is true, otherwise to a chat
    private void shareImage(Bitmap bmp, boolean isTimeline) {
        WXImageObject wximg = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wximg;

        // The thumbnail is a fixed 150x150 copy, so a non-square image loses its aspect ratio in
        // the preview.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
        msg.thumbData = AppUtils.bitmapToByteArray(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Makes each request's transaction unique: "img" followed by the current time in
        // milliseconds.
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    private String buildTransaction(String type) {
        // A null type yields just the millisecond timestamp.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }
}
