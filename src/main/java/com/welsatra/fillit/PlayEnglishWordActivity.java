/*
 * Runs a word-fill puzzle: onCreate reads the level from the launching intent, picks that level's
 * slot count and definition file, loads the word lists from assets and starts the first round.
 * Each round picks a random word, hides some of its letters, centres it in a row of slot buttons
 * and fills a 3×8 keyboard with the hidden letters plus distractor letters. Key taps fill the
 * slots left to right through the shared emptySlots list, and the last tap scores the typed word
 * against the current word and the ten word lists. The score animation's end listener starts the
 * next round, and onDestroy stores correctCount minus wrongCount when it beats the stored best;
 * the mute flag, free hint count and best score all live in the "user_info" preferences.
 */
package com.welsatra.fillit;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.ViewGroup;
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

public class PlayEnglishWordActivity extends Activity {
	// 当前待实现的单词
	String currentWord;
	// 当前单词添乱后顺序打乱的字母，用来显示到键盘上
	String scrambledWord;
	// 当前等级所用的待显示词汇表
	ArrayList<String> currentWordList = new ArrayList<String>();
	// 字母表，用来添乱
	String alphabet = null;

	// 单词显示区预留的槽位个数，由不同难度等级决定
	int slotCount;
	// 本次要显示的单词在预留槽位里，开始的序号
	int blankStart;
	// 本次要显示的单词在预留槽位里，结束的序号
	int blankEnd;
	// 显示区中尚待输入字母的槽位序号
	ArrayList<Integer> emptySlots = new ArrayList<Integer>();

	// 当前等级
	String level;
	// 答对个数
	int correctCount = 0;
	// 答错个数
	int wrongCount = 0;
	// 历史最好成绩
	int bestScore;

	// 3000个常用词，用来判断填出的单词是否有效
	ArrayList<String> allWords = new ArrayList<String>();
	// 小学词汇
	ArrayList<String> primaryWords = new ArrayList<String>();
	// 初中词汇
	ArrayList<String> secondaryWords = new ArrayList<String>();
	// 高中词汇
	ArrayList<String> highSchoolWords = new ArrayList<String>();
	// 大学四级词汇
	ArrayList<String> level4Words = new ArrayList<String>();
	// 大学六级词汇
	ArrayList<String> level6Words = new ArrayList<String>();
	// 研究生词汇
	ArrayList<String> graduateWords = new ArrayList<String>();
	// 雅思词汇
	ArrayList<String> ieltsWords = new ArrayList<String>();
	// 托福词汇
	ArrayList<String> toeflWords = new ArrayList<String>();
	// GRE词汇
	ArrayList<String> greWords = new ArrayList<String>();

	// 用户点击提示按钮时，要显示本单词的中文词义
	ArrayList<String> fullWordList = new ArrayList<String>();
	// 当前词义的文件，文件名
	String wordFileName;

	// 本次测验的第一个词只留一个空位
	boolean firstRound = true;

	// 记录是否显示了“创出历史新高”的提示信息，本次成绩只显示一次
	boolean recordShown = false;
	
