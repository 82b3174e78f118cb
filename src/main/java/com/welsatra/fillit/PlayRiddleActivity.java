/*
 * Runs a timed riddle game in which the player fills the blank cells of an eleven-cell answer row
 * by tapping characters from a 24-button grid. The grid mixes the answer's characters with
 * distractors taken from other answers of the same riddle type. Riddles are parsed from per-type
 * asset files into the shared riddles list and answerCache: the first type is loaded synchronously
 * and the rest on a background thread. showRiddle builds both grids and starts a one-second
 * Handler tick. Filling the last blank, or the tick reaching zero, calls checkAnswer, which scores
 * into the "user_info" SharedPreferences and starts playResultAnimation, whose end calls
 * showRiddle again.
 */
package com.welsatra.fillit;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayRiddleActivity extends Activity{
	/**
	 * Holds every loaded riddle. The background loader appends to it while the UI thread reads it,
	 * hence the synchronized wrapper. The whole list is replaced when the selected types change.
	 */
	List<Riddle> riddles = Collections.synchronizedList(new ArrayList<Riddle>());
	String note = null;
	/**
	 * The 24 characters laid out on the candidate grid, in shuffled order. They are kept across
	 * retries of one riddle, so a retry shows the same set.
	 */
	String candidates;
	/**
	 * First and last cell index of the answer inside the 11-cell row, centred. For example, a
	 * 4-character answer gives (11 - 4) / 2 = 3, so it spans cells 3 to 6.
	 */
	int startIndex;
	int endIndex;
	Riddle currentRiddle;
	int cellCount = 11;
	TextView howText, conundrumText, timerText;
	String filled = "";
	/**
	 * Attempts left on the current riddle. It equals maxChances only when a new riddle is to be
	 * drawn, which is the test showRiddle uses to decide between a new riddle and a retry.
	 */
	int chances;
	int maxChances;
	/**
	 * Offsets within the answer, not cell ids, of punctuation that is shown pre-filled instead of
	 * left blank.
	 */
	List<Integer> fixedPositions;
	/**
	 * Row of answer cells. Its buttons carry ids 0 to 10, which the fill and check code looks up
	 * with findViewById.
	 */
	TableRow answerRow;
	private IWXAPI wxApi;
	//当前谜语是否已提交答案；全部谜语类型是否已加载
	boolean answered = false, allLoaded = false;

	/**
	 * Seconds left on the clock. It starts at 31 so the first tick, one second later, shows 30.
	 */
	private int time = 31;
	/**
	 * Set by onPause so that a tick still arriving does not schedule another one.
	 */
	boolean paused = false;
	private static final int msgKey1 = 1;
	
	/**
	 * Each tick decrements the counter, refreshes the label and reposts itself one second later
	 * while time remains and the activity is not paused. From 9 down to 1 it also plays a warning
	 * sound unless muted. At zero, if nothing was submitted yet, it marks the riddle answered and
	 * checks the row as a timeout. The answered flag stops the last-blank click from checking the
	 * same riddle a second time.
	 */
	private Handler.Callback timerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == msgKey1 && isTimeLimited) {
				time--;
				timerText.setText(time + "");
				timerText.setBackgroundResource(R.drawable.timelimit_on_bg);
				if (time > 0 && !paused) {
					Message message = timerHandler.obtainMessage(msgKey1);
					timerHandler.sendMessageDelayed(message, 1000);
					if (time < 10 && !isMute) {
						MediaPlayer mp = MediaPlayer.create(
								PlayRiddleActivity.this, R.raw.webview_minimize);
						mp.start();
						mp.setOnCompletionListener(releaseListener);
					}
				} else if (time == 0 && !answered) {
					answered = true;
					checkAnswer(answerRow, true);
				}
			}
			return true;
		}

	};

	private Handler timerHandler = new Handler(timerCallback);

	/**
	 * Distractor pools keyed by riddle type. Each pool is the concatenated answers of that type
	 * with punctuation removed; loadRiddles writes it and pickCandidates reads it.
	 */
	Map<String, String> answerCache = new ConcurrentHashMap<String, String>();
	/**
	 * Shared by every MediaPlayer created here, so each player is released once its sound
	 * finishes.
	 */
	private OnCompletionListener releaseListener = new OnCompletionListener() {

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
	/**
	 * Whether any candidate was tapped during the current attempt. checkAnswer appends it to
	 * touchedHistory.
	 */
	boolean touched = false;
	boolean isMute = false;
	boolean isTimeLimited = true;
	/**
	 * touchedHistory gets one entry per checkAnswer call. timeoutHistory gets one entry per lost
	 * riddle, 1 if it was lost by timeout and 0 otherwise; together they detect a player who is
	 * not answering.
	 */
	List<Boolean> touchedHistory = new ArrayList<Boolean>();
	List<Integer> timeoutHistory = new ArrayList<Integer>();

	/**
	 * Reads settings, wires the buttons, loads the selected riddle types and shows the first
	 * riddle. The countdown is started by showRiddle, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_riddles);
		
		// 创建IWXAPI的实例
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		// 将该app注册到微信
		wxApi.registerApp("YOUR_WECHAT_APP_ID");

		setTitle("谜语填一填");
		SharedPreferences prefs = this.getSharedPreferences("user_info",
				MODE_PRIVATE);
		// Defaults to three attempts per riddle when no value was saved.
		maxChances = prefs.getInt("maxChances", 3);
		chances = maxChances; // 每条谜语最大机会次数
		isMute = prefs.getBoolean("isMute", false);
		isTimeLimited = prefs.getBoolean("isTimeLimited", true);
		isTimeLimited = true;
		//静音按钮
		ImageView soundbtn = (ImageView) this.findViewById(R.id.soundbutton);
		// Toggling the sound saves the setting at once, so the next launch starts the same way.
		// The icon is updated on each tap and also set once below from the stored state.
		soundbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isMute = !isMute;
				SharedPreferences prefs = getSharedPreferences("user_info",
						Activity.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putBoolean("isMute", isMute);
				editor.commit();
				if (isMute)
					soundbtn.setImageResource(R.drawable.sound_off_btn);
				else
					soundbtn.setImageResource(R.drawable.sound_on_btn);
			}

		});
		if (isMute)
			soundbtn.setImageResource(R.drawable.sound_off_btn);
		else
			soundbtn.setImageResource(R.drawable.sound_on_btn);

		howText = (TextView) this.findViewById(R.id.how);
		howText.setText("玩法：把下面的字填到上面的红色空格里。");
		timerText = (TextView) this.findViewById(R.id.timerTV);

		conundrumText = (TextView) this.findViewById(R.id.conundrum);
		ImageButton tofriend = (ImageButton) this.findViewById(R.id.tofriend);
		// Shares a screenshot to a WeChat chat, while toline below shares to the timeline. When
		// the saved "mac" value passes AppUtils.isMacAddress, it is first handed to MacReportTask.
		tofriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!AppUtils.isAppInstalled(PlayRiddleActivity.this, "com.tencent.mm")) {
					Toast.makeText(PlayRiddleActivity.this, "没有安装微信",
							Toast.LENGTH_SHORT).show();
				} else {
					String mac = getSharedPreferences("user_info",
							MODE_PRIVATE).getString("mac", null);
					if (AppUtils.isMacAddress(mac)) {
						new MacReportTask().execute(mac);
					}
					// Building the window's drawing cache captures the title bar and both grids as
					// one bitmap.
					View rootView = getWindow().getDecorView();
					rootView.setDrawingCacheEnabled(true);
					rootView.buildDrawingCache();
					Bitmap bmp = rootView.getDrawingCache();
					shareToWeChat(bmp, false);
				}

			}

		});

		ImageButton toline = (ImageButton) this.findViewById(R.id.toline);
		toline.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppUtils.isAppInstalled(PlayRiddleActivity.this, "com.tencent.mm")) {
					Toast.makeText(PlayRiddleActivity.this, "没有安装微信",
							Toast.LENGTH_SHORT).show();
				} else {
					String mac = getSharedPreferences("user_info",
							MODE_PRIVATE).getString("mac", null);
					if (AppUtils.isMacAddress(mac)) {
						new MacReportTask().execute(mac);
					}
					View rootView = getWindow().getDecorView();
					rootView.setDrawingCacheEnabled(true);
					rootView.buildDrawingCache();
					Bitmap bmp = rootView.getDrawingCache();
					shareToWeChat(bmp, true);
				}

			}

		});

		Button hints = (Button) this.findViewById(R.id.hints);
		// The answer dialog opens when "paid" is set, when AppUtils.isAuthorizedMac accepts the
		// saved "mac", or when freeRiddle is positive; each tap with a positive count spends one.
		// Otherwise PayActivity opens with "which" set.
		hints.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences("user_info",
						MODE_PRIVATE);
				boolean paid = prefs.getBoolean("paid", false);
				String mac_ = prefs.getString("mac", null);
				if (AppUtils.isAuthorizedMac(mac_)) {
					paid = true;
				}
				boolean showconundrum = prefs.getBoolean("showconundrum", true);
				boolean showtips = prefs.getBoolean("showtips", true);
				int freecount = prefs.getInt("freeRiddle", -1);
				if (freecount > 0) {
					Editor editor = prefs.edit();
					editor.putInt("freeRiddle", freecount - 1);
					editor.commit();
					paid = true;
				}

				if (paid) {
					String msg2 = "";
					// The riddle text and the explanation are added only if the hint-content
					// settings ask for them; the explanation also requires a non-null tip.
					if (showconundrum)
						msg2 = "<font color='#0080FF'>谜面：</font>" + currentRiddle.getConundrum()
								+ "<br/>";
					msg2 = msg2 + "<font color='#0080FF'>谜底：</font>" + currentRiddle.getAnswer();
					if (showtips && currentRiddle.getTip() != null) {
						msg2 = msg2 + "<br/>" + "<font color='#0080FF'>解释：</font>"
								+ currentRiddle.getTip();
					}
					AlertDialog dialog = new AlertDialog.Builder(
							PlayRiddleActivity.this).setTitle(currentRiddle.getType())
							.setMessage(Html.fromHtml(msg2))
							.setPositiveButton("知道了", null).create();
					dialog.show();

					// Reaches the dialog's private message view by reflection to enlarge its text
					// and line spacing. If either field is not found, the exception is only
					// printed and the dialog keeps its default look.
					try {
						Field field = AlertDialog.class.getDeclaredField(
								"mAlert");
						field.setAccessible(true);

						Object obj = field.get(dialog);

						field = obj.getClass().getDeclaredField("mMessageView");
						field.setAccessible(true);
						TextView messageText = ((TextView) field.get(obj));
						messageText.setTextSize(17);
						messageText.setLineSpacing(0, 1.5f);

					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
				} else {
					Intent i = new Intent(PlayRiddleActivity.this,
							PayActivity.class);
					i.putExtra("which", "谜语");
					startActivity(i);
				}

			}
		});

		// Saved comma-separated list of selected types. When nothing is saved, all 23 types are
		// used.
		String riddletypestr = prefs.getString("riddletypes",
				"搞笑谜语,字谜,成语谜语,动物谜语,爱情谜语,灯谜,人名谜语,地名谜语,"
						+ "词语谜语,带格谜语,用语谜语,儿童谜语,物品谜语,植物谜语,诗词谜语,书报谜语,"
						+ "俗语谜语,药品谜语,音乐谜语,影视谜语,称谓谜语,趣味谜语,其他谜语");
		final String[] riddletypes = riddletypestr.split(",");

		// The first type loads on the UI thread so showRiddle has riddles at once; the others are
		// appended from a background thread.
		riddles = Collections.synchronizedList(loadRiddles(riddletypes[0]));
		if (riddletypes.length > 1) {
			final List<Riddle> loading = riddles;
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 1; i < riddletypes.length; i++) {
						loading.addAll(loadRiddles(riddletypes[i]));
					}
					// allLoaded is set only if this list is still the active one. Picking types in
					// the menu replaces riddles and starts its own loader.
					if (loading == riddles) {
						allLoaded = true;
					}
				}

			}).start();

		} else {
			allLoaded = true;
		}

		showRiddle();
	}

	

	/**
	 * Reads the asset riddle/<type>.txt, in which each non-blank line holds the riddle between
	 * <con> tags, the answer between <an> tags and the explanation between <tp> tags. An empty
	 * explanation leaves the tip unset, so the hint dialog skips it. Any exception ends parsing
	 * and returns what was read so far, and the pool is still cached for the type.
	 */
	private ArrayList<Riddle> loadRiddles(String riddleType) {
		ArrayList<Riddle> typeRiddles = new ArrayList<Riddle>();
		String answerPool = "";
		try {
			ByteArrayOutputStream data = AppUtils.readAsset(this, "riddle/" + riddleType
					+ ".txt");
			InputStream is = new ByteArrayInputStream(data.toByteArray());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			Log.e("line", line);
			// 去掉文件开头的BOM
			if (line.trim().charAt(0) == '\ufeff' && line.length() > 1) {
				line = line.substring(1);
			}
			String conundrum, answer, tip;
			while (line != null) {
				line = line.trim();
				if (!line.equals("")) {
					conundrum = line.substring(line.indexOf("<con>") + 5,
							line.indexOf("</con>"));
					answer = line.substring(line.indexOf("<an>") + 4,
							line.indexOf("</an>"));
					tip = line.substring(line.indexOf("<tp>") + 4,
							line.indexOf("</tp>"));
					answerPool += answer;

					Riddle riddle = new Riddle();
					riddle.setConundrum(conundrum);
					riddle.setAnswer(answer);
					if (!tip.equals(""))
						riddle.setTip(tip);
					riddle.setType(riddleType);
					// Only answers that fit the 11 cells of the answer row are kept. Longer
					// answers still feed the distractor pool through answerPool.
					if (answer.length() <= 11)
						typeRiddles.add(riddle);
				}
				line = br.readLine();
			}
			br.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Punctuation that appears pre-filled, and the character 6, are removed so they never show
		// up as distractors.
		answerPool = answerPool.replace("，", "").replace("？", "").replace("?", "")
				.replace("、", "").replace("《", "").replace("》", "").replace("6", "");
		answerCache.put(riddleType, answerPool);
		return typeRiddles;
	}

	/**
	 * Sends the bitmap as an image message with a 150 by 150 thumbnail. When timeline is true it
	 * goes to the timeline scene; otherwise it goes to a chat session.
	 */
	private void shareToWeChat(Bitmap bmp, boolean timeline) {
		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		// 设置缩略图
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
		msg.thumbData = AppUtils.bitmapToByteArray(thumbBmp, true);

		// 构造一个Req
		Req req = new Req();
		req.transaction = buildTransaction("img"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;

		// 调用api接口发送数据到 微信
		wxApi.sendReq(req);
	}

	// 构造transaction字段的唯一标识
	private String buildTransaction(String type) {
		// Returns the prefix followed by the current time in milliseconds, or the time alone when
		// no prefix is given.
		return type == null ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();

	}

	// 从同类谜底中随机取出count个不属于当前谜底的干扰字
	private String pickCandidates(String answer, int count) {
		// Latin letters are dropped from the pool unless the answer itself contains one, and "("
		// is always dropped. The answer's characters are then removed and the rest shuffled, and
		// the first count characters are taken. The filtered pool therefore needs at least count
		// characters.
		String pool = answerCache.get(currentRiddle.getType());
		Pattern pattern = Pattern.compile("[a-zA-Z]");
		Matcher matcher = pattern.matcher(answer);
		if (!matcher.find())// 匹配不到字母
		{
			pool = pool.replaceAll("[a-zA-Z]", "");
		}
		pool = pool.replace("(", "");

		String bigstr = shuffle(removeChars(pool, answer));
		return bigstr.substring(0, count);
	}

	

	/**
	 * Randomly reorders the characters with Collections.shuffle, keeping length and character
	 * counts. For example, "abc" may become "cab".
	 */
	public static String shuffle(String inputString) {
		char[] chars = inputString.toCharArray();
		String outputString = "";
		List<Character> list = new ArrayList<Character>();
		int i;
		for (i = 0; i < chars.length; i++) {
			list.add(chars[i]);

		}
		Collections.shuffle(list);
		for (i = 0; i < list.size(); i++) {
			outputString += list.get(i) + "";

		}
		return outputString;
	}

	// 从bigstr中删去smallstr里出现过的字
	private String removeChars(String bigstr, String smallstr) {
		// Putting "-" between characters and splitting yields one-character strings, plus a
		// leading empty string whose replace changes nothing. Every character of bigstr that also
		// occurs in smallstr is deleted wherever it appears, and then the dashes are removed. For
		// example, bigstr "abcab" with smallstr "b" becomes "-a--c-a--" and then "aca".
		String result = bigstr.replace("", "-");
		String[] bigChars = result.split("-");

		String dashed = smallstr.replace("", "-");
		String[] smallChars = dashed.split("-");
		int i;
		int j;
		for (i = 0; i < bigChars.length; i++) {
			for (j = 0; j < smallChars.length; j++) {
				if (bigChars[i].equals(smallChars[j])) {
					result = result.replace(bigChars[i], "");
				}
			}
		}

		result = result.replace("-", "");

		return result;
	}

	/**
	 * Returns the answer's characters at every offset not in the list, in order. It is called with
	 * fixedPositions, so it yields the characters the player must place; for example, answer "a,b"
	 * with fixed offset 1 gives "ab".
	 */
	private String charsToFill(List<Integer> blank) {
		String outString = "";
		for (int i = 0; i < currentRiddle.getAnswer().length(); i++) {
			if (!blank.contains(i)) {
				outString += currentRiddle.getAnswer().charAt(i);
			}
		}
		return outString;
	}

	/**
	 * Draws a new riddle only when chances equals maxChances; after a wrong attempt it redraws the
	 * same riddle with the same candidates. It then rebuilds both grids, clears answered and
	 * restarts the 31-second countdown.
	 */
	private void showRiddle() {
		touched = false;
		
		final ArrayList<Integer> blank = new ArrayList<Integer>();

		if (chances == maxChances) {
			// While the background loader is still running, a random riddle among those already
			// loaded is used and last_riddle is left alone.
			int index = new Random().nextInt(this.riddles.size());
			if (allLoaded) {
				SharedPreferences prefs = getSharedPreferences("user_info",
						Context.MODE_PRIVATE);
				int riddleDirection = prefs.getInt("nextPatternRiddle", 0);
				int lastRiddle = prefs.getInt("last_riddle", -1);
				// Mode 0 steps forward and mode 1 backward through the list, wrapping at either
				// end. Any other mode, such as 2 (random) from the menu, keeps the random index,
				// which is still saved as last_riddle.
				if (riddleDirection == 0) {
					index = lastRiddle + 1;
					if (index > this.riddles.size() - 1) {
						index = 0;
					}
				} else if (riddleDirection == 1) {
					index = lastRiddle - 1;
					if (index < 0) {
						index = this.riddles.size() - 1;
					}
					// An index past a list that has since shrunk is clamped to the last riddle.
					if (index > this.riddles.size() - 1) {
						index = this.riddles.size() - 1;
					}

				}

				Editor editor = prefs.edit();
				editor.putInt("last_riddle", index);
				editor.commit();
			}
			
			currentRiddle = this.riddles.get(index);
			int len = currentRiddle.getAnswer().length();
			// Offsets of the marks ，、《》. These cells are pre-filled and need no candidate button.
			List<Integer> x1 = AppUtils.indexesOf("，", currentRiddle.getAnswer());
			List<Integer> x2 = AppUtils.indexesOf("、", currentRiddle.getAnswer());
			List<Integer> x3 = AppUtils.indexesOf("《", currentRiddle.getAnswer());
			List<Integer> x4 = AppUtils.indexesOf("》", currentRiddle.getAnswer());
			x1.addAll(x2);
			x1.addAll(x3);
			x1.addAll(x4);
			// The grid has 24 buttons, so distractors fill whatever the characters to place leave
			// free. For example, a 5-character answer with one comma needs 4 characters and gets
			// 20 distractors.
			int distractorCount = 24 - (len - x1.size());
			String distractors = pickCandidates(currentRiddle.getAnswer(), distractorCount);

			// The answer "6" gets a fixed set of 23 characters, because 6 is stripped from every
			// pool. With the 6 itself, that fills all 24 buttons.
			if (currentRiddle.getAnswer().equals("6")) {
				distractors="012345789仨卅十廿百千万亿兆吉打京载极";
			}
			fixedPositions = x1;
			candidates = shuffle(distractors + charsToFill(fixedPositions));
			startIndex = (cellCount - len) / 2;
			endIndex = startIndex + len - 1;
		}
		String conundrum = "谜面：<font color='#0080FF'>" + currentRiddle.getConundrum() + "</font>";
		conundrumText.setText(Html.fromHtml(conundrum));

		TableLayout tableLayout1 = (TableLayout) this
				.findViewById(R.id.tablelayout1);
		tableLayout1.removeAllViewsInLayout();

		TableRow.LayoutParams tp = new TableRow.LayoutParams(
				0,
				TableRow.LayoutParams.WRAP_CONTENT);
		tp.weight = 1;
		tp.gravity = android.view.Gravity.CENTER_VERTICAL;
		tp.setMargins(2, 2, 2, 2);

		answerRow = new TableRow(this);
		// Cells inside the answer span are orange: pre-filled punctuation is written in blue, and
		// the others are collected in blank as cell ids. Cells outside the span stay grey.
		for (int i = 0; i < cellCount; i++) {
			Button button = new Button(this);
			button.setPadding(1, 1, 1, 1);
			button.setId(i);
			if (i >= startIndex && i <= endIndex) {
				if (fixedPositions.contains(i - startIndex)) {
					button.setText(currentRiddle.getAnswer().charAt(i - startIndex) + "");
					button.setTextColor(Color.parseColor("#4169E1"));
				} else {
					blank.add(i);
				}
				button.setBackgroundColor(Color.parseColor("#F4A460"));
			} else {
				button.setBackgroundColor(Color.parseColor("#DCDCDC"));
			}
			answerRow.addView(button, tp);
		}

		tableLayout1.addView(answerRow);
		// The first blank cell is marked red as the next one to fill, which assumes the answer has
		// at least one blank cell.
		this.findViewById(blank.get(0)).setBackgroundColor(
				Color.parseColor("#CD5C5C"));

		String instruction = "玩法：把下面的字填到上面的红色空格里。" + (chances == maxChances ? "一共" : "还剩")
				+ "<font color='#DAA520'>" + chances
				+ "</font>次机会。<font color='#0080FF'>待填空格数：</font><font color='#FF0000'>"
				+ blank.size() + "</font>";
		howText.setText(Html.fromHtml(instruction));
		TableLayout tableLayout2 = (TableLayout) this
				.findViewById(R.id.tablelayout2);
		tableLayout2.removeAllViewsInLayout();
		// Three rows of eight buttons read candidates at index j*8+k, so candidates must hold at
		// least 24 characters.
		for (int j = 0; j < 3; j++) {
			TableRow tableRow2 = new TableRow(this);
			for (int k = 0; k < 8; k++) {
				Button btn = new Button(this);
				btn.setText(candidates.charAt(j * 8 + k) + "");
				btn.setPadding(1, 1, 1, 1);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each tap writes the character into the red cell, moves the red mark to
						// the next blank, hides the tapped button and drops that blank. The tip
						// shows the remaining count, never below zero.
						touched = true;
						String tips = "玩法：把下面的字填到上面的红色空格里。"
								+ "<font color='#0080FF'>待填空格数：</font><font color='#FF0000'>"
								+ ((blank.size() - 1)>=0?(blank.size() - 1):0) + "</font>";
						howText.setText(Html.fromHtml(tips));
						String text = (String) ((Button) v).getText();
						if (blank.size() > 1) {
							Button cell = (Button) findViewById(blank.get(0));
							cell.setText(text);
							// 恢复原来背景颜色
							cell.setBackgroundColor(Color.parseColor("#F4A460"));

							Button nextCell = (Button) findViewById(blank.get(1));
							nextCell.setBackgroundColor(Color.parseColor("#CD5C5C"));

							blank.remove(0);// 删除此空格
							btn.setVisibility(View.INVISIBLE);

							if (!isMute) {
								MediaPlayer mp = MediaPlayer.create(
										PlayRiddleActivity.this, R.raw.btn_click);
								mp.start();
								mp.setOnCompletionListener(releaseListener);
							}
						}

						else if (blank.size() == 1) {
							Button cell = (Button) findViewById(blank.get(0));
							cell.setText(text);
							// 恢复原来背景颜色
							cell.setBackgroundColor(Color.parseColor("#F4A460"));

							blank.remove(0);// 删除此空格
							btn.setVisibility(View.INVISIBLE);

							// Filling the last blank checks the row once. The answered guard keeps
							// a timeout arriving at the same moment from checking it again.
							if (!answered) {
								answered = true;
								checkAnswer(answerRow, false); // 填完了！
							}

						}
					}
				});

				tableRow2.addView(btn, tp);

			}
			tableLayout2.addView(tableRow2);
		}
		// Cleared only after the grids are built. Pending ticks are removed before the new one is
		// posted, so two countdowns never run together.
		answered = false;

		time = 31;
		timerText.setVisibility(View.VISIBLE);
		if (isTimeLimited) {
			timerText.setBackgroundResource(R.drawable.timelimit_on_bg);
		} else {
			timerText.setBackgroundResource(R.drawable.timelimit_off_bg);
		}
		if (null != timerHandler && isTimeLimited) {
			timerHandler.removeMessages(msgKey1);
			Message message = timerHandler.obtainMessage(msgKey1);
			timerHandler.sendMessageDelayed(message, 1000);
		}
	}

	

	@Override
	protected void onPause() {
		super.onPause();
		if (null != timerHandler) {
			timerHandler.removeCallbacksAndMessages(null);
		}
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ticking restarts only after a real pause of an unanswered riddle. On the first resume,
		// showRiddle has already posted the tick, and after an answer the next showRiddle posts it.
		if (null != timerHandler && isTimeLimited && paused && !answered) {
			Message message = timerHandler.obtainMessage(msgKey1);
			timerHandler.sendMessageDelayed(message, 1000);
		}
		paused = false;
	}

	/**
	 * Reads the answer cells left to right, writing "$" for any empty cell so a partly filled row
	 * never matches. A correct answer adds the remaining chances to riddleScore, such as 3 on the
	 * first try or 1 on the third. A wrong answer costs one chance, and the same riddle returns
	 * without deduction until chances reach 0; then maxChances points are deducted and a new
	 * riddle follows.
	 */
	private void checkAnswer(TableRow row, boolean timeout) {
		touchedHistory.add(touched);
		// Stops the countdown and hides it while the result plays.
		if (null != timerHandler) {
			timerHandler.removeCallbacksAndMessages(null);
			timerText.setVisibility(View.INVISIBLE);
		}

		String ans = "";
		for (int i = 0; i < cellCount; i++) {
			if (i >= startIndex && i <= endIndex) {
				Button b = (Button) findViewById(i);
				ans += (b.getText().equals("") ? "$" : b.getText());
			}
		}
		if (ans.equals(currentRiddle.getAnswer())) {
			if (!isMute) {
				MediaPlayer mp = MediaPlayer.create(this, R.raw.great);
				mp.start();
				mp.setOnCompletionListener(releaseListener);
			}

			SharedPreferences prefs = getSharedPreferences("user_info",
					MODE_PRIVATE);
			int riddleScore = prefs.getInt("riddleScore", 0);
			riddleScore += chances;
			Editor editor = prefs.edit();
			editor.putInt("riddleScore", riddleScore);
			editor.commit();

			// 检测积分是否自动兑换
			boolean autocash = getSharedPreferences("user_info", MODE_PRIVATE)
					.getBoolean("autoCash", false);
			// The exchange runs once the score reaches 100 and autoCash is on. results[1] is reported as
			// the free hints gained and results[0] as the score left.
			if (riddleScore >= 100 && autocash) {
				// 兑换
				int[] results = AppUtils.exchangeScore(4, this);
				final String msg = "恭喜您通过积分自动兑换获得了"
						+ results[1]
						+ "次免费提示机会，剩余积分"
						+ results[0]
						+ "分。";
				Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提醒");
				builder.setMessage(msg);
				builder.setCancelable(false);
				// The score line and the next riddle wait until this dialog is dismissed.
				builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								TextView score = (TextView) findViewById(R.id.score);
								score.setText("积" + String.valueOf(chances) + "分[已参与兑换]");
								// Resetting chances makes the next showRiddle draw a new riddle.
								chances = maxChances;
								playResultAnimation(row, score);
							}
						});
				builder.show();
			} else {
				TextView score = (TextView) this.findViewById(R.id.score);
				score.setText("积" + String.valueOf(chances) + "分");
				chances = maxChances;
				playResultAnimation(row, score);
			}

		} else {
			if (!isMute) {
				MediaPlayer mp = MediaPlayer.create(this,
						timeout ? R.raw.timeout : R.raw.recycle);
				mp.start();
				mp.setOnCompletionListener(releaseListener);
			}

			chances--;
			// With attempts left, showRiddle reuses the current riddle and candidates, because
			// chances no longer equals maxChances.
			if (chances != 0) {

				TextView score = (TextView) this.findViewById(R.id.score);
				score.setText("暂不扣分");
				playResultAnimation(row, score);

				return;
			}
			chances = maxChances;
			SharedPreferences prefs = getSharedPreferences("user_info",
					MODE_PRIVATE);
			int riddleScore = prefs.getInt("riddleScore", 0);
			riddleScore -= maxChances;

			Editor editor = prefs.edit();
			editor.putInt("riddleScore", riddleScore);
			editor.commit();
			String msg = "扣" + maxChances + "分";
			timeoutHistory.add(timeout ? 1 : 0);
			// The idle check needs at least three lost riddles. Three timeouts in a row with no
			// tap in the last nine attempts (three lost riddles at the default three chances)
			// clear both histories. The next riddle is then held behind a dialog, since the
			// countdown stays stopped until its button starts playResultAnimation.
			if (timeoutHistory.size() > 2) {
				int timeouts = timeoutHistory.get(timeoutHistory.size() - 1) + timeoutHistory.get(timeoutHistory.size() - 2)
						+ timeoutHistory.get(timeoutHistory.size() - 3);
				// 最近9次中是否点选过答案
				boolean hasTried = touchedHistory.get(touchedHistory.size() - 1) || touchedHistory.get(touchedHistory.size() - 2)
						|| touchedHistory.get(touchedHistory.size() - 3) || touchedHistory.get(touchedHistory.size() - 4)
						|| touchedHistory.get(touchedHistory.size() - 5) || touchedHistory.get(touchedHistory.size() - 6)
						|| touchedHistory.get(touchedHistory.size() - 7) || touchedHistory.get(touchedHistory.size() - 8)
						|| touchedHistory.get(touchedHistory.size() - 9);
				AlertDialog dialog;
				if (timeouts == 3 && !hasTried) {
					timeoutHistory.clear();
					touchedHistory.clear();
					dialog = new AlertDialog.Builder(this).setTitle("提醒")
							.setMessage("您已经连续3次因未答题被扣分，已经为您暂停。").setCancelable(false)
							.setPositiveButton("继续答题", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									TextView score = (TextView) findViewById(R.id.score);
									score.setText("扣" + maxChances + "分");
									playResultAnimation(row, score);
								}
							}).create();

					dialog.show();
					try {
						Field field = AlertDialog.class.getDeclaredField(
								"mAlert");
						field.setAccessible(true);

						Object obj = field.get(dialog);

						field = obj.getClass().getDeclaredField("mMessageView");
						field.setAccessible(true);
						TextView messageText = ((TextView) field.get(obj));
						messageText.setTextSize(17);
						messageText.setLineSpacing(0, 1.5f);

					} catch (IllegalAccessException e2) {
						e2.printStackTrace();
					} catch (NoSuchFieldException e2) {
						e2.printStackTrace();
					}

				} else {
					TextView score = (TextView) this.findViewById(R.id.score);
					score.setText(msg);
					playResultAnimation(row, score);
				}
			} else {
				TextView score = (TextView) this.findViewById(R.id.score);
				score.setText(msg);
				playResultAnimation(row, score);
			}

		}

	}

	/**
	 * For two seconds the answer row cycles through four background colours while the score label
	 * stretches vertically and back. At the end it clears the label and calls showRiddle, which is
	 * how play moves on after every check. An exception there is shown in a dialog titled with the
	 * current riddle.
	 */
	private void playResultAnimation(TableRow row, TextView score) {
		ObjectAnimator colorAnim = ObjectAnimator.ofInt(row,
				"backgroundColor", 0xfff10f0f, 0xff0f94f1, 0xffeaf804,
				0xfff92a0f);
		colorAnim.setEvaluator(new ArgbEvaluator());// 颜色渐变评估器
		ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(score, "scaleY", 1, 2,
				1);

		AnimatorSet set = new AnimatorSet();
		set.play(colorAnim).with(scaleAnim);
		set.setDuration(2000);
		set.start();

		set.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				try {
					score.setText("");
					showRiddle();
				} catch (Exception e) {
					Builder dialog = new AlertDialog.Builder(
							PlayRiddleActivity.this);
					dialog.setTitle("出错啦: " + currentRiddle);
					dialog.setMessage(e.toString());
					dialog.show();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.playriddle, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.types:
			String riddletypestr = "搞笑谜语,字谜,成语谜语,动物谜语,爱情谜语,灯谜,人名谜语,地名谜语,"
					+ "词语谜语,带格谜语,用语谜语,儿童谜语,物品谜语,植物谜语,诗词谜语,书报谜语,"
					+ "俗语谜语,药品谜语,音乐谜语,影视谜语,称谓谜语,趣味谜语,其他谜语";
			final String[] riddletypes = riddletypestr.split(",");
			SharedPreferences prefs = getSharedPreferences("user_info",
					MODE_PRIVATE);
			riddletypestr = prefs.getString("riddletypes", riddletypestr);

			final boolean[] checkedTypes = new boolean[riddletypes.length];
			for (int i = 0; i < checkedTypes.length; i++) {
				if (riddletypestr.contains(riddletypes[i])) {
					checkedTypes[i] = true;
				} else {
					checkedTypes[i] = false;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请勾选您感兴趣的谜语类型");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The 23 flags match the 23 types of the default list.
					if (!checkedTypes[0] && !checkedTypes[1] && !checkedTypes[2] && !checkedTypes[3]
							&& !checkedTypes[4] && !checkedTypes[5] && !checkedTypes[6] && !checkedTypes[7]
							&& !checkedTypes[8] && !checkedTypes[9] && !checkedTypes[10]
							&& !checkedTypes[11] && !checkedTypes[12] && !checkedTypes[13]
							&& !checkedTypes[14] && !checkedTypes[15] && !checkedTypes[16]
							&& !checkedTypes[17] && !checkedTypes[18] && !checkedTypes[19]
							&& !checkedTypes[20] && !checkedTypes[21] && !checkedTypes[22])
						return;
					String riddletypestr = "";
					for (int i = 0; i < checkedTypes.length; i++) {
						if (checkedTypes[i]) {
							riddletypestr += riddletypes[i] + ",";
						}
					}
					// Drops the trailing comma left by the loop.
					riddletypestr = riddletypestr.substring(0, riddletypestr
							.lastIndexOf(","));
					SharedPreferences prefs = PlayRiddleActivity.this.getSharedPreferences(
							"user_info", Context.MODE_PRIVATE);
					Editor editor = prefs.edit();
					editor.putString("riddletypes", riddletypestr);
					editor.commit();

					final String[] riddletypes = riddletypestr.split(",");

					PlayRiddleActivity.this.answerCache.clear();
					PlayRiddleActivity.this.riddles = Collections.synchronizedList(loadRiddles(riddletypes[0]));
					PlayRiddleActivity.this.allLoaded = false;
					if (riddletypes.length > 1) {
						final List<Riddle> loading = PlayRiddleActivity.this.riddles;
						new Thread(new Runnable() {

							@Override
							public void run() {
								for (int i = 1; i < riddletypes.length; i++) {
									loading.addAll(loadRiddles(riddletypes[i]));
								}
								if (loading == PlayRiddleActivity.this.riddles) {
									PlayRiddleActivity.this.allLoaded = true;
								}
							}

						}).start();

					} else {
						PlayRiddleActivity.this.allLoaded = true;
					}
					showRiddle();
				}

			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			builder.setMultiChoiceItems(riddletypes, checkedTypes,
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						}
					});
			builder.show();
			break;
		// Saves the chosen index (0 forward, 1 backward, 2 random) as soon as it is tapped. It
		// applies from the next new riddle.
		case R.id.nextPattern:
			final String[] orders = { "顺序前进", "顺序后退", "随机抽题" };
			SharedPreferences riddlePrefs = getSharedPreferences("user_info",
					MODE_PRIVATE);
			int riddleDirection = riddlePrefs.getInt("nextPatternRiddle", 0);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("出题方式");

			builder2.setSingleChoiceItems(orders, riddleDirection,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = getSharedPreferences(
									"user_info", Activity.MODE_PRIVATE);
							Editor editor = prefs.edit();
							editor.putInt("nextPatternRiddle", which);
							editor.commit();
							dialog.dismiss();
						}

					});
			builder2.show();
			break;
		// Shows riddleScore, the freeRiddle count as silver coins, and the paid flag as one or
		// zero gold coins.
		case R.id.score:
			SharedPreferences scorePrefs = getSharedPreferences("user_info",
					MODE_PRIVATE);
			int riddleScore = scorePrefs.getInt("riddleScore", 0);
			int coins = scorePrefs.getInt("freeRiddle", 0);
			boolean isPaid = scorePrefs.getBoolean("paid", false);
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle("谜语填一填")
					.setMessage(
							"积分：" + String.valueOf(riddleScore) + "\n" + "银币："
									+ String.valueOf(coins) + " 枚\n金币："
									+ (isPaid ? "1 枚" : "0 枚")).setPositiveButton(
							"知道了", null).create();
			dialog.show();

			try {
				Field field = AlertDialog.class.getDeclaredField("mAlert");
				field.setAccessible(true);

				Object obj = field.get(dialog);

				field = obj.getClass().getDeclaredField("mMessageView");
				field.setAccessible(true);
				TextView messageText = ((TextView) field.get(obj));
				messageText.setTextSize(17);
				messageText.setLineSpacing(0, 1.5f);

			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();
			}
			break;
		// These two flags decide whether the hint dialog also shows the riddle text and the
		// explanation. They are saved only when OK is pressed.
		case R.id.hintcontent:

			final String[] contents = { "同时显示谜面", "同时显示解释（如有）" };
			SharedPreferences prefs2 = getSharedPreferences("user_info",
					MODE_PRIVATE);
			boolean showconundrum = prefs2.getBoolean("showconundrum", true);
			boolean showtips = prefs2.getBoolean("showtips", true);
			final boolean[] checkedContents = { showconundrum, showtips };
			AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
			builder4.setTitle("提示谜底时");
			builder4.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences prefs = getSharedPreferences("user_info",
							MODE_PRIVATE);
					Editor editor = prefs.edit();
					editor.putBoolean("showconundrum", checkedContents[0]);
					editor.putBoolean("showtips", checkedContents[1]);
					editor.commit();
				}

			});
			builder4.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			builder4.setMultiChoiceItems(contents, checkedContents,
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						}
					});
			builder4.show();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears paid, so the flag lasts only until this activity is destroyed; the back-key warnings
	 * tell the player so.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences prefs = getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean("paid", false);
		editor.commit();

	}

	/**
	 * With fewer than maxChances left, the current riddle already has wrong answers, and leaving
	 * deducts the attempts used; for example, 3 maximum with 1 left deducts 2. Otherwise, a set
	 * paid flag triggers a warning that it will be lost. Returning true keeps the activity open
	 * until a dialog button calls finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				boolean paid = getSharedPreferences("user_info", MODE_PRIVATE)
						.getBoolean("paid", false);
				if (chances < maxChances) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder
							.setTitle("警告")
							.setMessage(
									"您还有"
											+ String.valueOf(chances)
											+ "次答题机会。现在退出视同放弃答题，将扣"
											+ String.valueOf(maxChances - chances)
											+ "分。"
											+ (paid ? "\n而且，退出“谜语填一填”后，金币将失效！"
													: ""));
					builder.setPositiveButton((paid ? "坚决退出" : "投降退出"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
									
									SharedPreferences prefs = getSharedPreferences(
											"user_info", MODE_PRIVATE);
									int riddleScore = prefs.getInt("riddleScore", 0);
									riddleScore -= (maxChances - chances);
									Editor editor = prefs.edit();
									editor.putInt("riddleScore", riddleScore);
									editor.commit();
									finish();
								}
							}).setNegativeButton("继续答题",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
					return true;
				} else {
					if (paid) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle("警告").setMessage("退出“谜语填一填”后，金币将失效！")
								.setPositiveButton("继续退出",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.dismiss();
												finish();
											}
										}).setNegativeButton("暂不退出",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
						return true;
					}
				}

			}

		}
		return super.onKeyDown(keyCode, event);
	}
}
