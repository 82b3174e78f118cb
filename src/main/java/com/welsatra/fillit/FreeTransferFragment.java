/*
 * Tapping a module's row opens FreeTransferActivity with the tapped module's index as the which
 * extra.
 */
package com.welsatra.fillit;

/**
 * 划拨银币：选择划出的模块后进入FreeTransferActivity
 */
public class FreeTransferFragment extends ModuleListFragment {
	@Override
	void onModuleClick(int module) {
		open(FreeTransferActivity.class, module);
	}
}