	// 声音播放完成后释放MediaPlayer
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
	    // Each MediaPlayer created for a sound registers this listener, so it is released once
	    // playback ends; any exception from release is swallowed.
	    public void onCompletion(MediaPlayer mp) {
	        if (mp != null) {
	            try {
	                mp.release();
	            } catch (Exception e) {
	            }
	        }
	    }
	};
	// 是否静音
	boolean muted = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idioms);

		getActionBar().setIcon(R.drawable.point); // 设置ActionBar的图标
		// Both switches below key on this string, so it must match one of their case labels for
		// slotCount, wordFileName and currentWordList to be set.
		level = getIntent().getStringExtra("which");
		setTitle("单词填一填：" + level);

		// Both cases are included, so distractors can be either case, and removal of the word's
		// letters is case-sensitive.
		alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// 读取静音设置和以前已创的最佳成绩，不分等级，都记录为“最高成绩”
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		muted = sp.getBoolean("isMute", false);
		bestScore = sp.getInt("englishScore", 0);
		final ImageView soundButton = (ImageView)findViewById(R.id.soundbutton);
		soundButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The toggle is committed at once so it survives a restart, and the icon is
				// switched to match the new state.
				muted = !muted;
				SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isMute", muted);
		        editor.commit();
				if (muted){
					soundButton.setImageResource(R.drawable.sound_off_btn);
				}else{
					soundButton.setImageResource(R.drawable.sound_on_btn);
				}
			}
		});
		// The initial icon reflects the mute state read from preferences above.
		if (muted){
			soundButton.setImageResource(R.drawable.sound_off_btn);
		}else{
			soundButton.setImageResource(R.drawable.sound_on_btn);
		}

		final TextView how = (TextView) findViewById(R.id.how);
		how.setText("玩法：把下面的字母填到上面的红色空格里。红色的l是大写的i，黑色的l是小写的L");

		final TextView hints = (TextView) findViewById(R.id.hints);
		hints.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 检查用户是否已付费；如有赠送的免费次数，则扣除一次并允许查看词义
				SharedPreferences sp = PlayEnglishWordActivity.this
						.getSharedPreferences("user_info", MODE_PRIVATE);

				boolean hasPaid = sp.getBoolean("paid", false);

				// The default of -1 means no free uses. While the count is positive, each tap
				// spends one use (3 becomes 2) and shows the definition even when unpaid; a paid
				// user also spends a free use if any remain.
				int freeEnglish = sp.getInt("freeEnglish", -1);
				if (freeEnglish > 0) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("freeEnglish", freeEnglish - 1);
					editor.commit();

					hasPaid = true;
				}

				if (hasPaid) {
					// When no line in the definition file starts with the word, a toast shows only
					// the word.
					String def = findDefinition(currentWord);

					if (def == null) {
						Toast.makeText(PlayEnglishWordActivity.this,
								currentWord, Toast.LENGTH_LONG).show();
					} else {
						AlertDialog alertDialog = new AlertDialog.Builder(
								PlayEnglishWordActivity.this)
								.setTitle(currentWord)
								.setMessage(def)
								.setPositiveButton("知道了", null).create();
						alertDialog.show();

						// 以下这段代码仅仅用于修改对话框里信息文本的字号,要达到效果需要使用反射
						try {
							// Reflection reaches AlertDialog's private mAlert and then its
							// mMessageView, which needs the dialog to be shown first. Definitions
							// longer than 20 characters get size 13, others 17; if a field is
							// missing or inaccessible, the trace is printed and the default size
							// stays.
							Field field = AlertDialog.class
									.getDeclaredField("mAlert");
							field.setAccessible(true);
							Object obj = field.get(alertDialog);
							field = obj.getClass()
									.getDeclaredField("mMessageView");
							field.setAccessible(true);
							TextView txt = (TextView) field.get(obj);
							// 设置对话框信息文本的字号
							txt.setTextSize(def.length() > 20 ? 13 : 17);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
					}
				} else {
					// With neither a paid flag nor free uses left, the payment screen opens with
					// "which" set to "单词".
					Intent j = new Intent(PlayEnglishWordActivity.this,
							PayActivity.class);
					j.putExtra("which", "单词");
					startActivity(j);
				}
			}
		});

		// 设置预留的显示槽位
		switch (level) {
		case "小学":
			// Each level's slot count here equals the limit argument passed when that level's list
			// is read below, for example 11 for 小学 and 17 for 雅思.
			slotCount = 11;
			wordFileName = "english_primary_full.txt";
			break;
		case "初中":
			slotCount = 14;
			wordFileName = "english_secondary_full.txt";
			break;
		case "高中":
			slotCount = 16;
			wordFileName = "english_highschool_full.txt";
			break;
		case "大学四级":
			slotCount = 14;
			wordFileName = "english_level4_full.txt";
			break;
		case "大学六级":
			slotCount = 15;
			wordFileName = "english_level6_full.txt";
			break;
		case "考研":
			slotCount = 16;
			wordFileName = "english_graduate_full.txt";
			break;
		case "雅思":
			slotCount = 17;
			wordFileName = "english_ielts_full.txt";
			break;
		case "托福":
			slotCount = 14;
			wordFileName = "english_toefl_full.txt";
			break;
		case "GRE":
			slotCount = 16;
			wordFileName = "english_gre_full.txt";
			break;
		}

		// 初始化各等级所有单词，用来判断填出的单词是否有效
		allWords = AppUtils.readAssetLinesMaxLength(PlayEnglishWordActivity.this,"english_3000.txt", 14);
		primaryWords = AppUtils.readAssetLinesMaxLength(PlayEnglishWordActivity.this,"english_primary.txt", 11);
		secondaryWords = AppUtils.readAssetLinesMaxLength(PlayEnglishWordActivity.this,"english_secondary.txt", 14);
		highSchoolWords = AppUtils.readAssetLinesMaxLength(PlayEnglishWordActivity.this,"english_highschool.txt", 16);
		level4Words = AppUtils.readAssetLinesMaxLength(PlayEnglishWordActivity.this,"english_level4.txt", 14);
		level6Words = AppUtils.readAssetLinesMaxLength(PlayEnglishWordActivity.this,"english_level6.txt", 15);
		graduateWords = AppUtils.readAssetLinesMaxLength(PlayEnglishWordActivity.this,"english_graduate.txt", 16);
		ieltsWords = AppUtils.readAssetLinesMaxLength(PlayEnglishWordActivity.this,"english_ielts.txt", 17);
		toeflWords = AppUtils.readAssetLinesMaxLength(PlayEnglishWordActivity.this,"english_toefl.txt", 14);
		greWords = AppUtils.readAssetLinesMaxLength(PlayEnglishWordActivity.this,"english_gre.txt", 16);

		// 读入对应词义文件内容
		fullWordList = AppUtils.readAssetLines(PlayEnglishWordActivity.this,wordFileName);

		// 确定当前等级所要用的待显示词汇表
		switch (level) {
		case "小学":
			// currentWordList refers to the same list object as the level's list rather than a
			// copy.
			currentWordList = primaryWords;
			break;
		case "初中":
			currentWordList = secondaryWords;
			break;
		case "高中":
			currentWordList = highSchoolWords;
			break;
		case "大学四级":
			currentWordList = level4Words;
			break;
		case "大学六级":
			currentWordList = level6Words;
			break;
		case "考研":
			currentWordList = graduateWords;
			break;
		case "雅思":
			currentWordList = ieltsWords;
			break;
		case "托福":
			currentWordList = toeflWords;
			break;
		case "GRE":
			currentWordList = greWords;
			break;
		}

		startRound();
	}

	// 返回给定单词的中文词义
	private String findDefinition(String word) {
		// Scans linearly and returns the first line whose trimmed text starts with the word plus a
		// space. The result runs from that first space, so it keeps the leading space: "apple n.
		// fruit" gives " n. fruit". Null is returned when nothing matches.
		if (null == fullWordList)
			return null;
		String returnValue = null;
		for (int i = 0; i < fullWordList.size(); i++) {
			String cline = fullWordList.get(i);
			if (cline != null && cline.trim().startsWith(word + " ")) {
				cline = cline.trim();
				returnValue = cline.substring(cline.indexOf(" "));
				break;
			}
		}
		return returnValue;
	}

	// 根据当前单词添乱，返回指定个数的不在单词中的字母
	private String makeDistractors(String word, int leftCount) {
		// The word's letters are removed from the 52-letter alphabet before shuffling, so no
		// distractor duplicates a letter of the word; "apple" leaves 48 letters. leftCount must
		// not exceed that remainder.
		String dummy = shuffle(removeChars(alphabet, word));
		return dummy.substring(0, leftCount);
	}

	// 返回一个字符串中字符的随机排列
	public static String shuffle(String input) {
		// Collections.shuffle uses its default randomness; an empty input returns an empty string.
		char[] temps = input.toCharArray();
		List<Character> cs = new ArrayList<Character>();
		for (int i = 0; i < temps.length; i++) {
			cs.add(temps[i]);
		}
		Collections.shuffle(cs);
		String shuffleStr = "";
		for (int i = 0; i < cs.size(); i++) {
			shuffleStr += cs.get(i);
		}

		return shuffleStr;
	}

	// 返回删除一个字符串中包含另一个字符串中所有字符后的结果
	private String removeChars(String allChars, String removedChars) {
		// replace("", "-") puts a dash around every character, so "abcd" becomes "-a-b-c-d-".
		// Every character also found in removedChars is then deleted from that dashed string, and
		// the dashes are stripped. Removing "bd" gives "-a--c--" and then "ac". The empty strings
		// produced by split only replace "" with "", which changes nothing.
		String returnValue = allChars.replace("", "-");
		String[] ca = returnValue.split("-");
		String[] cb = removedChars.replace("", "-").split("-");
		for (int i = 0; i < ca.length; i++) {
			for (int j = 0; j < cb.length; j++) {
				if (ca[i].equals(cb[j])) {
					returnValue = returnValue.replace(ca[i], "");
				}
			}
		}

		returnValue = returnValue.replace("-", "");
		return returnValue;
	}

	// 将索引位置数组转化成字母数组
	private String indicesToChars(List<Integer> indices) {
		// Characters are appended in list order, not in word order, so the result follows the
		// shuffled index order.
		String result = "";
		for (int i = 0; i < indices.size(); i++) {
			result += currentWord.charAt(indices.get(i));
		}
		return result;
	}

	/**
	 * The number of blanks is wordLength minus displayLetterCount. For 小学 and 初中 it is always 1.
	 * For 高中 a random count from 0 to wordLength-1 is raised to at least wordLength-2, giving 1 or
	 * 2 blanks; other levels are raised to at least wordLength-3, giving 1 to 3. An 8-letter GRE
	 * word that draws 2 is raised to 5, so 3 letters are blank. At least one blank always remains.
	 */
	private void startRound() {
		// 抽选当前要做的单词
		Random random = new Random();
		// currentWordList must not be empty, because nextInt needs a positive bound.
		int pos = random.nextInt(currentWordList.size());
		currentWord = currentWordList.get(pos);

		// 确定当前单词的字母和字符长度，以及个数
		int wordLength = currentWord.length();

		// 确定在该单词的多少个字母显示出来(pos是从0开始算)，根据等级不同，填写的空格数不同
		int displayLetterCount = random.nextInt(wordLength);
		// 小学与初中，都只填写一个字母，所以显示（长度-1）位
		if (level.equals("小学") || level.equals("初中")) {
			// 小学、初中添空最少，高中其次，其余等级最多
			displayLetterCount = wordLength - 1;			
		} else if (level.equals("高中")) {
			// 高中每次最多填空两位，所以最少显示（长度-2）位
			if (displayLetterCount < wordLength - 2)
				displayLetterCount = wordLength - 2;
		} else {
			// 高中以上，每次最多填空三位，即最少显示（长度-3）位
			if (displayLetterCount < wordLength - 3)
				displayLetterCount = wordLength - 3;
		}

		// 如果是本次测验第一个词，则只留1个空位
		if (firstRound) {
			// The first word after the activity opens gets one blank at any level; clearing the
			// flag limits this to that word only.
			displayLetterCount = wordLength - 1;
			firstRound = false;
		}

		// 当前词要用到的添乱字母
		String distractors = makeDistractors(currentWord, 24
				- (wordLength - displayLetterCount));

		// The first displayLetterCount shuffled positions are shown and the remaining ones are
		// blanks. For "apple" shuffled to [3,0,4,1,2] with 3 shown, positions 1 and 2 are blank,
		// and their letters "pp" join 22 distractors so the keyboard gets exactly 24 letters.
		final List<Integer> shuffledIndexes = new ArrayList<Integer>(); // 存储从0到（单词长度-1）的随机序列
		final List<Integer> shownIndexes = new ArrayList<Integer>(); // 存储序列的前N个元素，即要显示的N个字母

		// 初始化一个从0到（单词长度-1）的序列
		for (int i = 0; i < wordLength; i++) {
			shuffledIndexes.add(i);
		}
		// 随机打乱列表中元素顺序
		Collections.shuffle(shuffledIndexes);
		// 提取出序列，前N个用来显示，后面的为空位
		shownIndexes.addAll(shuffledIndexes.subList(0, displayLetterCount));

		// 对剩余能用来显示的词语字母，随机分散到所有字母显示到键盘上
		scrambledWord = shuffle(distractors
				+ indicesToChars(shuffledIndexes.subList(displayLetterCount,
						shuffledIndexes.size())));

		// 计算当前单词在显示槽位中居中显示，需要跳过多少个空白槽位
		blankStart = (slotCount - wordLength) / 2;
		// Integer division centres the word, with any odd leftover slot on the right: slotCount 11
		// and "apple" give blankStart 3 and blankEnd 7. The word must not be longer than
		// slotCount.
		blankEnd = blankStart + wordLength - 1;

		final TableLayout tableLayout = (TableLayout) findViewById(R.id.tablelayout1);
		// This clears the previous round's slot row before the new one is built.
		tableLayout.removeAllViewsInLayout();
		final TableRow.LayoutParams param1 = new TableRow.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT);
		param1.weight = 1;
		param1.gravity = Gravity.CENTER_VERTICAL;
		param1.setMargins(2, 2, 2, 2);

		final TableRow slotRow = new TableRow(PlayEnglishWordActivity.this);
		// 先放置空白的槽位
		for (int i = 0; i < slotCount; i++) {
			Button slot = new Button(PlayEnglishWordActivity.this);
			slot.setPadding(1, 1, 1, 1);
			// Slot ids are their indexes 0 to slotCount-1, which is how findViewById(i) finds
			// slots later in the key handlers.
			slot.setId(i);

			if (i >= blankStart && i <= blankEnd) {
				// Blank slots are added in ascending order, so taps fill them from left to right.
				// emptySlots is empty when a round starts, because the final tap of the previous
				// round removed its last entry.
				if (shownIndexes.contains(i - blankStart)) {
					slot.setText(String.valueOf(currentWord.charAt(i
							- blankStart)));
					slot.setTextColor(Color.parseColor("#4169E1"));
				} else {
					emptySlots.add(i);
				}
				slot.setBackgroundColor(Color.parseColor("#F4A460"));
			} else {
				slot.setBackgroundColor(Color.parseColor("#DCDCDC"));
			}

			slotRow.addView(slot, param1);
		}
		tableLayout.addView(slotRow);

		// 将第一个要输入的槽位突出显示
		final Button firstEmptySlot = (Button) findViewById(emptySlots.get(0));
		// emptySlots is never empty here, because every level leaves at least one blank.
		firstEmptySlot.setBackgroundColor(Color.parseColor("#CD5C5C"));

		// 将打乱后的字符分散到键盘上
		final TableLayout tableLayout2 = (TableLayout) findViewById(R.id.tablelayout2);
		tableLayout2.removeAllViewsInLayout();

		// 初始化所有要用到的字母键盘
		for (int i = 0; i < 3; i++) {
			TableRow keyRow = new TableRow(PlayEnglishWordActivity.this);
			for (int j = 0; j < 8; j++) {
				final Button key = new Button(PlayEnglishWordActivity.this);
				// scrambledWord holds exactly 24 characters, one for each key at index i*8+j.
				key.setText(String.valueOf(scrambledWord.charAt(i * 8 + j)));
				key.setPadding(1, 1, 1, 1);

				if (key.getText().equals("I")) {
					key.setTextColor(Color.RED);
				}

				key.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String fill = (String) ((Button) v).getText();

						// With more than one blank left, the tapped letter fills the first blank,
						// the next blank gets the highlight and the key is hidden. INVISIBLE keeps
						// the key's space, so the keyboard layout does not shift.
						if (emptySlots.size() > 1) {
							Button emptySlot0 = (Button) findViewById(emptySlots.get(0));
							emptySlot0.setText(fill);
							emptySlot0.setBackgroundColor(Color.parseColor("#F4A460"));

							Button emptySlot1 = (Button) findViewById(emptySlots.get(1));
							emptySlot1.setBackgroundColor(Color.parseColor("#CD5C5C"));

							// 将已填写的槽位从待填列表里删除
							emptySlots.remove(0);

							// 将当前点击过的字母按钮隐藏
							key.setVisibility(View.INVISIBLE);
							if (!muted){
								MediaPlayer mp = MediaPlayer.create(PlayEnglishWordActivity.this, R.raw.btn_click);
								mp.start();
								mp.setOnCompletionListener(completionListener);
							}
						} else if (emptySlots.size() == 1) {
							// This fills the last blank. After it, emptySlots is empty, so further
							// taps match neither branch until the next round rebuilds the keys.
							Button emptySlot0 = (Button) findViewById(emptySlots.get(0));
							emptySlot0.setText(fill);
							emptySlot0.setBackgroundColor(Color.parseColor("#F4A460"));

							emptySlots.remove(0);
							key.setVisibility(View.INVISIBLE);

							// 按照槽位顺序依次提取所有填写的字母，形成单词
							String typedWord = "";
							// The word is read back from slots blankStart to blankEnd. It counts
							// as correct if it equals the current word or appears in any of the
							// ten lists, so "bat" typed into "_at" (meant as "cat") scores if a
							// list holds "bat". The comparison is case-sensitive.
							for (int i = 0; i < slotCount; i++) {
								if (i >= blankStart && i <= blankEnd) {
									Button t = (Button) findViewById(i);
									typedWord += t.getText();
								}
							}

							// 与当前单词对比，或在词汇表中，就将答对数加一，否则答错数加一
							if (typedWord.equals(currentWord)
									|| allWords.contains(typedWord)
									|| primaryWords.contains(typedWord)
									|| secondaryWords.contains(typedWord)
									|| highSchoolWords.contains(typedWord)
									|| level4Words.contains(typedWord)
									|| level6Words.contains(typedWord)
									|| graduateWords.contains(typedWord)
									|| ieltsWords.contains(typedWord)
									|| toeflWords.contains(typedWord)
									|| greWords.contains(typedWord)) {

								if (!muted){
									MediaPlayer mp = MediaPlayer.create(PlayEnglishWordActivity.this, R.raw.great);
									mp.start();
									mp.setOnCompletionListener(completionListener);
								}
								
								// A correct answer updates the count and flashes the row, and the
								// animation's end then starts the next round.
								correctCount++;
								// 更新显示的文本框
								TextView yes = (TextView) findViewById(R.id.yescount);
								yes.setText(String.valueOf(correctCount));

								// 突出闪烁当前行的背景
								animateScore(slotRow, yes);

								// 当前成绩与最高成绩比较，仅在首次创出新高时提示
								if (correctCount - wrongCount > bestScore) {
									// bestScore stays at its value from onCreate for the whole
									// session, so the toast appears at most once, when the net
									// score first passes it. With a stored best of 0 no toast is
									// shown, but the flag is still set.
									if (!recordShown) {
										if (bestScore != 0)
											Toast.makeText(PlayEnglishWordActivity.this, "恭喜！您的单词填一填成绩创出历史新高。", Toast.LENGTH_SHORT).show();
										recordShown = true;
									}
								}
							} else {								
								if (!muted){
									MediaPlayer mp = MediaPlayer.create(PlayEnglishWordActivity.this, R.raw.recycle);
									mp.start();
									mp.setOnCompletionListener(completionListener);
								}
								
								// A wrong answer also moves on to the next round through the same
								// animation.
								wrongCount++;
								// 更新显示的文本框
								TextView not = (TextView) findViewById(R.id.nocount);
								not.setText(String.valueOf(wrongCount));
								// 突出闪烁当前行的背景
								animateScore(slotRow, not);
							}
						}
					}
				});
				keyRow.addView(key, param1);
			}
			tableLayout2.addView(keyRow);
		}
	}
	
	// 完成后要重画的Table、要突出显示的TextView（得分）
	private void animateScore(TableRow tableRow, TextView text) {
		// ArgbEvaluator blends the four colours channel by channel instead of as plain integers.
		// The score text swells vertically to twice its height and back during the same 2000 ms.
		ObjectAnimator colorAnim = ObjectAnimator.ofInt(tableRow,"backgroundColor", 0xfff10f0f, 0xff0f94f1, 0xffeaf804, 0xfff92a0f);
		colorAnim.setEvaluator(new ArgbEvaluator());
		ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(text, "scaleY",
				1.0f, 2.0f, 1.0f);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(colorAnim).with(scaleAnim);
		animatorSet.setDuration(2000);
		animatorSet.start();
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// 每问完一道题目，开始进入下一轮
				try {
					// The next round is built only after the animation ends. Any exception from
					// startRound is shown in a dialog titled with the current word instead of
					// ending the activity.
					startRound();
				} catch (Exception e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PlayEnglishWordActivity.this);
					builder.setTitle("出错啦: " + currentWord);
					builder.setMessage(e.toString());
					builder.show();
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}

	// ==================以下是和ActionBar功能相关的实现======================//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.playidioms, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// 点击得分菜单项，弹出最高得分
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// This shows the best score read at startup; the current session counts only after
		// onDestroy saves it.
		if (id == R.id.score) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PlayEnglishWordActivity.this);
			builder.setTitle("单词填一填");
			builder.setMessage("您的历史最好成绩：" + String.valueOf(bestScore));
			builder.setPositiveButton("知道了",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
		}
		return super.onOptionsItemSelected(item);
	}

	// ==================以上是和ActionBar功能相关的实现======================//

	@Override
	// 离开页面时，如果本次测验有进步，保存最新成绩
	protected void onDestroy() {
		super.onDestroy();

		// The net score can be negative, and it is saved only when it beats the stored best,
		// whatever level was played.
		int nowScore = correctCount - wrongCount;
		if (nowScore > bestScore) {
			SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("englishScore", nowScore);
			editor.commit();
		}
	}

}
