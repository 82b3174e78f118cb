/*
 * Receives WeChat's payment result through the SDK callback onResp. On success it credits the coin
 * package stored under item in the form key;count, or sets the paid flag when no such item is
 * stored. Any other result only shows a toast, and the activity finishes after every result.
 */
package com.welsatra.fillit.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果：支付成功后交付FreePurchaseActivity记下的银币，否则记为已付费看提示
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // 支付只有结果回调，没有请求
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SharedPreferences pref = getSharedPreferences("user_info", 0);
            SharedPreferences.Editor editor = pref.edit();
            String item = pref.getString("item", null);
            // Only a value with a semicolon is treated as a coin package; a null or any other item
            // falls through to the paid branch.
            if (item != null && item.contains(";")) {
                // 形如 freeIdiom;10
                String[] parts = item.split(";");
                // Adds to the current count: item freeIdiom;10 with freeIdiom at 3 leaves 13.
                editor.putInt(parts[0], pref.getInt(parts[0], 0) + Integer.parseInt(parts[1]));
                // Removing the item means a second success callback credits nothing more and sets
                // paid instead.
                editor.remove("item");
                Toast.makeText(this, "支付成功，已收到" + parts[1] + "枚银币", Toast.LENGTH_SHORT).show();
            } else {
                editor.putBoolean("paid", true);
                Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
            }
            // One commit writes the credit and the removal together.
            editor.commit();
        } else {
            Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
