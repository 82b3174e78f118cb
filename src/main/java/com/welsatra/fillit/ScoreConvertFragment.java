/*
 * Coin exchange tab. Each module row shows its score and its coin count, and a tap converts whole
 * tens of score into coins through AppUtils.exchangeScore and then refreshes. A checkbox at the
 * top stores the autoCash preference.
 */
package com.welsatra.fillit;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

/**
 * 积分兑换：每10积分换1枚银币；可设置积分满100分时自动兑换
 */
public class ScoreConvertFragment extends ModuleListFragment {

	@Override
	void showModules() {
		// The parent rebuilds the module rows first, and the checkbox is then inserted at index 0
		// so that it sits above them.
		super.showModules();
		final SharedPreferences prefs = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		CheckBox autoCash = new CheckBox(getActivity());
		autoCash.setText("积分满100分时自动兑换");
		autoCash.setChecked(prefs.getBoolean("autoCash", false));
		autoCash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("autoCash", isChecked).commit();
			}
		});
		list.addView(autoCash, 0);
	}

	@Override
	String moduleText(int module, SharedPreferences prefs) {
		return "积分：" + prefs.getInt(AppUtils.SCORE_KEYS[module], 0) + "　" + super.moduleText(module, prefs) + "　兑换";
	}

	@Override
	void onModuleClick(int module) {
		int[] results = AppUtils.exchangeScore(module, getActivity());
		// results[0] is the score left and results[1] the coins gained.
		Toast.makeText(getActivity(), "兑换获得" + results[1] + "枚银币，剩余积分" + results[0] + "分。", Toast.LENGTH_SHORT).show();
		showModules();
	}
}
