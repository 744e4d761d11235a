/*
 * An activity with no layout of its own. launch parks the controller in a static field and starts
 * the activity, and each lifecycle callback forwards to that controller, which builds the screen
 * in attach. launch must therefore run first, because onCreate dereferences the field.
 */
package com.ads.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/** The activity Android starts to show an ad; the controller builds its screen. */
public class AdLauncher extends Activity {
	/**
	 * One controller for the whole process; a later launch replaces it.
	 */
	private static VideoAdController controller;

	public static void launch(Context context, VideoAdController adController, AdConfig config) {
		controller = adController;
		Intent intent = new Intent(context, AdLauncher.class);
		// A context that is not an activity has no task to start into, so Android requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller.attach(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		controller.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.resume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the new orientation is passed on.
		controller.onOrientationChanged(newConfig.orientation);
	}

	public void closeAd() {
		finish();
	}
}
