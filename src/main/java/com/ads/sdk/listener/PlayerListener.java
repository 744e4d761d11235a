/*
 * Receives a zone with its config and a cached flag, and whether the ad is showing.
 */
package com.ads.sdk.listener;

import com.ads.player.AdConfig;

/** The caller's: given to the VideoAdController constructor. */
public interface PlayerListener {
	void onLoaded(String zoneId, AdConfig config, boolean cached);

	void onShowing(boolean showing);
}
