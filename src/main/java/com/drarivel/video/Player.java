/*
 * Wraps a VideoView in a player view with a tap overlay button, a bottom bar holding a play
 * button, seek bar and full-screen button, and a loading spinner. setPath must come before
 * play(msec), which seeks to the stored progress, starts the video and posts the run poller. Every
 * 400 ms the poller copies the playback position into progress and the seek bar, hides the spinner
 * and pauses playback if the view is hidden. The listeners, the poller and callers share progress
 * (milliseconds) and isPrepare, which play() sets and the play button clears when it pauses.
 */
package com.drarivel.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.drarivel.app.R;

public class Player extends RelativeLayout {

	/**
	 * Slid in and out by taps on play_button once playback has started.
	 */
	private RelativeLayout bottom_relativeLayout;

	private ImageButton play_button;
	private ImageButton full_button;
	public VideoView videoView;
	private Uri uri;
	/**
	 * Last known position in ms, set by play(msec), the poller and seek bar release, and reset to
	 * 0 on completion; play(-1) resumes from it.
	 */
	private int progress;
	private ProgressBar progressBar;
	private SeekBar seekBar;
	private ImageButton btn_play;
	private Handler handler = new Handler();
	private Context _context;
	private final String TAG = "main";
	/**
	 * While false, the poller pauses any playback it finds running.
	 */
	private boolean isPrepare;
	/**
	 * Only stored and returned through setIsFull and getIsFull.
	 */
	private boolean isFull;

