/*
 * Drives GameActivity through Robolectric with the main looper paused, so each test advances the
 * game's frame loop by hand with tick and settle. Tests lay a fixed pattern over the board, plant
 * three 8s, tap or key in a swap, and check score, level, progress bar and clear pieces. Others
 * check that pause halts the loop and that the Back dialog submits the score to ScoreloopManager
 * or offers a retry when submission fails.
 */
package com.belsatro.matching.jewels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import com.scoreloop.android.coreui.ScoreloopManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Play, score, level, pause and exit, through GameActivity as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Before
	public void music() {
		// Gives every music source a 3000 ms length and no preparation delay, so Robolectric's
		// media player can prepare it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	static GameActivity start(Intent intent) {
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	static GameView view(Activity game) {
		return (GameView) game.findViewById(R.id.game_view);
	}

	static void tick(int ms) {
		// Moves the paused main looper's clock ahead, running each message due in that time, such
		// as the view's frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// runs the frame loop until no drop, clear or swap is under way
	static void settle(GameView v) {
		// At most 1000 ticks of 30 ms, about 30 seconds of game time, so a board that never
		// settles ends the loop rather than hanging the test.
		for (int n = 0; n < 1000 && (v.isDown || v.isClear || v.isExchange || v.isReExchange || v.moveFrame != 0); n++)
			tick(30);
	}

	// a board with no two equal neighbours in a row or column
	static int[][] pattern(GameView v) {
		// Neighbours across differ by 1 and neighbours down by 2, modulo 8, so no two adjacent
		// cells match: body[0][0]=1, body[1][0]=2, body[0][1]=3.
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				v.body[i][j] = 1 + (i + 2 * j) % 8;
		return copy(v.body);
	}

	static int[][] copy(int[][] body) {
		int[][] c = new int[8][];
		for (int i = 0; i < 8; i++)
			c[i] = body[i].clone();
		return c;
	}

	static void tap(GameView v, int i, int j) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, i * 40 + 20, 120 + j * 40, 0));
	}

	// swapping (2,1) up into (2,0) then makes 8,8,8 at the left of the top row
	static void lineAfterUpSwap(GameView v) {
		pattern(v);
		// In the pattern (2,0) holds 3 and the cells beside (2,1) hold 4 and 6, so the planted 8s
		// form no line until the swap moves 8 into (2,0).
		v.body[0][0] = v.body[1][0] = v.body[2][1] = 8;
	}

	static AlertDialog press(int button) {
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dlg.getButton(button).performClick();
		// Idling runs callbacks the click posted, such as ScoreloopManager's reply, so the
		// returned dialog is whichever shows afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void touchSwapThatMakesALineClearsAndScores() {
		GameActivity game = start(new Intent());
		GameView v = view(game);
		settle(v);
		v.gameScore = v.curScore = 0;
		lineAfterUpSwap(v);
		tap(v, 2, 1);
		assertTrue(v.isSelected);
		tap(v, 2, 0);
		// 270 ms of frames lets the swap finish and the clear award its points while the pieces
		// still fly; settle plus 400 ms lets every piece expire.
		tick(270);
		assertEquals(10, v.gameScore);
		assertEquals(10, v.curScore);
		assertEquals(2, ((ProgressBar) game.findViewById(R.id.scorebar)).getProgress());
		assertFalse(v.bomb.pieces.isEmpty());
		settle(v);
		tick(400);
		assertTrue(v.bomb.pieces.isEmpty());
	}

	@Test
	public void touchSwapWithoutALineSwapsBackAndSecondTapDeselects() {
		GameView v = view(start(new Intent()));
		settle(v);
		int score = v.gameScore;
		int[][] before = pattern(v);
		tap(v, 3, 3);
		tap(v, 3, 3);
		assertFalse(v.isSelected);
		tap(v, 3, 3);
		tap(v, 4, 3);
		assertTrue(v.isExchange);
		settle(v);
		assertArrayEquals(before, v.body);
		assertEquals(score, v.gameScore);
	}

	@Test
	public void dpadMovesCursorSelectsAndSwaps() {
		GameActivity game = start(new Intent());
		GameView v = view(game);
		settle(v);
		v.gameScore = 0;
		lineAfterUpSwap(v);
		// Key codes 22, 22, 20, 23, 19 are D-pad right, right, down, centre, up: from a cursor at
		// (0,0) they reach (2,1), select it and swap it up, the same move as the touch test.
		for (int key : new int[] { 22, 22, 20, 23, 19 })
			v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		tick(270);
		assertEquals(10, v.gameScore);
	}

	@Test
	public void reachingTheLevelTargetRaisesBonusAndKeepsSurplus() {
		GameView v = view(start(new Intent()));
		settle(v);
		v.mBonus = 1;
		// 495 + 10 = 505; the expected 5 left over means a level-1 target of 500.
		v.curScore = 495;
		lineAfterUpSwap(v);
		tap(v, 2, 1);
		tap(v, 2, 0);
		tick(270);
		assertEquals(2, v.mBonus);
		assertEquals(5, v.curScore);
	}

	@Test
	public void pauseStopsTheFrameLoopAndResumeRestartsIt() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, new Intent()).setup();
		GameView v = view(controller.get());
		settle(v);
		controller.pause();
		int shown = v.iDisScore;
		// iDisScore moves toward gameScore only while frames run, so it must hold during pause and
		// catch up after resume.
		v.gameScore = shown + 100;
		tick(300);
		assertEquals(shown, v.iDisScore);
		controller.resume();
		tick(300);
		assertEquals(shown + 100, v.iDisScore);
	}

	@Test
	public void backDiscardSubmitSendsTheScoreAndEnds() {
		GameActivity game = start(new Intent());
		GameView v = view(game);
		settle(v);
		v.gameScore = 1230;
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Exit Game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Neutral on Exit Game leads to the Leader boards dialog, whose positive button submits.
		AlertDialog board = press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Leader boards", shadowOf(board).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new int[] { 1230, 0 }, ScoreloopManager.scores.get(ScoreloopManager.scores.size() - 1));
		assertTrue(game.isFinishing());
		assertFalse(game.getSharedPreferences(ConstInfo.PREFS_NAME, 0).contains("curScore"));
	}

	@Test
	public void failedSubmitAsksToTryAgain() {
		GameActivity game = start(new Intent());
		settle(view(game));
		// The flag is static and outlives this test, so finally clears it even when an assertion
		// fails.
		ScoreloopManager.failing = true;
		try {
			game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			press(AlertDialog.BUTTON_NEUTRAL);
			AlertDialog retry = press(AlertDialog.BUTTON_POSITIVE);
			assertEquals("Network error, submit failed, Try again?", shadowOf(retry).getMessage());
			for (Dialog shown : ShadowDialog.getShownDialogs())
				assertFalse(shown instanceof ProgressDialog && shown.isShowing());
			assertFalse(game.isFinishing());
		} finally {
			ScoreloopManager.failing = false;
		}
	}
}
