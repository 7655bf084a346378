/*
 * Shows one video full screen. It reads the video path and start position from its Intent, and
 * full() hands back the current position and whether it was playing under result code 10 before
 * finishing.
 */
package com.drarivel.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.drarivel.annex.ParentActivity;
import com.drarivel.app.R;

public class PlayerActivity extends ParentActivity {

	Player player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.playeractivity);

		Intent intent = getIntent();
		String videoPath = intent.getStringExtra("videoPath");
		// A missing "progress" extra gives 0, so playback starts at the beginning.
		int progress = intent.getIntExtra("progress", 0);

		player = (Player) findViewById(R.id.matchplayer);
		player.setPath(videoPath);
		player.showFullButton(false);
		player.play(progress);
	}

	public void full(View v) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("progress", player.getProgress());
		if (player.isPlaying()) {
			resultIntent.putExtra("isplaying", true);
			// isplaying is added only when playback was running, and playback is paused before the
			// activity finishes.
			player.pause();
		}
		setResult(10, resultIntent);
		finish();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Whenever the activity leaves the foreground, the button switches to the restore icon.
		player.showFullButton(true);
	}

}
