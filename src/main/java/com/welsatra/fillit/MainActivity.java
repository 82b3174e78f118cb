/*
 * Launcher screen. On create it saves the device MAC to user_info and starts the background
 * service with a login flag that tells whether the MAC is new. It then fills the menu with one
 * button per entry of labels. A tap opens the screen at the same index in screens, and the idiom
 * game also receives its idiom list, read from the asset, as extras.
 */
package com.welsatra.fillit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 启动界面：登记本机MAC、启动后台服务，并列出各个游戏和界面
 */
public class MainActivity extends Activity {

	/**
	 * Parallel to screens: the button with label i opens screens[i], so both arrays must change
	 * together.
	 */
	String[] labels = {"单词", "单词 英-英", "成语", "唐诗", "宋词", "谜语", "词语", "积分与银币", "帮助", "关于"};
	Class<?>[] screens = {WhichEnglishActivity.class, PlayEnglishWord2Activity.class, PlayIdiomsActivity.class,
			PlayTangActivity.class, PlaySongActivity.class, PlayRiddleActivity.class, PlayCiYuActivity.class,
			ScoreManageActivity.class, HelpActivity.class, AboutActivity.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().setIcon(R.drawable.point);

		// MAC地址存为小写、以“-”连接的形式；新的MAC需要登录上报
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Turns a colon form such as 02:00:00:00:00:00 into 02-00-00-00-00-00, the form that
		// AppUtils.isMacAddress accepts.
		String mac = wifi.getConnectionInfo().getMacAddress().toLowerCase().replace(':', '-');
		SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
		// True on first run, when no mac is stored yet, and whenever the MAC differs from the
		// stored one.
		boolean login = !mac.equals(prefs.getString("mac", null));
		if (login) {
			prefs.edit().putString("mac", mac).commit();
		}
		Intent service = new Intent();
		service.setAction("com.welsatra.fillit.action.MyService");
		// Restricting the action intent to this package makes it reach only the app's own service.
		service.setPackage(getPackageName());
		service.putExtra("login", login);
		startService(service);

		LinearLayout menu = (LinearLayout) findViewById(R.id.menu);
		for (int i = 0; i < labels.length; i++) {
			Button button = new Button(this);
			button.setText(labels[i]);
			// Each listener captures its own copy of the loop index.
			final int which = i;
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					open(which);
				}
			});
			menu.addView(button);
		}
	}

	private void open(int which) {
		Intent intent = new Intent(this, screens[which]);
		if (screens[which] == PlayIdiomsActivity.class) {
			// 成语列表取自idioms_full.txt每行第一个空格前的成语
			ArrayList<String> idioms = new ArrayList<String>();
			for (String line : AppUtils.readAssetLines(this, "idioms_full.txt")) {
				// Keeps the text before the first space on each line; a line without a space is
				// kept whole.
				idioms.add(line.split(" ")[0]);
			}
			intent.putExtra("idioms", idioms);
			// The same list is also passed as one space-joined string.
			intent.putExtra("words", TextUtils.join(" ", idioms));
		}
		startActivity(intent);
	}
}
