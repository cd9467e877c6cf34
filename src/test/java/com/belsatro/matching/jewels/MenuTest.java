/*
 * Opens GMenu in Robolectric and follows its buttons into the activities they start, building each
 * started intent as the next activity. It checks a new game's dealt board, the move and click
 * sounds, that options reach the preferences and the next game, that a game saved from the Back
 * dialog returns through Resume, and what the menu shows when a game returns to it.
 */
package com.belsatro.matching.jewels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The launcher menu, options, resume and the menu's sounds, through the real activities. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private GMenu menu;

	@Before
	public void openMenu() {
		// Gives each music source a 3000 ms length and no preparation delay so Robolectric's media
		// player can prepare it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		menu = Robolectric.setupActivity(GMenu.class);
	}

	private GameActivity press(int button) {
		menu.findViewById(button).performClick();
		// Builds the activity from the intent the click started, as the platform would launch it.
		return GameTest.start(shadowOf(menu).getNextStartedActivity());
	}

	private static void assertFullBoardWithoutLines(int[][] body) {
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++) {
				assertTrue(body[i][j] >= 1 && body[i][j] <= 8);
				// The i and j range checks come first so && stops before indexing outside the 8 by
				// 8 board; each cell is checked as the middle of three.
				assertFalse(j < 7 && j > 0 && body[i][j - 1] == body[i][j] && body[i][j] == body[i][j + 1]);
				assertFalse(i < 7 && i > 0 && body[i - 1][j] == body[i][j] && body[i][j] == body[i + 1][j]);
			}
	}

	@Test
	public void newGameDealsAFullBoardWithItsLinesCleared() {
		GameActivity game = press(R.id.btn_new);
		assertFalse(game.getIntent().hasExtra("gamePause"));
		GameView v = GameTest.view(game);
		GameTest.settle(v);
		assertFullBoardWithoutLines(v.body);
	}

	@Test
	public void firstTapOnTheBoardPlaysTheMoveSound() {
		GameView v = GameTest.view(press(R.id.btn_new));
		GameTest.settle(v);
		GameTest.tap(v, 0, 0);
		assertTrue(shadowOf(SoundManager.mSoundPool).wasResourcePlayed(R.raw.move));
	}

	@Test
	public void optionsAreStoredAndFollowedByTheNextGame() {
		menu.findViewById(R.id.btn_option).performClick();
		Intent request = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertTrue(request.getBooleanExtra("isSound", false));
		Activity option = Robolectric.buildActivity(OptionActivity.class, request).setup().get();
		option.findViewById(R.id.cb_sound).performClick();
		assertTrue(shadowOf(SoundManager.mSoundPool).wasResourcePlayed(R.raw.click));
		option.findViewById(R.id.btn_menu).performClick();
		assertTrue(option.isFinishing());
		// Hands the option screen's result code and intent to GMenu.onActivityResult, which stores
		// them; only then can a new game see sound off.
		shadowOf(menu).receiveResult(request, shadowOf(option).getResultCode(), shadowOf(option).getResultIntent());

		GameActivity game = press(R.id.btn_new);
		assertFalse(game.mGameSound.mSoundOn);
		assertTrue(game.mGameSound.mMusicOn);
		GameView v = GameTest.view(game);
		GameTest.settle(v);
		// Forgets sounds played so far so only the coming tap counts; SoundManager reads isSound
		// from the preferences and stays silent.
		shadowOf(SoundManager.mSoundPool).clearPlayed();
		GameTest.tap(v, 0, 0);
		assertTrue(v.isSelected);
		assertFalse(shadowOf(SoundManager.mSoundPool).wasResourcePlayed(R.raw.move));
	}

	@Test
	public void gameSavedOnExitComesBackOnResume() {
		GameActivity game = press(R.id.btn_new);
		GameView v = GameTest.view(game);
		GameTest.settle(v);
		int[][] board = GameTest.pattern(v);
		v.gameScore = 1230;
		v.curScore = 230;
		v.mBonus = 2;
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Positive on Exit Game keeps the game stored; neutral on the next dialog then closes the
		// activity.
		GameTest.press(AlertDialog.BUTTON_POSITIVE);
		GameTest.press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(game.isFinishing());

		GameActivity resumed = press(R.id.btn_resume);
		assertTrue(resumed.getIntent().getBooleanExtra("gamePause", false));
		v = GameTest.view(resumed);
		GameTest.settle(v);
		assertArrayEquals(board, v.body);
		assertEquals(1230, v.gameScore);
		assertEquals(230, v.curScore);
		assertEquals(2, v.mBonus);
		// restoreData's third argument replaces curScore.
		v.restoreData(3, 500, 40);
		assertEquals(40, v.curScore);
	}

	@Test
	public void resumeOpensTheSavedGameWhereWorldReadableFilesAreRefused() {
		// From target 24 the platform throws SecurityException for world-readable modes; with no
		// saved game the resumed game still starts with mBonus 1.
		menu.getApplicationInfo().targetSdkVersion = 35;
		GameView v = GameTest.view(press(R.id.btn_resume));
		assertEquals(1, v.mBonus);
	}

	@Test
	public void resumeTurnsBadSavedCellsIntoJewels() {
		// 9 and 0 lie outside the jewel range 1 to 8, so resume must replace them with jewels and
		// leave no line of three.
		RuntimeEnvironment.getApplication().getSharedPreferences(ConstInfo.PREFS_NAME, 0).edit()
			.putInt("body_0_0", 9).putInt("body_0_1", 0).commit();
		GameView v = GameTest.view(press(R.id.btn_resume));
		GameTest.settle(v);
		assertFullBoardWithoutLines(v.body);
	}

	@Test
	public void doShowMenuShowsScoreAndLevel() {
		GameActivity game = press(R.id.btn_new);
		game.doShowMenu(true, 1230, 3);
		Intent intent = shadowOf(game).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity(GMenu.class, intent).setup().get();
		assertEquals("Score: 1230  Level: 3", ((TextView) shown.findViewById(R.id.tv_score)).getText().toString());
	}
}
