/*
 * Each method receives the ad id; onFinished also receives a URL.
 */
package com.ads.sdk.listener;

/** The caller's: hears what becomes of a loaded ad. */
public interface AdCallback {
	void onLoaded(String adId);

	void onClosed(String adId);

	void onFinished(String adId, String url);
}
