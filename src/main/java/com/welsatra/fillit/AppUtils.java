/*
 * Shared helpers for the screens: network and server reachability checks, asset reading into
 * trimmed non-empty lines, text-to-PNG rendering for sharing, small string helpers, and the
 * score-to-coin exchange on the user_info preferences. The three module arrays are parallel, so
 * one index names a module, its coin key ("free" plus its MODULE_KEYS entry) and its score key.
 * exchangeScore and the list fragments rely on that alignment.
 */
package com.welsatra.fillit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 各个界面共用的工具方法
 */
public class AppUtils {

	// 模块顺序与FreeTransferActivity.moduleKeys一致
	static final String[] MODULE_NAMES = {"单词", "成语", "唐诗", "宋词", "谜语", "词语"};
	/**
	 * Suffix of the per-module coin count in user_info; index 1 gives the key freeIdiom.
	 */
	static final String[] MODULE_KEYS = {"English", "Idiom", "Tang", "Song", "Riddle", "CiYu"};
	/**
	 * Score preference keys, at the same indexes as MODULE_NAMES and MODULE_KEYS.
	 */
	static final String[] SCORE_KEYS = {"englishScore", "idiomScore", "poemScore", "songScore", "riddleScore", "ciyuScore"};

	/**
	 * 当前网络是否已连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network yields null, which counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 服务器能否连通：向ApiConfig地址的主机和端口做一次限时的TCP连接
	 */
	public static boolean isPingReachable() {
		Socket socket = new Socket();
		try {
			URL url = new URL(ApiConfig.getLoginUrl());
			// A URL without an explicit port reports -1, so the scheme's default port is used, for
			// example 80 for http.
			int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			// Times out after 3000 ms. A malformed URL, a refused connect and a timeout all land
			// in the catch and give false.
			socket.connect(new InetSocketAddress(url.getHost(), port), 3000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 形如 00-00-5e-00-53-01 的MAC地址
	 */
	public static boolean isMacAddress(String mac) {
		// Only lowercase hex joined by dashes matches, the form MainActivity stores; colons or
		// capitals, as in 00:00:5E:00:53:01, fail.
		return mac != null && mac.matches("([0-9a-f]{2}-){5}[0-9a-f]{2}");
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 把文字逐行画到白底图片上，用于分享
	 */
	public static Bitmap textToBitmap(String text, float textSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setColor(Color.BLACK);
		String[] lines = text.split("\n");
		// Starting at 1 keeps the bitmap width positive even when every line is empty.
		int width = 1;
		for (String line : lines) {
			width = Math.max(width, (int) paint.measureText(line));
		}
		// The line step is 1.5 times the text size, so textSize 20 gives 30 px.
		int lineHeight = (int) (textSize * 1.5f);
		// Leaves one line step of margin on the left and right, plus one spare row: three lines at
		// size 20 make a bitmap (3 + 1) * 30 = 120 px tall.
		Bitmap bitmap = Bitmap.createBitmap(width + 2 * lineHeight, (lines.length + 1) * lineHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < lines.length; i++) {
			// The y argument is the text baseline, so line i sits on row i + 1 and the first
			// line's glyphs fit inside the top row.
			canvas.drawText(lines[i], lineHeight, (i + 1) * lineHeight, paint);
		}
		return bitmap;
	}

	/**
	 * 图片转为PNG字节，needRecycle时回收图片
	 */
	public static byte[] bitmapToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// The bitmap is compressed before any recycle, because a recycled bitmap can no longer be
		// read; the caller must not use bmp afterwards when needRecycle is true.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	public static ByteArrayOutputStream readAsset(Context context, String fileName) throws IOException {
		InputStream is = context.getAssets().open(fileName);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// Copies in 4096-byte chunks until read returns -1 at the end of the stream, so the whole
		// asset ends up in memory.
		while ((len = is.read(buf)) != -1) {
			baos.write(buf, 0, len);
		}
		is.close();
		return baos;
	}

	/**
	 * 读取Assets文件中的非空行，去掉BOM头；读不到时返回空列表
	 */
	public static ArrayList<String> readAssetLines(Context context, String fileName) {
		return readAssetLinesMaxLength(context, fileName, Integer.MAX_VALUE);
	}

	/**
	 * 同readAssetLines，但只保留长度不超过maxLength的行
	 */
	public static ArrayList<String> readAssetLinesMaxLength(Context context, String fileName, int maxLength) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new StringReader(readAsset(context, fileName).toString("UTF-8")));
			String line;
			while ((line = br.readLine()) != null) {
				// Removes every U+FEFF, not just a leading one, and then trims, so a BOM at the
				// start of the file cannot make the first line differ.
				line = line.replace("\ufeff", "").trim();
				if (!line.equals("") && line.length() <= maxLength) {
					lines.add(line);
				}
			}
		} catch (IOException e) {
			// A read failure is only logged, and the caller then gets an empty list.
			e.printStackTrace();
		}
		return lines;
	}

	/**
	 * 去掉重复的字，保留第一次出现的位置
	 */
	public static String removeDuplicateChars(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// Checks each char against the ones kept so far: "abca" becomes "abc".
			if (sb.indexOf(String.valueOf(s.charAt(i))) < 0) {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * part在text中出现的所有位置
	 */
	public static List<Integer> indexesOf(String part, String text) {
		List<Integer> indexes = new ArrayList<Integer>();
		// Searching again from i + 1 also finds overlapping matches: "aa" in "aaa" gives [0, 1].
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			indexes.add(i);
		}
		return indexes;
	}

	/**
	 * 积分兑换：每满10分换1次免费提示，余下的仍为积分
	 * @return {剩余积分, 获得的免费次数}
	 */
	public static int[] exchangeScore(int module, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		int score = prefs.getInt(SCORE_KEYS[module], 0);
		// Whole tens become coins, and a negative score gains nothing and stays as it is. A score
		// of 37 gives 3 coins and leaves 7.
		int gained = Math.max(score, 0) / 10;
		int left = score - gained * 10;
		String freeKey = "free" + MODULE_KEYS[module];
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SCORE_KEYS[module], left);
		editor.putInt(freeKey, prefs.getInt(freeKey, 0) + gained);
		// The score and the coins are written in one synchronous commit, so a screen refreshed
		// after this call reads the new values.
		editor.commit();
		return new int[]{left, gained};
	}

	/**
	 * 只有已保存的注册日才算注册
	 */
	public static boolean isRegistered(String registerDay) {
		return isNotEmpty(registerDay);
	}

	/**
	 * 视为已付费的设备
	 */
	public static boolean isAuthorizedMac(String mac) {
		// Exact, case-sensitive match on the lowercase dash form; null gives false.
		return "00-00-5e-00-53-01".equals(mac);
	}
}
