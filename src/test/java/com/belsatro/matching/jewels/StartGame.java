/*
 * Renders the launcher menu, then a new game after three seconds of simulated play, to PNG files,
 * using Robolectric's native graphics so real pixels are drawn. Nothing is asserted; the test
 * fails only if a step throws.
 */
package com.belsatro.matching.jewels;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game as its users do, with Robolectric as the host: the launcher menu, then New
 * Game and a few seconds of play. Each screen is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
	@Test
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Activity menu = Robolectric.setupActivity(GMenu.class);
		screen(menu, "menu");

		menu.findViewById(R.id.btn_new).performClick();
		Intent next = shadowOf(menu.getApplication()).getNextStartedActivity();
		Activity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		// Three seconds of the main looper's clock run the game's frames before the capture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen(game, "game");
	}

	private static void screen(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The decor view must already be laid out, since createBitmap refuses a zero width or
		// height.
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		// mkdirs creates missing parent folders and does nothing if the folder exists; the path is
		// relative to the working directory.
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			// The quality value has no effect for lossless PNG.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/screens/" + name + ".png");
	}
}
