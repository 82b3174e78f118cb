/*
 * Sends a background GET to the login URL with the first parameter appended as the mac query
 * value. The response is opened and closed unread, and an IO failure is only logged.
 */
package com.welsatra.fillit;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 向服务器报告本机MAC地址（与MyService.reportMac相同的地址）
 */
public class MacReportTask extends AsyncTask<String, Integer, Void> {
	@Override
	protected Void doInBackground(String... params) {
		try {
			InputStream is = new URL(ApiConfig.getLoginUrl() + "?mac=" + params[0]).openStream();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
