/*
 * Runs a verse fill-in game. Poems are loaded from an asset file, and each round picks one at
 * random, shows some of its lines in a two-column grid and leaves the rest blank. Below the grid
 * sit 24 option buttons that mix the missing lines with lines from other poems. Tapping an option
 * fills the highlighted blank. When the last blank is filled, the grid is compared with the poem,
 * a counter changes, and an animation plays whose end starts the next round. The mute flag, line
 * limit, best score, hint credits and paid flag live in the shared "user_info" preferences.
 */
package com.welsatra.fillit;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PlayTangActivity extends Activity {

	/**
	 * Filled by loadPoems and replaced whole when the line limit changes; newRound and
	 * pickDistractors draw from it at random.
	 */
	ArrayList<Poem> poems=new ArrayList<Poem>();
	/**
	 * Set by newRound; the hint dialog and toOptions read it, so it must be set before either
	 * runs.
	 */
	Poem currentPoem;
	ArrayList<String> options;//有待填入的句子
	String tempText=null;
	/**
	 * Per-instance tallies; their difference is the score checked against bestScore during play
	 * and saved in onDestroy.
	 */
	int yesCount=0;
	int noCount=0;

	boolean firstRound=true;//是否是第一轮
	/**
	 * Read once in onCreate and not updated during play, so the menu shows the stored best, not
	 * this session's.
	 */
	int bestScore;

	/**
	 * Keeps the new-record check from passing more than once per activity instance.
	 */
	boolean hasNewRecord=false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poems);

		final ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.point);


		// Preferences are read before the sound button is wired, so its first icon matches the
		// stored mute state.
		SharedPreferences prefs=getSharedPreferences("user_info",MODE_PRIVATE);
		muted=prefs.getBoolean("isMute",false);
		bestScore=prefs.getInt("poemScore", 0);

		//声音开关
		final ImageView soundButton=(ImageView)this.findViewById(R.id.soundbutton);
		soundButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The new state is written at once, so it persists even if the activity is killed
				// later.
				muted=!muted;

				SharedPreferences prefs=getSharedPreferences("user_info",MODE_PRIVATE);
				SharedPreferences.Editor editor =prefs.edit();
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

		//如何玩
		TextView how=(TextView)this.findViewById(R.id.how);
		how.setText("玩法：把下面的句子（可以上下滚动）填到上面的红色空格里");

		//提示
		TextView hints=(TextView)this.findViewById(R.id.hints);
		hints.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				SharedPreferences prefs=getSharedPreferences("user_info",MODE_PRIVATE);
				// A positive freeTang credit is spent and lets this hint through even when paid is
				// false. For example, 2 becomes 1 and the dialog opens. The default -1 grants
				// nothing.
				boolean paid=prefs.getBoolean("paid", false);
				int freeTang =prefs.getInt("freeTang", -1);
				if(freeTang>0){
					SharedPreferences.Editor editor=prefs.edit();
					editor.putInt("freeTang", freeTang-1);
					editor.commit();

					paid=true;
				}
				// Without payment or credit, the payment screen opens with "which" naming this
				// game.
				if(!paid){
					Intent  intent=new Intent(PlayTangActivity.this,PayActivity.class);
					intent.putExtra("which", "唐诗");
					startActivity(intent);
				}else{
					// getFormattedText puts two lines on each text row of the dialog.
					AlertDialog dialog=new AlertDialog.Builder(PlayTangActivity.this).setTitle(currentPoem.getTitle()+"　"+currentPoem.getAuthor())//标题 
							.setMessage(currentPoem.getFormattedText()).setPositiveButton("知道了", null)                    //确定按钮
							.create();
					dialog.show();

					// Reflection reaches the dialog's private message TextView to change its font
					// size. If a field lookup fails, the exception is printed and the default size
					// stays.
					try{
						Field mAlert = AlertDialog.class.getDeclaredField("mAlert");  
						mAlert.setAccessible(true);  
						Object mAlertController = mAlert.get(dialog);  
						Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");  
						mMessage.setAccessible(true);  
						TextView mMessageView = (TextView) mMessage.get(mAlertController); 
						// The first line's length picks the size: exactly 8 characters gives 13,
						// any other length gives 17.
						String s=currentPoem.getLines().get(0);
						int size;
						if(s.length()==8){
							size=13;
						}else{
							size=17;
						}
						mMessageView.setTextSize(size);     // 进行字体大小设置
					}catch (IllegalAccessException e){     // 异常处理

						e.printStackTrace();
					}catch(NoSuchFieldException e){
						e.printStackTrace();
					}

				}
			}			
		});


		// Poems must be loaded before newRound, which indexes into the list.
		poems=loadPoems();
		newRound();
	}

	/**
	 * 从Assets文件夹读取唐诗，把正解读进poems列表
	 */
	private ArrayList<Poem> loadPoems(){
		SharedPreferences prefs=getSharedPreferences("user_info",MODE_PRIVATE);
		// Maximum lines per poem; defaults to 8, and the setup menu stores 8 or 4.
		int linenumber=prefs.getInt("linenumber", 8);

		ArrayList<Poem> poems =new ArrayList<Poem>();
		try {
			InputStream is = this.getAssets().open("tang300.txt");
			BufferedReader br=new BufferedReader(new InputStreamReader(is));
			// The first line is read before the loop so a leading U+FEFF byte-order mark can be
			// stripped from it.
			String line= br.readLine();
			Log.e("line",line);
			if(line.trim().charAt(0)=='\ufeff'&&line.length()>1){//去掉BOM头
				line=line.substring(1);
			}
			Poem poem=new Poem();
			// Counts header lines seen for the poem in progress. Header lines start with a digit
			// from 0 to 3.
			int numberline=0;
			while(line!=null){
				String trimmed=line.trim();
				if(trimmed.equals("")){
					//跳过空行
				}else if(trimmed.startsWith("0")||trimmed.startsWith("1")||trimmed.startsWith("2")||trimmed.startsWith("3")){
					//以数字开头的是标题行
					numberline++;
					// A second header means the previous poem is complete. With linenumber 4, a
					// 4-line poem is kept, while an 8-line or 3-line poem is dropped.
					if(numberline==2){
						if(poem.getLines().size()<=linenumber&&poem.getLines().size()%2==0){
							//不记录超过linenumber句的诗、以及奇数句的诗
							poems.add(poem);
						}
						poem=new Poem();
						numberline=1;//回到1而不是0，是因为本句就是新诗的标题，要继续记录
					}
					// The END header still closes the poem before it through the block above, so
					// the last poem is not lost.
					if(trimmed.contains("END")){//文件结束
						break;
					}
					// A header looks like three leading characters, then the author, a full-width
					// colon, and the title. If the colon is missing, substring throws and the
					// outer catch ends loading.
					poem.setAuthor(trimmed.substring(3,trimmed.indexOf("：")));
					poem.setTitle(trimmed.substring(trimmed.indexOf("：")+1).trim());
				}else{
					// Body lines are stored untrimmed, so later equality checks compare them
					// exactly as read.
					poem.addLine(line);
				}
				line=br.readLine();
			}
			br.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return poems;
	}

	/**
	 * 随机生成number个来自其他唐诗的干扰项
	 * @param poem 当前唐诗，不从中选取
	 * @param number 干扰项数量
	 * @return 干扰项列表
	 */
	private ArrayList<String> pickDistractors(Poem poem,int number){

		ArrayList<String> distractors=new ArrayList<String>();
		Random random=new Random();
		// Draws random poems that are not the same object as the current one and takes their lines
		// from the start until the target is reached. With number 20 and 8-line poems, three draws
		// give 8, then 16, then 20, the third adding only 4 lines. The same poem may be drawn
		// twice.
		do{
			int dindex=random.nextInt(poems.size());
			Poem dpoem=poems.get(dindex);
			if(dpoem.equals(poem)){
				//如果这首诗跟当前一样，就跳过
			}else{
				ArrayList<String> lines=dpoem.getLines();
				for(int i=0;i<lines.size();i++){
					if(distractors.size()<number){
						distractors.add(lines.get(i));
					}
				}
			}
		}while(distractors.size()!=number);
		return distractors;
	}

	/**
	 * 将01234567的任意字符洗牌
	 * @param text 待洗牌的字符串
	 * @return 乱序后的字符串
	 */
	public static String shuffleText(String text){ 
		// Each character is shuffled as its own token, so the input must use single-character
		// ordinals. Poems of at most 8 lines give digits 0 to 7.
		char[] charsString = text.toCharArray();//创建字符数组 
		List<Character> list = new ArrayList<Character>(  );  //创建list集合  
		for (int i = 0; i < charsString.length; i++) { 
			list.add(charsString[i]);//把数组存入list
		}  
		Collections.shuffle(list);// 用Collections类的静态方法shuffle来打乱顺序 
		String after = "";
		for (int i=0; i < list.size(); i++) {  //遍历得到所有元素 
			after += list.get(i); 
		} 
		return after;
	}

	/**
	 * 将序号字符串转换为当前唐诗中对应的句子
	 * @param ordinals 句子序号组成的字符串
	 * @return 对应的句子列表
	 */
	private ArrayList<String> toOptions(String ordinals){
		// Each character is parsed as one digit and used as a line index into currentPoem.
		char[] charsString = ordinals.toCharArray();//创建字符数组 
		List<Integer> list = new ArrayList<Integer>(  );  //创建list集合  
		for (int i = 0; i < charsString.length; i++) { 
			list.add(Integer.parseInt(String.valueOf(charsString[i])));//把每个序号存入list
		}

		ArrayList<String> options=new ArrayList<String>();
		for(int i=0;i<list.size();i++){
			int n=list.get(i);
			options.add(currentPoem.getLines().get(n));
		}

		return options;
	}

	private void newRound() {
		// Grid button ids still blank, in grid order; the first is the highlighted target. The
		// option listeners share this list.
		final ArrayList<Integer> emptyIds = new ArrayList<Integer>();


		Random random = new Random();
		int pindex = random.nextInt(poems.size());
		final Poem poem = poems.get(pindex);//当前唐诗
		currentPoem=poem;

		final int count=poem.getLines().size();//当前唐诗的句子数量

		// The number of lines shown pre-filled; the shuffled positions from here on become blanks.
		// Because nextInt(count) is at most count-1, at least one blank always exists. The first
		// round shows every line but one.
		int separator=random.nextInt(count);//分隔线，之前是初始显示的，之后是有待填入的
		if(firstRound){//初始显示最后一句，免得有人不知如何玩
			separator=count-1;
			firstRound=false;
		}

		//随机添加干扰项
		ArrayList<String> distractors=pickDistractors(poem,24-(count-separator));

		//洗牌，构造options数组
		String ordinals=""; // 顺序排列的
		// For count 8 this builds "01234567".
		for(int i=0;i<count;i++){
			ordinals=ordinals+i;
		}
		String shuffled=shuffleText(ordinals);//乱序排列

		String choices=shuffled.substring(0, separator);
		String others=shuffled.substring(separator);

		options=toOptions(others);//有待填入的句子
		options.addAll(distractors);//加入干扰项
		Collections.shuffle(options);//选项乱序

		//开始添加显示
		final TableLayout tableLayout1 = (TableLayout) PlayTangActivity.this
				.findViewById(R.id.tablelayout1);
		// Removes the previous round's grid before the new one is built.
		tableLayout1.removeAllViewsInLayout();

		tableLayout1.setStretchAllColumns(true);
		TableRow.LayoutParams layoutPara1 = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutPara1.gravity = Gravity.CENTER_VERTICAL;
		layoutPara1.setMargins(1, 1, 1, 1);

		// count/2 rows of two buttons, which relies on loadPoems keeping only even-length poems.
		// Each button id equals its line index, so findViewById(i) later reads line i.
		for (int i = 0; i < count/2; i++) {
			TableRow tableRow1 = new TableRow(PlayTangActivity.this);

			for (int j = 0; j < 2; j++) {
				Button tv1 = new Button(PlayTangActivity.this);
				tv1.setPadding(1, 1, 1, 1);
				int id=i * 2 + j;
				tv1.setId(id);
				tv1.setTextSize(15);

				// A contains check on single digits is exact only while ids stay below 10.
				if(choices.contains(String.valueOf(id))){
					tv1.setText(poem.getLines().get(id));
					tv1.setTextColor(Color.parseColor("#4169E1"));//royal blue
				}else{
					emptyIds.add(id);
				}
				tv1.setBackgroundColor(Color.parseColor("#F4A460"));
				tableRow1.addView(tv1, layoutPara1);
			}

			tableLayout1.addView(tableRow1);
		}

		((Button) PlayTangActivity.this.findViewById(emptyIds.get(0))).setBackgroundColor(Color.parseColor("#CD5C5C"));


		TableLayout tableLayout2 = (TableLayout) PlayTangActivity.this
				.findViewById(R.id.tablelayout2);
		tableLayout2.removeAllViewsInLayout();
		tableLayout2.setStretchAllColumns(true);
		TableRow.LayoutParams layoutPara = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutPara.gravity = Gravity.CENTER_VERTICAL;
		layoutPara.setMargins(1, 1, 1, 1);

		// 12 rows × 2 buttons use all 24 options built above.
		for (int i = 0; i < 12; i++) {
			TableRow tableRow = new TableRow(this);

			for (int j = 0; j < 2; j++) {
				final Button btn = new Button(this);
				btn.setTextSize(15);
				
				btn.setText(String.valueOf(options.get(i * 2 + j)));
				Log.e("btn", String.valueOf(options.get(i * 2 + j)));
				btn.setPadding(1, 1, 1, 1);

				btn.setOnClickListener(new View.OnClickListener() {
					//点击备选项，填空，需要播放声音
					public void onClick(View v) {
						String text=(String) ((Button)v).getText();

						// With blanks left, this fills the current one, moves the highlight to the
						// next, hides the used option and plays a click. Each MediaPlayer is
						// released by completionListener.
						if(emptyIds.size()>1){
							Button empty=(Button)PlayTangActivity.this.findViewById(emptyIds.get(0));
							empty.setText(text);
							empty.setBackgroundColor(Color.parseColor("#F4A460"));
							Button nextEmpty=(Button)PlayTangActivity.this.findViewById(emptyIds.get(1));
							nextEmpty.setBackgroundColor(Color.parseColor("#CD5C5C"));

							emptyIds.remove(0);
							btn.setVisibility(Button.INVISIBLE);
							if(!muted){
								MediaPlayer player=MediaPlayer.create(PlayTangActivity.this, R.raw.btn_click);
								player.start();
								player.setOnCompletionListener(completionListener);
							}
						}else if(emptyIds.size()==1){
							Button empty=(Button)PlayTangActivity.this.findViewById(emptyIds.get(0));
							empty.setText(text);
							empty.setBackgroundColor(Color.parseColor("#F4A460"));

							emptyIds.remove(0);
							btn.setVisibility(Button.INVISIBLE);

							//验证答案，对错播放不同的声音，之后都换下一首
							ArrayList<String> userfilled=new ArrayList<String>();
							// Reads every grid button by its line-index id to rebuild the user's
							// poem.
							for(int i=0;i<count;i++){
								Button usertv=(Button)PlayTangActivity.this.findViewById(i);
								String s=String.valueOf(usertv.getText());
								userfilled.add(s);
							}

							boolean win=false;

							//允许一种例外：唐诗里有重复的句子，是不是就有两种解答了？　
							if(userfilled.equals(poem.getLines())){
								yesCount++;
								final TextView yes=(TextView)PlayTangActivity.this.findViewById(R.id.yescount);
								yes.setText(String.valueOf(yesCount));
								win=true;
							}else if(poems.contains(userfilled)){
								yesCount++;
								final TextView yes=(TextView)PlayTangActivity.this.findViewById(R.id.yescount);
								yes.setText(String.valueOf(yesCount));
								win=true;
							}

							if(win){
								if(!muted){
									MediaPlayer player=MediaPlayer.create(PlayTangActivity.this, R.raw.great);
									player.start();
									player.setOnCompletionListener(completionListener);
								}

								// 表格背景变色，计数文字放大
								final TextView yes=(TextView)PlayTangActivity.this.findViewById(R.id.yescount);
								// The animation's end calls newRound, so the next poem appears
								// after 2 seconds.
								playRoundAnimation(tableLayout1,yes);
								// The score is yesCount-noCount. With bestScore 3, four wins and
								// no losses give 4 > 3, so a toast appears. The toast is skipped
								// when no earlier best exists (0), but the flag is still set.
								if(yesCount-noCount>bestScore && !hasNewRecord){
									if(bestScore!=0){
										Toast.makeText(PlayTangActivity.this, "恭喜！您的唐诗填一填成绩创出历史新高。", Toast.LENGTH_SHORT).show();
									}
									hasNewRecord=true;
								}
							}else{
								if(!muted){
									MediaPlayer player=MediaPlayer.create(PlayTangActivity.this, R.raw.recycle);
									player.start();
									player.setOnCompletionListener(completionListener);
								}
								// A wrong answer counts a loss and animates that counter instead.
								noCount++;
								final TextView no=(TextView)PlayTangActivity.this.findViewById(R.id.nocount);
								no.setText(String.valueOf(noCount));
								playRoundAnimation(tableLayout1,no);
							}
						}
					}

				});

				tableRow.addView(btn, layoutPara);
			}

			tableLayout2.addView(tableRow);
		}
	}

	/**
	 * 改个颜色，放大一下文字，然后开始新的一轮
	 */
	private void playRoundAnimation(TableLayout contentLayout,TextView tv) {
		int colorStart = 0xfff10f0f; //红色
		int colorMiddle = 0xff0f94f1; //蓝色
		int colorNext = 0xffeaf804; //黄色
		int colorEnd = 0xfff92a0f; //橙色
		
		// The ArgbEvaluator set below blends each color channel; without it, plain int
		// interpolation would jump through unrelated colors.
		ObjectAnimator objectAnimator = ObjectAnimator.ofInt(contentLayout, "backgroundColor",
				colorStart, colorMiddle , colorNext,colorEnd);
		objectAnimator.setEvaluator(new ArgbEvaluator());

		// 纵向缩放
		ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(tv, "scaleY", 1.0F, 2.0F,1.0F);

		AnimatorSet set = new AnimatorSet(); //可同时执行
		// Both animators run together for 2000 ms, the text scaling 1→2→1 vertically.
		set.play(objectAnimator).with(scaleAnimator);//动画同时执行
		set.setDuration(2000);
		set.start();

		// 动画结束后开始新的一轮
		set.addListener(new Animator.AnimatorListener() {
			public void onAnimationCancel(Animator animation) {

			}

			// Only a normal end starts the next round; a cancel does not.
			public void onAnimationEnd(Animator animation) {
				//新的一轮
				newRound();
			}

			public void onAnimationRepeat(Animator animation) {

			}

			public void onAnimationStart(Animator animation) {

			}

		});


	}

	/**
	 * 生成菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.playtang, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 菜单响应
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.score:

			AlertDialog.Builder rebuilder = new AlertDialog.Builder(this);
			rebuilder.setTitle("唐诗填一填");
			// Shows the best score loaded in onCreate, not the score of the current session.
			rebuilder.setMessage("您的历史最好成绩："+String.valueOf(bestScore));
			rebuilder.setPositiveButton("知道了", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});

			rebuilder.show();

			break;

		case R.id.setup:

			final String[] items={"最多8句","最多4句"};

			SharedPreferences prefs=getSharedPreferences("user_info",MODE_PRIVATE);
			int linenumber=prefs.getInt("linenumber", 8);
			int check;
			// Any stored value other than 8 marks the second item as checked.
			if(linenumber==8){
				check=0;
			}else{
				check=1;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("每首唐诗的句子数量");
			builder.setSingleChoiceItems(items,check,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences prefs=getSharedPreferences("user_info",MODE_PRIVATE);
					SharedPreferences.Editor editor =prefs.edit();
					// Item 0 stores 8 and item 1 stores 4. The list is reloaded with the new limit
					// and a fresh round begins at once.
					editor.putInt("linenumber", which==0?8:4);
					editor.commit();
					poems=loadPoems();
					newRound();
					dialog.dismiss();
				}});
			builder.show();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Releases each per-sound MediaPlayer when playback ends and ignores any release error.
	 */
	private MediaPlayer.OnCompletionListener completionListener=new MediaPlayer.OnCompletionListener(){
		public void onCompletion(MediaPlayer mp) {
			if(mp!=null){
				//播放完就释放MediaPlayer
				try{
					mp.release();
				}catch(Exception  e){
					//忽略异常
				}
			}
		}
	};

	boolean muted=false;  //是否静音

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The score is saved only when it beats the stored best.
		int score=yesCount-noCount;

		//存储最好成绩，并重置付费标记
		SharedPreferences prefs=getSharedPreferences("user_info",MODE_PRIVATE);
		SharedPreferences.Editor editor =prefs.edit();
		if(score>bestScore){
			editor.putInt("poemScore", score);
		}
		// The paid flag is cleared each time this screen is destroyed, so a later hint needs
		// payment or a credit again.
		editor.putBoolean("paid", false);
		editor.commit();

	}


}
