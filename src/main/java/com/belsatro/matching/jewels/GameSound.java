/*
 * Maps the sound type numbers that GameActivity uses to raw resource ids, and holds the music,
 * sound-effect and vibration switches that GameActivity fills from preferences.
 */
package com.belsatro.matching.jewels;

import java.util.Random;

public class GameSound {
	public final int ST_MUSIC = 1;
	public final int ST_MOVE = 2;
	public final int ST_MOVE_OK = 3;
	public final int ST_LEVEL = 4;
	public final int ST_DROP = 5;
	public final int ST_CLICK = 6;
	public final int ST_MAX = 7;
	public boolean mMusicOn;  //音乐
	public boolean mSoundOn;  //音效
	public boolean mVibrateOn;  //震动

	private int[] musicId = {
			R.raw.bg_01
	};
	
	private Random mRand;
	
	public GameSound(boolean bMusicOn, boolean bSoundOn, boolean bVibrateOn)
	{
		mRand = new Random();
		mMusicOn = bMusicOn;
		mSoundOn = bSoundOn;
		mVibrateOn = bVibrateOn;
	}
	
	public int getSoundResIdByType(int st)
	{
		// Types without a case, such as ST_MAX, return 0.
		int resId = 0;
		if (st == ST_MUSIC) {
			// Picks a random entry of musicId on each call; with a single entry, nextInt(1) always
			// gives bg_01.
			int num = mRand.nextInt(musicId.length);
			resId = musicId[num];
		} else if ( st == ST_MOVE) {
			resId = R.raw.move;
		} else if ( st == ST_MOVE_OK) {
			resId = R.raw.move_ok;
		} else if ( st == ST_LEVEL) {
			resId = R.raw.nextlevel;
		} else if ( st == ST_DROP) {
			resId = R.raw.drop1;
		} else if ( st == ST_CLICK) {
			resId = R.raw.click;
		}
		return resId;
	}
}
