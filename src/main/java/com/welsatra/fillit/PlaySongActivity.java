/*
 * Runs a round-based game in which the player fills the blank lines of a poem, read from app
 * assets, by tapping answer cards. onCreate loads the title_artist index with loadSongs and then
 * calls startRound. startRound fills a random entry through loadSongText and splitSentences, takes
 * decoy lines from other entries with pickDecoys, and builds both tables. The tap that fills the
 * last blank scores the round and calls animateCounter, whose end starts the next round. The
 * user_info preferences hold the mute state, best score, line limit, display options and access
 * flags, and every part reads or writes them there; the hint dialog can share the current entry to
 * WeChat as an image through shareBitmap.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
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

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PlaySongActivity extends Activity {
	/**
	 * Holds the whole index, but loadSongs sets only title and artist; an entry's lines,
	 * translation and notes are filled in place by loadSongText when it is drawn for a round or
	 * for decoys.
	 */
	ArrayList<SongEntry> songs = new ArrayList<SongEntry>(); // 文件中的诗歌信息
	String pendingKey = null;
	/**
	 * Set by startRound; the hint dialog and wordsAt both read it, so it must be assigned before
	 * either runs.
	 */
	SongEntry currentSong; // 当前诗歌条目
	TextView ruleText; // 规则指导文本
	int correctCount = 0, wrongCount = 0; // 正确、错误次数
	/**
	 * Always 24 cards per round: the blank lines of currentSong plus decoys, shuffled together.
	 */
	ArrayList<String> shuffledWords; // 乱序卡片
	/**
	 * Makes the first round leave exactly one blank; startRound clears it after using it once.
	 */
	boolean firstRound = true; // 每次游戏第一轮略简化，以增加趣味性
	/**
	 * Loaded from the songScore preference in onCreate and written back by onDestroy only when the
	 * net score beats it.
	 */
	int bestScore; // 历史最好成绩
	/**
	 * Keeps the new-record toast to once per activity instance.
	 */
	boolean recordBeaten = false; // “是否创出历史新高”状态
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Steps run in this order because the hint and card handlers read wxApi, muted and
		// ruleText, which must be set before startRound builds the first round at the end.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song);
		
		getActionBar().setIcon(R.drawable.point);// 修改应用程序图标
		
		// 初始化微信api
		wxApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
		// The api object is created and registered here, before shareBitmap can send requests
		// through it.
		wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
		
		// 读取本地声音配置和最好成绩
		SharedPreferences settings = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		muted = settings.getBoolean("isMute", false);
		bestScore = settings.getInt("songScore", 0);
		// 音效按钮处理逻辑
		final ImageView soundButton = (ImageView) findViewById(R.id.soundbutton);
		soundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The new state is committed to isMute at once, so it survives restarts; the sound
				// code checks muted at play time, so the change takes effect on the next tap.
				muted = !muted;
				// 写入本地配置文件
				SharedPreferences settings = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isMute", muted);
				editor.commit();
				// 刷新标志
				if(muted) soundButton.setImageResource(R.drawable.sound_off_btn);
				else soundButton.setImageResource(R.drawable.sound_on_btn);
			}
		});
		// 根据配置初始化标志
		if(muted) soundButton.setImageResource(R.drawable.sound_off_btn);
		else soundButton.setImageResource(R.drawable.sound_on_btn);

		// startRound overwrites this text with the blank count, so this form is shown only
		// briefly.
		ruleText = (TextView) findViewById(R.id.how);
		ruleText.setText("玩法：把右边的句子填到左边的红色空格里（需要时可上下滚动）");

		// 诗歌原文显示处理逻辑
		final Button hintsButton = (Button) findViewById(R.id.hints);
		hintsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 读取配置信息
				SharedPreferences sp = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
				boolean paid = sp.getBoolean("paid", false);
				String ifMac = sp.getString("mac", null);
				if(ifMac.equals("00-00-5e-00-53-01")) { // 特定设备视为付费用户
					paid = true;
				}
				// 是否要显示译文或注释
				boolean yiwen = sp.getBoolean("showyiwen", true);
				boolean note = sp.getBoolean("shownote", true);
				// 根据注册日判断
				String strd = sp.getString("registerday", null);
				// Access to the hint is granted by the paid flag, by a stored mac equal to a fixed
				// string, or by a free use. Free uses are spent only while AppUtils.isRegistered
				// is false, one per open. For example, freeSong 3 allows three opens before
				// PayActivity appears, and the default of -1 allows none.
				boolean registered = AppUtils.isRegistered(strd);
				// 获取非付费用户剩余显示次数
				int freeSong = sp.getInt("freeSong", -1);
				// 如果freeSong>0且未注册，则减一显示
				if(freeSong > 0 && !registered) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("freeSong", freeSong - 1);
					editor.commit();
					paid = true;
				}
				// 如果是付费用户，则可以显示，否则跳入付费界面。
				if(paid) {
					// 给弹窗构造内容
					String content = "<font color='#0080FF'>" + "「原文」" + "</font>" + "<br/>" + currentSong.getOriginal(); // 初始为原文
					// 如设置了显示译文
					if(yiwen)
						if(currentSong.getTranslation() != null // 并且译文不为空
						   && !currentSong.getTranslation().equals("")) // 并且译文的内容不为空
							content += "<br/>" + "<font color='#0080FF'>" + "「译文」" + "</font>" + "<br/>" + currentSong.getTranslation();
					// 如设置了显示注释
					if(note)
						if(currentSong.getNote() != null // 并且注释不为空
							&& !currentSong.getNote().equals("")) // 并且注释的内容不为空
							content += "<br/>" + "<font color='#0080FF'>" + "「注释」" + "</font>" + "<br/>" + currentSong.getNote();
					// Sections cut by loadSongText end in "<br/>", and each label adds another one
					// in front, so the doubled break is collapsed to a single one.
					content = content.replace("<br/><br/>", "<br/>");
					// Builds the plain-text form for sharing: each blue label opening becomes a
					// newline and the closing tag is dropped.
					String shareEntry = content.replace("<font color='#0080FF'>", "\n").replace("</font>", "");
					// Title and artist come first, then the entry text with breaks turned into
					// newlines, then fixed promotional lines; the whole string is drawn into one
					// image when shared.
					final String shareText = (currentSong.getTitle() + "\n" + currentSong.getArtist() + "\n" 
										  + shareEntry).replace("<br/>", "\n")
										  + "\n" + "「填一填」" + "\n"
										  + "用了“填一填”，我轻轻松松就学会了很多的单词、成语、唐诗和宋词，推荐你也试一试。"
										  + "您可以在华为应用市场、小米应用商店、OPPO软件商店、vivo应用商店、三星应用商店、魅族应用商店以及百度手机助手等平台搜索并下载“填一填”"
										  + "\n";
					// 弹出详细信息窗口
					Spanned message = Html.fromHtml(content);
					// The positive button only closes the dialog. The neutral button sends the
					// image to a WeChat chat and the negative button posts it to the WeChat
					// timeline.
					AlertDialog dlg = new AlertDialog.Builder(PlaySongActivity.this) 
						.setTitle(currentSong.getTitle() + "　" + currentSong.getArtist())
						.setMessage(message)
						.setPositiveButton("知道了", null)
						.setNeutralButton(" ->朋友", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Checks for the WeChat package by name before doing anything
								// else, and shows a toast instead of sharing when it is absent.
								if(!AppUtils.isAppInstalled(PlaySongActivity.this, "com.tencent.mm")) {
									Toast.makeText(PlaySongActivity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
									return;
								}
								// 如果有需要，就上报
								String mac = getSharedPreferences("user_info", Activity.MODE_PRIVATE).getString("mac", null);
								// Sends the stored mac through MacReportTask only when
								// AppUtils.isMacAddress accepts it.
								if(AppUtils.isMacAddress(mac)) new MacReportTask().execute(mac);
								// 分享
								Bitmap b = AppUtils.textToBitmap(shareText, 20); // 文字生成长图
								// shareBitmap recycles the bitmap it is given, so each tap renders
								// a fresh image from shareText.
								shareBitmap(b, false);
							}
						})
						.setNegativeButton("->朋友圈", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if(!AppUtils.isAppInstalled(PlaySongActivity.this, "com.tencent.mm")) {
									Toast.makeText(PlaySongActivity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
									return;
								}
								// 如果有需要，就上报
								String mac = getSharedPreferences("user_info", Activity.MODE_PRIVATE).getString("mac", null);
								if(AppUtils.isMacAddress(mac)) new MacReportTask().execute(mac);
								// 分享
								Bitmap b = AppUtils.textToBitmap(shareText, 20); // 文字生成长图
								shareBitmap(b, true);
							}
						})
						.create();
					// The dialog is shown first because getButton returns the buttons only after
					// the dialog is created and shown.
					dlg.show();
					// 按钮字体颜色定制
					Button btn1 = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
					btn1.setTextColor(Color.parseColor("#FF5151"));
					Button btn2 = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
					btn2.setTextColor(Color.parseColor("#FF5151"));
					// Reads AlertDialog's private mAlert field and then its mMessageView by
					// reflection, so the message text can be set to size 15 with 1.5x line
					// spacing. If either field name is absent, the exception is printed and the
					// dialog keeps its default look.
					try {
						Field field = AlertDialog.class.getDeclaredField("mAlert");
						field.setAccessible(true);
						// 获得mAlert变量的值
						Object obj = field.get(dlg);
						field = obj.getClass().getDeclaredField("mMessageView");
						field.setAccessible(true);
						// 获得mMessageView变量的值
						TextView textView = (TextView) field.get(obj);
						textView.setTextSize(15);
						textView.setLineSpacing(0, 1.5f);
					} catch(IllegalAccessException e) {
						e.printStackTrace();
					} catch(NoSuchFieldException e) {
						e.printStackTrace();
					}
				} else {
					// Without access, opens PayActivity with which set to 宋词 instead of showing
					// the dialog.
					Intent payIntent = new Intent(PlaySongActivity.this, PayActivity.class);
					payIntent.putExtra("which", "宋词");
					startActivity(payIntent);
				}
			}
			
		});
		
		// Songs must be loaded before startRound, which picks a random index from them.
		songs = loadSongs();
		startRound();
	}
	
	/** 图片分享 */
	private void shareBitmap(Bitmap bm, boolean isTimeline) {
		// Builds a WeChat request that carries the full image as its media object plus a 150x150
		// thumbnail.
		WXImageObject imgObj = new WXImageObject(bm);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
 		// The thumbnail is scaled from bm before bm.recycle() frees its pixels; bm cannot be read
 		// again after that line.
 		Bitmap thumb = Bitmap.createScaledBitmap(bm, 150, 150, true);
 		bm.recycle();
 		msg.thumbData = AppUtils.bitmapToByteArray(thumb, true);
 		SendMessageToWX.Req req = new SendMessageToWX.Req();
 		// Tags the request with the prefix img followed by the current milliseconds, so requests
 		// sent in different milliseconds get different tags.
 		req.transaction = withTimestamp("img");
 		req.message = msg;
 		// true posts to the timeline, false sends to a single chat.
 		req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
 		wxApi.sendReq(req);
	}
	
	/**
	 * Returns type followed by System.currentTimeMillis(); a null type yields only the digits.
	 */
	private String withTimestamp(String type) {
		  if(type == null) return String.valueOf(System.currentTimeMillis());
		  return type + System.currentTimeMillis();
	}
	
	// 播放完成后释放播放器
	private MediaPlayer.OnCompletionListener completionListener = 
		new MediaPlayer.OnCompletionListener() {
			// Each sound creates its own MediaPlayer, and this listener releases it when playback
			// ends, ignoring any error.
			public void onCompletion(MediaPlayer mp) {
				if(mp != null)
					try { mp.release(); } catch(Exception e) { }
			}
	};
	boolean muted = false; // 音效状态

	/* 微信分享 */
	private IWXAPI wxApi;
	
	/**
	 * Reads song218.txt from assets, one entry per nonblank line in the form title_artist; any
	 * exception is printed and the entries read so far are returned.
	 */
	private ArrayList<SongEntry> loadSongs() {
		ArrayList<SongEntry> songs = new ArrayList<SongEntry>();
	    try {
	    	InputStream inputStream = getAssets().open("song218.txt");
		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		    String firstLine = bufferedReader.readLine();
		    Log.e("line", firstLine);
		    if(firstLine.trim().charAt(0) == '\ufeff' && firstLine.length() > 1) firstLine = firstLine.substring(1);
		    String inputLine = firstLine;
		    // A fresh entry is made after each add, so no two list slots share an object.
		    SongEntry song = new SongEntry();
		    while (inputLine != null) {
		    	inputLine = inputLine.trim();
		    	if(!inputLine.equals("")) {
		    		// The title is the text before the first underscore and the artist is the
		    		// trimmed rest; for example, "水调歌头_苏轼" gives 水调歌头 and 苏轼. A line without an
		    		// underscore throws, which ends loading.
		    		song.setTitle(inputLine.substring(0, inputLine.indexOf("_"))); // 标题
		    		song.setArtist(inputLine.substring(inputLine.indexOf("_")+1).trim()); // 作者
		    		songs.add(song);
		    		song = new SongEntry();
		    	}
		        inputLine = bufferedReader.readLine();
		    }
		    bufferedReader.close();
		    inputStream.close();
	    } catch(Exception e) {
	      e.printStackTrace();
	    }
	    return songs;
	  }
	
	/**
	 * 随机到其他歌词中挑选干扰句子
	 */
	private ArrayList<String> pickDecoys(SongEntry current, int count) {
			// Collects exactly count lines from randomly drawn entries other than current. Each
			// draw loads that entry and adds its lines in order until count is reached. For
			// example, count 21 with 8-line entries takes 8, then 8, then 5 from a third draw. The
			// same entry can be drawn twice, repeating its lines.
			ArrayList<String> decoys = new ArrayList<String>();
			Random random = new Random();
			do {
				int i = random.nextInt(songs.size());
				SongEntry song = songs.get(i);
				song = loadSongText(song); // 读取歌词信息
				if(!song.equals(current)) {
					ArrayList<String> words = song.getWords();
					int j = 0;
					while(j < words.size()) {
						if(decoys.size() < count) decoys.add(words.get(j));
						j++;
					}
				}
			} while(decoys.size() != count);
			return decoys;
	}
	
	/**
	 * 根据ID获取现有句子
	 */
	private ArrayList<String> wordsAt(List<Integer> ids) {
		// Maps indexes to currentSong's words, keeping the order of ids; startRound uses it to
		// turn the blank indexes into answer cards.
		ArrayList<String> words = new ArrayList<String>();
		for(int i = 0; i < ids.size(); i++) {
			int id = ids.get(i);
			words.add(currentSong.getWords().get(id));
		}
		return words;
	}
		
	/**
	 * 读取诗歌全文，截取译文和注释，并把句子拆分到entry中。
	 */
	private SongEntry loadSongText(SongEntry entry) {
		// Reads song_full/title_artist.txt into one string and mutates and returns the same entry;
		// any exception is printed and the entry is returned as filled so far.
		try {
			String text = "";
	    	InputStream inputStream = getAssets().open("song_full/" + entry.getTitle() + "_" + entry.getArtist() + ".txt");
		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		    String firstLine = bufferedReader.readLine();
		    if(firstLine.trim().charAt(0) == '\ufeff' && firstLine.length() > 1) firstLine = firstLine.substring(1);
		    String inputLine = firstLine;
		    while(inputLine != null) {
		    	// Full-width spaces are removed and each nonblank line gets a "<br/>" ending;
		    	// blank lines add nothing, so paragraphs run together.
		    	inputLine = inputLine.replace("　", "");
		    	inputLine = inputLine.trim();
		    	if(!inputLine.equals("")) inputLine += "<br/>";
		    	text += inputLine;
		        inputLine = bufferedReader.readLine();
		    }
		    bufferedReader.close();
		    inputStream.close();
		    
		    // The text is cut at two markers. Notes run from 「注释」 to the end, and the translation
		    // from 「翻译」 up to the notes or the end. The poem part is everything before 「翻译」 if
		    // present, otherwise before 「注释」, and only that part is split into lines.
		    int translationFlag = text.indexOf("「翻译」");// 译文标记
		    int noteFlag = text.indexOf("「注释」");// 注释标记		    
		    // 截取注释信息
		    if(noteFlag>=0) {
				String note = text.substring(noteFlag).replace("「注释」", "");
				if(note != null) {
					note = note.trim();
					if(!note.equals("")) entry.setNote(note);//添加注释
				}
		    }
		    // 在有译文的前提下，截取译文信息
		    if(translationFlag >= 0) {
				if(noteFlag >= 0) {
					String translation = text.substring(translationFlag, noteFlag).replace("「翻译」", "");
					if(translation != null) {
						translation = translation.trim();
						if(!translation.equals("")) entry.setTranslation(translation); // 添加译文
					}
				// 如果没有注释信息
				}else {
					String translation = text.substring(translationFlag).replace("「翻译」", "");
					if(translation != null) {
						translation = translation.trim();
						if(!translation.equals("")) entry.setTranslation(translation); // 添加译文
					}
				}
				//歌词到译文之间划入一个句子分析。或者有译文，或者有注释
				entry = splitSentences(entry, text.substring(0, translationFlag));
			// 没有译文但注释存在
			}else {
				if(noteFlag>=0) entry = splitSentences(entry, text.substring(0, noteFlag));
				else entry = splitSentences(entry, text);
			}
	    } catch(Exception e) {
	      e.printStackTrace();
	    }
		return entry;
	}

	/**
	 * 把诗歌句子按照标点拆分，并存入entry中待考生排列
	 */
	private SongEntry splitSentences(SongEntry entry, String poemFullText) {
		// Splits the poem part into at most linenumber lines, each ending with its own punctuation
		// mark. For "明月几时有，把酒问青天。<br/>不知天上宫阙，" the pieces are "明月几时有", "把酒问青天" and "<br/>不知天上宫阙".
		// The first piece is found at 0 and ends at 5, so its tail is "，" and its prompt "明月几时有，".
		// from becomes 6, so the next search starts after that mark.
		if(poemFullText==null) return entry;
		if(poemFullText.startsWith("<br/>")) poemFullText = poemFullText.substring(poemFullText.indexOf("<br/>") + "<br/>".length());
		// Without removing the trailing break, the last split piece would be "<br/>" alone and
		// would become a line.
		if(poemFullText.endsWith("<br/>")) poemFullText = poemFullText.substring(0, poemFullText.lastIndexOf("<br/>"));
		// Clearing first keeps repeated loads of the same entry from piling up lines, since
		// loadSongText runs again each time an entry is drawn.
		entry.getPrompts().clear();
		entry.getWords().clear();
		// The limit is read on every call, so a change from the sentences menu applies to the next
		// entry loaded.
		int lineNumber = getSharedPreferences("user_info", MODE_PRIVATE).getInt("linenumber", 8); // 每首宋词最多取的句子数
		int from = 0;
		String content = poemFullText.trim();
		if(!content.equals("")) {
			// Full-width comma, full stop, enumeration comma, question mark and both exclamation
			// marks become ";" split points. The original text is kept so the real mark can be
			// found again.
			content = content.replace("，", ";").replace("。", ";").replace("、", ";").replace("？", ";").replace("!", ";").replace("！", ";");
			String[] wordsInSentence = content.split(";");
			for(int i = 0; i < wordsInSentence.length && i < lineNumber; i++) {
				// start is the index just past the piece in the original text, which is where its
				// punctuation mark sits.
				int start = poemFullText.indexOf(wordsInSentence[i], from) + wordsInSentence[i].length(); // 获取标点符号位置
				from = start + 1;
				String tail = poemFullText.substring(start, start + 1); // 标点符号
				String prompt = wordsInSentence[i] + tail;
				entry.addPrompt(prompt);
				// A line that followed a break keeps "<br/>" in its prompt but not in its word;
				// the cards and the final check use the words.
				String word = prompt.replace("<br/>", ""); // 剔除句子中间的换行符。
				entry.addWord(word);
			}
		}
		return entry;
	}
	
	/**
	 * 创建一个新局
	 */
	private void startRound() {
		// Builds one round: picks an entry, decides which lines are pre-filled, and builds the
		// poem table and the 24-card table. The card handlers capture answers and song, which then
		// belong to this round.
		ArrayList<Integer> answers = new ArrayList<Integer>();
		// 获取随机歌词
		Random random = new Random();
		int k = random.nextInt(songs.size());
		final SongEntry song = songs.get(k);
		// The return value is ignored because loadSongText fills the shared entry in place.
		loadSongText(song);
		currentSong = song;
		// 确定对错词语数量
		int wordsCount = song.getWords().size();
		// presetCount is the number of lines shown already filled. It is at most wordsCount - 1,
		// so at least one blank always remains.
		int presetCount = random.nextInt(wordsCount);
		// If it is the first round, let's not be so difficult on the user.
		if(firstRound) {
			presetCount = wordsCount - 1;
			firstRound = false;
		}
		// Example with 8 lines: a random 0–7 is raised to at least 5, leaving 1 to 3 blanks; the
		// first round always uses 7, leaving one blank.
		if(presetCount < wordsCount - 3) presetCount = wordsCount - 3;
		// 空格个数
		int incorrectCount = wordsCount - presetCount;
		// 设置规则指导文本
		String prompt = "玩法：把右边的句子填到左边的红色空格里（需要时可上下滚动）。"
					  + "<font color='#0080FF'>"
					  + "待填空格数：" + "</font>"
					  + "<font color='#FF0000'>"
					  + String.valueOf(incorrectCount)
					  + "</font>";
		ruleText.setText(Html.fromHtml(prompt));
		// 在其他歌词里抽取干扰句
		ArrayList<String> decoys = pickDecoys(song, 24-incorrectCount);

		// 三个分堆：
		// correctIds = 直接显示的诗句下标的集合
		// incorrectIds = correctIds的补集
		// shuffledWords = incorrectIds的词语+干扰句子
		ArrayList<Integer> allIds = new ArrayList<Integer>(); // 生成所有下标
		for(int i = 0; i < wordsCount; i++) allIds.add(i);
		Collections.shuffle(allIds);
		// subList views of the shuffled indexes: the first presetCount are shown, the rest become
		// blanks.
		List<Integer> correctIds = allIds.subList(0, presetCount);
		List<Integer> incorrectIds = allIds.subList(presetCount, allIds.size());
		// Cards are the blank lines plus decoys. Decoys were requested as 24 - incorrectCount, so
		// the total is exactly the 24 the card loop reads; for example, 3 blanks plus 21 decoys.
		ArrayList<String> cards = wordsAt(incorrectIds);
		cards.addAll(decoys);
		Collections.shuffle(cards);
		shuffledWords = cards;
		
		// 生成歌词排列
		final TableLayout tableLayout1 = (TableLayout) findViewById(R.id.tablelayout1);
		tableLayout1.removeAllViewsInLayout();
		tableLayout1.setStretchAllColumns(true);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER_VERTICAL;
		lp.setMargins(1, 1, 1, 1);
		// Each line button gets its index as its id, which later findViewById(i) calls depend on.
		// answers collects blank indexes in ascending order, so blanks are filled top to bottom.
		for(int i = 0; i < wordsCount; i++) {
			TableRow row = new TableRow(this);
			Button button = new Button(this);
			button.setPadding(1, 1, 1, 1);
			button.setId(i);
			button.setTextSize(15);
			
			if(correctIds.contains(i)) {
				// correct
				button.setText(song.getWords().get(i)); //直接在这里显示
				button.setTextColor(Color.parseColor("#4169E1"));
			} else {
				// incorrect
				answers.add(i);
			}
			button.setBackgroundColor(Color.parseColor("#F4A460"));

			row.addView(button, lp);
			tableLayout1.addView(row);
		}
		// highlight the first of the incorrect items
		Button firstBlank = (Button) findViewById(answers.get(0));
		// answers always has at least one element here, because at least one blank exists.
		firstBlank.setBackgroundColor(Color.parseColor("#CD5C5C"));
		
		// 生成答案卡片
		TableLayout tableLayout2 = (TableLayout) findViewById(R.id.tablelayout2);
		tableLayout2.removeAllViewsInLayout();
		tableLayout2.setStretchAllColumns(true);
		lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER_VERTICAL;
		lp.setMargins(1, 1, 1, 1);

		for(int i = 0; i < 24; i++) {
			TableRow row = new TableRow(this);
			final Button b = new Button(this);
			b.setTextSize(15);
			b.setText(String.valueOf(shuffledWords.get(i)));
			b.setPadding(1, 1, 1, 1);
			// A tap writes the card's text into the current blank, hides the card and moves the
			// highlight to the next blank. The tap that fills the last blank scores the round.
			View.OnClickListener clickFill = new View.OnClickListener() {
				public void onClick(View v) {
					// 重置指导文本
					String prompt = "玩法：把右边的句子填到左边的红色空格里（需要时可上下滚动）。"
							  	  + "<font color='#0080FF'>"
							  	  + "待填空格数：" + "</font>"
							  	  + "<font color='#FF0000'>"
							  	  + String.valueOf(answers.size()-1) // 填空后少1
							  	  + "</font>";
					// The count is computed before the blank is filled, hence the minus one.
					ruleText.setText(Html.fromHtml(prompt));

					Button b = (Button) v;
					String txt = (String) b.getText(); // 选择卡片的内容
					// With more blanks left, answers.get(1) is the next blank to highlight before
					// the head is removed.
					if(answers.size() > 1) {
						// 填空
						Button blank = (Button) findViewById(answers.get(0));
						blank.setText(txt); // 空格的内容
						blank.setBackgroundColor(Color.parseColor("#F4A460"));
						// 后一填空高亮
						blank = (Button) findViewById(answers.get(1));
						blank.setBackgroundColor(Color.parseColor("#CD5C5C"));
						// 去掉
						answers.remove(0); // 去掉
						v.setVisibility(View.INVISIBLE); // 选择的按键设置为不可见。

						if(!muted) {
							MediaPlayer mp = MediaPlayer.create(PlaySongActivity.this, R.raw.btn_click);
							mp.start();
							mp.setOnCompletionListener(completionListener);
						}
					} else if(answers.size() == 1) {
						// 填空
						Button blank = (Button) findViewById(answers.get(0));
						blank.setText(txt);
						blank.setBackgroundColor(Color.parseColor("#F4A460"));
						// 去掉
						answers.remove(0);
						v.setVisibility(View.INVISIBLE); // 选择的按键设置为不可见。
						// 校验对错答案
						ArrayList<String> result = new ArrayList<String>();
						// Reads the texts of buttons 0 to wordsCount-1 in order and compares them
						// element by element with the entry's words; a decoy with the same text as
						// the right line also counts as correct.
						for(int i = 0; i < wordsCount; i++) {
							String w = String.valueOf(((Button) findViewById(i)).getText());
							result.add(w);
						}
						if(result.equals(song.getWords())) {
							if(!muted) {
								MediaPlayer mp = MediaPlayer.create(PlaySongActivity.this, R.raw.great);
								mp.start();
								mp.setOnCompletionListener(completionListener);
							}
							correctCount++;
							TextView yescount = (TextView) findViewById(R.id.yescount);
							yescount.setText(String.valueOf(correctCount));
							// animateCounter also starts the next round once its effect ends.
							animateCounter(tableLayout1, yescount);
							// 如果创出新高
							if(correctCount - wrongCount > bestScore && !recordBeaten) {
								// The net score is correct minus wrong. The toast appears only if
								// an earlier record existed (bestScore not 0), and recordBeaten
								// stops repeats; onDestroy saves the value.
								if(bestScore != 0) Toast.makeText(PlaySongActivity.this, "恭喜！您的宋词填一填成绩创出历史新高。", Toast.LENGTH_SHORT).show();
								recordBeaten = true;
							}
						} else {
							if(!muted) {
								MediaPlayer mp = MediaPlayer.create(PlaySongActivity.this, R.raw.recycle);
								mp.start();
								mp.setOnCompletionListener(completionListener);
							}
							wrongCount++;
							TextView nocount = (TextView) findViewById(R.id.nocount);
							nocount.setText(String.valueOf(wrongCount));
							animateCounter(tableLayout1, nocount);
						}
					}
				}
			};
			b.setOnClickListener(clickFill);
			row.addView(b, lp);
			tableLayout2.addView(row);
		}
	}
	
	/**
	 * 对错计数的增长特效
	 * 顶部背景色渐变和计数上下跳一下，结束后开始新一局
	 */
	private void animateCounter(TableLayout comp, TextView number) {
		// Runs a background-color effect on comp and a scale effect on number, then starts a new
		// round once both finish.
		String property = "backgroundColor"; // 属性名为背景色
		int red = 0xFFF10F0F;
		int blue = 0xFF0F94F1;
		int yellow = 0xFFEAF804;
		int orange = 0xFFF92A0F;
		// 目标颜色
		int[] colors = {red, blue, yellow, orange};
		ObjectAnimator colorAnim = ObjectAnimator.ofInt(comp, property, colors);
		// ArgbEvaluator blends each color channel, so the four packed ARGB values are not
		// interpolated as plain ints; meanwhile scaleY goes 1→2→1, both over 2000 ms.
		colorAnim.setEvaluator(new ArgbEvaluator());
		// 计数高度动画
		ObjectAnimator countYaxis = ObjectAnimator.ofFloat(number, "scaleY", 1F, 2F, 1F);
		
		AnimatorSet set = new AnimatorSet();
		set.play(colorAnim).with(countYaxis);
		set.setDuration(2000); // ms
		set.start();
		set.addListener(new Animator.AnimatorListener(){

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Starting the next round here means the old table stays in place until the effect
				// finishes.
				startRound();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
			
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.playsong, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles three items: a best-score dialog, the translation and notes switches for hints,
		// and the per-entry line limit.
		final String[] items;
		final boolean[] itemsChecked;
		SharedPreferences sharedPreferences;
		switch (item.getItemId()) {
		case R.id.score:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(PlaySongActivity.this);
			builder1.setTitle("宋词填一填");
			builder1.setMessage("您的历史最好成绩：" + String.valueOf(bestScore));
			builder1.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			builder1.show();
			break;
		case R.id.hintcontent:
			items = new String[] {"同时显示译文", "同时显示注释"};
			sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
			// setMultiChoiceItems writes each toggle into itemsChecked, so the positive button
			// stores the current choices; cancel leaves the preferences unchanged.
			itemsChecked = new boolean[] { 
					sharedPreferences.getBoolean("showyiwen", true), 
					sharedPreferences.getBoolean("shownote", true) 
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(PlaySongActivity.this);
			builder.setTitle("提示诗句时");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences settings = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("showyiwen", itemsChecked[0]);
					editor.putBoolean("shownote", itemsChecked[1]);
					editor.commit();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});
			builder.setMultiChoiceItems(items, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				}
			});
			builder.show();
			break;
		case R.id.sentences:
			items = new String[] {"最多8句", "最多4句"};
			// Option 0 means 8 lines and option 1 means 4; any stored value other than 8
			// preselects option 1.
			int which = 1;
			sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
			int lineNumber = sharedPreferences.getInt("linenumber", 8);
			if(lineNumber==8) which=0;
			AlertDialog.Builder builder2 = new AlertDialog.Builder(PlaySongActivity.this);
			builder2.setTitle("每首宋词的句子数量");
			builder2.setSingleChoiceItems(items, which, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedPreferences settings = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("linenumber", whichButton==0?8:4); 
					editor.commit();
					// Reloads the index and starts a fresh round, so the new line limit applies at
					// once.
					songs = loadSongs();
					startRound();
					dialog.dismiss();
				}
			});
			builder2.show();
			break;
		default:
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 保存历史最好成绩
		int newScore = correctCount - wrongCount;
		SharedPreferences settings = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Saves the net score (correct minus wrong) only when it beats the stored best.
		if(newScore > bestScore) {
			// 创出新高才保存，否则不保存
			editor.putInt("songScore", newScore);
		}
		// Clearing paid on exit means access granted through that flag lasts only one visit to
		// this screen.
		editor.putBoolean("paid", false); // 退出页面时重置为未付费状态
		editor.commit();
	}

}
