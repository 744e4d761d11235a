/*
 * The config is read only for its skip time. pausePlayback saves the current position before
 * pausing, and resumePlayback seeks back to it before starting. Without an earlier save or
 * setLastPausedPosition, resumePlayback seeks to 0, the field's initial value.
 */
package com.ads.sdk.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.ads.player.AdConfig;

/** The ad's video player: keeps its position across a pause, and the player used for muting. */
public class AdVideoView extends VideoView {
	private final AdConfig config;
	/**
	 * Only stored here: getMediaPlayer returns null until setMediaPlayer is called.
	 */
	private MediaPlayer mediaPlayer;
	private int lastPausedPosition;

	public AdVideoView(Context context, AdConfig config) {
		super(context);
		this.config = config;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	public int getSkipAllowTime() {
		return config.getSkipAllowTime();
	}

	public int getLastPausedPosition() {
		return lastPausedPosition;
	}

	public void setLastPausedPosition(int position) {
		lastPausedPosition = position;
	}

	public void pausePlayback() {
		lastPausedPosition = getCurrentPosition();
		pause();
	}

	public void resumePlayback() {
		seekTo(lastPausedPosition);
		start();
	}
}
