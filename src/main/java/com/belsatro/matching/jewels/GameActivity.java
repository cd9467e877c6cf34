/*
 * Runs the game screen. It wraps the GameView in a full-screen window and either starts a new game
 * or continues a saved one. It plays background music, sound effects and vibration according to
 * switches read from shared preferences. The board, score and bonus are written to that
 * preferences file under fixed keys, and loadResumeData reads them back with the same keys.
 * Pressing back opens a save prompt and then a prompt to submit the score to the Scoreloop leader
 * board; a failed submit asks again, and success or Cancel ends in exitMain, which stops sound and
 * finishes the activity.
 */
package com.belsatro.matching.jewels;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.scoreloop.android.coreui.ScoreloopManager;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;

import java.util.HashMap;

//////////////////////////////////////
//   游戏主界面显示程序                     //
//////////////////////////////////////

public class GameActivity extends Activity
{    		
	/**
	 * The view is also a Runnable: onPause and exitMain remove its pending posts, and onResume
	 * calls its run method.
	 */
	private GameView gameView;
	private int retCode;
	private MediaPlayer mMusicMP; // 背景音乐
	/**
	 * Holds the music, sound and vibration switches; initSP and playMusic both read it, so it is
	 * built before them.
	 */
	public GameSound mGameSound;
	private ProgressBar mBar;
	private Window window;
	/**
	 * Progress dialog shown while a score submit is pending; it stays null until the first submit.
	 */
	private ProgressDialog waitDlg = null;

    /** Called when the activity is first created.*/
    /**
    *当应用程序第一启动的时候，这个函数会被调用，在这个函数里面会实现游戏的一些初始化和图形的加载以及场景布置等。
    */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		System.gc();		
		Log.v("GameActivity", "onCreate().....now");

		// Window features must be requested before setContentView, so this order is fixed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
               
		setContentView(R.layout.main);
		gameView = (GameView) findViewById(R.id.game_view);
		
	    //屏幕
	    WindowManager wm = getWindowManager(); 
	    Display display = wm.getDefaultDisplay();
	    gameView.setParent(this);
	    //游戏屏幕逻辑区域大小
		gameView.setScreen(display.getWidth(), display.getHeight());
		// A new game is the default; only a true gamePause extra continues the saved game, and
		// missing extras or false start fresh.
		boolean isNewGame = true;
		
		Bundle b = this.getIntent().getExtras();		
		if (b !=null)
		{
			// 是否从GMenu返回，就继续上次保存的游戏
			boolean gamePause = b.getBoolean("gamePause", false);
			if (gamePause)
				isNewGame = false;
		}

		gameView.init(isNewGame);

		mBar = (ProgressBar) findViewById(R.id.scorebar);
		mBar.setMax(100);	
		// updateBar reads gameView.curScore, so it must come after init.
		updateBar();
				
		// 构建GameSound
		mGameSound = new GameSound(false, true, true);
		// 从preference里面读取data
		SharedPreferences settings = getSharedPreferences(ConstInfo.PREFS_NAME, MODE_PRIVATE);
		// These values replace the flags passed to the constructor, and each switch defaults to on
		// when no preference is stored.
		mGameSound.mMusicOn = settings.getBoolean("isMusic", true);
		mGameSound.mSoundOn = settings.getBoolean("isSound", true);
		mGameSound.mVibrateOn = settings.getBoolean("isVibrate", true);
		
