/*
 * Receives a zone id and two boolean flags.
 */
package com.ads.player;

/** The caller's: hears that a download ended. */
public interface AdListener {
	void onResult(String zoneId, boolean requestAd, boolean show);
}
