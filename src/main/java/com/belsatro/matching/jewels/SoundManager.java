package com.belsatro.matching.jewels;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * The click (1) and move (2) sounds played outside the game's own sound pool, by the menu screens
 * and the first tap on the board. They follow the saved "isSound" setting.
 */
public class SoundManager {
	static SoundPool mSoundPool;
	private static Context mContext;
	private static int[] mSampleIds;

	// Loads the sounds once for the application
	public static void init(Context context) {
		Context app = context.getApplicationContext();
		// Keyed by application context, so each activity's call reuses the one pool.
		if (app == mContext)
			return;
		mContext = app;
		// At most 2 of these sounds play at once.
		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// Slot 0 is a filler so the sound numbers 1 and 2 index directly; play rejects 0.
		mSampleIds = new int[] { 0, mSoundPool.load(app, R.raw.click, 1),
				mSoundPool.load(app, R.raw.move, 1) };
	}

	public static void play(int sound) {
		if (mSoundPool == null || sound < 1 || sound >= mSampleIds.length)
			return;
		// Read on each play, so a changed setting acts without a new init.
		if (!mContext.getSharedPreferences(ConstInfo.PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean("isSound", true))
			return;
		mSoundPool.play(mSampleIds[sound], 1, 1, 0, 0, 1.0f);
	}
}
