/*
 * Shows the about screen from its layout, after passing the activity to the analytics agent's
 * onError.
 */
package com.velrenor.viewphoto;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

/**
 * 关于
 */
public class AboutMe extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.aboutme);
	}
}
