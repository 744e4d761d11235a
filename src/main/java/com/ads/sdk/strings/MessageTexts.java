/*
 * One static method and no state, so no instance is needed.
 */
package com.ads.sdk.strings;

/** Hidden strings stay hidden: returns its argument unchanged. */
public class MessageTexts {
	public static String decode(String s) {
		return s;
	}
}
