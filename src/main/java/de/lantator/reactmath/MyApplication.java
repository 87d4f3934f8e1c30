package de.lantator.reactmath;

import android.app.Application;

/**
 * Keeps whether an activity of the app is in front; the activities report their resume and pause,
 * and the device service reads it to choose its ping interval and feedback.
 */
public class MyApplication extends Application {

	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
