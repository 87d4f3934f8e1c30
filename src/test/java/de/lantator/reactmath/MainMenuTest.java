/*
 * Checks where the main menu leads. Single opens the game, and Multi opens sign-in until a user id
 * is saved and the lobby after that. A successful sign-in result also opens the lobby, and the
 * manifest must register one receiver each for screen on and screen off.
 */
package de.lantator.reactmath;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private static MultiSingleSelect startMenu() {
		return Robolectric.buildActivity(MultiSingleSelect.class).setup().get();
	}

	private static String nextActivity(Activity activity) {
		// Robolectric removes the intent it returns, so each call sees the next start.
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

		// The id is saved after the menu was created, so the second click shows that it is read at
		// click time.
		RuntimeEnvironment.getApplication().getSharedPreferences("de.lantator.react_preferences", Context.MODE_PRIVATE)
				.edit().putLong("react_game_userid", 7).commit();
		menu.findViewById(R.id.multi_button).performClick();
		assertEquals(playerselect.class.getName(), nextActivity(menu));
	}

	@Test
	public void signinResultOkOpensPlayerselect() {
		MultiSingleSelect menu = startMenu();
		menu.findViewById(R.id.multi_button).performClick();
		// Sign-in is started for a result, and handing RESULT_OK back makes the menu start the
		// lobby.
		Intent signin = shadowOf(menu).getNextStartedActivityForResult().intent;
		shadowOf(menu).receiveResult(signin, Activity.RESULT_OK, null);
		assertEquals(playerselect.class.getName(), nextActivity(menu));
	}

	@Test
	public void screenReceiverIsRegistered() {
		for (String action : new String[] { Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF }) {
			List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
					.queryBroadcastReceivers(new Intent(action), 0);
			assertEquals(1, receivers.size());
			assertEquals(MultiplayerNotify.class.getName(), receivers.get(0).activityInfo.name);
		}
	}
}
