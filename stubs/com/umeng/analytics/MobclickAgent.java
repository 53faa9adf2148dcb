/*
 * Stand-in for Umeng's analytics SDK (MobclickAgent), an outside service that can't be had here.
 * Each call only logs itself under the tag "MobclickAgent".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onError(Context context) {
		Log.i(TAG, "onError " + context.getClass().getSimpleName());
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getSimpleName());
	}

	/**
	 * The context is ignored here, while Umeng's SDK records the event for its statistics.
	 */
	public static void onEvent(Context context, String event) {
		Log.i(TAG, "onEvent " + event);
	}
}
