/*
 * Turns the server's JSON reply into a map of the six WeChat payment fields named in KEYS.
 */
package com.welsatra.fillit.wxapi;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析服务器返回的预支付订单
 */
public class PayResponseParser {

    private static final String[] KEYS = {"appid", "partnerid", "prepayid", "noncestr", "timestamp", "sign"};

    /**
     * @return 订单各字段；服务器没有给出订单时返回null
     */
    public static Map<String, String> parse(String content) throws JSONException {
        JSONObject json = new JSONObject(content);
        // A reply without prepayid means no order was made, and callers get null instead of an
        // exception.
        if (!json.has("prepayid")) {
            return null;
        }
        Map<String, String> order = new HashMap<String, String>();
        for (String key : KEYS) {
            // getString throws JSONException when any listed key is missing, so a partial order is
            // never returned.
            order.put(key, json.getString(key));
        }
        return order;
    }
}
