/*
 * Runs a timed fill-in-the-word game. Each round takes an entry (a word, a space, then its
 * explanation) from the asset files and centres the word in an 11-cell answer row. It also offers
 * 24 character buttons that mix the word's hidden characters with decoys drawn from words sharing
 * its characters. Tapping a button fills the next highlighted blank; filling the last blank, or
 * the Handler countdown reaching zero, calls finishRound, which scores into the shared user_info
 * preferences and then calls playResultAnimation, whose end calls startRound again. chancesLeft
 * links the rounds: startRound only picks a new word when it equals maxChances, so a miss replays
 * the same word until the chances run out. Hint dialogs, menus and screenshot sharing through the
 * WeChat SDK sit around this loop.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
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

public class PlayCiYuActivity extends Activity {
	/**
	 * The pool of characters shown on the 3 × 8 choice grid, built once per new word and reused
	 * when the same word is retried.
	 */
	String choices;
	/**
	 * Holds whole entry lines; onCreate replaces it with a synchronized list that the loader
	 * thread appends to while the UI thread reads it.
	 */
	List<String> puzzles=new ArrayList<String>();//如日薄西山 形容某人或国家的气运已接近衰落
	int chancesLeft;//答题还剩的次数，每次答错减一次
	int maxChances;//最大机会数，默认3次
	/**
	 * Number of cells in the answer row; startRound centres each word among them.
	 */
	int boardSize=11;
	List<Integer> revealedIndexes;//被偷看一眼的word里面的字的索引
	String word;//如日薄西山
	String explanation;
	/**
	 * Inclusive cell range of the word in the answer row, set with each new word and read by
	 * finishRound to assemble the player's input.
	 */
	int blankStart;
	int blankEnd;
	String tag=null;
	TableRow answerRow;
	TextView instructionView;
	TextView paraphraseView;
	TextView timerView;
	
	/**
	 * Only its length is used: that many randomly chosen positions of each word are shown as given
	 * characters instead of blanks.
	 */
	String emptyText="";
	/**
	 * Guards finishRound so that the countdown reaching zero and the last tap cannot both end the
	 * same round; startRound resets it to false.
	 */
	boolean finished=false;
	/**
	 * Each tick decrements before displaying, so the first visible value is 30 and zero arrives
	 * after 31 one-second ticks.
	 */
	private int secondsLeft=31;

	/**
	 * Set by the loader thread after files 2 to 11 are appended; until then startRound picks
	 * random indexes among the entries already loaded.
	 */
	boolean wordsLoaded = false;
	private IWXAPI wxApi;
	/**
	 * Each what-1 message stands for one second. It decrements and shows secondsLeft, then reposts
	 * itself while time remains and the activity is not paused, so one message chain drives a
	 * running round. From 9 down to 1 it also plays a short warning sound on each tick, and at 0
	 * it ends the round as a timeout.
	 */
	private Handler.Callback timerCallback=new Handler.Callback(){
		//31秒后自动结束
		@Override
		public boolean handleMessage(Message msg){
			if(msg.what==1){
				if (timeLimited) {
					secondsLeft--;
					timerView.setText("" + secondsLeft);
					timerView.setBackgroundResource(R.drawable.timelimit_on_bg);
					if(secondsLeft>0 && !paused){
						Message msg2 = timerHandler.obtainMessage(1);
						timerHandler.sendMessageDelayed(msg2, 1000);
						if (secondsLeft <10 && !muted) {
							MediaPlayer mp = MediaPlayer.create(PlayCiYuActivity.this, R.raw.webview_minimize);
							mp.start();
							mp.setOnCompletionListener(releaseListener);
						}
					}else if(secondsLeft==0 && !finished){
						finished=true;
						finishRound(answerRow,true);
					}
				}
			}
			return true;
		}
	};
	
	/**
	 * The Handler is created during construction on the UI thread, so ticks run there and may
	 * touch views directly.
	 */
	private Handler timerHandler=new Handler(timerCallback);
	/**
	 * Holds the word part of every loaded entry. loadWords writes it from both the UI thread and
	 * the loader thread, and buildChoices reads it, hence the synchronized wrapper.
	 */
	List<String> allWords = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Shared by every one-shot sound: each MediaPlayer is released when its clip ends, and errors
	 * from release are swallowed.
	 */
	private MediaPlayer.OnCompletionListener releaseListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(mp!=null){
				try {mp.release();} catch (Exception e){}
			}
		}
	};
	
	/**
	 * Swaps the paraphrase between its collapsed and expanded forms, using the current text's
	 * ending to tell which one is showing. The collapsed form keeps the first 65 characters of the
	 * HTML string: the 3-character label, the 22-character opening font tag and 40 characters of
	 * explanation, followed by the expand link. The new span carries this same listener, so each
	 * click flips the state again.
	 */
	private View.OnClickListener explainToggleListener=new View.OnClickListener(){//展开和收起的监听器
		@Override
		public void onClick(View v) {
			String t="";
			if(paraphraseView.getText().toString().endsWith("...展开")){
				t="释义："+"<font color='#0080FF'>"+explanation+"</font>"+"+收起";
			}else{
				String tt="释义："+"<font color='#0080FF'>"+explanation+"</font>";
				t=tt.substring(0, 65)+"...展开";
			}
			
			paraphraseView.setHighlightColor(getResources().getColor(android.R.color.transparent));//去掉点击时的蓝色
			SpannableString spannable=new SpannableString(Html.fromHtml(t));
			// Html.fromHtml drops the font tags, so removing them from the source string gives
			// text whose indexes match the spannable; span positions are found in this plain copy.
			String plain = t.replace("<font color='#0080FF'>", "").replace("</font>", "");
			int start,end;
			// Tests the old text, not t. If the text was collapsed, the link covers the two
			// characters of 收起 in the new expanded text. Otherwise it skips the three dots and
			// covers 展开: start is the dots' index + 3 and the exclusive end is + 5.
			if(paraphraseView.getText().toString().endsWith("...展开")){
				start=plain.lastIndexOf("收起");
				end=plain.lastIndexOf("收起")+2;
			}else{
				start=plain.lastIndexOf("...展开")+3;
				end=plain.lastIndexOf("...展开")+5;
			}
			spannable.setSpan(new ListenerSpan(explainToggleListener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			paraphraseView.setText(spannable);
			// LinkMovementMethod routes taps to the ClickableSpan; without it the span would not
			// respond.
			paraphraseView.setMovementMethod(LinkMovementMethod.getInstance());
			
		}
		
	};
	/**
	 * True between onPause and onResume; it stops the tick chain from reposting and tells onResume
	 * that a running round needs its chain restarted.
	 */
	boolean paused = false;
	/**
	 * Records whether any choice button was tapped in the current round; finishRound stores it in
	 * answerHistory once per round.
	 */
	boolean userClicked = false ;
	/**
	 * Gets one entry per finished round, appended by finishRound; it is cleared only when the
	 * inactivity dialog triggers.
	 */
	List<Boolean> answerHistory = new ArrayList<Boolean>();
	List<Integer> penaltyHistory = new ArrayList<Integer>();//机会用完扣分的记录，1代表超时，0代表答错
	boolean muted = false;
	boolean timeLimited = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ciyu);
		// Registers the app id with the SDK before either share button can send a request.
		wxApi=WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		setTitle("词语填一填");
		
		SharedPreferences sharedPref = getSharedPreferences("user_info",MODE_PRIVATE);
		// A new word starts with chancesLeft equal to maxChances; the mute flag comes from the
		// same user_info preferences used throughout the game.
		maxChances = sharedPref.getInt("maxChances", 3);
		chancesLeft = maxChances;
		muted = sharedPref.getBoolean("isMute", false);
		
		timeLimited = sharedPref.getBoolean("isTimeLimited", true);
		timeLimited = true;//始终开启倒计时
		final ImageView soundButton = (ImageView) findViewById(R.id.soundbutton);
		// Flips muted, saves it and swaps the icon; every sound checks muted at play time, so the
		// change applies at once.
		soundButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				muted= !muted;
				SharedPreferences sharedPref = getSharedPreferences("user_info",MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("isMute", muted);
				editor.commit();
				if(muted){
					soundButton.setImageResource(R.drawable.sound_off_btn);
				}else{
					soundButton.setImageResource(R.drawable.sound_on_btn);
				}
			}
		});
		if(muted){
			soundButton.setImageResource(R.drawable.sound_off_btn);
		}else{
			soundButton.setImageResource(R.drawable.sound_on_btn);
		}
		
		instructionView = ((TextView) findViewById(R.id.how));
		instructionView.setText("玩法：把下面的字填到上面的红色空格里。");
		timerView = ((TextView) findViewById(R.id.timerTV));
		paraphraseView = ((TextView) findViewById(R.id.paraphrase));
		ImageButton tofriend=(ImageButton)findViewById(R.id.tofriend);
		// Shares a screenshot of the whole window to a chat. It first checks that the app is
		// installed and, if a stored mac value exists, passes it to MacReportTask.
		tofriend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!AppUtils.isAppInstalled(PlayCiYuActivity.this,"com.tencent.mm")){
					Toast.makeText(PlayCiYuActivity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
					return;
				}
				SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
				String mac = sharedPref.getString("mac", null);
				if (AppUtils.isNotEmpty(mac)) {
						new MacReportTask().execute(mac);
				}
				// The decor view's drawing cache captures everything on screen, including the
				// board and the score, as the shared bitmap.
				View decorView=getWindow().getDecorView();//获取当前activity的根视图
				decorView.setDrawingCacheEnabled(true);
				decorView.buildDrawingCache();
				Bitmap cache=decorView.getDrawingCache();
				shareImage(cache,false);
			}
		});
		// Works like the chat share, except that the request targets the timeline scene.
		ImageButton toline=(ImageButton)findViewById(R.id.toline);
		toline.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!AppUtils.isAppInstalled(PlayCiYuActivity.this,"com.tencent.mm")){
					Toast.makeText(PlayCiYuActivity.this, "没有安装微信", Toast.LENGTH_SHORT).show();
					return;
				}
				SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
				String mac = sharedPref.getString("mac", null);
				if (AppUtils.isNotEmpty(mac)) {
						new MacReportTask().execute(mac);
				}
				
				View decorView=getWindow().getDecorView();//获取当前activity的根视图
				decorView.setDrawingCacheEnabled(true);
				decorView.buildDrawingCache();
				Bitmap cache=decorView.getDrawingCache();
				shareImage(cache,true);
			}
		});
		
		Button hints=(Button)findViewById(R.id.hints);
		// Shows the word and its explanation only when the paid flag is set or a freeCiYu credit
		// remains. A tap spends one credit, so a stored count of 2 becomes 1. Otherwise it opens
		// PayActivity with which set to 词语.
		hints.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
				boolean isPaid= sharedPref.getBoolean("paid", false);
				sharedPref.getString("mac", null);
				int freeCiYu=sharedPref.getInt("freeCiYu", -1);
				if(freeCiYu>0){
					SharedPreferences.Editor editor=sharedPref.edit();
					editor.putInt("freeCiYu", freeCiYu-1);
					editor.commit();
					isPaid=true;
				}
				if(isPaid){
					AlertDialog dialog = new AlertDialog.Builder(PlayCiYuActivity.this).setTitle(word).setMessage(explanation).setPositiveButton("知道了", null).create();
					dialog.show();
					// Enlarges the message text by reaching AlertDialog's private controller
					// fields through reflection. This runs after show(), once the dialog's views
					// exist; if the fields are missing, the error is printed and the dialog keeps
					// its default look.
					Field mAlert;
					try {
						mAlert = AlertDialog.class.getDeclaredField("mAlert");
						mAlert.setAccessible(true);
						Object mAlertController = mAlert.get(dialog);
						Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
						mMessage.setAccessible(true);
						TextView mMessageView = (TextView) mMessage.get(mAlertController);
						mMessageView.setTextSize(17);
						mMessageView.setLineSpacing(0, 1.5f);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
				}else{
					Intent i = new Intent(PlayCiYuActivity.this,PayActivity.class);
					i.putExtra("which", "词语");
					startActivity(i);
				}
			}
		});
		
		
		// File 1 loads synchronously so that startRound below has entries to pick from.
		puzzles = Collections.synchronizedList(loadWords(1));
		
		// Appends files 2 through 11 in the background; i = 0 is skipped because file 1 is already
		// loaded. It then raises wordsLoaded, which switches startRound from random picks to the
		// stored order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i=0 ; i< 11 ; i++){
					if(i!=0){
						puzzles.addAll(loadWords(i + 1));
					}
				}
				wordsLoaded = true;
			}
		}).start();
		startRound();
	}
	
	/**
	 * Reads the asset ciyu/ciyu<fileNo>.txt, one entry per line. Each kept line goes to the
	 * returned list and its word part goes to allWords. Any exception is printed, and the lines
	 * read so far are still returned.
	 */
	private ArrayList<String> loadWords(int fileNo) {
		ArrayList<String> all=new ArrayList<String>();
		try {
			ByteArrayOutputStream baos=AppUtils.readAsset(this,"ciyu/ciyu"+fileNo+".txt");
			InputStream is=new ByteArrayInputStream(baos.toByteArray());
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = reader.readLine();
			Log.e("line",line);
			// Strips a leading byte-order mark from the first line so that the first word does not
			// carry it.
			if(line.trim().charAt(0) =='\ufeff' && line.length()>1){
				line = line.substring(1);
			}
			while (line != null) {
				line=line.trim();
				if(line.contains(" 见")){//跳过“见”某词条的条目
					line = reader.readLine();
					continue; 
				}
				all.add(line);
				// The word ends at the first space, so every kept line needs one.
				allWords.add(line.substring(0, line.indexOf(" ")));
				line = reader.readLine();
			}
			reader.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return all;
	}
	
	/**
	 * Sends the bitmap as a full image plus a 150 × 150 thumbnail; isTimeline picks the timeline
	 * scene over a chat session.
	 */
	private void shareImage(Bitmap cache,boolean isTimeline){
		WXImageObject imgObj=new WXImageObject(cache);
		WXMediaMessage wxmsg=new WXMediaMessage();
		wxmsg.mediaObject=imgObj;
		Bitmap thumbBmp = Bitmap.createScaledBitmap(cache, 150, 150, true);
		wxmsg.thumbData=AppUtils.bitmapToByteArray(thumbBmp, true);
		SendMessageToWX.Req req=new SendMessageToWX.Req();
		req.transaction=buildTransaction("img");
		req.message=wxmsg;
		req.scene=isTimeline?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}
	/**
	 * Appends the current time in milliseconds to the type so each request gets a distinct
	 * transaction string; a null type yields the bare time.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	/** 从与该词语共用汉字的其他词语中挑选干扰字，不够时从随机词语的首字补齐。**/
	private String buildChoices(String w,int size){
		String choice="";
		// For each character of w, every other word that contains it contributes its remaining
		// characters. With w = 日薄西山 and 西山 in allWords, the 西 pass adds 山 and the 山 pass adds 西,
		// so decoys can include characters of w itself.
		for(int i=0 ; i<w.length() ;i++){
			String sub=String.valueOf(w.charAt(i));
			for(int j=0 ; j<allWords.size() ;j++){
				String line=allWords.get(j);
				if(!line.equals(w) && line.contains(sub))
					choice+=line.replace(sub, "");
			}
		}
		// After repeats are removed, a surplus is shuffled and cut to size. A shortfall is topped
		// up with distinct first characters of random words, looping until the size is reached.
		choice=AppUtils.removeDuplicateChars(choice);
		if(choice.length()>=size)
			choice=shuffleString(choice).substring(0,size);
		else{
			while(choice.length()<size){
				Random r=new Random();
				int randomIndex=r.nextInt(allWords.size());
				String firstChar=String.valueOf(allWords.get(randomIndex).charAt(0));
				if(!choice.contains(firstChar))
					choice+=firstChar;
			}
		}
		return choice;
	}
	
	/**
	 * Returns the characters of str in random order via Collections.shuffle; the length and the
	 * count of each character are unchanged.
	 */
	public static String shuffleString(String str) {
		char[] ch = str.toCharArray();
		List<Character> list = new ArrayList<Character>();
		for (int i = 0; i < ch.length; i++) {
			list.add(ch[i]);
		}
		Collections.shuffle(list);
		String shuffled = "";
		for (int i = 0; i < list.size(); i++) {
			shuffled += list.get(i);
		}
		return shuffled;
	}
	
	/**
	 * Returns the word's characters at positions not in revealed. Together with the decoys, these are
	 * the characters the player must place.
	 */
	private String charsExcluding(List<Integer> revealed) {
		String chars="";
		for(int i=0 ; i<word.length();i++){
			if(!revealed.contains(i))
				chars+=word.charAt(i);
		}
		return chars;
	}
	/**开始了一轮答题**/
	private void startRound() {
		// Taps are tracked per round, so the flag is reset before the new buttons are built.
		userClicked = false;
		final List<Integer> blanks=new ArrayList<Integer>();//布局中所有空格的id
		if(chancesLeft==maxChances){//机会已重置（答对或机会用完），加载下一个词语
			Random r=new Random();
			// A random index over whatever is loaded so far; it stays the pick unless the list is
			// fully loaded and the order setting is 0 or 1.
			int nextIndex=r.nextInt(puzzles.size());
			//题库加载完后，按设置的出题方式顺序前进、后退或随机挑选，并记住上一题的位置。
			if(wordsLoaded){
				SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
				int patternCiYu = sharedPref.getInt("nextPatternCiYu", 0);
				int lastIndex = sharedPref.getInt("last_ciyu", -1);
				// Pattern 0 steps forward and pattern 1 steps backward from last_ciyu, wrapping at
				// either end. With no stored index (-1), forward starts at 0 and backward gets -2,
				// which wraps to the last entry. Any other pattern keeps the random pick, which is
				// still stored.
				if (patternCiYu == 0) {
					nextIndex = lastIndex+1;
					if(nextIndex > puzzles.size()-1)//超出题库容量之后循环回来
						nextIndex = 0; 
				}else if (patternCiYu == 1) {
					nextIndex = lastIndex-1;
					if(nextIndex < 0)
						nextIndex = puzzles.size()-1;
				}
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt("last_ciyu", nextIndex);
				editor.commit();
			}
			String puzzle = puzzles.get(nextIndex);
			// Splits the entry at its first space; the explanation keeps that leading space.
			word=puzzle.substring(0,puzzle.indexOf(" "));
			explanation=puzzle.substring(puzzle.indexOf(" "));
			// A lone numbered sense loses its 1. marker, while multi-sense explanations keep their
			// numbering.
			if(explanation.contains("1.")&&!explanation.contains("2.")){
				explanation = explanation.replace("1.", "");
			}
			int len=word.length();
			// The grid has 3 rows of 8 buttons. For a 4-character word, the decoy count requested
			// is 20 minus the length of emptyText, and the word then adds its non-revealed
			// characters.
			String decoys=buildChoices(word,24-len-emptyText.length());
			List<Integer> positions = new ArrayList<Integer>();//为这个word准备随机数
			for(int i=0;i<len;i++){
				positions.add(i);
			}
			Collections.shuffle(positions);
			// The first emptyText.length() shuffled positions become the revealed, pre-filled
			// cells.
			revealedIndexes=positions.subList(0, emptyText.length());
			choices=shuffleString(decoys+charsExcluding(revealedIndexes));
			// Centres the word: a 4-character word gives blankStart = (11 - 4) / 2 = 3 and
			// blankEnd = 6.
			blankStart=(boardSize-len)/2;
			blankEnd=blankStart+len-1;
		}
		// Runs for every round, so a retried word also redraws its explanation in the collapsed
		// form.
		final String t = "释义："+"<font color='#0080FF'>"+explanation+"</font>";
		// Explanations longer than 50 characters start collapsed, with an expand link handled by
		// explainToggleListener.
		if(explanation.length()>50){
			final String tt= t.substring(0, 65)+"...展开"; 
			paraphraseView.setHighlightColor(getResources().getColor(android.R.color.transparent));
			SpannableString spannable=new SpannableString(Html.fromHtml(tt));
			
			String plain = tt.replace("<font color='#0080FF'>", "").replace("</font>", "");
			int start = plain.lastIndexOf("...展开") + 3;
			int end = plain.lastIndexOf("...展开") + 5;
			spannable.setSpan(new ListenerSpan(explainToggleListener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			paraphraseView.setText(spannable);
			paraphraseView.setMovementMethod(LinkMovementMethod.getInstance());
		}else{
			paraphraseView.setText(Html.fromHtml(t));
		}
		TableLayout tableLayout1=(TableLayout)findViewById(R.id.tablelayout1);
		// The answer row is rebuilt from scratch each round, which also clears characters entered
		// in a failed attempt.
		tableLayout1.removeAllViewsInLayout();
		TableRow.LayoutParams params=new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT);
		params.weight=1;
		params.gravity=Gravity.CENTER_VERTICAL;
		params.setMargins(2, 2, 2, 2);
		answerRow = new TableRow(this);
		for(int i=0 ; i< boardSize ; i++){

			Button tx=new Button(this);
			tx.setPadding(1, 1, 1, 1);
			// Each cell's id equals its column index, which is how findViewById(i) in the click
			// handler and in finishRound reaches the cells.
			tx.setId(i);

			if(i>=blankStart && i <=blankEnd){
				// i - blankStart maps the cell to its position within the word.
				if(revealedIndexes.contains(i-blankStart)){
					tx.setText(String.valueOf(word.charAt(i-blankStart)));
					tx.setTextColor(Color.parseColor("#4169E1"));
				}else{
					blanks.add(i);
				}
				tx.setBackgroundColor(Color.parseColor("#F4A460"));
			}else{
				tx.setBackgroundColor(Color.parseColor("#DCDCDC"));
			}
			answerRow.addView(tx,params);
		}
		tableLayout1.addView(answerRow);
		((Button)findViewById(blanks.get(0))).setBackgroundColor(Color.parseColor("#CD5C5C"));
		String chancesWord="";
		if(chancesLeft==maxChances)//剩余机会等于最大机会时显示一共
			chancesWord="一共";
		else
			chancesWord="还剩";
		String instruction="玩法：把下面的字填到上面的红色空格里。"+chancesWord+"<font color='#DAA520'>"+String.valueOf(chancesLeft)+"</font>"+"次机会。";
		instruction+="<font color='#0080FF'>待填空格数："+"</font>"+"<font color='#FF0000'>"+String.valueOf(blanks.size())+"</font>";
		instructionView.setText(Html.fromHtml(instruction));
		
		TableLayout tableLayout2=(TableLayout)findViewById(R.id.tablelayout2);
		tableLayout2.removeAllViewsInLayout();
		
		// choices is read at i * 8 + j, so it must hold at least 24 characters.
		for(int i=0 ; i<3;i++){
			TableRow subrow=new TableRow(this);
			for(int j=0 ; j<8;j++){
				final Button tx=new Button(this);
				tx.setText(String.valueOf(choices.charAt(i*8+j)));
				tx.setPadding(1, 1, 1, 1);
				tx.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						userClicked = true;
						// Shows the count after this tap, computed before the removal and never
						// below zero.
						String tip="玩法：把下面的字填到上面的红色空格里。"+"<font color='#0080FF'>待填空格数："+"</font>"+"<font color='#FF0000'>"+(blanks.size()-1>=0 ? blanks.size()-1 : 0) +"</font>";
						instructionView.setText(Html.fromHtml(tip));
						String c=(String)((Button)v).getText();
						// With more than one blank left, this fills the head, moves the highlight
						// to the next blank, drops the head and hides the button so its character
						// cannot be used twice.
						if(blanks.size()>1){
							Button cell=(Button)findViewById(blanks.get(0));
							cell.setText(c);
							cell.setBackgroundColor(Color.parseColor("#F4A460"));
							((Button)findViewById(blanks.get(1))).setBackgroundColor(Color.parseColor("#CD5C5C"));
							blanks.remove(0);
							tx.setVisibility(View.INVISIBLE);
							if(!muted){
								MediaPlayer mp = MediaPlayer.create(PlayCiYuActivity.this, R.raw.btn_click);
								mp.start();
								mp.setOnCompletionListener(releaseListener);
							}
						}else if(blanks.size()==1){
							Button cell=(Button)findViewById(blanks.get(0));
							cell.setText(c);
							cell.setBackgroundColor(Color.parseColor("#F4A460"));
							blanks.remove(0);
							tx.setVisibility(View.INVISIBLE);
							if(!finished){
								finished=true;
								finishRound(answerRow,false);
							}
						}
					}
				});
				subrow.addView(tx,params);
			}
			tableLayout2.addView(subrow);
		}
		// Reset after the board is built; onResume and the tick callback both read finished.
		finished=false;
		secondsLeft=31;
		
		timerView.setVisibility(View.VISIBLE);
		if (timeLimited) {
			timerView.setBackgroundResource(R.drawable.timelimit_on_bg);
		}else{
			timerView.setBackgroundResource(R.drawable.timelimit_off_bg);
		}
		// Starts this round's tick chain; finishRound already cancelled the previous one.
		if(timerHandler!=null && timeLimited){
			Message msg = timerHandler.obtainMessage(1);
			timerHandler.sendMessageDelayed(msg, 1000);
		}
	}
	
	
	
	@Override
	protected void onPause(){
		super.onPause();
		if(timerHandler!=null){
			timerHandler.removeCallbacksAndMessages(null);
		}
		paused=true;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Only reposts after a real pause of a running round. On first launch paused is false and
		// startRound has already posted the first tick, and after a finished round startRound posts
		// the next one, so a second chain is not started.
		if(timerHandler!=null && timeLimited && paused && !finished){
			Message msg = timerHandler.obtainMessage(1);
			timerHandler.sendMessageDelayed(msg, 1000);
		}
		paused=false;
	}
	
	
	/**填完或超时**/
	
	private void finishRound(TableRow answerRow, boolean hasTimedOut) {
		answerHistory.add(userClicked);
		
		if(timerHandler!=null){
			timerHandler.removeCallbacksAndMessages(null);
			timerView.setVisibility(View.INVISIBLE);
		}
		
		//第一段代码读当前用户填的答案，第二段代码决定是否发光
		String input="";
		boolean correct=false;
		for(int i=0 ; i< boardSize;i++){
			if(i>=blankStart && i <=blankEnd){
				Button cell=(Button)findViewById(i);
				// An empty cell reads as $, so a partly filled row never equals word.
				input+=cell.getText().equals("") ? "$" : cell.getText();
			}
		}
		if(input.equals(word)){correct=true;}
		if(correct){
			if(!muted){
				MediaPlayer mp = MediaPlayer.create(this, R.raw.great);
				mp.start();
				mp.setOnCompletionListener(releaseListener);
			}
			SharedPreferences sp =getSharedPreferences("user_info", MODE_PRIVATE);
			// A correct answer earns the chances still left: 3 on a first try with three chances,
			// or 1 after two misses.
			int ciyuScore=sp.getInt("ciyuScore", 0)+chancesLeft;
			SharedPreferences.Editor spe = sp.edit();
			spe.putInt("ciyuScore", ciyuScore);
			spe.commit();
			
			boolean autoCash=sp.getBoolean("autoCash", false);
			// With auto-exchange on and at least 100 points, AppUtils.exchangeScore converts the
			// points; the dialog shows results[1] as the free hints gained and results[0] as the
			// points remaining.
			if(ciyuScore>=100 && autoCash){
				int [] results=AppUtils.exchangeScore(5, PlayCiYuActivity.this);
				String msg="恭喜您通过积分自动兑换获得了"+results[1] +"次免费提示机会，剩余积分"+results[0]+"分。";
				AlertDialog.Builder b=new AlertDialog.Builder(PlayCiYuActivity.this);
				b.setTitle("提醒");
				
				b.setMessage(msg);
				// The dialog cannot be cancelled, so play continues only through its button, which
				// resets the chances and starts the animation.
				b.setCancelable(false);
				b.setPositiveButton("知道了", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						TextView tt = ((TextView)findViewById(R.id.score));
						tt.setText("积"+String.valueOf(chancesLeft)+"分"+"[已参与兑换]");
						chancesLeft = maxChances;
						playResultAnimation(answerRow,tt);
					}
				});
				b.show();
			}else{
				TextView tt = ((TextView)findViewById(R.id.score));
				tt.setText("积"+String.valueOf(chancesLeft)+"分");
				// Resetting to maxChances makes the next startRound load a new word.
				chancesLeft = maxChances;
				playResultAnimation(answerRow, tt);
			}
		}else{
			if(!muted){
				MediaPlayer mp = MediaPlayer.create(this, hasTimedOut ? R.raw.timeout : R.raw.recycle );
				mp.start();
				mp.setOnCompletionListener(releaseListener);
			}
			// A miss costs one chance; while chances remain, the next round replays the same word
			// with no deduction.
			chancesLeft--;
			// Out of chances: the count is reset for a new word and maxChances points are
			// deducted, for example 3 with the default setting.
			if(chancesLeft==0){
				chancesLeft = maxChances;
				SharedPreferences sp =getSharedPreferences("user_info", MODE_PRIVATE);
				int ciyuScore=sp.getInt("ciyuScore", 0)-maxChances;
				SharedPreferences.Editor spe = sp.edit();
				spe.putInt("ciyuScore", ciyuScore);
				spe.commit();
				
				String scoreText = "扣"+maxChances+"分";
				penaltyHistory.add(hasTimedOut ? 1 : 0);
				// Once there are three or more penalties, a check runs: if the last three were all
				// timeouts and none of the last nine rounds had a tap, both histories are cleared.
				// A blocking dialog then holds the next round until its button is pressed, and the
				// deduction is already saved by then. With three chances, each penalty covers
				// three rounds, so nine answerHistory entries exist at that point.
				if (penaltyHistory.size() > 2) {
					int lastThreeSum = penaltyHistory.get(penaltyHistory.size()-1) + penaltyHistory.get(penaltyHistory.size()-2) + penaltyHistory.get(penaltyHistory.size()-3);
					boolean hasTried = (answerHistory.get(answerHistory.size()-1) || answerHistory.get(answerHistory.size()-2) || answerHistory.get(answerHistory.size()-3) || answerHistory.get(answerHistory.size()-4)
							|| answerHistory.get(answerHistory.size()-5) || answerHistory.get(answerHistory.size()-6) || answerHistory.get(answerHistory.size()-7) || answerHistory.get(answerHistory.size()-8) || answerHistory.get(answerHistory.size()-9)  );
					if (lastThreeSum == 3 && !hasTried) {
						penaltyHistory.clear();
						answerHistory.clear();
						AlertDialog dialog = new AlertDialog.Builder(PlayCiYuActivity.this).setTitle("提醒").setMessage("您已经连续3次因未答题被扣分，已经为您暂停。").setCancelable(false).setPositiveButton("继续答题", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								TextView tt = ((TextView)findViewById(R.id.score));
								tt.setText("扣"+maxChances+"分");
								playResultAnimation(answerRow,tt);
							}
						}).create();
						dialog.show();
						Field mAlert;
						try {
							mAlert = AlertDialog.class.getDeclaredField("mAlert");
							mAlert.setAccessible(true);
							Object mAlertController = mAlert.get(dialog);
							Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
							mMessage.setAccessible(true);
							TextView mMessageView = (TextView) mMessage.get(mAlertController);
							mMessageView.setTextSize(17);
							mMessageView.setLineSpacing(0, 1.5f);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
						
					}else{
						TextView tt = ((TextView)findViewById(R.id.score));
						tt.setText(scoreText);
						playResultAnimation(answerRow,tt);
					}
				}else{
					TextView tt = ((TextView)findViewById(R.id.score));
					tt.setText(scoreText);
					playResultAnimation(answerRow,tt);
				}
			}else{
				TextView tt = ((TextView)findViewById(R.id.score));
				tt.setText("暂不扣分");
				playResultAnimation(answerRow, tt);
			}
		}
	}

	/**
	 * Flashes the answer row through four background colours while stretching the score text
	 * vertically to double height and back, both over 2 seconds. When the set ends, the score text
	 * is cleared and startRound builds the next round; any exception there is shown in a dialog
	 * titled with the current word.
	 */
	private void playResultAnimation(final TableRow answerRow, final TextView scoreView) {
		int[] colors = {0xfff10f0f,0xff0f94f1,0xffeaf804,0xfff92a0f};
		final ObjectAnimator colorAnim=ObjectAnimator.ofInt(answerRow, "backgroundColor", colors);
		colorAnim.setEvaluator(new ArgbEvaluator());
		final ObjectAnimator scaleY=ObjectAnimator.ofFloat(scoreView,"scaleY",1,2,1);
		final AnimatorSet set=new AnimatorSet();
		set.play(colorAnim).with(scaleY);
		set.setDuration(2000);
		set.start();
		
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				try{
					scoreView.setText("");
					startRound();
				}catch(Exception e){
					AlertDialog.Builder ab=new AlertDialog.Builder(PlayCiYuActivity.this);
					ab.setTitle("出错啦: " + word);
					ab.setMessage(e.toString());
					ab.show();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.playciyu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// Stores the chosen order index (0, 1 or 2) as nextPatternCiYu, which startRound reads the
		// next time it picks a new word.
		case R.id.nextPattern:
			String[] orders = {"顺序前进","顺序后退","随机抽题"};
			SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
			int patternCiYu = sharedPref.getInt("nextPatternCiYu", 0);
			AlertDialog.Builder b = new AlertDialog.Builder(PlayCiYuActivity.this);
			b.setTitle("出题方式");
			b.setSingleChoiceItems(orders, patternCiYu, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=sharedPref.edit();
					editor.putInt("nextPatternCiYu", which);
					editor.commit();
					dialog.dismiss();
				}
			});
			b.show();
			break;
		// Shows the stored points, the freeCiYu credits as silver coins and the paid flag as one
		// or zero gold coins.
		case R.id.score:
			SharedPreferences sharedPref2 = getSharedPreferences("user_info", Context.MODE_PRIVATE);
			int score = sharedPref2.getInt("ciyuScore", 0);
			int coins = sharedPref2.getInt("freeCiYu", 0);
			boolean isPaid = sharedPref2.getBoolean("paid", false);
			AlertDialog dialog = new AlertDialog.Builder(PlayCiYuActivity.this).setTitle("词语填一填").setMessage("积分："+String.valueOf(score)+"\n银币："+String.valueOf(coins)+" 枚\n金币："+(isPaid ? "1 枚" : "0 枚")).setPositiveButton("知道了", null).create();
			dialog.show();
			Field mAlert;
			try {
				mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				Object mAlertController = mAlert.get(dialog);
				Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
				mMessage.setAccessible(true);
				TextView mMessageView = (TextView) mMessage.get(mAlertController);
				mMessageView.setTextSize(17);
				mMessageView.setLineSpacing(0, 1.5f);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		} 
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The hint button reads this flag, so after this activity is destroyed it treats the
		// player as unpaid.
		SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor= sharedPref.edit();
		editor.putBoolean("paid", false);//退出时清除支付状态
		editor.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {//点击了返回键，未用完的机会会扣分
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
			boolean isPaid= sharedPref.getBoolean("paid", false);
			// Mid-word after a miss, quitting deducts the chances already used: with a maximum of
			// 3 and 1 left, it costs 2 points. Returning true keeps the activity open until the
			// player confirms.
			if (chancesLeft < maxChances) {
				AlertDialog.Builder b = new AlertDialog.Builder(PlayCiYuActivity.this);
				b.setTitle("警告");
				b.setMessage("您还有"+String.valueOf(chancesLeft)+"次答题机会。现在退出视同放弃答题，将扣"+String.valueOf((maxChances - chancesLeft))+"分。" + (isPaid ? "\n而且，退出“词语填一填”后，金币将失效！" : ""));
				b.setPositiveButton(isPaid ? "坚决退出" : "投降退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SharedPreferences sp =getSharedPreferences("user_info", MODE_PRIVATE);
						int ciyuScore=sp.getInt("ciyuScore", 0)-(maxChances - chancesLeft);
						SharedPreferences.Editor spe = sp.edit();
						spe.putInt("ciyuScore", ciyuScore);
						spe.commit();
						finish();
					}
				});
				b.setNegativeButton("继续答题", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.show();
				return true;
			} else if (isPaid){
				AlertDialog.Builder b = new AlertDialog.Builder(PlayCiYuActivity.this);
				b.setTitle("警告");
				b.setMessage("退出"+"“"+"词语填一填"+"”"+"后，"+"金币"+"将失效！");
				b.setPositiveButton("继续退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				b.setNegativeButton("暂不退出", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.show();
				return true;
			}
			
		}
		// Any other key, or back with full chances and no payment, gets the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lets a View.OnClickListener act as a clickable text span. updateDrawState sets only the text
	 * colour and skips the base implementation, so the link is drawn purple without the default
	 * underline.
	 */
	class ListenerSpan extends ClickableSpan {

		private final View.OnClickListener listener;

		public ListenerSpan(View.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(View widget) {
			listener.onClick(widget);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(getResources().getColor(android.R.color.holo_purple));
		}
	}

}
