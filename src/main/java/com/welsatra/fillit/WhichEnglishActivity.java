/*
 * Shows a one-column list of buttons for nine English levels. Tapping a button opens the word game
 * with that button's label passed as the "which" extra. Each row is built in code from a fixed
 * label array, and the rows alternate between two gray backgrounds. When the screen is destroyed,
 * the shared paid flag in "user_info" is cleared.
 */
package com.welsatra.fillit;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

public class WhichEnglishActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_which_english);

		final ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.point);
			

		// These labels are sent as the "which" extra, so their text must match what the word game
		// reads.
		String[] texts={"小学","初中","高中","大学四级","大学六级","考研","雅思","托福","GRE"};

		TableLayout tableLayout = (TableLayout) WhichEnglishActivity.this.findViewById(R.id.tablelayout);
		tableLayout.removeAllViewsInLayout();
		TableRow.LayoutParams layoutPara = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutPara.gravity = Gravity.CENTER_VERTICAL;
		layoutPara.setMargins(1, 1, 1, 1);
		
		// Each row holds one button, since the inner loop runs once.
		for (int i = 0; i < texts.length; i++) {
			TableRow tableRow = new TableRow(WhichEnglishActivity.this);

			for (int j = 0; j < 1; j++) {
				Button tv1 = new Button(WhichEnglishActivity.this);
				tv1.setTextSize(15);
				tv1.setText(texts[i]);
				tv1.setTextColor(Color.parseColor("#DB7093"));//paleviolet red
				tv1.setPadding(1, 1, 1, 1);
				// Even and odd rows get slightly different grays so neighbouring rows stand apart.
				if(i%2==0){
					tv1.setBackgroundColor(Color.parseColor("#DCDCDC"));//浅灰
				}else{
					tv1.setBackgroundColor(Color.parseColor("#d0d0d0"));
				}
				
				tv1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The label is read from the tapped button itself, so one listener shape
						// serves every row.
						String which=(String) ((Button)v).getText();
						Intent intent=new Intent();
						intent.putExtra("which", which);
						intent.setClass(WhichEnglishActivity.this,PlayEnglishWordActivity.class);
						startActivity(intent) ;
					}
				});
				tableRow.addView(tv1, layoutPara);
			}

			tableLayout.addView(tableRow);
		}
	}
	/**
	 * Clearing paid here means any paid state is dropped whenever this screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		SharedPreferences prefs=getSharedPreferences("user_info",MODE_PRIVATE);
		SharedPreferences.Editor editor =prefs.edit();
		editor.putBoolean("paid", false);
		editor.commit();
	}
}
