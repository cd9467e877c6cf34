/*
 * Shows music, sound and vibration checkboxes, each starting from the isMusic, isSound and
 * isVibrate extras of the launching intent. Toggling a box only calls SoundManager.play(1); the
 * states are read when the save button is pressed. They are then put back into that same intent
 * under the same keys and returned with RESULT_OK before the activity finishes. The back key does
 * not reach the superclass, so the save button is the way to leave and report a result.
 */
package com.belsatro.matching.jewels;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

public class OptionActivity extends Activity {
	private CheckBox cbMusic;
	private CheckBox cbSound;
	private CheckBox cbVibrate;
	//消息，控制
	private Intent mIntent;

    private Window window;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        requestWindowFeature(Window.FEATURE_NO_TITLE);		
		window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.option);
		setTitle("Game Option");

		mIntent = getIntent();
		
        // getExtras must not return null here, so the launcher has to pass extras; a missing key
        // reads as false.
        Bundle b = this.getIntent().getExtras();
		
        boolean isMusic  = b.getBoolean("isMusic");
        boolean isSound  = b.getBoolean("isSound");
        boolean isVibrate  = b.getBoolean("isVibrate");		
		
		cbMusic = (CheckBox) findViewById(R.id.cb_music);
		cbMusic.setChecked(isMusic);
		cbMusic.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{
				SoundManager.play(1);
			}
		});

		cbSound = (CheckBox) findViewById(R.id.cb_sound);
		cbSound.setChecked(isSound);
		cbSound.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{		
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{
				SoundManager.play(1);
			}
		});

		cbVibrate = (CheckBox) findViewById(R.id.cb_vibrate);
		cbVibrate.setChecked(isVibrate);
		cbVibrate.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{		
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{
				SoundManager.play(1);
			}
		});
		
		
		Button btnSave = (Button) findViewById(R.id.btn_menu);
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{		
				SoundManager.play(1);				
				// The starting intent is reused as the result, so any other extras it carried go
				// back to the caller unchanged.
				mIntent.putExtra("isMusic", cbMusic.isChecked());
				mIntent.putExtra("isSound", cbSound.isChecked());
				mIntent.putExtra("isVibrate", cbVibrate.isChecked());
				Log.v("Option", "Save(), isMusic=" + (cbMusic.isChecked()?"true":"false") 
					+ ", isSound=" + (cbSound.isChecked()?"true":"false"));
				//返回结果
	            setResult(RESULT_OK, mIntent);
	            finish();
			}
		});
	}

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {   	
		// Back is consumed without reaching the superclass, so it neither closes the screen nor
		// returns a result.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// other keys can be used by system			
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
    }  	
}
