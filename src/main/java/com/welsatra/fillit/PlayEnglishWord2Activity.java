/*
 * Runs a timed spelling game: each round takes a word and its English explanation from text
 * assets, shows the explanation, and shows the word in a row of slots with some letters given and
 * the rest blank. Players fill the blanks by tapping letter buttons from a 3×8 grid that mixes the
 * missing letters with decoys. Each round ends when the last blank is filled or when the countdown
 * reaches zero. finishRound scores the round in SharedPreferences and animates the result, and the
 * animation's end calls nextQuestion for the next round or for a retry of the same word. The word
 * lists and pronunciation lists load their first part on the UI thread and the rest on background
 * threads. Hints, score dialogs, image sharing and back-key penalties all read and write the same
 * "user_info" preferences.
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
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PlayEnglishWord2Activity extends Activity {
	Typeface fontTypeface;
	/**
	 * State for the current puzzle. It is built only when chancesLeft equals maxChances, so a
	 * retry after a wrong answer reuses the same word, the same given letters and the same letter
	 * grid.
	 */
	String answerWord, shuffledLetters, explanation;
	/**
	 * gapStart..gapEnd is the inclusive range of slot indexes that hold the word inside the
	 * wordSlots row. chancesLeft counts down from maxChances with each wrong finish within one
	 * word.
	 */
	int gapStart, gapEnd, chancesLeft, maxChances;
	/**
	 * Offsets within answerWord, not slot indexes, of the letters shown as given. Add gapStart to
	 * get the slot.
	 */
	List<Integer> shownIndexes;
	TextView timerView, chineseView, howText;
	TableRow answerRow;
	/**
	 * paragraphs lines have the form "word explanation". detailedChinese and proWords lines also
	 * begin with the word and a space, which is how findDetail and findPronunciation match them.
	 */
	List<String> paragraphs = new ArrayList<String>(), detailedChinese = new ArrayList<String>(),
	proWords = new ArrayList<String>();
	/**
	 * Total number of slots in the answer row. The word is centred in it.
	 */
	int wordSlots = 17;
	String alphabet = null;
	/**
	 * roundEnded makes sure finishRound runs once per round, whether the last letter or the timer
	 * gets there first. firstRound makes the very first word easier.
	 */
	boolean firstRound = true, pending = false, roundEnded = false;
	/**
	 * Starts at 61 so that the first tick shows 60.
	 */
	private int timeLeft = 61;
	/**
	 * Set by the paragraph loader thread once all ten groups are appended. Until then nextQuestion
	 * picks a random line from the part loaded so far.
	 */
	boolean listsLoaded = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_english_word);
		
		// The IWXAPI instance is used only by shareImage. It is registered once, here.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		wxApi.registerApp("YOUR_WX_APP_ID");
		setTitle("单词填一填：英-英");
		alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		SharedPreferences settings = getSharedPreferences("user_info", MODE_PRIVATE);
		muted = settings.getBoolean("isMute", false);
		timeLimited = settings.getBoolean("isTimeLimited", true);
		// The stored isTimeLimited value is read and then replaced, so timeLimited is true after
		// onCreate.
		timeLimited = true;
		// maxChances comes from preferences and defaults to 3. It is also the deduction when every
		// chance for a word is used up.
		maxChances = settings.getInt("maxChances", 3);
		chancesLeft = maxChances;
		final ImageView ibSound = (ImageView)this.findViewById(R.id.soundbutton);
		ibSound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the mute flag and saves it right away, so the other game screens that read
				// isMute see the change. The icon update follows.
				muted = !muted;
				SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
				SharedPreferences.Editor editor = userInfo.edit();
				editor.putBoolean("isMute", muted);
				editor.commit();
				if (muted) {
					ibSound.setImageResource(R.drawable.sound_off_btn);
				} else {
					ibSound.setImageResource(R.drawable.sound_on_btn);
				}
			}
		});
		// Sets the icon from the stored state when the screen starts, because the click listener
		// only updates it on taps.
		if (muted) {
			ibSound.setImageResource(R.drawable.sound_off_btn);
		} else {
			ibSound.setImageResource(R.drawable.sound_on_btn);
		}

		fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/times.ttf");
		
		chineseView = (TextView) this.findViewById(R.id.chineseTV);
		chineseView.setTextColor(Color.parseColor("#808080"));
		
		howText = (TextView)this.findViewById(R.id.how);
		
		howText.setText("玩法：把下面的字母填到上面的红色空格里。");
		
		timerView = (TextView) this.findViewById(R.id.timerTV);
		
		
		ImageButton toFriend = (ImageButton) findViewById(R.id.tofriend);
		toFriend.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				// Sharing needs the messaging app (package com.tencent.mm). If a valid stored MAC
				// exists, a MacReportTask is started with it before the share.
				if (!AppUtils.isAppInstalled(PlayEnglishWord2Activity.this, "com.tencent.mm")) {
					Toast.makeText(PlayEnglishWord2Activity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
					return;
				} else {
					SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
					String mac = userInfo.getString("mac", null);
					if (AppUtils.isMacAddress(mac)) {
						new MacReportTask().execute(mac);
					}
				}
				
				
				// Captures the whole window, including the current puzzle, as a bitmap through the
				// decor view's drawing cache.
				View decorView = getWindow().getDecorView();
				decorView.setDrawingCacheEnabled(true);
				decorView.buildDrawingCache();
				Bitmap share = decorView.getDrawingCache();
				
				// false sends to a single chat session. The other button passes true for the
				// timeline.
				shareImage( share , false);
			}
		});
		
		ImageButton toLine = (ImageButton) findViewById(R.id.toline);
		toLine.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!AppUtils.isAppInstalled(PlayEnglishWord2Activity.this, "com.tencent.mm")) {
					Toast.makeText(PlayEnglishWord2Activity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
					return;
				} else {
					SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
					String mac = userInfo.getString("mac", null);
					if (AppUtils.isMacAddress(mac)) {
						new MacReportTask().execute(mac);
					}
				}
				
				
					            
				View decorView = getWindow().getDecorView();
				decorView.setDrawingCacheEnabled(true);
				decorView.buildDrawingCache();
				Bitmap share = decorView.getDrawingCache();
				
				shareImage( share , true);
			}
		});
		
		Button hintButton = (Button)findViewById(R.id.hints);
		hintButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences userInfo = getSharedPreferences("user_info", 0);
				// Hints are allowed with the paid flag, an authorized MAC, or a free hint. Each
				// tap uses one freeEnglish hint while any are left, even when the player has
				// already paid.
				boolean paid = userInfo.getBoolean("paid", false);
				String mac = userInfo.getString("mac", null);
				if (AppUtils.isAuthorizedMac(mac))
					paid = true;
				int count = userInfo.getInt("freeEnglish", -1);
				if (count > 0) {
					SharedPreferences.Editor editor = userInfo.edit();
					editor.putInt("freeEnglish", count - 1);
					editor.commit();
					paid = true;
				}
				if (paid) {
					String describe = findDetail(answerWord);
					// Pronunciation lookup can miss while the background thread is still appending
					// other levels to proWords.
					String pro = findPronunciation(answerWord);
					
					if (pro != null) {
						// When the British and American forms are the same, only one is shown. For
						// example, "英 [x] 美 [x]" becomes "\n（音） [x]". When they differ, each gets
						// its own line with its label.
						if (pro.contains("英") && pro.contains("美")) {
							String[] arrPro = pro.replace("英", "").split("美");
							if (arrPro[0].trim().equals(arrPro[1].trim())) {
								pro = "\n（音）" + arrPro[0];
							} else {
								pro = pro.replace("英", "\n（音）英").replace("美", "\n（音）美");
							}
						} else {
							pro = pro.replace("英", "\n（音）英").replace("美", "\n（音）美");
						}
					}
					
					// With neither detail nor pronunciation found, only the word itself is shown
					// in a toast.
					if (describe == null && pro == null) { // 如果音标和释意都没有捕捉到
						Toast.makeText(PlayEnglishWord2Activity.this, answerWord,Toast.LENGTH_LONG).show();
					} else {
						String showText = (describe == null ? "" : describe)
								+ (pro == null ? "" : pro);
						
						AlertDialog dialog = new AlertDialog.Builder(PlayEnglishWord2Activity.this)
						.setTitle(answerWord)
						.setMessage(showText)
						.setPositiveButton("知道了", null)
						.create();
						dialog.show();
						// Reaches into AlertDialog's private mAlert and mMessageView fields to
						// enlarge the message text and space out its lines. This runs after
						// show(), once those views exist. If the fields are not found, the
						// exception is printed and the dialog keeps its default look.
						try {
							Field mAlert;
							mAlert = AlertDialog.class.getDeclaredField("mAlert");
							mAlert.setAccessible(true);
							Object mAlertController = mAlert.get(dialog);
							//将mMessageView拿出来设置当前行间距
							Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
							mMessage.setAccessible(true);
							TextView mMessageView = (TextView) mMessage.get(mAlertController);
							mMessageView.setTextSize(17);
							mMessageView.setLineSpacing(0, 1.5f);//1.5f是行间距倍数
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
					}
				} else {
					Intent intent = new Intent(PlayEnglishWord2Activity.this, PayActivity.class);
					intent.putExtra("which", "单词");
					startActivity(intent);
				}
			}
		});
			
		Random rnd = new Random();
		// Group 0 is read on the UI thread so that nextQuestion has lines at once. The
		// synchronized wrappers let the loader thread append while the UI thread reads.
		paragraphs = Collections.synchronizedList(loadParagraphs(0, false));
		detailedChinese = Collections.synchronizedList(loadParagraphs(0, true));
		// Appends groups 1 to 9 in order, so indexes already stored in last_english keep pointing
		// at the same lines across runs once loading is complete.
		new Thread(new Runnable(){

			public void run() {
				for (int i = 0; i < 10; i++) {
					if (i != 0) {
						paragraphs.addAll( loadParagraphs(i, false) );
						detailedChinese.addAll( loadParagraphs(i, true) );
					}
				}
				listsLoaded = true;
			}
			
		}).start();
		
		// Picks one of the nine word-level pronunciation files to load now. The thread below
		// appends the other eight, skipping this index so no file is read twice.
		int index = rnd.nextInt(9);
		String fileName = "primary";
		switch (index) {
		case 0:fileName="primary";break;
		case 1:fileName="secondary";break;
		case 2:fileName="highschool";break;
		case 3:fileName="level4";break;
		case 4:fileName="level6";break;
		case 5:fileName="graduate";break;
		case 6:fileName="ielts";break;
		case 7:fileName="toefl";break;
		case 8:fileName="gre";break;
		}
		proWords = Collections.synchronizedList(AppUtils.readAssetLines( this, "english/english_" + fileName + "_pro.txt"));
		
		new Thread(new Runnable() {
			
			public void run() {
				for (int i = 0; i < 9; i++) {
					if (i != index) {
						String fileName = null;
						switch (i) {
						case 0:fileName="primary";break;
						case 1:fileName="secondary";break;
						case 2:fileName="highschool";break;
						case 3:fileName="level4";break;
						case 4:fileName="level6";break;
						case 5:fileName="graduate";break;
						case 6:fileName="ielts";break;
						case 7:fileName="toefl";break;
						case 8:fileName="gre";break;
						}
						ArrayList<String> words = AppUtils.readAssetLines( PlayEnglishWord2Activity.this, "english/english_" + fileName + "_pro.txt");
						proWords.addAll(words);
					}
				}
			}
		}).start();
		
		// Builds the first round. timerHandler already exists because field initializers run
		// before onCreate.
		nextQuestion();
	}
	
	/**
	 * Reads one asset file into trimmed, non-empty lines. groupNo selects the file number, and
	 * detailed switches to the detailed explanation folder. Any exception is printed and the lines
	 * read so far are returned, possibly none.
	 */
	private ArrayList<String> loadParagraphs(int groupNo, boolean detailed) {
		ArrayList<String> lessons = new ArrayList<String>();
		String fileName = (detailed ? 
				"english/paragraph/detailed-Chinese/detailedChinese" + groupNo + ".txt"
				: "english/paragraph/paragraph" + groupNo + ".txt");
		try{ 
			ByteArrayOutputStream baos  = AppUtils.readAsset( this, fileName);

    		InputStream is = new ByteArrayInputStream(baos.toByteArray());
    		
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			Log.e("line", line);
			//去掉 UTF-8 文件的文件头
			if (line.trim().charAt(0) == '\ufeff' && line.length() > 1) {
				line = line.substring(1);
			}
			while (line != null) {
				line = line.trim();
				if (!line.equals("")) { //谨防空行
					if (detailed) {//详解
						// In detailed files, "_null." marks a line break inside one entry.
						line = line.replace("_null.", "\n");
					}
					lessons.add(line);
				}
				line = br.readLine();
			}
			br.close();
			is.close();
		}catch (Exception e){
			e.printStackTrace();
		} 
		return lessons;
	}
	
