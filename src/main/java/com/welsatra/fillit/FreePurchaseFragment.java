/*
 * Tapping a module's row opens FreePurchaseActivity with that module's index as the which extra.
 */
package com.welsatra.fillit;

/**
 * 购买银币：选择模块后进入FreePurchaseActivity
 */
public class FreePurchaseFragment extends ModuleListFragment {
	@Override
	void onModuleClick(int module) {
		open(FreePurchaseActivity.class, module);
	}
}
