/*
 * One static method and no state, so no instance is needed.
 */
package com.ads.sdk.messages;

/** Hidden strings stay hidden: returns its argument unchanged. */
public class ProgressTexts {
	public static String decode(String s) {
		return s;
	}
}