	private SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// A release while paused only stores the position; the next play(-1) seeks to it.
			progress = seekBar.getProgress();
			if (videoView != null && videoView.isPlaying()) {
				videoView.seekTo(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	private OnClickListener bottomHidden = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isPrepare) {
				// A tap while paused by the play button resumes from the stored progress (0 before
				// the first play). Other taps slide the bottom bar in or out over 500 ms.
				play(-1);
			} else {
				if (bottom_relativeLayout.getVisibility() == View.GONE) {
					// Slides up from one full own height below to its place; the hide animation
					// runs the other way, 0 to 1.
					TranslateAnimation mShowAction = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 1,
							Animation.RELATIVE_TO_SELF, 0);
					mShowAction.setDuration(500);
					bottom_relativeLayout.startAnimation(mShowAction);
					bottom_relativeLayout.setVisibility(View.VISIBLE);
				} else {
					TranslateAnimation mHiddenAction = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 1);
					mHiddenAction.setDuration(500);
					bottom_relativeLayout.startAnimation(mHiddenAction);
					bottom_relativeLayout.setVisibility(View.GONE);
				}
			}
		}
	};

	private OnClickListener click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isPrepare || !videoView.isPlaying()) {
				// A press while the video does not play (before its first play, paused, stopped or
				// at its end) resumes from the stored progress with -1; a press while it plays
				// pauses it and clears isPrepare.
				play(-1);
				isPrepare = true;
			} else {
				pause();
				// Removing the poller stops seek bar updates while paused; the next play() posts
				// it again.
				handler.removeCallbacks(run);
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				isPrepare = false;
			}
		}
	};

	public Player(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		// Inflates the player layout into this view itself, so the lookups below find its
		// children.
		LayoutInflater.from(context).inflate(R.layout.player, this);

		play_button = (ImageButton) findViewById(R.id.play_button);

		bottom_relativeLayout = (RelativeLayout) findViewById(R.id.bottom_relativeLayout);

		btn_play = (ImageButton) findViewById(R.id.btn_play);

		full_button = (ImageButton) findViewById(R.id.full_button);

		seekBar = (SeekBar) findViewById(R.id.seekBar);

		videoView = (VideoView) findViewById(R.id.sv);
		// Transparent surface plus the black background set below; the poller switches the
		// background to transparent once playback runs.
		videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);

		isPrepare = false;
		isFull = false;
		play_button.setOnClickListener(bottomHidden);
		btn_play.setOnClickListener(click);

		// Android before 4.0
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		seekBar.setOnSeekBarChangeListener(change);

		videoView.setBackgroundColor(Color.BLACK);

		progress = 0;
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	/**
	 * Must run before play(), which reads the duration and seeks within this URI.
	 */
	public void setPath(String path) {
		uri = Uri.parse(path);
		videoView.setVideoURI(uri);
	}

	public void setIsFull(boolean full) {
		this.isFull = full;
	}

	public boolean getIsFull() {
		return isFull;
	}

	public void setVideoViewBackgroundColor(int color) {
		videoView.setBackgroundColor(color);
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Acts as a toggle: a stopped video starts again without re-posting the poller, while a
	 * playing one pauses, stops polling and shows the play icon.
	 */
	protected void pause() {
		if (!videoView.isPlaying()) {
			videoView.start();
			btn_play.setImageResource(R.drawable.play2);
		} else if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
			handler.removeCallbacks(run);
			if (progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			btn_play.setImageResource(R.drawable.play);
		}
	}

	protected void stop() {
		// Pauses without removing the poller or clearing isPrepare, so the position is kept and
		// polling goes on.
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
			if (progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			btn_play.setImageResource(R.drawable.play);
		}
	}

	public boolean isPlaying() {
		return videoView == null ? false : videoView.isPlaying();
	}

	protected void play(int msec) {
		progressBar.setIndeterminate(false);
		progressBar.setVisibility(View.VISIBLE);
		// -1 keeps the stored progress; any other value, e.g. 5000, replaces it and playback
		// starts at 5 s.
		if (msec != -1) {
			progress = msec;
		}
		try {
			play_button.setImageResource(R.drawable.openimg);
			btn_play.setImageResource(R.drawable.play2);
			// The seek bar max is the duration in ms, so seek bar progress and playback positions
			// share units.
			seekBar.setMax(videoView.getDuration());
			videoView.seekTo(progress);
			videoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							btn_play.setImageResource(R.drawable.play);
							// The next press of the play button plays a finished video again
							// from its start.
							progress = 0;
						}
					});
			videoView
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							if (progressBar.getVisibility() == View.VISIBLE) {
								progressBar.setVisibility(View.INVISIBLE);
							}
							// Returning false reports the error as unhandled, so MediaPlayer also
							// calls the completion listener, which resets progress to 0.
							return false;
						}
					});
			videoView.start();
			isPrepare = true;
			handler.post(run);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts from 0 without touching progress, the icons or the poller.
	 */
	protected void replay() {
		if (videoView != null) {
			videoView.seekTo(0);
			videoView.start();
		}
	}

	// Polls playback every 400 ms to keep the seek bar in sync
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			// Nothing is sampled while the video is not playing, but polling continues through the
			// re-post at the end.
			if (videoView.isPlaying()) {
				Log.e("======", String.valueOf(getVisibility()));
				// Playback pauses when this view is not visible, and polling ends until play()
				// starts it again (the next press of the play button does).
				if (getVisibility() != View.VISIBLE) {
					videoView.pause();
					handler.removeCallbacks(run);
					return;
				}
				// Playback running while isPrepare is false is paused here, though this sample is
				// still taken.
				if (!isPrepare) {
					videoView.pause();
				}
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				seekBar.setMax(videoView.getDuration());
				progress = videoView.getCurrentPosition();
				seekBar.setProgress(progress);
				// The black background is cleared only once playback is confirmed, which reveals
				// the video.
				videoView.setBackgroundColor(Color.TRANSPARENT);
			}
			// Re-posting on every pass keeps the poll alive until removeCallbacks is called.
			handler.postDelayed(run, 400);
		}
	};

	/**
	 * Unlike the attribute constructor, this one inflates no layout and looks up no child views.
	 */
	public Player(Context context) {
		super(context);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detached, the video view lets its video go; polling ends until play() starts it again.
		handler.removeCallbacks(run);
	}

	/**
	 * The flag only picks the icon: false shows the full icon, true the restore icon; the button
	 * stays visible.
	 */
	public void showFullButton(boolean show){
		if(!show){
			Drawable res = getResources().getDrawable(R.drawable.full);
			full_button.setImageDrawable(res);
		}else{
			Drawable res = getResources().getDrawable(R.drawable.restore);
			full_button.setImageDrawable(res);
		}
	}

}
