/*
 * Returns the display size in pixels as a two-element array, width at index 0 and height at index
 * 1.
 */
package com.ads.sdk.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
