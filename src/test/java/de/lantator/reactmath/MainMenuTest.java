package de.lantator.reactmath;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private static MultiSingleSelect startMenu() {
		return Robolectric.buildActivity(MultiSingleSelect.class).setup().get();
	}

	private static String nextActivity(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void singleOpensGame() {
		MultiSingleSelect menu = startMenu();
		menu.findViewById(R.id.single_button).performClick();
		assertEquals(Game.class.getName(), nextActivity(menu));
	}

	@Test
	public void multiOpensSigninWithoutUserIdAndPlayerselectWithOne() {
		MultiSingleSelect menu = startMenu();
		menu.findViewById(R.id.multi_button).performClick();
		assertEquals(SigninActivity.class.getName(), nextActivity(menu));

		RuntimeEnvironment.getApplication().getSharedPreferences("de.lantator.react_preferences", Context.MODE_PRIVATE)
				.edit().putLong("react_game_userid", 7).commit();
		menu.findViewById(R.id.multi_button).performClick();
		assertEquals(playerselect.class.getName(), nextActivity(menu));
	}

	@Test
	public void signinResultOkOpensPlayerselect() {
		MultiSingleSelect menu = startMenu();
		menu.findViewById(R.id.multi_button).performClick();
		Intent signin = shadowOf(menu).getNextStartedActivityForResult().intent;
		shadowOf(menu).receiveResult(signin, Activity.RESULT_OK, null);
		assertEquals(playerselect.class.getName(), nextActivity(menu));
	}
}
