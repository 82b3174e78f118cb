/*
 * Runs a fill-in-the-idiom game. Each round picks a random idiom from the list passed in the
 * intent and hides some of its characters in a row of nine cells. It then offers 24 shuffled
 * letter buttons, made of the hidden characters plus filler characters from the intent's word
 * string. Tapping a letter fills the leftmost blank. When the last blank is filled, the word is
 * checked, a counter rises, and the end of a score animation starts the next round through
 * setupRound. The net score (correct minus wrong) is compared with the best score in the user_info
 * preferences and saved in onDestroy.
 */
package com.welsatra.fillit;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PlayIdiomsActivity extends Activity {

	// 当前成语库
	ArrayList<String> idiomList = null;
	// 属于该回合的提示词
	String inputWords = null;
	// 用来装所有空格(红色按钮)的 id
	ArrayList<Integer> emptySlots = new ArrayList<Integer>();
	// 当前成语
	String currentIdiom;
	// 所有蓝色按钮的第一个index的id
	int startIndex;
	// 所有蓝色按钮的最后一个index的id
	int endIndex;
	// 所有字母按钮集合的字符串
	String shuffledLetters;
	int correctCount = 0;// 正确
	int wrongCount = 0;// 错误

	// 第一个回合用
	boolean firstRound = true;
	// 带解释的完整成语列表
	ArrayList<String> fullIdiomList = new ArrayList<String>();

	// 该轮记录是否已经出
	boolean newRecordShown = false;

	/**
	 * Best net score, read from preferences once in onCreate and never updated during the session,
	 * so the record check, the score dialog and onDestroy all compare against the value stored
	 * when the screen opened.
	 */
	int bestScore;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idioms);
		getActionBar().setIcon(R.drawable.point);

		// Both extras are required: idioms must be a non-empty list for setupRound's random pick,
		// and words must be non-null because replaceAll is called on it directly; spaces are
		// stripped so each remaining character can become a letter button.
		idiomList = (ArrayList<String>) getIntent().getSerializableExtra(
				"idioms");
		inputWords = getIntent().getStringExtra("words");
		inputWords = inputWords.replaceAll(" ", "");

		SharedPreferences preferences = getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		muted = preferences.getBoolean("isMute", false);

		bestScore = preferences.getInt("idiomScore", 0);
		// 静音/非静音控制开关
		final ImageView soundButton = (ImageView) findViewById(R.id.soundbutton);
		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new state is committed at once so it survives restarts; every sound play
				// checks muted at the moment of the click.
				muted = !muted;
				SharedPreferences preferences = getSharedPreferences(
						"user_info", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("isMute", muted);
				editor.commit();
				if (muted) {
					soundButton.setImageResource(R.drawable.sound_off_btn);
				} else {
					soundButton.setImageResource(R.drawable.sound_on_btn);
				}
			}
		});
		// 初始化音量设置
		if (muted) {
			soundButton.setImageResource(R.drawable.sound_off_btn);
		} else {
			soundButton.setImageResource(R.drawable.sound_on_btn);
		}

		// The first round is built before fullIdiomList is loaded at the end of onCreate; only a
		// later hint click reads that list.
		setupRound();

		// 玩法
		TextView how = (TextView) findViewById(R.id.how);
		how.setText("玩法：把下面的字填到上面的红色空格里");

		// 小灯泡，查成语解释
		TextView hints = (TextView) findViewById(R.id.hints);
		hints.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断，是界面直接可以跳转还是进入支付界面
				boolean hasPaid = false;
				SharedPreferences preferences = getSharedPreferences(
						"user_info", Context.MODE_PRIVATE);
				hasPaid = preferences.getBoolean("paid", false);
				// Reads -1 when the key was never set; only a positive count grants a free look,
				// and each use spends one, e.g. 3 becomes 2 while hasPaid is forced true for this
				// click.
				int free = preferences.getInt("freeIdiom", -1);
				if (free > 0) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("freeIdiom", free -= 1);
					editor.commit();
					hasPaid = true;
				}
				if (hasPaid) {
					String explanation = findExplanation(currentIdiom);
					if (explanation == null) {
						Toast.makeText(PlayIdiomsActivity.this, currentIdiom,
								Toast.LENGTH_LONG).show();
					} else {
						AlertDialog alertDialog = new AlertDialog.Builder(
								PlayIdiomsActivity.this)
								.setTitle(currentIdiom)
								.setMessage(explanation)
								.setPositiveButton("知道了", null).create();
						alertDialog.show();
						// Reaches into the dialog's private fields mAlert and mMessageView to size
						// the message: over 20 characters gets 13, otherwise 17. This runs after
						// show() so the message view exists; if a field is absent the exception is
						// only printed and the default size stays.
						Field field;
						try {
							field = AlertDialog.class.getDeclaredField(
									"mAlert");
							field.setAccessible(true);
							Object obj = field.get(alertDialog);
							field = obj.getClass().getDeclaredField(
									"mMessageView");
							field.setAccessible(true);
							TextView mMessage = (TextView) field.get(obj);
							mMessage.setTextSize(explanation.length() > 20 ? 13
									: 17);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
					}
				} else {
					// 没有购买，前往购买活动
					Intent intent = new Intent(PlayIdiomsActivity.this,
							PayActivity.class);
					intent.putExtra("which", "成语");
					startActivity(intent);
				}
			}
		});

		// Each line of idioms_full.txt is read as the idiom, a space, then its explanation, as
		// findExplanation parses it.
		fullIdiomList = AppUtils.readAssetLines(this, "idioms_full.txt");
	}

	/**
	 * 从提示词中去掉当前成语的字，打乱后取前need个
	 */
	private String buildHint(String currentIncomplete, int need) {
		// Precondition: inputWords minus the idiom's characters must still hold at least need
		// characters, or substring throws.
		String hintLetters = removeCommonChars(inputWords, currentIncomplete);
		hintLetters = shuffleString(hintLetters);
		// 需要的是前面的元素
		hintLetters = hintLetters.substring(0, need);
		return hintLetters;
	}

	/**
	 * 将字符串打乱
	 */
	public static String shuffleString(String tmp) {
		char[] cArray = tmp.toCharArray();
		List<Character> charList = new ArrayList<Character>();
		for (int i = 0; i < cArray.length; i++) {
			charList.add(cArray[i]);
		}
		// Only the order changes; the result holds exactly the same characters as the input.
		Collections.shuffle(charList);
		String ret = "";
		for (int i = 0; i < charList.size(); i++) {
			ret = ret + charList.get(i);
		}
		return ret;
	}

	/**
	 * 删除两个字符串中的相同字符并返回,base是被减数(结果超减)
	 */
	private String removeCommonChars(String base, String subtractor) {
		// Inserting a dash around every character turns "天地" into "-天-地-", which splits into "",
		// "天", "地" (the trailing empty piece is dropped).
		base = base.replace("", "-");
		String[] baseArr = base.split("-");
		subtractor = subtractor.replace("", "-");
		String tmp;
		String[] subArr;
		for (int i = 0; i < baseArr.length; i++) {
			tmp = baseArr[i];
			subArr = subtractor.split("-");
			for (int j = 0; j < subArr.length; j++) {
				// A base character found anywhere in subtractor is removed everywhere in base, so
				// duplicates vanish together: base "天地天人" minus "天" gives "地人".
				if (tmp.equals(subArr[j])) {
					// 看到需要减去了吧？
					base = base.replace(tmp, "");
				}
			}
		}
		base = base.replace("-", "");
		return base;
	}

	/**
	 * 将数字转换成字符
	 */
	private String digitsToChars(String tmp) {
		char[] cArray = tmp.toCharArray();
		List<Integer> charList = new ArrayList<Integer>();
		for (int i = 0; i < cArray.length; i++) {
			// Each character must be one decimal digit used as a position in currentIdiom, e.g.
			// "20" on 山重水复 yields "水山".
			charList.add(Integer.parseInt(String.valueOf(cArray[i])));
		}
		String ret = "";
		int index;
		for (int i = 0; i < charList.size(); i++) {
			index = charList.get(i);
			ret = ret + currentIdiom.charAt(index);
		}
		return ret;
	}

	private void setupRound() {
		// 该轮将从idiomList里随机选出的成语
		Random random = new Random();

		// 成语索引
		int randomIndex = random.nextInt(idiomList.size());
		currentIdiom = idiomList.get(randomIndex);
		// 该成语的字数，如山重水复
		int len = currentIdiom.length();
		// 可见的个数
		int realVisibility = random.nextInt(len);
		// nextInt(len) keeps the visible count in 0..len-1, so at least one cell is blank and
		// emptySlots.get(0) below has an element; the first round forces exactly one blank. Hidden
		// plus filler always totals 24 for the 3×8 grid: four characters with 1 visible gives 3
		// hidden and 21 filler.
		if (firstRound) {
			realVisibility = len - 1;
			firstRound = false;
		}
		// 隐藏的个数
		int realHidden = len - realVisibility;
		// 需要的打动提示个数
		int realHints = 24 - realHidden;
		// 所有符合该循环的字母
		String allHints = buildHint(currentIdiom, realHints);

		// 构造所有index字符串
		String allIndex = "";
		// Builds the position digits, e.g. "0123", then shuffles them; the first realVisibility
		// digits are shown and the rest hidden, and single-digit positions let contains() below
		// test each cell.
		for (int i = 0; i < len; i++) {
			allIndex += i;
		}
		allIndex = shuffleString(allIndex);

		// 成语--显示索引，如(0123)
		String indexToShow = allIndex.substring(0, realVisibility);

		// 成语--隐藏索引，如(45)
		String indexToHide = allIndex.substring(realVisibility);

		// 成语--隐藏真实字，如('浪','子')
		String charToHide = digitsToChars(indexToHide);

		// 最后送去所有展示的字母
		shuffledLetters = (allHints + charToHide);
		// 打乱
		shuffledLetters = shuffleString(shuffledLetters);

		// 蓝色按钮开始坐标
		startIndex = (9 - len) / 2;
		// 蓝色按钮结束坐标
		endIndex = startIndex + len - 1;

		// 第一个表格
		TableLayout tableLayout1 = (TableLayout) findViewById(R.id.tablelayout1);
		// Clears the previous round's row; startIndex centres the idiom in nine cells, so length 4
		// uses cells 2..5 and length 7 uses 1..7.
		tableLayout1.removeAllViewsInLayout();
		TableRow.LayoutParams lp = new TableRow.LayoutParams(0,
				TableRow.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.setMargins(2, 2, 2, 2);
		final TableRow tab1 = new TableRow(this);
		Button comp;
		for (int i = 0; i < 9; i++) {
			comp = new Button(this);

			comp.setPadding(1, 1, 1, 1);
			// Cell ids are the plain positions 0..8, which the letter handler and the answer check
			// look up with findViewById(i).
			comp.setId(i);
			if (i < startIndex || i > endIndex) {
				comp.setBackgroundColor(Color.parseColor("#DCDCDC"));
			} else {
				// 展示的
				if (indexToShow.contains(String.valueOf(i - startIndex))) {
					comp.setText(String.valueOf(currentIdiom.charAt(i
							- startIndex)));
					comp.setTextColor(Color.parseColor("#4169E1"));
				} else {
					// Hidden positions are appended in ascending cell order, so blanks are filled
					// left to right and the head of emptySlots is the current target.
					emptySlots.add(i);
				}
				comp.setBackgroundColor(Color.parseColor("#F4A460"));
			}

			tab1.addView(comp, lp);
		}
		tableLayout1.addView(tab1);

		// 第一个空设置为红色
		Button first = (Button) findViewById(emptySlots.get(0));
		first.setBackgroundColor(Color.parseColor("#CD5C5C"));

		// 第二个表格
		TableLayout tableLayout2 = (TableLayout) findViewById(R.id.tablelayout2);
		TableRow tab2 = new TableRow(this);
		tableLayout2.removeAllViewsInLayout();
		Button tmp;
		for (int i = 0; i < 3; i++) {
			tab2 = new TableRow(this);
			for (int j = 0; j < 8; j++) {
				tmp = new Button(this);
				// Letter button (i, j) takes character i*8+j of shuffledLetters, which holds
				// exactly 24 characters.
				String txt = String.valueOf(shuffledLetters.charAt(i * 8 + j));
				tmp.setText(txt);
				tmp.setPadding(1, 1, 1, 1);
				tmp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Button thisButton = (Button) v;
						String txtToFill = (String) thisButton.getText();
						// With more than one blank left, the head slot is filled, the red marker
						// moves to the next blank and the used letter is hidden so it cannot be
						// reused; with no blank left, as during the score animation, a click does
						// nothing.
						if (emptySlots.size() > 1) {
							Button nowPos = (Button) findViewById(emptySlots
									.get(0));
							nowPos.setText(txtToFill);
							nowPos.setBackgroundColor(Color.parseColor("#F4A460"));

							Button nextPos = (Button) findViewById(emptySlots
									.get(1));
							nextPos.setBackgroundColor(Color.parseColor("#CD5C5C"));
							// 移除这第一个位置
							emptySlots.remove(0);
							thisButton.setVisibility(View.INVISIBLE);
							if (!muted) {
								MediaPlayer mp = MediaPlayer.create(
										PlayIdiomsActivity.this,
										R.raw.btn_click);
								mp.start();
								mp.setOnCompletionListener(completionListener);
							}
						} else if (emptySlots.size() == 1) {
							Button nowPos = (Button) findViewById(emptySlots
									.get(0));
							nowPos.setText(txtToFill);
							nowPos.setBackgroundColor(Color.parseColor("#F4A460"));
							emptySlots.remove(0);
							thisButton.setVisibility(View.INVISIBLE);

							// 此时全答完了，进入判断过程
							String totalIdiom = "";
							Button tmp;
							// Reads the idiom's cells in order; the answer is accepted if it
							// equals this round's idiom or any idiom in idiomList, since another
							// arrangement may also be a valid idiom.
							for (int i = 0; i < 9; i++) {
								if (i < startIndex || i > endIndex) {
									continue;
								}
								tmp = (Button) findViewById(i);
								totalIdiom += tmp.getText();
							}

							// 如果答案正确
							if (totalIdiom.equals(currentIdiom)
									|| idiomList.contains(totalIdiom)) {
								if (!muted) {
									MediaPlayer mp = MediaPlayer.create(
											PlayIdiomsActivity.this,
											R.raw.great);
									mp.start();
									mp.setOnCompletionListener(completionListener);
								}
								correctCount++;
								TextView yesCount = (TextView) findViewById(R.id.yescount);
								yesCount.setText(String.valueOf(correctCount));
								// The animation's end starts the next round, so new cells appear
								// two seconds after the check.
								animateScoreUpdate(tab1, yesCount);

								// 如果超过历史纪录，庆祝
								if ((correctCount - wrongCount) > bestScore
										&& !newRecordShown) {
									// 历史成绩为0时不提示
									if (bestScore != 0) {
										Toast.makeText(
												PlayIdiomsActivity.this,
												"恭喜！您的成语填一填成绩创出历史新高。",
												Toast.LENGTH_SHORT).show();
									}
									// newRecordShown is never reset, so the record toast appears
									// at most once per activity instance.
									newRecordShown = true;
								}
							} else {
								if (!muted) {
									MediaPlayer mp = MediaPlayer.create(
											PlayIdiomsActivity.this,
											R.raw.recycle);
									mp.start();
									mp.setOnCompletionListener(completionListener);
								}
								wrongCount++;
								TextView noCount = (TextView) findViewById(R.id.nocount);
								noCount.setText(String.valueOf(wrongCount));
								// A wrong answer also advances to a new idiom once the animation
								// ends.
								animateScoreUpdate(tab1, noCount);
							}
						}
					}
				});
				tab2.addView(tmp, lp);
			}
			tableLayout2.addView(tab2);
		}
	}

	private void animateScoreUpdate(TableRow tableRow, TextView scoreView) {
		// 分数变换动画
		ObjectAnimator backgroundColor = ObjectAnimator.ofInt(tableRow,
				"backgroundColor", 0xFFF10F0F, 0xFF0F94F1, 0xFFEAF804,
				0xFFF92A0F);
		// ArgbEvaluator blends each colour channel; plain int interpolation would pass through
		// unrelated colours.
		backgroundColor.setEvaluator(new ArgbEvaluator());
		// 动画变大再变小
		ObjectAnimator bigSmall = ObjectAnimator.ofFloat(scoreView, "scaleY",
				1f, 2f, 1f);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(backgroundColor).with(bigSmall);
		animatorSet.setDuration(2000);
		animatorSet.start();

		// Although attached after start(), the listener still receives onAnimationEnd, which
		// rebuilds both tables through setupRound.
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				setupRound();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.playidioms, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.score) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("成语填一填");
			// Shows the best score loaded in onCreate, not the current session's net score.
			alertDialog.setMessage("您的历史最好成绩：" + String.valueOf(bestScore));
			alertDialog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 将分数保存下来
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Net score, e.g. 7 correct and 2 wrong gives 5, is written only when it beats the best
		// loaded at start.
		int myScore = correctCount - wrongCount;
		SharedPreferences preferences = PlayIdiomsActivity.this
				.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (myScore > bestScore) {
			editor.putInt("idiomScore", myScore);
		}
		// Resetting paid on every destroy means the flag unlocks hints only until this screen
		// closes; the free counter is left as is.
		editor.putBoolean("paid", false);
		editor.commit();
	}

	boolean muted = false;
	/**
	 * Shared by every player created for clicks and results, so each one releases itself when its
	 * sound finishes; any exception from release is ignored.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != null) {
				try {
					mp.release();
				} catch (Exception e) {
				}
			}
		}
	};

	private String findExplanation(String idiom) {
		if (fullIdiomList == null) {
			return null;
		}
		String readLine = null;
		String ret = null;
		for (int i = 0; i < fullIdiomList.size(); i++) {
			readLine = fullIdiomList.get(i);
			// Takes the first line whose trimmed text starts with the idiom and a space, and keeps
			// the rest from that space on, e.g. "山重水复 比喻…" yields " 比喻…". With no match, or a null
			// list, it returns null and the hint handler shows only the idiom in a toast.
			if (readLine != null && readLine.trim().startsWith(idiom + " ")) {
				ret = readLine.trim();
				ret = ret.substring(ret.indexOf(" "));
				break;
			}
		}
		return ret;
	}
}
