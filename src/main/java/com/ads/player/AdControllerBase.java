/*
 * Declares what a concrete controller must provide: loading, pausing, dismissal, and the page
 * callbacks that AdWebView calls. It also gives subclasses shared helpers. These are URL tracking
 * that never blocks the caller, notifications that skip a null callback, error handling routed to
 * dismiss, and copying config settings onto a web view. The boolean flags are state that
 * subclasses set and read. callback and adId are static, so all controller instances share one
 * value and the latest assignment wins.
 */
package com.ads.player;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ads.sdk.listener.AdCallback;
import com.b.a.h.Logger;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/** What every ad controller keeps and shares; AdWebView reports its pages' events to it. */
public abstract class AdControllerBase {
	protected AdLauncher launcher;
	protected Handler handler;
	protected AdConfig config;
	/**
	 * All start false; only subclasses change them.
	 */
	protected boolean dismissed, closed, webLoaded, prepared, endTracked;
	protected static AdCallback callback;
	protected static String adId;

	public abstract void load(Context context, String adId, AdConfig config);

	public abstract void setCallback(AdCallback callback);

	public abstract void pause();

	public abstract void resume();

	public abstract void dismiss();

	public abstract boolean isEnabled();

	public abstract boolean isLoaded();

	public abstract boolean cleanUpFile();

	public abstract void onPageFinished(WebView view);

	public abstract void onPageError(WebView view, String failingUrl);

	public abstract void onWebViewClick(WebView view, boolean isExternalUrl);

	public abstract void onWebViewChanged(WebView view, boolean onErrorListener);

	public abstract void onCloseRequested(WebView view);

	public abstract void onMessage(WebView view, String msg);

	public abstract void hideWebView(WebView view);

	public abstract void showWebView(WebView view);

	/** Requests the URL once on a background thread; a failure is only logged. */
	protected void trackUrl(final String url) {
		// Each call starts a new thread, so the calling thread never waits on the network, and
		// many calls run at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					// getResponseCode is what sends the request and reads the status; the body is
					// never read.
					Logger.debug("AdControllerBase", url + " answered " + connection.getResponseCode());
				} catch (Exception e) {
					Logger.logException("AdControllerBase", e);
				} finally {
					// Runs after success and after failure alike, whenever a connection was
					// opened.
					if (connection != null)
						connection.disconnect();
				}
			}
		}).start();
	}

	/**
	 * These helpers take the callback as a parameter rather than reading the static field, and do
	 * nothing when it is null.
	 */
	protected void notifyLoaded(AdCallback callback, String adId) {
		if (callback != null)
			callback.onLoaded(adId);
	}

	protected void notifyClosed(AdCallback callback, String adId) {
		if (callback != null)
			callback.onClosed(adId);
	}

	protected void notifyFinished(AdCallback callback, String adId, String url) {
		if (callback != null)
			callback.onFinished(adId, url);
	}

	/**
	 * Any error ends the ad through the subclass's dismiss.
	 */
	protected void handleError() {
		dismiss();
	}

	/** Applies the config's boolean web view settings; nothing when there are none. */
	protected void setupWebView(JSONObject settings, WebView view, ViewGroup container) {
		if (settings == null)
			return;
		WebSettings webSettings = view.getSettings();
		// Each key falls back to the view's current value, so a setting the JSON leaves out stays
		// as it was. Keys other than these two are ignored.
		webSettings.setJavaScriptEnabled(settings.optBoolean("javaScriptEnabled", webSettings.getJavaScriptEnabled()));
		webSettings.setDomStorageEnabled(settings.optBoolean("domStorageEnabled", webSettings.getDomStorageEnabled()));
	}
}
