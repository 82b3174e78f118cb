/*
 * Hosts three tab pages (score conversion, coin purchase and coin transfer) in one container,
 * switched by tapping the tab labels. Each fragment is created on first display and added with tag
 * "0", "1" or "2". showTab hides every known fragment and shows the chosen one in a single
 * transaction. onCreate first looks up fragments by those tags, so a recreated activity reuses its
 * restored pages, then opens the tab given by the "purpose" extra.
 */
package com.welsatra.fillit;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class ScoreManageActivity extends FragmentActivity implements View.OnClickListener {

    private TextView tabScoreText, tabPurchaseText, tabTransferText;
    private ImageView tabScoreIcon, tabPurchaseIcon, tabTransferIcon;
    /**
     * Null until a page is first shown or restored by tag; hideFragments and showTab both test for
     * null.
     */
    private Fragment scoreFragment, purchaseFragment, transferFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_score_manage);

        // Defaults to 1, the purchase tab; a value other than 0, 1 or 2 hides every page and shows
        // none.
        int purpose = getIntent().getIntExtra("purpose", 1);
        findViews();
        bindListeners();
        // 重建时恢复已有的标签页，以免新旧页面叠在一起
        scoreFragment = getSupportFragmentManager().findFragmentByTag("0");
        purchaseFragment = getSupportFragmentManager().findFragmentByTag("1");
        transferFragment = getSupportFragmentManager().findFragmentByTag("2");
        showTab(purpose);
    }

    private void bindListeners() {
        tabScoreText.setOnClickListener(this);
        tabPurchaseText.setOnClickListener(this);
        tabTransferText.setOnClickListener(this);
    }

    private void findViews() {
        tabScoreText = (TextView) findViewById(R.id.id_tab_score_convert_tv);
        tabPurchaseText = (TextView) findViewById(R.id.id_tab_free_purchase_tv);
        tabTransferText = (TextView) findViewById(R.id.id_tab_free_transfer_tv);

        tabScoreIcon = (ImageView) findViewById(R.id.id_tab_score_convert_iv);
        tabPurchaseIcon = (ImageView) findViewById(R.id.id_tab_free_purchase_iv);
        tabTransferIcon = (ImageView) findViewById(R.id.id_tab_free_transfer_iv);
    }

    @Override
    public void onClick(View v) {
        // Greys all three tabs first, so only the one that showTab colours ends up blue.
        resetTabColors();
        switch (v.getId()) {
            case R.id.id_tab_score_convert_tv:
                showTab(0);
                break;
            case R.id.id_tab_free_purchase_tv:
                showTab(1);
                break;
            case R.id.id_tab_free_transfer_tv:
                showTab(2);
                break;
        }
    }

    private void showTab(int i) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hiding everything before showing one keeps a single page visible; the tag passed to add
        // must match the lookup tag used in onCreate.
        hideFragments(transaction);
        Drawable drawable;

        switch (i) {
            case 0:
                tabScoreText.setTextColor(Color.BLUE);
                drawable = getResources().getDrawable(R.drawable.shape_nav_selected, null);
                tabScoreIcon.setImageDrawable(drawable);
                // Fragments are added only once and afterwards just hidden and shown, so each
                // keeps its state across tab switches.
                if (scoreFragment == null) {
                    scoreFragment = new ScoreConvertFragment();
                    transaction.add(R.id.id_content, scoreFragment, "0");
                }
                transaction.show(scoreFragment);
                break;
            case 1:
                tabPurchaseText.setTextColor(Color.BLUE);
                drawable = getResources().getDrawable(R.drawable.shape_nav_selected, null);
                tabPurchaseIcon.setImageDrawable(drawable);
                if (purchaseFragment == null) {
                    purchaseFragment = new FreePurchaseFragment();
                    transaction.add(R.id.id_content, purchaseFragment, "1");
                }
                transaction.show(purchaseFragment);
                break;
            case 2:
                tabTransferText.setTextColor(Color.BLUE);
                drawable = getResources().getDrawable(R.drawable.shape_nav_selected, null);
                tabTransferIcon.setImageDrawable(drawable);
                if (transferFragment == null) {
                    transferFragment = new FreeTransferFragment();
                    transaction.add(R.id.id_content, transferFragment, "2");
                }
                transaction.show(transferFragment);
                break;
        }
        // commit schedules the transaction; the fragment manager applies the hide and show later
        // on the main thread, not during this call.
        transaction.commit();
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (scoreFragment != null) {
            transaction.hide(scoreFragment);
        }
        if (purchaseFragment != null) {
            transaction.hide(purchaseFragment);
        }
        if (transferFragment != null) {
            transaction.hide(transferFragment);
        }
    }

    private void resetTabColors() {
        tabScoreText.setTextColor(Color.parseColor("#8E8E8E"));
        tabPurchaseText.setTextColor(Color.parseColor("#8E8E8E"));
        tabTransferText.setTextColor(Color.parseColor("#8E8E8E"));

        // A single drawable instance is set on all three icons.
        Drawable drawable = getResources().getDrawable(R.drawable.shape_nav_not_selected, null);
        tabScoreIcon.setImageDrawable(drawable);
        tabPurchaseIcon.setImageDrawable(drawable);
        tabTransferIcon.setImageDrawable(drawable);
    }
}
