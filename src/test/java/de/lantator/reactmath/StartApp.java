package de.lantator.reactmath;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone does: the manifest's launcher activity, with the phone's ANDROID_ID
 * set, then saves its screen as a PNG under target/ and prints the path. Run it with
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "start-phone");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Phone.app().getPackageName());
		ResolveInfo launcher = Phone.app().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(Phone.app(), launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Screen saved: " + Phone.screenshot(activity, "start"));
	}
}