		initSP();		
		playMusic();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Drops queued runs of the game view while the activity is not in front.
    	gameView.removeCallbacks(gameView);
    	pauseMusic();
    } 
    
    @Override
    protected void onResume()
    {
    	super.onResume();
		// onResume also runs right after onCreate, so this call happens on first start too;
		// resumeMusic does nothing once stopMusic has cleared the player.
		gameView.run();
		resumeMusic();
    } 

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Both release methods check for null, so running them after exitMain has no further
    	// effect.
    	stopMusic();
    	freeSP();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {   	
		// Back is intercepted and the superclass handler is skipped, so back alone does not close
		// the activity; the save dialog decides.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// 显示对话框, 再判断是否退出
			showSaveDlg();
			return false;
		}
		//       other keys can be used by system
		return super.onKeyDown(keyCode, event);
    }    

	private void showSaveDlg()
	{
		// Save and Discard both lead to the score-submit prompt; Discard leaves any earlier save
		// in place, and Cancel only closes the dialog so play continues.
		new AlertDialog.Builder(this)
			.setMessage("Do you want to save game before exit?")
			.setIcon(R.drawable.icon)
			.setTitle("Exit Game")
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					                    
			    	saveResumeData(); // 保存游戏
			    	// 是否需要上传分数到排行榜
			        showSubmitScoreDlg(true);				
				}
			})
			.setNeutralButton("Discard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// 不保存游戏
			        // 是否需要上传分数到排行榜
			        showSubmitScoreDlg(true);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// 继续游戏
				}
			})
			.create().show();
	}
	    // Preferences

    protected void savePreferences()
    {
    	// Writes only the total score, under the same key that saveResumeData uses.
    	SharedPreferences settings = getSharedPreferences(ConstInfo.PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
        editor.putInt("score", gameView.gameScore);        
        editor.commit();
    }
    
    public void loadPreferences()
    {
    	SharedPreferences settings = getSharedPreferences(ConstInfo.PREFS_NAME, MODE_PRIVATE);
    }    
    
    /**
     * Reads back what saveResumeData wrote; when no save exists, score and curScore default to 0
     * and bonus to 1.
     */
    public void loadResumeData()
    {
    	SharedPreferences settings = getSharedPreferences(ConstInfo.PREFS_NAME, MODE_PRIVATE);
        gameView.gameScore = settings.getInt("score", 0);
        gameView.curScore = settings.getInt("curScore", 0);
        gameView.mBonus = settings.getInt("bonus", 1);    
    	//设置body数据
    	// The board is 8x8, each cell stored under "body_i_j", e.g. "body_2_5" for row 2, column
    	// 5.
    	for (int i=0; i<gameView.BODY_W; i++)
    	{
    		for (int j=0; j<gameView.BODY_H; j++)
    		{
    			String sBody = "body_" + i + "_" + j;
    			int bId = settings.getInt(sBody, gameView.getRandomBlockId());
    			// Valid block ids are 1 to 8; anything else, including a missing cell, is replaced
    			// with a random block.
    			if (bId <=0 || bId>gameView.blockCount)
    					bId = gameView.getRandomBlockId();
    			gameView.body[i][j] = bId;
    		}
    	}
    }
    
    public void saveResumeData()
    {
    	SharedPreferences settings = getSharedPreferences(ConstInfo.PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	// Nothing is written when there is no board, so an earlier save stays as it was.
    	if (gameView.body != null) {
            editor.putInt("score", gameView.gameScore);
            editor.putInt("curScore", gameView.curScore);	    
            editor.putInt("bonus", gameView.mBonus);
	        //设置body数据
	    	for (int i=0; i<gameView.BODY_W; i++)
	    	{
	    		for (int j=0; j<gameView.BODY_H; j++)
	    		{
	    			// The keys must match loadResumeData; for example, i = 3 and j = 0 give
	    			// body_3_0.
	    			String sBody = "body_" + i + "_" + j;
	                editor.putInt(sBody, gameView.body[i][j]);
	    		}
	    	}
	                
	        // commit writes synchronously, so the save is stored before the submit prompt opens.
	        editor.commit();
        }
    }    
         
	public void exitMain()
	{   
    	Log.v("Main", "exitMain(): GamePause: show Menu");
    	stopMusic();
    	freeSP();
    	mMusicMP = null;
    	// Marks the view stopped and drops its pending runs, so it does no more work after finish.
    	gameView.isRunning = false;
    	gameView.removeCallbacks(gameView);
    	this.finish();
	}
	
	public void finish()
	{
		super.finish();
		Log.v("GameActivity", "finish()....ok");
	}
	
	private void waitDlgShow()
	{
		// Closes a dialog left over from an earlier attempt, so retries do not stack progress
		// dialogs.
		if (waitDlg !=null && waitDlg.isShowing()) {
			waitDlg.dismiss();
		}
		
		// The dialog is indeterminate and cancelable, so back can dismiss it while waiting.
		waitDlg = ProgressDialog.show(this, "", "Please wait,Submit Score to Server", true);
		waitDlg.setCancelable(true);
	}
	
	private void waitDlgClose()
	{
		// waitDlgShow must have run first; otherwise waitDlg is null.
		waitDlg.dismiss();
	}

	//是否需要发送分数
	private void showSubmitScoreDlg(boolean isFirst)
	{
		String sTitle = "Leader boards";
		int iconId = R.drawable.ic_cup;
		String sMsg = "";
		
		// isFirst is true when coming from the save dialog and false after a failed submit, which
		// turns the prompt into a retry.
		if (isFirst)
			sMsg = "Do you want to submit your score (" + gameView.gameScore + ") to the global high scores list?";
		else
			sMsg = "Network error, submit failed, Try again?";
		
		new AlertDialog.Builder(this)
	    	.setMessage(sMsg)
	    	.setTitle(sTitle )
	    	.setIcon(iconId)
	    	.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int whichButton) {
		        	  waitDlgShow();
		        	  int gameMode = 0;
		        	  // The observer receives the result, and every submit in this class uses mode
		        	  // 0.
		        	  ScoreloopManager.submitScore(gameView.gameScore, gameMode, new ScoreSubmitObserver());
	                }
	            })
	            .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	    		    	// Cancel quits without submitting.
	    		    	exitMain();
	                }
	            })
	        .create().show();
	}
	
    // 分数提交结果：失败时重试，成功时退出
    private class ScoreSubmitObserver implements RequestControllerObserver {
    	
        /**
         * On failure the retry prompt opens again, so the user loops until a submit succeeds or
         * they press Cancel.
         */
        public void requestControllerDidFail(final RequestController aRequestController, final Exception anException) {
        	waitDlgClose();
        	showSubmitScoreDlg(false);
        }   	

        public void requestControllerDidReceiveResponse(final RequestController aRequestController) {
        	waitDlgClose();
        	exitMain();
        }  	
    }


	//显示MENU
	public void doShowMenu(boolean gamePause, int gameScore, int gameLevel)
	{
		Log.v("Main", "doShowMenu(),gamePause=" + (gamePause?"TRUE":"FALSE"));
		// Starts GMenu with the pause flag, score and level; this activity is not finished here.
		Intent itMenu = new Intent();
		itMenu.setClass(this, GMenu.class);     
		itMenu.putExtra("gamePause", gamePause);
		itMenu.putExtra("gameScore", gameScore);
		itMenu.putExtra("gameLevel", gameLevel);    
		Log.v("Main", "doShowMenu(), level=" + Integer.toString(gameLevel) + 
				", mScore=" + Integer.toString(gameScore));

		startActivity(itMenu);
	}

	//////////////////////////////
    //status bar显示更新
	public void updateBar()
	{
		// The 100.0f factor makes the division floating point; for example, curScore 150 in a
		// 600-point level gives 25.0, shown as 25 on the 0 to 100 bar.
		float percent = 100.0f*gameView.curScore / gameView.getCurLevelScore();		
		mBar.setProgress((int)percent);		
	}

	//////////////////////////////
	//游戏声音效果
	//////////////////////////////
	private SoundPool mSoundPool;
    /**
     * Maps each effect type to the sample id that SoundPool returned for it; initSP fills it and
     * freeSP sets it to null.
     */
    private HashMap<Integer, Integer> mSoundMap;
	
	//初始化声音播放器
	private void initSP()
	{
		//初始化
		int maxStreams = 30;
		// Allows up to 30 overlapping effects, played on the music stream.
		mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 100);
		mSoundMap = new HashMap<Integer, Integer>();
		//load resource to cache
		for (int i = mGameSound.ST_MUSIC + 1; i< mGameSound.ST_MAX; i++) {
			int sId = mSoundPool.load(getBaseContext(), mGameSound.getSoundResIdByType(i), 0);
			mSoundMap.put(i, sId);
		}
	}
	
	public void playSP(int soundType)
	{
		// Types outside the loaded range are ignored, which also avoids unboxing a null map entry.
		if (soundType < mGameSound.ST_MUSIC + 1 || soundType >= mGameSound.ST_MAX) return;
		
		if(mGameSound.mSoundOn == false) return;
		// The range check means initSP stored an entry for this type.
		int sampleId = mSoundMap.get(soundType);
		// The int 1 widens to full volume 1.0 on both channels; loop count 0 plays the sound once,
		// and rate 1.0 is normal speed.
		int vol = 1;
		//循环次数
		int loopCnt = 0;
		int priority = 0;
		float rate = 1.0f;
		mSoundPool.play(sampleId, vol, vol, priority, loopCnt, rate);
	}
	
	private void freeSP()
	{
		// Each field is checked and then cleared, so a second call, as from onDestroy after
		// exitMain, does nothing.
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		if (mSoundMap != null) {
			mSoundMap.clear();
			mSoundMap = null;
		}
	}

	//////////////////////////
	//游戏背景音乐
	public void playMusic()
	{
		if (mGameSound.mMusicOn)
		{
			// Stopping first releases any existing player, so every call creates a new one and
			// picks the track again from GameSound.
			stopMusic();
			if (mMusicMP == null)
			{
				int resId = mGameSound.getSoundResIdByType(mGameSound.ST_MUSIC);
				mMusicMP = MediaPlayer.create(getBaseContext(), resId);
			}
			
			// Plays at 60% volume and loops until paused or stopped.
			float vol = 0.6f;
			mMusicMP.setVolume(vol, vol);
			mMusicMP.start();
			mMusicMP.setLooping(true);
		}	
	}
	
	private void pauseMusic()
	{
		if (mMusicMP != null && mMusicMP.isPlaying())
			mMusicMP.pause();
	}
	
	private void resumeMusic()
	{
		if (mMusicMP != null)
			mMusicMP.start();
	}

	private void stopMusic()
	{
		if (mMusicMP != null)
		{
			if(mMusicMP.isPlaying())
			 	mMusicMP.stop();
			mMusicMP.release();
			mMusicMP = null;
		}
	}
	
	public void playVibrate()
	{
		if (mGameSound.mVibrateOn) {
			// Any exception from getting or using the vibrator is ignored, so in that case there
			// is simply no vibration.
			try {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// The pattern is in milliseconds: wait 10, vibrate 30, pause 20, vibrate 10; the
				// repeat index -1 runs it once.
				long[] pattern = {10, 30, 20, 10};
				vibrator.vibrate(pattern, -1);
			    }  catch (Exception e) { 			    	
			    } 
		}
	} 
	
	private void mySleep(long n)
	{
		// Blocks the calling thread for n milliseconds; an interrupt ends the sleep early and is
		// ignored.
		try {
			Thread.sleep(n);
		} catch (Exception e) {
		}
	}
}
