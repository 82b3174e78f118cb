/*
 * Moves coins from one module's balance to another, with both balances stored as integers in the
 * user_info preferences. The source module comes from the "which" extra, and all six balances are
 * read once in onCreate. Radio buttons for every other module are added in code, and checking one
 * sets targetIndex through findModuleIndex. The ok button checks the typed amount against the
 * source balance and writes both new balances in a single commit.
 */
package com.welsatra.fillit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class FreeTransferActivity extends Activity {
    String[] moduleNames = new String[]{"单词", "成语", "唐诗", "宋词", "谜语", "词语"};
    /**
     * Parallel to moduleNames: the same index gives the display name and the preference key
     * suffix.
     */
    String[] moduleKeys = new String[]{"English", "Idiom", "Tang", "Song", "Riddle", "CiYu"};
    /**
     * -1 means no target has been chosen yet and -2 means the checked label matched no name; the
     * ok handler reports each case with a different toast.
     */
    int targetIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_transfer);

        final int thisIndex = getIntent().getIntExtra("which", -1);
        SharedPreferences pref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Snapshot taken at creation; the transfer writes values computed from these numbers
        // rather than re-reading the preferences.
        final int[] counts = new int[]{pref.getInt("freeEnglish", 0),
                pref.getInt("freeIdiom", 0),
                pref.getInt("freeTang", 0),
                pref.getInt("freeSong", 0),
                pref.getInt("freeRiddle", 0),
                pref.getInt("freeCiYu", 0)};

        ((TextView) findViewById(R.id.module_out)).setText(moduleNames[thisIndex]);
        // Upper bound for a transfer, and also the amount pre-filled in the input field.
        final int times = counts[thisIndex];
        final EditText timesOut = (EditText) findViewById(R.id.times_out);
        timesOut.setText(String.valueOf(times));

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton rb = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                String moduleIn = rb.getText().toString();
                targetIndex = findModuleIndex(moduleIn);
            }
        });

        // Offer every module except the source one as a transfer target
        for (int i = 0; i < moduleNames.length; i++) {
            if (i != thisIndex) {
                RadioButton rb = new RadioButton(FreeTransferActivity.this);
                rb.setText(moduleNames[i]);
                radioGroup.addView(rb);
            }
        }

        ((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sTimes = timesOut.getText().toString();

                if (!sTimes.equals("")) {
                    int transferCount = Integer.parseInt(sTimes);
                    // With a balance of 30, inputs from 1 to 30 pass, while 0 or 31 show the range
                    // toast.
                    if (transferCount > 0 && transferCount <= times) {
                        if (targetIndex == -1) {
                            Toast.makeText(FreeTransferActivity.this, "请选择拟划入的模块！", Toast.LENGTH_SHORT).show();
                        } else if (targetIndex == -2) {
                            Toast.makeText(FreeTransferActivity.this, "选择的拟划入的模块有误！", Toast.LENGTH_SHORT).show();
                        } else {
                            SharedPreferences pref = FreeTransferActivity.this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // Both puts share one editor, so a single commit writes source and
                            // target together; with 30 in Idiom and 5 in Tang, moving 10 stores 20
                            // and 15.
                            editor.putInt("free" + moduleKeys[thisIndex], counts[thisIndex] - transferCount);
                            editor.putInt("free" + moduleKeys[targetIndex], counts[targetIndex] + transferCount);
                            editor.commit();
                            Toast.makeText(FreeTransferActivity.this, "划拨成功！", Toast.LENGTH_SHORT).show();
                            FreeTransferActivity.this.finish();
                        }
                    } else {
                        Toast.makeText(FreeTransferActivity.this, "输入的数字只能在1和" + times + "之间！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(FreeTransferActivity.this, "请输入正确的数字！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FreeTransferActivity.this.finish();
            }
        });
    }

    // Returns the index of the module with the given display name, or -2 if none matches
    private int findModuleIndex(String name) {
        int result = -2;
        for (int i = 0; i < moduleNames.length; i++) {
            // Names are compared exactly with equals, and the first match wins.
            if (moduleNames[i].equals(name)) {
                result = i;
                break;
            }
        }
        return result;
    }
}
