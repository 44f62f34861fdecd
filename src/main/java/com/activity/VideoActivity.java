/*
 * Plays one video described by a MediaItem passed as JSON in the "data" extra, with HD/SD choice,
 * download, seek, volume and orientation controls. onCreate replaces either URL with a local path
 * when a downloaded copy exists, then starts playback in HD when there is an HD URL and in SD
 * otherwise. playVideo creates the VideoView on first use, wires it through setupPlayer and
 * setupSeekBar, and starts a thread that mirrors the playback position into the seek bar and the
 * time text. The quality menu stops playback and calls playVideo again with the other URL, so the
 * same VideoView is reused and its listeners are set again.
 */
package com.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.model.MediaItem;
import com.util.AppUtils;
import com.util.CryptoUtils;
import com.plus.fb.R;

public class VideoActivity extends BaseActivity implements View.OnClickListener {

	FrameLayout videoContainer;
	ProgressBar spinner;

	MediaItem videoInfo;
	TextView qualityButton;
	ImageButton downloadButton;
	/**
	 * Set when a download of that quality is started in this session, so updateDownloadButton
	 * keeps the button hidden even before the file exists.
	 */
	boolean downloadedSd, downloadedHd;
	private SeekBar seekBar;
	private ImageButton playPauseButton;
	private TextView seekTimeText;

	private LinearLayout controlBar;

	private RelativeLayout menuLayout;

	private AudioManager audioManager;
	private int maxVolume;

	private SeekBar volumeSeekBar;

	/**
	 * Created by playVideo on its first call and inserted at child index 1 of videoContainer.
	 */
	public VideoView videoView;
	ImageButton zoomButton;
	
    /**
     * True after a pause by the user, a seek-bar drag or completion; the play/pause button reads
     * it to choose between start and pause.
     */
    private boolean paused = false;

    /**
     * Orientation last requested by the zoom button; it starts as portrait.
     */
    public boolean portrait = true;
    /**
     * The thread that shows the position: the one that playVideo started last, none once the
     * screen is destroyed.
     */
    private volatile Thread pollingThread;
    Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated layout uses
		// it.
		setTheme(R.style.AppTheme_Dark);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		findViewById(R.id.back_video).setOnClickListener(this);
		
		// Must run before playVideo, which reads volumeSeekBar and audioManager.
		setupVolume();
		spinner = findViewById(R.id.spinner_view);

		downloadButton = findViewById(R.id.download);
		
		zoomButton = findViewById(R.id.zoom);
		zoomButton.setOnClickListener(this);

		videoContainer = findViewById(R.id.video_container);

		String data = getIntent().getStringExtra("data");
		qualityButton = findViewById(R.id.select_quality);
		videoInfo = (MediaItem) AppUtils.fromJson(data, MediaItem.class);

		// When a downloaded copy exists, the path from CryptoUtils replaces the remote URL, so
		// playback uses that file.
		if (CryptoUtils.isDownloaded(videoInfo.hdUrl, true))
			videoInfo.hdUrl = CryptoUtils.getDownloadedPath(videoInfo.hdUrl, true);
		if (CryptoUtils.isDownloaded(videoInfo.sdUrl, true))
			videoInfo.sdUrl = CryptoUtils.getDownloadedPath(videoInfo.sdUrl, true);

		// HD is preferred. When it is null, sdSelected is set so getPlayableUrl and the download
		// button follow SD.
		if (videoInfo.hdUrl != null) {
			playVideo(videoInfo.hdUrl);
			setQualityLabel(qualityButton, false);
		} else {
			videoInfo.sdSelected = true;
			playVideo(videoInfo.sdUrl);
			setQualityLabel(qualityButton, true);
		}
		
		// With equal HD and SD URLs there is nothing to switch between, so the quality button is
		// hidden.
		if (videoInfo.hdUrl != null && videoInfo.hdUrl.equals(videoInfo.sdUrl)) {
			qualityButton.setVisibility(View.GONE);
		} else {
			qualityButton.setVisibility(View.VISIBLE);
		}

		// This runs after the check above, so it hides the button even when that check made it
		// visible.
		if (videoInfo.sourceUrl == null && videoInfo.hdUrl == null) {
			qualityButton.setVisibility(View.GONE);
		}


		qualityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(VideoActivity.this, qualityButton);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.select_video, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The HD item selects HD; any other item in the menu selects SD.
						if (item.getItemId() == R.id.hd) {
							videoInfo.sdSelected = false;
							setQualityLabel(qualityButton, false);
							if (videoView != null && videoView.isPlaying()) {
								videoView.stopPlayback();
							}
							playVideo(videoInfo.hdUrl);
						} else {
							videoInfo.sdSelected = true;
							setQualityLabel(qualityButton, true);
							if (videoView != null && videoView.isPlaying()) {
								videoView.stopPlayback();
							}
							playVideo(videoInfo.sdUrl);
						}
						return true;
					}
				});
				popup.show();
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadButton.setVisibility(View.GONE);
				// The session flags are set before the download starts, so updateDownloadButton keeps
				// the button hidden for this quality.
				if (videoInfo.sdSelected) {
					downloadedSd = true;
					downloadFile(videoInfo.sdUrl, true, null);
				} else {
					downloadedHd = true;
					downloadFile(videoInfo.hdUrl, true, null);
				}
			}
		});
	}

	/**
	 * Checks in order: the session flags for the selected quality, then whether CryptoUtils
	 * reports the playable URL as downloaded. The button shows only when all of these fail.
	 */
	private void updateDownloadButton() {
		if (downloadedHd && !videoInfo.sdSelected) {
			downloadButton.setVisibility(View.GONE);
			return;
		}
		if (downloadedSd && videoInfo.sdSelected) {
			downloadButton.setVisibility(View.GONE);
			return;
		}
		if (CryptoUtils.isDownloaded(getPlayableUrl(videoInfo), true)) {
			downloadButton.setVisibility(View.GONE);
			return;
		} else
			downloadButton.setVisibility(View.VISIBLE);
	}

	/**
	 * SD is returned when it is selected, otherwise HD when present, otherwise SD only if
	 * sourceUrl is null. For example, with hdUrl null, sdSelected false and sourceUrl set, the
	 * result is null.
	 */
	private String getPlayableUrl(MediaItem item) {
		if (item.sdSelected)
			return item.sdUrl;
		if (item.hdUrl != null)
			return item.hdUrl;
		if (item.sourceUrl == null)
			return item.sdUrl;
		return null;
	}

	private void setQualityLabel(TextView quality, boolean sd) {
		if (sd) {
			quality.setText("SD Video " + '\u25be');
		} else {
			quality.setText("HD Video " + '\u25be');
		}
	}

	public void closePlayer() {
		// Passing null removes every pending callback and message on this handler before leaving.
		handler.removeCallbacksAndMessages(null);
		onBackPressed();
	}

	public void playVideo(final String path) {
		AppUtils.log("path===>>>"+path);
	
		updateDownloadButton();

		spinner.setVisibility(View.VISIBLE);
		volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Later calls reuse the existing view and only give it a new path.
		if (videoView == null) {
			videoView = new VideoView(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		    params.gravity = Gravity.CENTER;
		    videoView.setLayoutParams(params);
			// Index 1 puts the video above the container's first child and below any children
			// after it.
			videoContainer.addView(videoView, 1);
		}
		videoView.setVideoPath(path);
		videoView.start();
		videoView.requestFocus();

		setupPlayer();
		setupSeekBar();
		playPauseButton.setImageResource(R.drawable.pause);

		// Each call starts a new polling thread, which ends the one before, and updates the position
		// every 100 ms while the container is VISIBLE, until the screen is destroyed. The time text
		// is set on the UI thread. Exceptions are swallowed so one failed read does not end the loop.
		pollingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (pollingThread == Thread.currentThread() && videoContainer.getVisibility() == View.VISIBLE) {
					try {
						seekBar.setProgress(videoView.getCurrentPosition());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								seekTimeText.setText(formatTime(videoView.getCurrentPosition()));
							}
						});
					} catch (Exception e) {
						/* do nothing */
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});
		pollingThread.start();
	}

	@Override
	protected void onDestroy() {
		// Clearing the field fails the running loop's identity check on its next pass, so the
		// thread exits.
		pollingThread = null;
		super.onDestroy();
	}

	private void setupPlayer() {
		playPauseButton = findViewById(R.id.button_pause_play);
		controlBar=findViewById(R.id.control);
		menuLayout=findViewById(R.id.menu_video);
		seekTimeText = findViewById(R.id.seek_bar_time);
		seekTimeText.setText(formatTime(0));
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (spinner != null)
					spinner.setVisibility(View.GONE);
				return false;
			}
		});
		// Once the player is prepared, the duration is known, so the seek bar's max is set again
		// here, the play/pause button is wired and the total time label is filled.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (spinner != null)
					spinner.setVisibility(View.GONE);
				setupSeekBar();
				setupPlayPause();
				((TextView) findViewById(R.id.total_time)).setText(formatTime(videoView.getDuration()));
				mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						// Buffered share expressed as a position: a 200000 ms video at 25 percent
						// gives 50000 ms.
						int secondaryProgress = videoView.getDuration() * percent / 100;
						seekBar.setSecondaryProgress(secondaryProgress);
					}
				});
			}
		});

		// Marking playback as paused on completion makes the next press of the button call
		// start().
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				paused = true;
				playPauseButton.setImageResource(R.drawable.play);
			}
		});
		// On a playback error, a toast is shown and the screen closes.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AppUtils.showToast(context, "Can't play video!");
				finish();
				return false;
			}
		});
		// Each touch shows or hides the control bar and the menu together, based on the menu's
		// visibility. Returning false leaves the event unconsumed.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(menuLayout.getVisibility()==View.VISIBLE){
					controlBar.setVisibility(View.INVISIBLE);
					menuLayout.setVisibility(View.INVISIBLE);
				}else{
					controlBar.setVisibility(View.VISIBLE);
					menuLayout.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
	}
	
	/**
	 * The volume bar runs from 0 to the music stream's maximum. The volume is applied only when a
	 * drag ends, and flag 0 asks for no system volume UI.
	 */
	private void setupVolume(){
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar = findViewById(R.id.SeekBarVideo);
		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	        public void onStartTrackingTouch(SeekBar seekBar) {}
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
	        }
	    });
	}

	private void setupSeekBar() {
		seekBar = findViewById(R.id.seek_bar);
		// Progress values are positions in milliseconds because the max is the duration.
		seekBar.setMax(videoView.getDuration());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
				// While the user drags, each step seeks and pauses; onStopTrackingTouch resumes
				// playback.
				if (byUser) {
					videoView.seekTo(progress);
					videoView.pause();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				videoView.pause();
				paused = true;
				playPauseButton.setImageResource(R.drawable.play);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				paused = false;
				videoView.start();
				playPauseButton.setImageResource(R.drawable.pause);
			}

		});
	}

	private void setupPlayPause() {
		playPauseButton.setOnClickListener(this);
	}
	
	/**
	 * Formats milliseconds as [h:]mm:ss. For example, 3725000 gives 3725 s, 62 min and 1 h, which
	 * reduces to 5 s and 2 min, so the result is "1:02:05". 65000 gives "01:05".
	 */
	private static String formatTime(int millis) {
		int seconds = millis / 1000;
		int minutes = seconds / 60;
		int hours = minutes / 60;

		seconds = seconds % 60;
		minutes = minutes % 60;

		String time = "";
		if (hours > 0)
			time = hours + ":";
		if (minutes < 10)
			time += "0";
		time += minutes + ":";

		if (seconds < 10)
			time += "0";
		time += seconds;

		return time;
	}

	@Override
	public void onClick(View v) {
		// Zoom shows the controls, flips the requested orientation and swaps the icon to the
		// opposite action.
		if(v.getId()==R.id.zoom){
			controlBar.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.VISIBLE);
			portrait = !portrait;
			if (portrait) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				zoomButton.setImageResource(R.drawable.expand);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				zoomButton.setImageResource(R.drawable.ic_collapse);
			}
		}else
		if (v.getId() == R.id.back_video) {
			closePlayer();
		} else if (v == playPauseButton) {
			if (paused) {
				paused = false;
				videoView.start();
				playPauseButton.setImageResource(R.drawable.pause);
			} else {
				paused = true;
				videoView.pause();
				playPauseButton.setImageResource(R.drawable.play);
			}
		}
	}
}
