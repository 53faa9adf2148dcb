/*
 * Stand-in for Umeng's feedback SDK (UMFeedbackService), an outside service that can't be had
 * here. Each call only logs itself under the tag "UMFeedbackService".
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
	private static final String TAG = "UMFeedbackService";

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		Log.i(TAG, "enableNewReplyNotification " + type);
	}

	public static void setGoBackButtonVisible() {
		Log.i(TAG, "setGoBackButtonVisible");
	}

	/**
	 * No screen opens here, while Umeng's SDK starts its feedback activity.
	 */
	public static void openUmengFeedbackSDK(Context context) {
		Log.i(TAG, "openUmengFeedbackSDK " + context.getClass().getSimpleName());
	}
}
