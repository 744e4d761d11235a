/*
 * Runs a full-screen ad inside an AdLauncher activity, with a local video in an AdVideoView and
 * HTML overlay, timer, end-card and skip-card web views stacked in RelativeLayouts. It reports
 * playback events by requesting each URL in the matching AdConfig tracking list. load resets the
 * per-ad flags and stores the config, then prepare, open, show and launch start the activity.
 * attach builds the view tree in that activity. The timer page finishing its load starts the
 * video, a prepared listener polls the position for quartile events, and completion or a web
 * message leads to onVideoEnd, which shows an end card or closes. A static adCache holds an entry
 * for each download started by download until its callback fires.
 */
package com.ads.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ads.sdk.listener.AdCallback;
import com.ads.sdk.listener.PlayerListener;
import com.ads.sdk.messages.ProgressTexts;
import com.ads.sdk.network.NetworkUtil;
import com.ads.sdk.strings.KeyTexts;
import com.ads.sdk.strings.MessageTexts;
import com.ads.sdk.strings.StringResources;
import com.ads.sdk.strings.labels.InfoTexts;
import com.ads.sdk.strings.labels.TrackingTexts;
import com.ads.sdk.util.DebugTexts;
import com.b.a.h.FileDownloader;
import com.b.a.h.Logger;
import com.ads.sdk.util.ScreenUtils;
import com.b.a.h.Texts;
import com.ads.sdk.view.AdVideoView;
import com.ads.sdk.view.AdWebView;
import com.ads.sdk.view.ErrorTexts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoAdController extends AdControllerBase {
	/**
	 * Delay in milliseconds between the quartile position checks that the prepared listener
	 * reposts on the video view.
	 */
	private final static int PROGRESS_CHECK_MS = 500;

	/**
	 * Set at the end of every onVideoEnd, so the end-tracking check there applies only to the
	 * first end of a play.
	 */
	private boolean reported;
	/**
	 * Each quartile flag makes its tracking list fire once per play; replay clears all three so
	 * the events can be reported again.
	 */
	private boolean halfwayReported;
	private boolean quarterReported;
	private boolean threeQuarterReported;
	/**
	 * Ensures sendDuration runs once per play, from either the close-request message or
	 * onPrepared, whichever comes second; replay clears it.
	 */
	private boolean durationSent;
	private boolean endSent;
	private boolean completed;
	private boolean interrupted;
	private boolean endCardShown;
	/**
	 * Set by launch; close only asks the launcher to closeAd when the activity was actually
	 * started.
	 */
	private boolean started;
	/**
	 * True once the media player is prepared; the close-request message sends the duration right
	 * away only when this is set.
	 */
	private boolean ready;
	private boolean playing;
	/**
	 * Captured by pause and pushed back to the timer page by resume; both stay 0 until the first
	 * pause because int fields default to zero.
	 */
	int remainingSeconds;
	int skipRemaining;
	/**
	 * Holds the result of showEndCard(false) for non-video ads, which is false when the main HTML
	 * was empty and a sized placeholder was loaded instead.
	 */
	boolean loadedOk = true;
	/**
	 * Set only by pause while playing, so resume neither restarts playback nor fires resume
	 * tracking unless this controller paused it.
	 */
	private boolean pausedByApp;
	private boolean playerError;
	private RelativeLayout rootLayout;
	private RelativeLayout webContainer;
	private AdWebView mainWebView;
	private AdVideoView videoPlayer;
	private AdWebView overlayView;
	private PlayerListener playerListener;
	private AdWebView timerView;
	private int adWidth;
	private int adHeight;
	/**
	 * Static and shared by every instance; download adds an entry under a key that begins with the
	 * zone id, and isDownloading matches on that prefix.
	 */
	private static HashMap<String, AdConfig> adCache = new HashMap<String, AdConfig>();
	/**
	 * Records a close request that arrived before the player was prepared, so onPrepared can send
	 * the duration later.
	 */
	private boolean closeRequested;
	
	public VideoAdController(Context context, PlayerListener playerListener) {
		super();
		this.playerListener = playerListener;
	}

	/**
	 * The activity is stored only when non-null, otherwise the launcher set earlier is reused. The
	 * background alpha is a fraction scaled to 0–255, so 0.5 gives (int) 127.5 = 127. Children
	 * added to a RelativeLayout later draw on top, so the overlay is added first, then the player,
	 * then webContainer. Returns true in every case.
	 */
	public boolean attach(Activity pActivity) {
		if (pActivity != null)
			launcher = (AdLauncher) pActivity;

		handler = new Handler();
		rootLayout = new RelativeLayout(launcher);
		webContainer = new RelativeLayout(launcher);
		rootLayout.setBackgroundColor(Color.BLACK);
		int alpha = (int) (config.getBackgroundAlpha() * 255);
		// setBackgroundColor must come first because it creates the background drawable whose
		// alpha is set here.
		rootLayout.getBackground().setAlpha(alpha);

		showOverlay();
		if (config.isVideoAd()) {
			// Both branches create the player. Only video ads get the hidden timer page, and its
			// finished load is what starts playback through onPageFinished.
			createPlayer();
			showTimer();
			setTimerHidden(true);
		} else {
			createPlayer();
			loadedOk = showEndCard(false);
		}
		// Added after the player so the web views draw over the video. This has to happen before
		// onOrientationChanged, which only resizes the container once its parent is rootLayout.
		rootLayout.addView(webContainer);
		onOrientationChanged(launcher.getResources().getConfiguration().orientation);
		LayoutParams rootLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		launcher.addContentView(rootLayout, rootLayoutParams);
		return true;
	}

	/**
	 * Every click closes the ad. Only an external click first requests each external click URL,
	 * and a failure on one URL is swallowed so the rest are still requested.
	 */
	@Override
	public void onWebViewClick(WebView mWebView, boolean isExternalUrl) {
		Logger.debug("", StringResources.decode(""));

		if (isExternalUrl) {
			ArrayList<String> bannerClickUrls = config.getExternalClickUrls();
			Logger.debug("", Texts.decode("") + bannerClickUrls);
			if (bannerClickUrls != null && bannerClickUrls.size() > 0) {
				for (int i = 0; i < bannerClickUrls.size(); i++) {
					try {
						Logger.debug("", StringResources.decode("") + bannerClickUrls.get(i));
						trackUrl(bannerClickUrls.get(i));
					} catch (Exception e) {
						continue;
					}
				}
			}
		}
		close();
	}

	@Override
	public void resume() {
		// Playback and resume tracking happen only after pause stopped the video. The timer is
		// always refreshed from the values pause saved, and the skip countdown is sent only when
		// it has not already run out.
		if (videoPlayer != null && pausedByApp) {
			pausedByApp = false;
			videoPlayer.resumePlayback();

			ArrayList<String> trackingUrls = config.getResumeTrackingUrls();
			Logger.debug("", StringResources.decode("") + trackingUrls);
			if (trackingUrls != null && trackingUrls.size() > 0) {
				for (int i = 0; i < trackingUrls.size(); i++) {
					try {
						trackUrl(trackingUrls.get(i));
					} catch (Exception e) {
						continue;
					}
				}
			}
		}
		setRemainingTime(remainingSeconds);
		if (skipRemaining >= 0)
			setSkipTime(skipRemaining);
	}

	@Override
	public void pause() {
		if (videoPlayer != null && playing) {
			pausedByApp = true;
			videoPlayer.pausePlayback();
			remainingSeconds = Math.round((videoPlayer.getDuration() - videoPlayer.getCurrentPosition()) / 1000f);
			skipRemaining = Math.round((videoPlayer.getSkipAllowTime() * 1000 - videoPlayer.getCurrentPosition()) / 1000f);
			Logger.debug("", StringResources.decode("") + remainingSeconds);

			ArrayList<String> trackingUrls = config.getPauseTrackingUrls();
			Logger.debug("", Texts.decode("") + trackingUrls);
			if (trackingUrls != null && trackingUrls.size() > 0) {
				for (int i = 0; i < trackingUrls.size(); i++) {
					try {
						trackUrl(trackingUrls.get(i));
					} catch (Exception e) {
						continue;
					}
				}
			}
		}
	}

	@Override
	public void dismiss() {
		// Runs once per controller. It goes through onWebViewClick as a non-external click, so no
		// click URLs are requested and the ad just closes.
		if (!dismissed) {
			dismissed = true;
			onWebViewClick(mainWebView, false);
		}
	}

	@Override
	public void onPageFinished(WebView tmpWebView) {
		// The first page to finish loading in any of this controller's web views marks the ad
		// loaded, tells the player listener and callback, requests the load tracking URLs and
		// deletes the ad's cached file. Unlike the other tracking loops, these requests have no
		// per-URL try.
		if (!webLoaded) {
			webLoaded = true;
			playerListener.onLoaded("", config, false);

			if (config.getLoadTrackingUrls() != null && config.getLoadTrackingUrls().size() > 0) {
				for (String trackingUrl : config.getLoadTrackingUrls()) {
					trackUrl(trackingUrl);
				}
			}

			notifyLoaded(callback, adId);
			cleanUpFile();
		}
		// Every finished load of the timer page starts the video, including the reloads done by
		// replay and by the message that shows the timer again.
		if (tmpWebView == timerView) {
			Logger.debug("", Texts.decode(""));
			startVideo();
		}
	}

	@Override
	public void onWebViewChanged(WebView tmpWebView, boolean onErrorListener) {

	}

	@Override
	public void load(Context context, String adId, AdConfig config) {
		VideoAdController.adId = adId;
		this.closed = false;
		this.webLoaded = false;
		this.prepared = false;
		this.playing = false;
		this.pausedByApp = false;
		this.started = false;
		this.interrupted = false;
		this.completed = false;
		this.endSent = false;
		this.halfwayReported = false;
		this.reported = false;
		this.quarterReported = false;
		this.threeQuarterReported = false;
		super.endTracked = false;
		endCardShown = false;
		
		if (dismissed){
			Logger.debug("", StringResources.decode(""));
		}
		
		this.config = config;
		if (context == null || adId == null || this.config == null) {
			Logger.error("", Texts.decode(""));
			return;
		}
		adWidth = this.config.getWidth();
		adHeight = this.config.getHeight();
		if (!prepare(context)) {
			return;
		}
	}

	/**
	 * Along with open, show and launch, this forms the chain that ends in AdLauncher.launch; each
	 * step returns true.
	 */
	boolean prepare(Context pContext) {
		open(pContext);
		return true;
	}

	public boolean isEndCardShown() {
		return endCardShown;
	}

	boolean open(Context context) {
		show(context);
		return true;
	}

	@Override
	public void onCloseRequested(WebView pWebView) {
		Logger.info("", StringResources.decode(""));
		close();
	}

	@Override
	public void hideWebView(WebView view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		webContainer.setVisibility(View.GONE);
	}

	@Override
	public void showWebView(WebView view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		webContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onMessage(WebView pWebView, String pMsg) {
		Logger.info("", StringResources.decode("") + pMsg);
		if (pMsg.equalsIgnoreCase("")) {
			// Hides the main web view and reloads the timer page hidden; the timer's finished load
			// then starts the video through onPageFinished.
			setWebViewHidden(true);
			showTimer();
			setTimerHidden(true);
		} else if (pMsg.equalsIgnoreCase("")) {
			onVideoEnd(true);
		} else if (pMsg.equalsIgnoreCase("")) {
			stopVideo(true);
		} else if (pMsg.equalsIgnoreCase("")) {
			setMuted(true);
		} else if (pMsg.equalsIgnoreCase("")) {
			setMuted(false);
		} else if (pMsg.equalsIgnoreCase("")) {
			replay();
			setWebViewHidden(true);
		} else if (pMsg.equalsIgnoreCase("")) {
			// If the player is not prepared yet, only the request is recorded, and onPrepared
			// sends the duration once preparation completes.
			closeRequested = true;
			if (!durationSent && ready && videoPlayer != null) {
				durationSent = true;
				int videoDuration = videoPlayer.getDuration() / 1000;
				sendDuration(config.getMaxDuration(), videoDuration);
			}
		} else if (pMsg.equalsIgnoreCase("")) {
			Logger.debug("", Texts.decode(""));
			pause();

		} else if (pMsg.equalsIgnoreCase("")) {
			Logger.debug("", StringResources.decode(""));
			resume();

		} else if (pMsg.equalsIgnoreCase("")) {
			// nothing to do
		} else if (pMsg.equalsIgnoreCase("")) {
			// nothing to do
		} else if (pMsg.equalsIgnoreCase("")) {
			skip();

		}

	}

	/**
	 * Requests each start tracking URL and skips any that throws. Called from startVideo just
	 * before playback begins.
	 */
	private void trackStart() {
		ArrayList<String> trackingUrls = config.getStartTrackingUrls();
		Logger.debug("", Texts.decode("") + trackingUrls);
		if (trackingUrls != null && trackingUrls.size() > 0) {
			for (int i = 0; i < trackingUrls.size(); i++) {
				try {
					trackUrl(trackingUrls.get(i));
				} catch (Exception e) {
					continue;
				}
			}
		}
	}

	@Override
	public void setCallback(AdCallback pCallback) {
		VideoAdController.callback = pCallback;
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * Requests each click tracking URL; onVideoEnd calls this after opening the click URL when no
	 * end card exists.
	 */
	public void trackClick() {
		ArrayList<String> trackingUrls = config.getClickTrackingUrls();
		Logger.debug("", StringResources.decode("") + trackingUrls);
		if (trackingUrls != null && trackingUrls.size() > 0) {
			for (int i = 0; i < trackingUrls.size(); i++) {
				try {
					Logger.debug("", Texts.decode("") + trackingUrls.get(i));
					trackUrl(trackingUrls.get(i));
				} catch (Exception e) {
					continue;
				}
			}
		}
	}

	/**
	 * Views are torn down before the files are removed, so nothing still shows the ad's content.
	 * The ad's own file and all cached ad files are then deleted. closeAd is called only if launch
	 * ran, and the closed callback is sent only if a page had finished loading, so an ad that
	 * never loaded gives no close callback.
	 */
	public void close() {
		destroyViews();
		cleanUpFile();
		AdFiles.cleanUpAll();
		if (playerListener != null)
			playerListener.onShowing(false);
		if (launcher != null && started) {
			launcher.closeAd();
		}
		if (webLoaded) {
			notifyClosed(callback, adId);
		}
	}

	/**
	 * indexOf(...) == 0 is a prefix test, so this is true when any cache key starts with the zone
	 * id followed by the decoded separator. An empty cache gives false.
	 */
	public static boolean isDownloading(String pZoneID) {
		boolean found = false;
		for (Map.Entry<String, AdConfig> entry : adCache.entrySet()) {
			if (entry.getKey().indexOf(pZoneID + StringResources.decode("")) == 0) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public void onPageError(WebView pWebView, String pFailingUrl) {
		Logger.debug("", Texts.decode("") + pFailingUrl);
		if (pWebView == timerView) {
			stopVideo(false);
			if (callback != null) {
				notifyFinished(callback, adId, pFailingUrl);
			}
		} else if (pWebView == mainWebView) {
			notifyFinished(callback, adId, pFailingUrl);
			handleError();
		}
	}

	@Override
	public boolean isEnabled() {
		return config.isEnabled();
	}

	@Override
	public boolean isLoaded() {
		return webLoaded;
	}

	@Override
	public boolean cleanUpFile() {
		try {
			return AdFiles.cleanUp(AdFiles.getFile(adId, config, ""));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Detaching runs on the calling thread, but the views are destroyed in a task posted to the UI
	 * thread. The fields stay set until that task runs, and each is nulled after destroy so a
	 * second run skips it. Failures in either half are logged and do not stop the other half.
	 */
	void destroyViews() {
		try {
			if (webContainer != null)
				webContainer.removeAllViews();
			if (rootLayout != null)
				rootLayout.removeAllViews();
		} catch (Exception e) {
			Logger.error("", Texts.decode("") + e.getMessage());
		}

		try {
			launcher.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mainWebView != null) {
						mainWebView.destroy();
						mainWebView = null;
					}
					if (overlayView != null) {
						overlayView.destroy();
						overlayView = null;
					}
					if (timerView != null) {
						timerView.destroy();
						timerView = null;
					}
					if (videoPlayer != null) {
						videoPlayer.stopPlayback();
						videoPlayer = null;
					}
				}
			});
		} catch (Exception e) {
			Logger.error("", StringResources.decode("") + e.getMessage());
		}
	}

	/**
	 * When the orientation matches the ad's shape, the container takes the ad's size; otherwise
	 * width and height are swapped. Either way it is centered with margins. On a 1080×1920
	 * portrait screen, a 720×1280 ad gets margins (180, 320), and a 1280×720 ad is turned into
	 * 720×1280 with the same margins. A square ad always takes the swapped branch, which gives the
	 * same size.
	 */
	public void onOrientationChanged(int pOrientation) {
		try {
			int[] screenSize = ScreenUtils.getScreenSize(launcher);
			int screenWidth = screenSize[0];
			int screenHeight = screenSize[1];

			if ((pOrientation == Configuration.ORIENTATION_PORTRAIT && adHeight > adWidth)
					|| (pOrientation == Configuration.ORIENTATION_LANDSCAPE && adHeight < adWidth)) {
				MarginLayoutParams containerParams = new MarginLayoutParams(adWidth, adHeight);
				containerParams.setMargins((screenWidth - adWidth) / 2, (screenHeight - adHeight) / 2, 0, 0);
				RelativeLayout.LayoutParams containerAbsLayout = new RelativeLayout.LayoutParams(containerParams);

				if (webContainer.getParent() == rootLayout) {
					rootLayout.updateViewLayout(webContainer, containerAbsLayout);
				}
			} else {
				MarginLayoutParams containerParams = new MarginLayoutParams(adHeight, adWidth);
				containerParams.setMargins((screenWidth - adHeight) / 2, (screenHeight - adWidth) / 2, 0, 0);
				RelativeLayout.LayoutParams containerAbsLayout = new RelativeLayout.LayoutParams(containerParams);

				if (webContainer.getParent() == rootLayout) {
					rootLayout.updateViewLayout(webContainer, containerAbsLayout);
				}
			}

			// Orientation tracking fires only while the video plays. A throwing request ends the
			// loop and is caught by the outer handler, so the rest of the list is not requested.
			if (playing) {
				if (pOrientation == Configuration.ORIENTATION_PORTRAIT) {
					ArrayList<String> trackingUrls = config.getPortraitTrackingUrls();
					Logger.debug("", Texts.decode("") + trackingUrls);
					if (trackingUrls != null && trackingUrls.size() > 0) {
						for (int i = 0; i < trackingUrls.size(); i++) {
							Logger.debug("", StringResources.decode("") + trackingUrls.get(i));
							trackUrl(trackingUrls.get(i));
						}
					}
				} else {
					ArrayList<String> trackingUrls = config.getLandscapeTrackingUrls();
					Logger.debug("", Texts.decode("") + trackingUrls);
					if (trackingUrls != null && trackingUrls.size() > 0) {
						for (int i = 0; i < trackingUrls.size(); i++) {
							Logger.debug("", StringResources.decode("") + trackingUrls.get(i));
							trackUrl(trackingUrls.get(i));
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logException("", e);
		}
	}

	/**
	 * With no overlay HTML nothing is added and false is returned. The view is reused and detached
	 * from any earlier parent, because Android refuses to add a view that already has a parent. It
	 * goes into rootLayout rather than webContainer, so hideWebView and the orientation resizing
	 * leave it alone.
	 */
	boolean showOverlay() {
		String htmlContent = config.getOverlayHtml();
		if (htmlContent == null || htmlContent.length() == 0)
			return false;

		if (overlayView == null) {
			overlayView = new AdWebView(launcher, this);
			overlayView.setVisibilityControl(false);
		}
		ViewParent vParent = overlayView.getParent();
		if (vParent != null) {
			((ViewGroup) vParent).removeView(overlayView);
		}
		LayoutParams overlayParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(overlayView, overlayParams);

		overlayView.setLoadingURL(null);
		loadHtml(overlayView, htmlContent);

		return true;
	}

	@SuppressLint("NewApi")
	void createPlayer() {
		videoPlayer = new AdVideoView(launcher, config);
		videoPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.warn("", ErrorTexts.decode("") + what + MessageTexts.decode("") + extra);
				videoPlayer.setMediaPlayer(mp);
				playerError = true;
				return false;
			}
		});
		videoPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Logger.debug("", ProgressTexts.decode(""));

				videoPlayer.setMediaPlayer(mp);
				playerError = false;
				ready = true;

				if (closeRequested && !durationSent) {
					durationSent = true;
					int maxDuration = config.getMaxDuration();
					int videoDuration = videoPlayer.getDuration() / 1000;
					sendDuration(maxDuration, videoDuration);
				}
				// Integer division truncates toward zero, unlike the rounding in pause: a duration
				// of 30000 ms with a last paused position of 12000 gives 18 seconds, and a 5 s
				// skip allowance gives (5000 - 12000) / 1000 = -7, so no skip time is sent.
				int remainingTime = (videoPlayer.getDuration() - videoPlayer.getLastPausedPosition()) / 1000;
				setRemainingTime(remainingTime);
				int skipTime = (videoPlayer.getSkipAllowTime() * 1000 - videoPlayer.getLastPausedPosition()) / 1000;
				if (skipTime >= 0)
					setSkipTime(skipTime);

				// polls the playback position until all quartiles are reported
				videoPlayer.post(new Runnable() {
					// Runs on the view's thread and reads the position as a fraction of the
					// duration. It stops rescheduling once all three quartiles are reported or
					// destroyViews has nulled the player, so positions after the third quartile
					// are not checked.
					public void run() {
						if (videoPlayer != null) {
							float progress = (float) videoPlayer.getCurrentPosition() / videoPlayer.getDuration();
							
							// For ad type 1, end tracking is marked once progress reaches the
							// configured percent; a value of -1 turns this check off.
							if (!endTracked && config.getAdType() == 1 && config.getEndTrackingPercent() != -1) {
								if (progress * 100 >= config.getEndTrackingPercent()) {
									endTracked = true;	
								}
							}
							
							if (!quarterReported && progress >= 0.25) {
								Logger.info("", ProgressTexts.decode(""));
								quarterReported = true;
								ArrayList<String> trackingUrls = config.getFirstQuartileUrls();
								if (trackingUrls != null && trackingUrls.size() > 0) {
									for (int i = 0; i < trackingUrls.size(); i++) {
										try {
											String tmp = trackingUrls.get(i);
											Logger.info("", AdConfig.decode("") + tmp);
											trackUrl(tmp);
										} catch (Exception e) {
											Logger.error("", ProgressTexts.decode("") + e.getMessage());
										}
									}
								} else {
									Logger.info("", AdConfig.decode(""));
								}
							}
							if (!halfwayReported && progress >= 0.5) {
								Logger.info("", ProgressTexts.decode(""));
								halfwayReported = true;
								ArrayList<String> trackingUrls = config.getMidpointUrls();
								if (trackingUrls != null && trackingUrls.size() > 0) {
									for (int i = 0; i < trackingUrls.size(); i++) {
										try {
											String tmp = trackingUrls.get(i);
											Logger.info("", AdConfig.decode("") + tmp);
											trackUrl(tmp);
										} catch (Exception e) {
											Logger.error("", ProgressTexts.decode("") + e.getMessage());
										}
									}
								} else {
									Logger.info("", AdConfig.decode(""));
								}
							}
							if (!threeQuarterReported && progress >= 0.75) {
								Logger.info("", ProgressTexts.decode(""));
								threeQuarterReported = true;
								ArrayList<String> trackingUrls = config.getThirdQuartileUrls();
								if (trackingUrls != null && trackingUrls.size() > 0) {
									for (int i = 0; i < trackingUrls.size(); i++) {
										try {
											String tmp = trackingUrls.get(i);
											Logger.info("", AdConfig.decode("") + tmp);
											trackUrl(tmp);
										} catch (Exception e) {
										}
									}
								}
							}
							// Reposts every PROGRESS_CHECK_MS until all three quartiles are in.
							// Positions past 75 percent are therefore not sampled, which is why
							// onVideoEnd handles a 100 percent end threshold itself.
							if (!quarterReported || !halfwayReported || !threeQuarterReported)
								videoPlayer.postDelayed(this, PROGRESS_CHECK_MS);
						}
					}
				});
			}
		});
		// The info listener is only registered on API 17 and above. It only logs and returns
		// false, so the player still handles the event itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			videoPlayer.setOnInfoListener(new OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					Logger.warn("", DebugTexts.decode("") + what + InfoTexts.decode("") + extra);

					return false;
				}
			});
		}
		videoPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Logger.debug("", Texts.decode(""));
				// Natural completion and playback errors take the onVideoEnd(false) path, which
				// requests the completion tracking URLs.
				completed = true;
				onVideoEnd(false);
			}
		});
		LayoutParams videoPlayerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A centered player keeps MATCH_PARENT centered; otherwise it is pinned to all four parent
		// edges.
		if (config.isVideoCentered()) {
			videoPlayerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			videoPlayerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			videoPlayerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			videoPlayerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			videoPlayerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		rootLayout.addView(videoPlayer, videoPlayerParams);

		String filePath = config.getVideoPath();
		videoPlayer.setVideoPath(filePath);
	}

	/**
	 * Returns false without a view when there is no timer HTML, and every setter that targets the
	 * timer then does nothing. The timer goes into webContainer, unlike the overlay, so it follows
	 * the container's size and hideWebView. It always loads hidden.
	 */
	boolean showTimer() {
		String htmlData = config.getTimerHtml();
		if (htmlData == null || htmlData.length() == 0)
			return false;

		if (timerView == null) {
			timerView = new AdWebView(launcher, this);
			timerView.setVisibilityControl(false);
			timerView.setBackgroundColor(Color.TRANSPARENT);
		}
		ViewParent vParent = timerView.getParent();
		if (vParent != null) {
			((ViewGroup) vParent).removeView(timerView);
		}
		LayoutParams timerViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		timerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		webContainer.addView(timerView, timerViewParams);

		timerView.setLoadingURL(null);
		loadHtml(timerView, htmlData);
		setTimerHidden(true);
		return true;
	}

	/**
	 * Tells the player listener the ad is showing before the activity is launched, which is the
	 * reverse order of close.
	 */
	boolean show(Context pContext) {
		playerListener.onShowing(true);
		return launch(pContext);
	}

	/**
	 * Any existing main view is removed first, so a new one is always created. For the video end
	 * card, missing HTML returns false with no main view left. For the main page, missing HTML is
	 * replaced by a placeholder formatted with the ad's width and height; it is still shown, but
	 * false is returned so attach records loadedOk as false.
	 */
	boolean showEndCard(boolean pIsVideo) {
		Logger.debug("", Texts.decode("") + pIsVideo);
		if (mainWebView != null) {
			webContainer.removeView(mainWebView);
			mainWebView = null;
		}
		String htmlData;
		boolean hasContent;
		if (pIsVideo) {
			htmlData = config.getEndCardHtml();
			if (htmlData == null || "".equals(htmlData)) {
				return false;
			}
			hasContent = true;
		} else {
			htmlData = config.getMainHtml();
			if (htmlData == null || "".equals(htmlData)) {
				htmlData = String.format(StringResources.decode(""), adWidth, adHeight);
				hasContent = false;
			} else {
				hasContent = true;
			}
		}
		Logger.debug("", Texts.decode(""));
		if (mainWebView == null) {
			mainWebView = new AdWebView(launcher, this);
			mainWebView.setBackgroundColor(Color.TRANSPARENT);
			mainWebView.setVisibilityControl(false);
			mainWebView.setOpenNative(config.isOpenNative());

			LayoutParams webViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			ViewParent vParent = mainWebView.getParent();
			if (vParent != null) {
				((ViewGroup) vParent).removeView(mainWebView);
			}
			webContainer.addView(mainWebView, webViewParams);

			mainWebView.requestFocus();
		}
		setWebViewHidden(false);
		setupWebView(config.getWebViewSettings(), mainWebView, webContainer);
		mainWebView.setLoadingURL(null);
		loadHtml(mainWebView, htmlData);
		
		// Only the video end card counts as endCardShown; the timer page is cleared so its
		// countdown no longer shows behind the card.
		if (pIsVideo) {
			endCardShown = true;
			Logger.debug("", StringResources.decode(""));
			if (timerView != null)
				timerView.clearView();
		}

		return hasContent;
	}

	/**
	 * Dereferences mainWebView directly, so it needs a main view already created by showEndCard or
	 * showSkipCard.
	 */
	void setWebViewHidden(boolean pDoGone) {
		int visibility = pDoGone ? View.GONE : View.VISIBLE;
		mainWebView.setVisibility(visibility);
	}

	/**
	 * Hides the timer whatever the argument is, so showing the player again does not bring the
	 * timer back.
	 */
	void setPlayerHidden(boolean pDoGone) {
		int visibility = pDoGone ? View.GONE : View.VISIBLE;
		videoPlayer.setVisibility(visibility);
		setTimerHidden(true);
	}

	/**
	 * Rewinds and restarts the current video, then clears the close, duration, ready and quartile
	 * state for a fresh pass. Reloading the timer page makes onPageFinished call startVideo once
	 * that load finishes. Replay tracking URLs are requested without a per-URL try, so one
	 * throwing request stops the rest.
	 */
	boolean replay() {
		setPlayerHidden(false);
		videoPlayer.seekTo(0);
		videoPlayer.start();
		closeRequested = false;
		ready = false;
		durationSent = false;

		if (timerView != null) {
			String htmlData = config.getTimerHtml();
			if (htmlData != null && htmlData.length() > 0) {
				timerView.setLoadingURL(null);
				loadHtml(timerView, htmlData);
			}
		}
		playing = true;
		endCardShown = false;
		quarterReported = false;
		halfwayReported = false;
		threeQuarterReported = false;

		ArrayList<String> trackingUrls = config.getReplayTrackingUrls();
		Logger.debug("", Texts.decode("") + trackingUrls);
		if (trackingUrls != null && trackingUrls.size() > 0) {
			for (int i = 0; i < trackingUrls.size(); i++) {
				Logger.debug("", StringResources.decode("") + trackingUrls.get(i));
				trackUrl(trackingUrls.get(i));
			}
		}

		return true;
	}

	/**
	 * Start tracking is requested before playback. The timer is seeded from the last paused
	 * position with the same truncating arithmetic as onPrepared, and a skip time already passed
	 * is not sent.
	 */
	boolean startVideo() {
		trackStart();
		videoPlayer.start();
		playing = true;
		endCardShown = false;

		int remainingTime = (videoPlayer.getDuration() - videoPlayer.getLastPausedPosition()) / 1000;
		setRemainingTime(remainingTime);
		int skipTime = (videoPlayer.getSkipAllowTime() * 1000 - videoPlayer.getLastPausedPosition()) / 1000;
		if (skipTime >= 0)
			setSkipTime(skipTime);
		return true;
	}

	/**
	 * Returns false when there is no player or no MediaPlayer captured by a listener yet. Volume
	 * is 0 or 1 on both channels. Mute or unmute tracking is requested even if setVolume threw,
	 * since that error is only logged.
	 */
	boolean setMuted(boolean pIsMuted) {
		if (videoPlayer == null)
			return false;
		MediaPlayer mediaPlayer = videoPlayer.getMediaPlayer();
		if (mediaPlayer == null)
			return false;
		
		float left = pIsMuted ? 0 : 1;
		float right = pIsMuted ? 0 : 1;
		try{
			mediaPlayer.setVolume(left, right);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logException("", e);
		}

		if (pIsMuted) {// it is mute!
			ArrayList<String> trackingUrls = config.getMuteTrackingUrls();
			Logger.debug("", StringResources.decode("") + trackingUrls);
			if (trackingUrls != null && trackingUrls.size() > 0) {
				for (int i = 0; i < trackingUrls.size(); i++) {
					trackUrl(trackingUrls.get(i));
				}
			}
		} else {// it is unmute!
			ArrayList<String> trackingUrls = config.getUnmuteTrackingUrls();
			Logger.debug("", Texts.decode("") + trackingUrls);
			if (trackingUrls != null && trackingUrls.size() > 0) {
				for (int i = 0; i < trackingUrls.size(); i++) {
					trackUrl(trackingUrls.get(i));
				}
			}
		}
		return true;
	}

	boolean launch(Context pContext) {
		AdLauncher.launch(pContext, this, config);
		// Marks the activity as started so close knows to call closeAd.
		started = true;
		return true;
	}

	void stopVideo(boolean pShowVideoPlayer) {
		// Clearing the last paused position makes later timer calculations count from the start.
		// Hiding the player also hides the timer.
		videoPlayer.setLastPausedPosition(0);
		if (pShowVideoPlayer)
			setPlayerHidden(true);
		videoPlayer.stopPlayback();
		playing = false;
	}

	/**
	 * Stops and hides the video first. Offline, it shows a network error and dismisses with no
	 * skip tracking. Without skip HTML it reports the ad finished and closes, and the skip
	 * tracking below still runs after that close. completed is set only when skip URLs exist.
	 */
	void skip() {
		Logger.debug("", StringResources.decode(""));
		stopVideo(true);

		if (!NetworkUtil.isConnected(launcher.getApplicationContext())) {
			AdWebView.showNetworkError(launcher.getApplicationContext());
			dismiss();
			return;

		}
		if (!showSkipCard()) {
			try {
				notifyFinished(callback, adId, null);
				close();
			} catch (Exception e) {
				Logger.logException("", e);
			}
		}

		ArrayList<String> trackingUrls = config.getSkipTrackingUrls();
		Logger.debug("", Texts.decode("") + trackingUrls);
		if (trackingUrls != null && trackingUrls.size() > 0) {
			completed = true;
			for (int i = 0; i < trackingUrls.size(); i++) {
				try {
					String tmp = trackingUrls.get(i);
					Logger.info("", StringResources.decode("") + tmp);
					trackUrl(tmp);
				} catch (Exception e) {
					continue;
				}
			}
		}
	}

	/**
	 * Works like the video end card but uses the skip HTML and skips setupWebView and the
	 * open-native setting. Missing HTML returns false after any old main view has already been
	 * removed.
	 */
	boolean showSkipCard() {
		if (mainWebView != null) {
			webContainer.removeView(mainWebView);
			mainWebView = null;
		}
		String htmlData = config.getSkipHtml();
		if (htmlData == null || "".equals(htmlData)) {
			return false;

		}
		if (mainWebView == null) {
			mainWebView = new AdWebView(launcher, this);
			mainWebView.setBackgroundColor(Color.TRANSPARENT);
			mainWebView.setVisibilityControl(false);

			LayoutParams webViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			ViewParent vParent = mainWebView.getParent();
			if (vParent != null) {
				((ViewGroup) vParent).removeView(mainWebView);
			}
			webContainer.addView(mainWebView, webViewParams);

			mainWebView.requestFocus();
		}
		setWebViewHidden(false);
		mainWebView.setLoadingURL(null);
		loadHtml(mainWebView, htmlData);

		endCardShown = true;
		if (timerView != null)
			timerView.clearView();

		return true;
	}

	/**
	 * A true argument comes from a web message, and a false one from completion or a playback
	 * error. Offline, the ad is dismissed and nothing else runs. Without an end card the ad is
	 * reported finished, then closed when there is no click URL; otherwise the click URL is
	 * opened, with a second intent tried if no activity handles the first, and click tracking
	 * follows.
	 */
	void onVideoEnd(boolean pNotifyListener) {
		stopVideo(true);

		if (!NetworkUtil.isConnected(launcher.getApplicationContext())) {
			AdWebView.showNetworkError(launcher.getApplicationContext());
			dismiss();
			return;
		}

		if (!showEndCard(true)) {
			try {
				notifyFinished(callback, adId, null);
				if (config.getClickUrl() == null || "".equals(config.getClickUrl())) {
					close();
				} else {
					String clickUrl = config.getClickUrl();
					try {
						launcher.startActivity(new Intent(Texts.decode(""), Uri.parse(StringResources.decode("") + clickUrl)));
					} catch (ActivityNotFoundException e) {
						launcher.startActivity(new Intent(Texts.decode(""), Uri.parse(StringResources.decode("") + clickUrl)));
					}
					trackClick();
				}
			} catch (Exception e) {
				Logger.logException("", e);
			}
		}

		// The message path requests the finish tracking URLs and sets completed. The completion
		// path requests the completion URLs and sets interrupted. Each flag is set only when its
		// list is non-empty.
		if (pNotifyListener) {
			ArrayList<String> trackingUrls = config.getFinishTrackingUrls();
			if (trackingUrls != null && trackingUrls.size() > 0) {
				completed = true;
				for (int i = 0; i < trackingUrls.size(); i++) {
					try {
						String tmp = trackingUrls.get(i);
						Logger.info("", Texts.decode("") + tmp);
						trackUrl(tmp);
					} catch (Exception e) {
						continue;
					}
				}
			}
		} else {
			ArrayList<String> trackingUrls = config.getCompletionTrackingUrls();

			if (trackingUrls != null && trackingUrls.size() > 0) {
				interrupted = true;
				for (int i = 0; i < trackingUrls.size(); i++) {
					try {
						String tmp = trackingUrls.get(i);
						Logger.info("", StringResources.decode("") + tmp);
						trackUrl(tmp);
					} catch (Exception e) {
						continue;
					}
				}
			}
		}

		// The position poller stops sampling after the third quartile, so for ad type 1 a 100
		// percent threshold is marked here, only on the first natural end of a play.
		if (!reported && config.getAdType() == 1 && config.getEndTrackingPercent() == 100 && !endTracked && !pNotifyListener) {
			endTracked = true;
		}
		reported = true;
	}

	/**
	 * Relative references in the HTML resolve against a base URL built from AdFiles.getBasePath()
	 * and the current ad id, so a page can load files stored for that ad.
	 */
	void loadHtml(WebView pWebView, String htmlData) {
		pWebView.loadDataWithBaseURL(Texts.decode("") + AdFiles.getBasePath() + StringResources.decode("") + adId + Texts.decode(""), htmlData,
				StringResources.decode(""), Texts.decode(""), null);
	}

	/**
	 * Does nothing when no timer view exists, for example when the config has no timer HTML.
	 */
	void setTimerHidden(boolean pDoGone) {
		Log.d(StringResources.decode(""), Texts.decode("") + pDoGone);
		int visibility = pDoGone ? View.GONE : View.VISIBLE;
		if (timerView != null)
			timerView.setVisibility(visibility);
	}

	/**
	 * A negative value on either side logs and returns false with nothing sent. Otherwise both
	 * numbers are placed into a script run in the timer page; for example, 30 and 25 are appended
	 * in that order. It returns true even when there is no timer view to run it.
	 */
	boolean sendDuration(int pMaxDuration, int pCurrentDuration) {
		if (pMaxDuration < 0 || pCurrentDuration < 0) {
			Logger.error("", Texts.decode("") + pMaxDuration + StringResources.decode("") + pCurrentDuration);
			return false;
		}
		String jsScript = new StringBuilder(Texts.decode("")).append(pMaxDuration).append(StringResources.decode(""))
				.append(pCurrentDuration).append(Texts.decode("")).toString();
		if (timerView != null)
			timerView.loadUrl(jsScript);
		return true;
	}

	/**
	 * Sends the remaining seconds to the timer page as a script URL; this does nothing without a
	 * timer view.
	 */
	void setRemainingTime(int pCurrentSecond) {
		if (timerView != null) {
			timerView.loadUrl(StringResources.decode("") + pCurrentSecond + Texts.decode(""));
		}
	}

	/**
	 * Sends the seconds left before skipping is allowed to the timer page in the same way; callers
	 * skip negative values.
	 */
	void setSkipTime(int pCurrentSecond) {
		if (timerView != null) {
			timerView.loadUrl(StringResources.decode("") + pCurrentSecond + Texts.decode(""));
		}
	}

	/**
	 * Starts saving the config's download URL into the file AdFiles assigns to this zone, then
	 * records a pending cache entry. The callback drops that entry when it is found. On success it
	 * stores the saved path and writes the config file; either way it notifies the listener with
	 * the original flags. Always returns false, since the outcome only arrives through the
	 * listener.
	 */
	public static boolean download(AdConfig config, String pZoneID, final AdListener listener, final boolean requestAd, final boolean show) {
		final String cacheKey = pZoneID;

		FileDownloader.DownloadCallback downloadCallback = new FileDownloader.DownloadCallback() {
			@Override
			public void onDownloaded(String savedFile) {
				// the download is finished, drop its pending entry
				AdConfig newConfig = adCache.get(cacheKey + TrackingTexts.decode("") + config.getId());
				if (newConfig != null)
					adCache.remove(cacheKey + KeyTexts.decode("") + config.getId());

				if (savedFile == null) {
					Logger.error("", TrackingTexts.decode(""));
					if (listener != null) {
						listener.onResult("", requestAd, show);
					}
				} else {
					config.setFilePath(savedFile);
					File f = AdFiles.getFile(cacheKey, config, "");
					AdFiles.save(f, config);
					if (listener != null) {
						listener.onResult("", requestAd, show);
					}
				}
			}
		};

		// An id of 0 means nothing is downloaded or cached, and the listener is never notified.
		if (config.getId() != 0) {
			File f = AdFiles.getFile(cacheKey, config, "");
			FileDownloader.getInstance().download(config.getDownloadUrl(), f.getParent(), f.getName(), downloadCallback);
			adCache.put(cacheKey + Texts.decode("") + config.getId(), config);
		}
		return false;
	}
}
