/*
 * Wraps one JSONObject and reads fixed keys from it with the opt methods, so an absent or wrongly
 * typed key gives 0, false, null, an empty list or the default named in the call, never an
 * exception. The only write is setFilePath, and it puts into that same object, so getVideoPath and
 * toString show the new value at once. toString returns the whole JSON text, and AdFiles.save
 * stores that text beside the media.
 */
package com.ads.player;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The ad's description, kept as the JSON it is built from: each getter reads the key named after it. */
public class AdConfig {
	/**
	 * Kept by reference, not copied. A path set through setFilePath therefore also shows in the
	 * JSONObject the caller passed in.
	 */
	private final JSONObject json;

	public AdConfig(JSONObject json) {
		this.json = json;
	}

	/**
	 * Returns the string it is given, unchanged.
	 */
	public static String decode(String s) {
		return s;
	}

	/**
	 * Builds a new list on each call from the array under key. An absent key, or a value that is
	 * not an array, gives an empty list and never null. An element that is not a string is added
	 * as its optString text.
	 */
	private ArrayList<String> urls(String key) {
		ArrayList<String> list = new ArrayList<String>();
		JSONArray array = json.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	public int getId() {
		return json.optInt("id");
	}

	public int getAdType() {
		return json.optInt("adType");
	}

	public int getWidth() {
		return json.optInt("width");
	}

	public int getHeight() {
		return json.optInt("height");
	}

	public int getMaxDuration() {
		return json.optInt("maxDuration");
	}

	public int getSkipAllowTime() {
		return json.optInt("skipAllowTime");
	}

	/**
	 * Defaults to -1 rather than 0 when the key is absent, so a caller can tell "not set" apart
	 * from an explicit 0.
	 */
	public int getEndTrackingPercent() {
		return json.optInt("endTrackingPercent", -1);
	}

	public float getBackgroundAlpha() {
		// An absent key gives 1, fully opaque; the double is then narrowed to float.
		return (float) json.optDouble("backgroundAlpha", 1);
	}

	public boolean isEnabled() {
		return json.optBoolean("enabled");
	}

	public boolean isVideoAd() {
		return json.optBoolean("videoAd");
	}

	public boolean isVideoCentered() {
		return json.optBoolean("videoCentered");
	}

	public boolean isOpenNative() {
		return json.optBoolean("openNative");
	}

	public String getDownloadUrl() {
		// The null fallback makes an absent key return null rather than an empty string; every
		// String getter here follows the same rule.
		return json.optString("downloadUrl", null);
	}

	public String getClickUrl() {
		return json.optString("clickUrl", null);
	}

	public String getVideoPath() {
		return json.optString("videoPath", null);
	}

	/**
	 * Writes under "videoPath", the key getVideoPath reads. JSONException is checked, so it is
	 * rethrown as an unchecked exception and callers need no try block.
	 */
	public void setFilePath(String path) {
		try {
			json.put("videoPath", path);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getTimerHtml() {
		return json.optString("timerHtml", null);
	}

	public String getEndCardHtml() {
		return json.optString("endCardHtml", null);
	}

	public String getMainHtml() {
		return json.optString("mainHtml", null);
	}

	public String getOverlayHtml() {
		return json.optString("overlayHtml", null);
	}

	public String getSkipHtml() {
		return json.optString("skipHtml", null);
	}

	public JSONObject getWebViewSettings() {
		// Returns null when the key is absent, and setupWebView then leaves the view untouched.
		return json.optJSONObject("webViewSettings");
	}

	/**
	 * Like every list getter, this returns a fresh list from urls, so changing the list never
	 * changes the config.
	 */
	public ArrayList<String> getLoadTrackingUrls() {
		return urls("loadTrackingUrls");
	}

	public ArrayList<String> getStartTrackingUrls() {
		return urls("startTrackingUrls");
	}

	public ArrayList<String> getFirstQuartileUrls() {
		return urls("firstQuartileUrls");
	}

	public ArrayList<String> getMidpointUrls() {
		return urls("midpointUrls");
	}

	public ArrayList<String> getThirdQuartileUrls() {
		return urls("thirdQuartileUrls");
	}

	public ArrayList<String> getCompletionTrackingUrls() {
		return urls("completionTrackingUrls");
	}

	public ArrayList<String> getFinishTrackingUrls() {
		return urls("finishTrackingUrls");
	}

	public ArrayList<String> getPauseTrackingUrls() {
		return urls("pauseTrackingUrls");
	}

	public ArrayList<String> getResumeTrackingUrls() {
		return urls("resumeTrackingUrls");
	}

	public ArrayList<String> getMuteTrackingUrls() {
		return urls("muteTrackingUrls");
	}

	public ArrayList<String> getUnmuteTrackingUrls() {
		return urls("unmuteTrackingUrls");
	}

	public ArrayList<String> getReplayTrackingUrls() {
		return urls("replayTrackingUrls");
	}

	public ArrayList<String> getSkipTrackingUrls() {
		return urls("skipTrackingUrls");
	}

	public ArrayList<String> getPortraitTrackingUrls() {
		return urls("portraitTrackingUrls");
	}

	public ArrayList<String> getLandscapeTrackingUrls() {
		return urls("landscapeTrackingUrls");
	}

	public ArrayList<String> getClickTrackingUrls() {
		return urls("clickTrackingUrls");
	}

	public ArrayList<String> getExternalClickUrls() {
		return urls("externalClickUrls");
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
