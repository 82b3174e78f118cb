/*
 * Base for the score and coin tabs. It builds a scroll view that holds a vertical list, and
 * showModules refills that list with one button per module whenever the tab resumes or becomes
 * visible again. Subclasses choose the button text through moduleText and the tap action through
 * onModuleClick, and open starts a screen with the module index.
 */
package com.welsatra.fillit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 积分与银币管理的各个标签页：每个模块一行，再次显示时刷新数目
 */
public abstract class ModuleListFragment extends Fragment {
	/**
	 * Created in onCreateView, so showModules must not run before the view exists.
	 */
	LinearLayout list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scrollView = new ScrollView(getActivity());
		list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(16, 16, 16, 16);
		scrollView.addView(list);
		return scrollView;
	}

	@Override
	public void onResume() {
		super.onResume();
		showModules();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A tab that is hidden and shown, rather than paused, gets no onResume, so this refresh
		// keeps its counts current.
		if (!hidden) {
			showModules();
		}
	}

	void showModules() {
		// Clearing first keeps repeated refreshes from stacking duplicate rows.
		list.removeAllViews();
		SharedPreferences prefs = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		for (int i = 0; i < AppUtils.MODULE_NAMES.length; i++) {
			Button button = new Button(getActivity());
			button.setText(moduleText(i, prefs));
			final int module = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onModuleClick(module);
				}
			});
			list.addView(button);
		}
	}

	String moduleText(int module, SharedPreferences prefs) {
		return AppUtils.MODULE_NAMES[module] + "　银币：" + prefs.getInt("free" + AppUtils.MODULE_KEYS[module], 0) + " 枚";
	}

	abstract void onModuleClick(int module);

	/**
	 * 打开处理该模块银币的界面，which为模块序号
	 */
	void open(Class<?> screen, int module) {
		Intent intent = new Intent(getActivity(), screen);
		intent.putExtra("which", module);
		startActivity(intent);
	}
}