//   分享图片
	private void shareImage(Bitmap bmp,boolean isTimeline) {

		// Wraps the full bitmap in a WXImageObject and adds a 150×150 scaled copy as the
		// thumbnail, then sends it through wxApi.
		WXImageObject imgObj = new WXImageObject(bmp);
        
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
       
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);

        msg.thumbData = AppUtils.bitmapToByteArray(thumbBmp,true);
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("img");
        req.message = msg;
        // Selects the timeline scene or the chat-session scene from the isTimeline argument.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
	}
	
	/**
	 * Makes a request id from the type prefix and the current time in milliseconds, for example
	 * "img" followed by the millis.
	 */
	private String buildTransactionId( final String type ) {
		return type == null ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Linear scan for the first line beginning with the word and a space. The size is read once,
	 * so lines appended by the loader thread during the scan are not checked. Returns null when no
	 * line matches.
	 */
	private String findDetail(String word) {
		if( detailedChinese == null ) return null;
		
		int len = detailedChinese.size();
		for(int i=0;i<len;i++) {
			String line = detailedChinese.get(i);
			if (line != null && line.trim().startsWith(word + " ")) {
				line = line.trim();
				// The returned text keeps its leading space, because the substring starts at the
				// first space.
				return line.substring(line.indexOf(" "));
			}
		}
		return null;
	}

	/**
	 * Same lookup as findDetail, but over the pronunciation lines.
	 */
	private String findPronunciation(String word) {
		if( proWords == null ) return null;
		
		int len = proWords.size();
		for(int i=0;i<len;i++) {
			String line = proWords.get(i);
			if (line != null && line.trim().startsWith(word + " ")) {
				line = line.trim();
				return line.substring(line.indexOf(" "));
			}
		}
		return null;
	}
	
	/**
	 * Span for the expand/collapse marker in the explanation text. It passes clicks to the given
	 * listener.
	 */
	class ClickSpan extends ClickableSpan {
		// 监听器
		private final View.OnClickListener listener;

		public ClickSpan(View.OnClickListener listener) {
			this.listener = listener;
		}

		public void onClick(View widget) {
			listener.onClick(widget);
		}

		/**
		 * Only sets the colour and does not call super, so the platform's link underline is not
		 * applied.
		 */
		public void updateDrawState(TextPaint ds) {
			// 设置颜色
			ds.setColor(getResources().getColor(
					android.R.color.holo_purple));
		}
	}

	/**
	 * Returns len distinct letters, in random order, that do not occur in the word. Upper and
	 * lower case are treated as different letters.
	 */
	private String randomLetters(String originWord, int len) {
		String leftLetters = shuffleString(removeLetters(alphabet, originWord));
		return leftLetters.substring(0, len);
	}
	
	/**
	 * Shuffles the characters of the input with Collections.shuffle and joins them back into a
	 * string.
	 */
	public static String shuffleString(String input) {

		char[] c = input.toCharArray();
		List<Character> charList = new ArrayList<Character>();
		for (int i = 0; i < c.length; i++) {
			charList.add(c[i]);
		}
		Collections.shuffle(charList);
		String shuffle = "";
		for (int i = 0; i < charList.size(); i++) {
			shuffle += charList.get(i);
		}
		return shuffle;
	}
	
	/**
	 * Returns the letters of leftLetters that do not appear in answerWord. replace("", "-") puts a
	 * dash around every character so that split gives single characters. Example: "abc" and "b"
	 * give "-a-b-c-" and "-b-"; the match on "b" leaves "-a--c-", which becomes "ac".
	 */
	private String removeLetters(String leftLetters, String answerWord) {
		leftLetters = leftLetters.replace("", "-");
		String[] arrLeft = leftLetters.split("-");
		answerWord = answerWord.replace("", "-");
		String[] arrAnswer = answerWord.split("-");
		// Both arrays start with an empty string from the leading dash. That pair matches but
		// replacing "" with "" changes nothing.
		for (int i=0; i<arrLeft.length; i++) {
			for (int j=0; j<arrAnswer.length; j++) {
				if (arrLeft[i].equals(arrAnswer[j])) {
					leftLetters = leftLetters.replace(arrLeft[i], "");
				}
			}
		}
		return leftLetters.replace("-", "");
	}
	
	/**
	 * 根据挖掉的单词序号，取出对应的字母
	 * 
	 * @param hole
	 *            :需要挖去单词序号，如1、3、4、6
	 * @return 挖去的字母
	 */
	private String buildWord(List<Integer> hole) {
		// Example: for answerWord "apple" and indexes [4, 0], the result is "ea".
		String shown = "";
		for (int i = 0; i < hole.size(); i++) {
			Integer index = hole.get(i);
			shown += answerWord.charAt(index);
		}
		return shown;
	}
	
	/**
	 * Starts a round. It builds a new puzzle only when all chances are left, then redraws the
	 * explanation, the answer row, the letter grid and the hint line, and starts the countdown.
	 * blanks holds the slot ids still to fill, in row order. The letter buttons' click handlers
	 * share it.
	 */
	private void nextQuestion() {
		answered = false;
		final ArrayList<Integer> blanks = new ArrayList<Integer>();
		// chancesLeft below maxChances means the last word was answered wrong. Skipping this block
		// keeps the same puzzle for the retry.
		if(chancesLeft == maxChances){
			
			Random rnd = new Random();
			int index = rnd.nextInt(paragraphs.size());
			
			// Pattern 0 steps forward from last_english and wraps to 0 after the end. Pattern 1
			// steps back and wraps to the last line. Pattern 2 keeps the random index. Whichever
			// index is used is saved, including random ones.
			if (listsLoaded) {
				SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
				int nextPattern = userInfo.getInt("nextPatternEnglish", 0);
				
				int lastIndex = userInfo.getInt("last_english", -1);    	
				if (nextPattern == 0) {
					index = lastIndex + 1;
					if (index > paragraphs.size() - 1)
						index = 0;
				} else if (nextPattern == 1) {
					index = lastIndex - 1;
					if (index < 0)
						index = paragraphs.size() - 1;
				}

				SharedPreferences.Editor editor = userInfo.edit();
				editor.putInt("last_english", index);
				editor.commit();
			}
			//每行以单词开头，第一个空格之后为释义
			String paragraph = paragraphs.get(index);
			// Everything after the first space, including the space, is the explanation.
			answerWord = paragraph.substring(0, paragraph.indexOf(" "));
			explanation = paragraph.substring(paragraph.indexOf(" "));
			int len = answerWord.length();
			//随机确定此单词显示出来的字母数
			int shownLen = rnd.nextInt(len);
			if (shownLen < len - 3)
				shownLen = len - 3;
			// The first word of the session shows all letters but one.
			if (firstRound) {
				shownLen = len - 1;
				firstRound = false;
			}
			
			// The letter grid always holds 24 buttons. With len 5 and shownLen 3 there are 2
			// blanks, so 22 decoy letters are added to the 2 missing letters.
			int randomLen = 24 - (len - shownLen);
			//根据需要新增的字母数randomLen，取leftLetters开始前randomLen位
			String leftLetters = randomLetters(answerWord, randomLen);
			//生成一个 数组，此数组长度为单词字母数，用于表示此单词的每一个字母,positions 代表 自然数 序列
			ArrayList<Integer> positions = new ArrayList<Integer>();
			for (int i = 0; i < len; i++) {
				positions.add(i);
			}
			//打乱数组中自然数原始序列
			Collections.shuffle(positions);
			//取得显示出来的位置
			shownIndexes = positions.subList(0, shownLen);
			//取得需要填入的字母
			String theWord = buildWord( positions.subList(shownLen,positions.size()) );
			shuffledLetters = shuffleString(leftLetters + theWord);
//			位置索引
			gapStart = (wordSlots - len) / 2;
			gapEnd = gapStart + len - 1;
		}
		
		
		String text =  "释义：" + explanation;
		
		// Long explanations are cut to 150 characters of the label plus the text, and "...展开" is
		// added.
		if(explanation.length()>150){//超过150个字符时只显示前150个字符
			
			text= text.substring(0, 150) + "...展开";
			
			// A copy with the known tags removed gives the positions in the displayed text.
			// Html.fromHtml drops tags, so the offsets for the span are measured on this copy.
			String questionText2=text.replace("<div>", "");
			questionText2=questionText2.replace("</div>", "");
			questionText2=questionText2.replace("<font color='blue'>", "");
			questionText2=questionText2.replace("</font>", "");
			questionText2=questionText2.replace("<strong>", "");
			questionText2=questionText2.replace("</strong>", "");
			
			// A "<" still left means the cut split a tag. Everything from it up to the marker is
			// removed from both versions.
			if(questionText2.contains("<")){
				int x=questionText2.indexOf("<");
				int y=questionText2.indexOf("...展开");
				String delText=questionText2.substring(x, y);//获取字符串中需要删掉的多余字符
				text=text.replace(delText+"...展开", "...展开");
				
				questionText2=questionText2.replace(delText, "");
			}
			
			chineseView.setHighlightColor(getResources().getColor(
					android.R.color.transparent));
			SpannableString spannable = new SpannableString(Html.fromHtml(text));
			
			// Offsets +3 to +5 cover the two characters after "...", so only those two characters
			// can be clicked.
			int start=questionText2.lastIndexOf("...展开")+3;//标记点击点
			int end=questionText2.lastIndexOf("...展开")+5;
			
			spannable.setSpan(new ClickSpan(explainClickListener), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			chineseView.setText(spannable);
			chineseView.setMovementMethod(LinkMovementMethod.getInstance());
		}else{//否则直接完整释义
			
			chineseView.setText(Html.fromHtml(text));
		}
		
		TableLayout tl = (TableLayout) findViewById(R.id.tablelayout1);
		// Clears the previous round's rows before new buttons with the same ids are added.
		tl.removeAllViewsInLayout();
		// the form to display the word
		TableRow.LayoutParams lpForBtn = new TableRow.LayoutParams(0,
				TableRow.LayoutParams.WRAP_CONTENT);
		lpForBtn.weight = 1;
		lpForBtn.gravity = Gravity.CENTER_VERTICAL;
		lpForBtn.setMargins(2, 2, 2, 2);
		Button[] theButtons = new Button[wordSlots];
		
		answerRow = new TableRow(this);
		for (int i = 0; i < wordSlots; i++) {
			theButtons[i] = new Button(this);
			
			theButtons[i].setPadding(1, 1, 1, 1);
			theButtons[i].setTypeface(fontTypeface);
			// Slot buttons use their slot index as the view id, and findViewById(i) finds them
			// later in the click handlers and in finishRound.
			theButtons[i].setId(i);
			// Only the slots inside the gap get the word colour. Given letters are drawn in blue,
			// and the others are recorded as blanks.
			if (i >= gapStart && i <= gapEnd) {
				if( shownIndexes.contains(i - gapStart) ) {
					theButtons[i].setText(String.valueOf(answerWord.charAt(i-gapStart)));
					theButtons[i].setTextColor(Color.parseColor( "#4169E1" ));
				} else
					blanks.add(i);
				theButtons[i].setBackgroundColor(Color.parseColor("#F4A460"));
			} else {
				theButtons[i].setBackgroundColor(Color.parseColor("#DCDCDC"));
			}
			answerRow.addView(theButtons[i],lpForBtn);
				
		}
		
		tl.addView(answerRow);
		
		//第一个待填空格显示为深红色
		theButtons[(blanks.get(0))].setBackgroundColor(Color.parseColor("#CD5C5C"));
		
		//待填空格数提示
        String chancesWord="一共";
        // The wording changes from "一共" (in total) to "还剩" (remaining) once a chance has been used
        // on this word.
        if(chancesLeft!=maxChances){
        	chancesWord="还剩";
        }
        String text2 = "玩法：把下面的字母填到上面的红色空格里。"+ chancesWord + "<font color='#DAA520'>"
        		+ String.valueOf(chancesLeft) + "</font>次机会。<font color='#0080FF'>待填空格数：</font><font color='#FF0000'>"
        		+ String.valueOf( blanks.size() ) + "</font>";
        howText.setText(Html.fromHtml(text2));//待填空格数
		
		
		TableLayout tl2 = (TableLayout) findViewById(R.id.tablelayout2);


		tl2.removeAllViewsInLayout();
		
		// 3 rows of 8 use all 24 characters of shuffledLetters.
		for (int i = 0; i < 3; i++) {
			TableRow row = new TableRow(this);
			for (int j = 0; j < 8; j++) {
				Button b = new Button(this);
				b.setTypeface(fontTypeface);
				char c = shuffledLetters.charAt(i * 8 + j);//随机字母
				b.setText(String.valueOf(c));//给列表赋予字符
				b.setPadding(1, 1, 1, 1);
				b.setOnClickListener(new View.OnClickListener() {
					// 字母点击事件
					public void onClick(View v) {
						// Any tap counts as an attempt. finishRound records it in answerHistory
						// for the pause rule.
						answered = true;
						
						
						int blankleft=0;
						
						// The count shown already leaves out the blank this tap is about to fill.
						if(blanks.size()-1>=0){blankleft=blanks.size()-1;}else{blankleft=0;}
						
						String text2 = "玩法：把下面的字母填到上面的红色空格里。<font color='#0080FF'>待填空格数：</font><font color='#FF0000'>"+ blankleft +"</font>";
				        howText.setText(Html.fromHtml(text2));
						String sLetter = (String)((Button)v).getText();//Button转成String
						
						// Fills the current blank, moves the highlight to the next one, and hides
						// the letter that was used so it cannot be used twice.
						if (blanks.size() > 1) {
							Button btn = (Button) findViewById(blanks.get(0));
							btn.setText(sLetter);//更换显示字符
							btn.setBackgroundColor(Color.parseColor("#F4A460"));
							Button btn1 = (Button) findViewById(blanks.get(1));
							btn1.setBackgroundColor(Color.parseColor("#CD5C5C"));
							blanks.remove(0);
							v.setVisibility(View.INVISIBLE);
							
							if (!muted) {
								MediaPlayer player = MediaPlayer.create(
										PlayEnglishWord2Activity.this, R.raw.btn_click);//点击音效
								player.start();
								player.setOnCompletionListener(releaseOnComplete);//播放结束后释放mediaplay
							}
						} else if (blanks.size() == 1) {
							// Filling the final blank ends the round unless the timer has already
							// ended it.
							Button btn = (Button) findViewById(blanks.get(0));
							btn.setText(sLetter);
							btn.setBackgroundColor(Color.parseColor("#F4A460"));
							blanks.remove(0);
							v.setVisibility(View.INVISIBLE);
							if (!roundEnded) {
								roundEnded = true;
								//回合终结
								finishRound(answerRow, false);
							}
						}
					}
				});
				row.addView(b, lpForBtn);//加入按钮并对齐
			}
			tl2.addView(row);
		}
		
		// Resets the guard for the new round.
		roundEnded = false;
		
		// The countdown restarts for a retry as well as for a new word.
		timeLeft = 61;
		timerView.setVisibility(View.VISIBLE);
		if (timeLimited) {
			timerView.setBackgroundResource(R.drawable.timelimit_on_bg);
		} else {
			timerView.setBackgroundResource(R.drawable.timelimit_off_bg);
		}
		// Schedules the first tick. Each tick schedules the next one, so there is one chain per
		// round.
		if (timerHandler != null) {
			if (timeLimited) {
				Message msg = timerHandler.obtainMessage(1);
				timerHandler.sendMessageDelayed(msg, 1000);
			}
		}
	}
	
	/**
	 * Handles the once-per-second tick. It lowers timeLeft, shows it, and schedules the next tick
	 * while time remains and the activity is not paused. It also plays a warning sound each second
	 * below 10.
	 */
	private Handler.Callback timerCallback = new Handler.Callback() {
		
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				if (timeLimited) {
					timeLeft--;
					timerView.setText(timeLeft + "");
					timerView.setBackgroundResource(R.drawable.timelimit_on_bg);
					// When paused, the chain stops here. onResume starts it again.
					if (timeLeft > 0 && !paused) {
						Message newMsg = timerHandler
								.obtainMessage(1);
						timerHandler.sendMessageDelayed(newMsg, 1000);
						if (timeLeft < 10 && !muted) {
							MediaPlayer player = MediaPlayer.create(
									PlayEnglishWord2Activity.this, R.raw.webview_minimize);
							player.start();
							player.setOnCompletionListener(releaseOnComplete);
						}
					} else if (timeLeft == 0 && !roundEnded) {
						// Time ran out: the round is scored as a timeout with whatever letters
						// were filled.
						roundEnded = true;
						finishRound(answerRow, true);
					}
				}
			}
			return true;
		}
	};
	/**
	 * This must stay below timerCallback. Field initializers run in source order, so moving this
	 * line above it would hand the Handler a null callback.
	 */
	private Handler timerHandler = new Handler(timerCallback);
	//初始化，倒计时
	
	@Override
	protected void onPause() {
		// Removes the pending tick, so the countdown stops while the screen is not visible.
		super.onPause();
		if (timerHandler != null) {
			timerHandler.removeCallbacksAndMessages(null);
		}
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (timerHandler != null) {
			// Restarts only if onPause ran during a running round, so neither the first onResume nor
			// one after a finished round adds a second tick chain alongside the one nextQuestion starts.
			if (timeLimited && paused && !roundEnded) {
				Message msg = timerHandler.obtainMessage(1);
				timerHandler.sendMessageDelayed(msg, 1000);
			}
		}
		// Cleared after the check above, so the next onPause/onResume pair works the same way.
		paused = false;
	}

	/**
	 * Each sound effect creates its own MediaPlayer. This listener releases the player when it
	 * finishes.
	 */
	private MediaPlayer.OnCompletionListener releaseOnComplete = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
			try {
				if (player != null) {
					player.release();
				}
			} catch (Exception e) {
			}

		}
	};

	/**
	 * Scores the round and stops the timer. It awards chancesLeft points on a correct answer. On a
	 * wrong answer it uses up a chance and deducts maxChances when none are left. It always ends
	 * in animateScore, directly or from a dialog button, and animateScore starts the next round.
	 */
	private void finishRound(final TableRow row, boolean timeout) {
		
		// One entry per finished round, true if any letter was tapped.
		answerHistory.add( answered );
		
		if (timerHandler != null) {
			timerHandler.removeCallbacksAndMessages(null);
			timerView.setVisibility(View.INVISIBLE);
		}
		String input = "";
		for (int i = 0; i < wordSlots; i++) {
			if (i >= gapStart && i <= gapEnd) {
				Button btn = (Button) findViewById(i);
				// Empty slots become "$", so an unfinished word never equals answerWord.
				input += (btn.getText().equals("") ? "$" : btn.getText());//获取拼出来的单词
			}
		}
		
		if (input.equals(answerWord)) { //correct answer //正确
			if (!muted) {
				MediaPlayer player = MediaPlayer.create(
						PlayEnglishWord2Activity.this, R.raw.great);
				player.start();
				player.setOnCompletionListener(releaseOnComplete);
			}
			SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
			int englishScore = userInfo.getInt("englishScore", 0);
			// Points equal the chances left. With maxChances 3, a word solved first time gives 3,
			// and after one miss it gives 2.
			englishScore += chancesLeft;
			SharedPreferences.Editor editor = userInfo.edit();
			editor.putInt("englishScore", englishScore);
			editor.commit();
			
			boolean autoCash = userInfo.getBoolean("autoCash", false);
			
			// With auto exchange on, 100 or more points are converted by AppUtils.exchangeScore.
			// results[1] is the number of hints gained and results[0] is the remaining score. The
			// next round waits until the dialog is dismissed.
			if (englishScore >= 100 && autoCash) {
				int[] results = AppUtils.exchangeScore( 0, this);
				final TextView scoreLabel = (TextView) findViewById(R.id.score);
				
				AlertDialog.Builder dialog = new AlertDialog.Builder( this );
				dialog.setTitle("提醒");
				final String message = "恭喜您通过积分自动兑换获得了" + results[1] + "次免费提示机会，剩余积分" + results[0] + "分。";
				dialog.setMessage(message);
				dialog.setCancelable(false);
				dialog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						scoreLabel.setText("积" + chancesLeft + "分[已参与兑换]");
						chancesLeft = maxChances;
						animateScore(row, scoreLabel);
					}
				});
				dialog.show();
				
			} else {
				final TextView scoreLabel = (TextView) findViewById(R.id.score);
				scoreLabel.setText("积" + chancesLeft + "分");
				// Resetting chancesLeft makes nextQuestion pick a new word.
				chancesLeft = maxChances;	
				animateScore(row, scoreLabel);
			}
			
			//每得到一个单词，积分+chanceLeft
		} else { //wrong answer
			if (!muted) {
				MediaPlayer player = MediaPlayer.create(
						PlayEnglishWord2Activity.this, timeout ? R.raw.timeout : R.raw.recycle);
				player.start();
				player.setOnCompletionListener(releaseOnComplete);
			}

			// A wrong answer with chances left only shows "暂不扣分" (no deduction yet) and replays
			// the same word.
			chancesLeft--;
			
			if( chancesLeft == 0 ) { //overall fail
				// All chances used: reset for a new word and deduct maxChances points.
				chancesLeft = maxChances;
				SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
				int englishScore = userInfo.getInt("englishScore", 0);
				englishScore -= maxChances;
				SharedPreferences.Editor editor = userInfo.edit();
				editor.putInt("englishScore", englishScore);
				editor.commit();
				
				String scoreText = "扣" + maxChances + "分";
				
				//自动暂停答题
				penaltyHistory.add(timeout ? 1 : 0);
				// penaltyHistory holds one entry per deduction, 1 for a timeout. Each entry comes
				// after maxChances wrong rounds, each recorded in answerHistory.
				if( penaltyHistory.size() > 2 ) {
					int timeouts = penaltyHistory.get( penaltyHistory.size() - 1) 
							+ penaltyHistory.get( penaltyHistory.size() - 2) 
							+ penaltyHistory.get( penaltyHistory.size() - 3);
					// True if a letter was tapped in any of the last nine rounds.
					boolean answered = answerHistory.get( answerHistory.size() - 1)
							|| answerHistory.get( answerHistory.size() - 2)
							|| answerHistory.get( answerHistory.size() - 3)
							|| answerHistory.get( answerHistory.size() - 4)
							|| answerHistory.get( answerHistory.size() - 5)
							|| answerHistory.get( answerHistory.size() - 6)
							|| answerHistory.get( answerHistory.size() - 7)
							|| answerHistory.get( answerHistory.size() - 8)
							|| answerHistory.get( answerHistory.size() - 9)
							;
					
					// Three timeout deductions in a row with no taps in nine rounds pause the
					// game. The next question starts only after the dialog button is pressed.
					if( timeouts == 3 && !answered ) {
						penaltyHistory.clear();
						answerHistory.clear();
						
						// Not cancelable, so the dialog's button is the only way to go on to the
						// next round.
						AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle("提醒")
						.setMessage("您已经连续3次因未答题被扣分，已经为您暂停。").setCancelable(false)
						.setPositiveButton("继续答题", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								final TextView scoreLabel = (TextView) findViewById(R.id.score);
								scoreLabel.setText("扣" + maxChances + "分");
								animateScore(row, scoreLabel);
							}
						})
						.create();
						dialog.show();
						try {
							Field mAlert;
							mAlert = AlertDialog.class.getDeclaredField("mAlert");
							mAlert.setAccessible(true);
							Object mAlertController = mAlert.get(dialog);
							//将mMessageView拿出来设置当前行间距
							Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
							mMessage.setAccessible(true);
							TextView mMessageView = (TextView) mMessage.get(mAlertController);
							mMessageView.setTextSize(17);
							mMessageView.setLineSpacing(0, 1.5f);//1.5f是行间距倍数
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
					} else {
						final TextView scoreLabel = (TextView) findViewById(R.id.score);
						scoreLabel.setText(scoreText);
						
						animateScore(row, scoreLabel);
					}
				} else {
					final TextView scoreLabel = (TextView) findViewById(R.id.score);
					scoreLabel.setText(scoreText);
					
					animateScore(row, scoreLabel);
				}			
			} else {
				final TextView scoreLabel = (TextView) findViewById(R.id.score);
				// Shows "暂不扣分" (no deduction yet); the same word comes back for the retry.
				scoreLabel.setText("暂不扣分");
				
				animateScore(row, scoreLabel);
			}
		
			
		}// end of finding the answer
	}
	
	/**
	 * Flashes the answer row's background through four colours while the score label stretches
	 * vertically, over 2 seconds. When the animation ends, it clears the label and calls
	 * nextQuestion.
	 */
	private void animateScore(final TableRow row, final TextView scoreLabel) {
		ObjectAnimator colorAnim = ObjectAnimator.ofInt(row, "backgroundColor", 0xfff10f0f, 0xff0f94f1, 0xffeaf804, 0xfff92a0f);
		colorAnim.setEvaluator(new ArgbEvaluator()); //background sparkling

		ObjectAnimator anim = ObjectAnimator.ofFloat(scoreLabel, "scaleY", 1f, 2f, 1f); //score sparkling
		AnimatorSet set = new AnimatorSet();
		set.play(colorAnim).with(anim);
		set.setDuration(2000);
		set.start();
		set.addListener( new Animator.AnimatorListener() {

			public void onAnimationCancel(Animator animation) {
			}

			// Any error while building the next round is shown in a dialog titled with the current
			// word.
			public void onAnimationEnd(Animator animation) {
				try {
					scoreLabel.setText("");
					nextQuestion();
				} catch (Exception e) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(PlayEnglishWord2Activity.this);
					dialog.setTitle("出错啦: " + answerWord);
					dialog.setMessage(e.toString());
					dialog.show();
				}
			}

			public void onAnimationRepeat(Animator animation) {
			}

			public void onAnimationStart(Animator animation) {
			}
			
		});
	}
	
	/**
	 * 已经回答的问题
	 */
	List<Boolean> answerHistory = new ArrayList<Boolean>();
	/**
	 * 扣分历史
	 */
	List<Integer> penaltyHistory = new ArrayList<Integer>();
	// 是否回答了问题
	boolean answered = false;//when any blank is filled with any letter, turn it to true.
	/**
	 * 暂停了
	 */
	boolean paused = false;
	/**
	 * Toggles the explanation between its truncated form and the full text. It checks whether the
	 * current text ends with "...展开" and rebuilds the clickable span on "收起" or on "展开" to match.
	 */
	private View.OnClickListener explainClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			
			
			String questionText=chineseView.getText().toString();
			
			if(questionText.endsWith("...展开")){
				questionText="释义："+ explanation +"+收起";
			}else{
				questionText="释义："+ explanation;
				// Collapsing cuts to 150 characters again, the same way nextQuestion does.
				questionText=questionText.substring(0, 150) + "...展开";
			}
			
			String questionText2=questionText.replace("<div>", "");
			questionText2=questionText2.replace("</div>", "");
			questionText2=questionText2.replace("<font color='blue'>", "");
			questionText2=questionText2.replace("</font>", "");
			questionText2=questionText2.replace("<strong>", "");
			questionText2=questionText2.replace("</strong>", "");
			
			if(questionText2.contains("<")){
				int x=questionText2.indexOf("<");
				int y=questionText2.indexOf("...展开");
				String delText=questionText2.substring(x, y);//获取字符串中需要删掉的多余字符
				questionText=questionText.replace(delText+"...展开", "...展开");
				
				questionText2=questionText2.replace(delText, "");
			}
			
			//点击事件
			chineseView.setHighlightColor(getResources().getColor(
					android.R.color.transparent));
			SpannableString spannable = new SpannableString(Html.fromHtml(questionText));
			
			int start;
			int end;
			// The displayed text has not changed yet at this point, so this check tells which form
			// is being built. The full form puts its span on "收起".
			if(chineseView.getText().toString().endsWith("...展开")){
				start=questionText2.lastIndexOf("收起");//标记点击点
				end=questionText2.lastIndexOf("收起")+2;}
			else{
				start=questionText2.lastIndexOf("...展开")+3;//标记点击点
				end=questionText2.lastIndexOf("...展开")+5;
			}
			
			// The new span reuses this listener, so each click toggles the text again.
			spannable.setSpan(new ClickSpan(explainClickListener), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			chineseView.setText(spannable);
			chineseView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	};
	/**
	 * 音效是否关闭
	 */
	boolean muted = false;
	boolean timeLimited = true;
	private IWXAPI wxApi;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.playenglishword2, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId()) {
		// Shows the stored score, the free-hint count and the paid flag.
		case R.id.score: {
			SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
			int score = userInfo.getInt("englishScore", 0);
			int coins = userInfo.getInt("freeEnglish", 0);
			boolean paid = userInfo.getBoolean("paid", false);
			
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("单词填一填")
			.setMessage("积分：" + String.valueOf(score) + "\n银币：" + String.valueOf(coins) + " 枚" + "\n金币：" + (paid ? "1 枚" : "0 枚"))
			.setPositiveButton("知道了", null)
			.create();
			dialog.show();
			try {
				Field mAlert;
				mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				Object mAlertController = mAlert.get(dialog);
				//将mMessageView拿出来设置当前行间距
				Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
				mMessage.setAccessible(true);
				TextView mMessageView = (TextView) mMessage.get(mAlertController);
				mMessageView.setTextSize(17);//这样弹出对话框中的内容字体大小就是合适的效果
				mMessageView.setLineSpacing(0, 1.5f);//1.5f是行间距倍数
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			break;
		}
		case R.id.nextPattern: {
			// The positions of these options are the nextPatternEnglish values that nextQuestion
			// reads: 0 forward, 1 backward, 2 random.
			String[] orders = {"顺序前进", "顺序后退", "随机抽题"};
			SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
			int nextPattern = userInfo.getInt("nextPatternEnglish", 0);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("出题方式");
			// The choice takes effect from the next new word onward.
			builder.setSingleChoiceItems(orders, nextPattern, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("nextPatternEnglish", which);
					editor.commit();
					dialog.dismiss();
				}
			});
			builder.show();
			break;
		}
		}
		
		return super.onOptionsItemSelected( item );
		
	}
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted only partway through a word, after at least one miss. Leaving then
		// deducts the chances already used.
		if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& chancesLeft < maxChances) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(PlayEnglishWord2Activity.this);
			dialog.setTitle("警告");
			dialog.setMessage("您还有" + String.valueOf(chancesLeft) + "次答题机会。现在退出视同放弃答题，将扣" + String.valueOf(maxChances - chancesLeft) + "分。");
			dialog.setPositiveButton("投降退出", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
					int score = userInfo.getInt("englishScore", 0);
					// With maxChances 3 and 1 chance left, 2 points are deducted.
					score -= (maxChances - chancesLeft);
					
					SharedPreferences.Editor editor = userInfo.edit();
					editor.putInt("englishScore", score);
					editor.commit();
					
					PlayEnglishWord2Activity.this.finish();
				}
			});
			dialog.setNegativeButton("继续答题", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
			// Returning true keeps the activity open until a dialog button is chosen.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
