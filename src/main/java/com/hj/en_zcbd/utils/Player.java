/*
 * Wraps a MediaPlayer that plays one audio file and keeps a SeekBar and a LyricList in step with
 * it. Call setFile or setUrl, then play. The first play after loading prepares the player, writes
 * the total time to the lyric list and starts a one-second timer. The timer posts messages to the
 * handler, which moves the lyrics and the seek bar to the current position. stopmusic cancels the
 * timer and releases the player, so a new Player is needed afterwards.
 */
package com.hj.en_zcbd.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

import com.hj.en_zcbd.view.LyricList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Player implements MediaPlayer.OnCompletionListener {

	public MediaPlayer mediaplayer;
	private SeekBar mySeekBar;
	private LyricList list;
	private Timer timer = new Timer();
	private boolean firsttime = true;

	/**
	 * Built without a looper argument, so it runs on the thread that created the Player; the timer
	 * thread only posts empty messages, and the views are touched here.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mediaplayer != null) {
				int position = mediaplayer.getCurrentPosition();
				int duration = mediaplayer.getDuration();
				if (list != null) {
					list.setLrc(position);
				}
				// duration为0时，进度条不变
				if (duration > 0) {
					// Scales to the bar's max: 30000 ms into a 120000 ms track with max 100 gives
					// 25. The product is computed in int before the division.
					mySeekBar.setProgress((position * mySeekBar.getMax())
							/ duration);
				}

			}
		}
	};

	public Player(SeekBar seekBar) {
		this.mySeekBar = seekBar;
		try {
			mediaplayer = new MediaPlayer();
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaplayer.setOnCompletionListener(this);
			mediaplayer.setScreenOnWhilePlaying(true);
		} catch (Exception e) {
			LogUtil.e("Error", "init media error");
		}
	}

	public void setFile(File mfile) {
		try {
			FileInputStream fis = new FileInputStream(mfile);
			mediaplayer.reset();
			mediaplayer.setDataSource(fis.getFD());
			fis.close();// the player keeps its own copy of the descriptor
			// Makes the next play prepare the player again and schedule a timer task.
			firsttime = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void play() {
		if (firsttime) {
			try {
				mediaplayer.prepare();
				int duration = mediaplayer.getDuration();
				// Formats milliseconds as mm:ss. For 185000 ms the minutes give "03" and the
				// seconds 5 give "03:05"; for 12 minutes "012" has three characters and drops the
				// leading 0.
				String time = "0" + duration / 1000 / 60;
				if (time.length() == 3 ) {
					time = time.substring(1);
				}
				if ((duration / 1000) % 60 < 10) {
					time = time + ":0" + (duration / 1000) % 60;
				} else {
					time = time + ":" + (duration / 1000) % 60;
				}
				// setLyricList must be called before the first play, since list is used here
				// without a null check.
				list.setTotalTime(time);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Ticks are skipped while paused or while the user holds the seek bar, so a drag is
			// not overwritten.
			TimerTask task = new TimerTask() {

				public void run() {
					if (mediaplayer != null && mediaplayer.isPlaying()
							&& !mySeekBar.isPressed()) {
						Message message = new Message();
						handler.sendMessage(message);
					}
				}
			};
			timer.schedule(task, 0, 1000);
			firsttime = false;
		}
		mediaplayer.start();
	}

	// 暂停
	public void pause() {
		if (mediaplayer != null)
			mediaplayer.pause();
	}

	// 停止
	public void stopmusic() {
		if (mediaplayer != null) {
			mediaplayer.stop();
			timer.cancel();
			mediaplayer.release();
			mediaplayer = null;
		}
	}

	public void setLyricList(LyricList list) {
		this.list = list;
	}

	public void setUrl(String url) {
		setFile(new File(url));
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		// Also relies on a lyric list having been set.
		list.showButtons();
	}
}
