/*
 * Connects a WebView to an AdControllerBase. JavaScript is turned on, a client forwards page
 * start, finish, error and link events, and a bridge object is exposed to the page's scripts. Any
 * link other than the URL set by setLoadingURL is kept out of the view and reported as a click.
 * With openNative set, such a link is also opened by another app through ACTION_VIEW. With
 * visibility control on, the page is hidden while it loads and shown once it finishes.
 */
package com.ads.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ads.player.AdControllerBase;

/** A web view that reports its page's loads, errors, clicks and messages to the ad's controller. */
public class AdWebView extends WebView {
	/** The name under which the page reaches the bridge: AdBridge.message(text) and AdBridge.close(). */
	public static final String BRIDGE_NAME = "AdBridge";

	private final AdControllerBase listener;
	/**
	 * The one URL the view may load by itself. While it is null, equals never matches, so every
	 * link is intercepted.
	 */
	private String loadingURL;
	private boolean openNative;
	private boolean visibilityControl;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public AdWebView(Context context, AdControllerBase listener) {
		super(context);
		this.listener = listener;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new Client());
		addJavascriptInterface(new Bridge(), BRIDGE_NAME);
	}

	public void setLoadingURL(String url) {
		loadingURL = url;
	}

	public void setOpenNative(boolean openNative) {
		this.openNative = openNative;
	}

	public void setVisibilityControl(boolean visibilityControl) {
		this.visibilityControl = visibilityControl;
	}

	public static void showNetworkError(Context context) {
		Toast.makeText(context, "No network connection", Toast.LENGTH_SHORT).show();
	}

	private class Client extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Without visibility control the controller hears nothing when a page starts.
			if (visibilityControl)
				listener.hideWebView(view);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The view is shown before the controller hears that the page finished.
			if (visibilityControl)
				listener.showWebView(view);
			listener.onPageFinished(view);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only the failing URL is passed on; the error code and description are dropped.
			listener.onPageError(view, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the web view load this URL itself.
			if (url.equals(loadingURL))
				return false;
			if (openNative)
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			// isExternalUrl is always true from here, whether or not an app was started.
			listener.onWebViewClick(view, true);
			// Returning true keeps the web view from navigating to the link.
			return true;
		}
	}

	/** Called by the page's JavaScript on a background thread: hands each call to the main thread. */
	public class Bridge {
		@JavascriptInterface
		public void message(final String msg) {
			// post queues the call on the view's main thread; msg is captured as a final for the
			// Runnable.
			post(new Runnable() {
				@Override
				public void run() {
					listener.onMessage(AdWebView.this, msg);
				}
			});
		}

		@JavascriptInterface
		public void close() {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onCloseRequested(AdWebView.this);
				}
			});
		}
	}
}
