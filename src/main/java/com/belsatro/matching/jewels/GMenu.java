/*
 * Shows the start screen, whose buttons start GameActivity afresh, start it with the "gamePause"
 * extra to restore the saved game, or open OptionActivity with the current sound settings. The
 * chosen options come back through onActivityResult and are written to the shared preferences that
 * later games and SoundManager read. When a finished game opens it, the screen also shows that
 * game's score and level.
 */
package com.belsatro.matching.jewels;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The launcher menu: starts a new game, resumes the saved one, or opens the options, whose result
 * is stored in the preferences that GameActivity reads.
 */
public class GMenu extends Activity {
	/**
	 * Request code for the options screen, checked in onActivityResult so only its result changes
	 * the settings.
	 */
	private static final int REQ_OPTION = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.gmenu);
		SoundManager.init(this);

		// GameActivity.doShowMenu passes the score and level of the game it left
		Bundle b = getIntent().getExtras();
		// Extras are null when the launcher opens the menu, so the score line keeps its layout
		// text.
		if (b != null) {
			TextView tvScore = (TextView) findViewById(R.id.tv_score);
			tvScore.setText("Score: " + b.getInt("gameScore") + "  Level: " + b.getInt("gameLevel"));
		}

		findViewById(R.id.btn_new).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(GMenu.this, GameActivity.class));
			}
		});
		findViewById(R.id.btn_resume).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent itGame = new Intent(GMenu.this, GameActivity.class);
				// Asks GameActivity to load the stored board and scores instead of dealing a new
				// game.
				itGame.putExtra("gamePause", true);
				startActivity(itGame);
			}
		});
		findViewById(R.id.btn_option).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences(ConstInfo.PREFS_NAME, MODE_PRIVATE);
				Intent itOption = new Intent(GMenu.this, OptionActivity.class);
				// Each setting counts as on until the options screen has stored it once.
				itOption.putExtra("isMusic", settings.getBoolean("isMusic", true));
				itOption.putExtra("isSound", settings.getBoolean("isSound", true));
				itOption.putExtra("isVibrate", settings.getBoolean("isVibrate", true));
				startActivityForResult(itOption, REQ_OPTION);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled options screen, or any other request, leaves the stored settings as they
		// were.
		if (requestCode == REQ_OPTION && resultCode == RESULT_OK) {
			// commit writes synchronously, so a game started right after reads the new values; a
			// missing extra counts as on.
			getSharedPreferences(ConstInfo.PREFS_NAME, MODE_PRIVATE).edit()
				.putBoolean("isMusic", data.getBooleanExtra("isMusic", true))
				.putBoolean("isSound", data.getBooleanExtra("isSound", true))
				.putBoolean("isVibrate", data.getBooleanExtra("isVibrate", true))
				.commit();
		}
	}
}
