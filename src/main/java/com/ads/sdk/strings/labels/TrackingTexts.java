/*
 * A single static method; the class holds no state at all.
 */
package com.ads.sdk.strings.labels;

/** Hidden strings stay hidden: returns its argument unchanged. */
public class TrackingTexts {
	public static String decode(String s) {
		return s;
	}
}
