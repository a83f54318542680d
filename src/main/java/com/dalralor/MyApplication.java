package com.dalralor;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no activity at hand.
 */
public class MyApplication extends Application {
	private static Context staticApplicationContext;

	@Override
	public void onCreate() {
		super.onCreate();
		staticApplicationContext = getApplicationContext();
	}

	/**
	 * Null until onCreate has run; before that no application context is stored.
	 */
	public static Context getStaticApplicationContext() {
		return staticApplicationContext;
	}
}
