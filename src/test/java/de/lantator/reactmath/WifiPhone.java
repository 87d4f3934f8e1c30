/*
 * Plays one side of a two-phone multiplayer game under Robolectric, set up by the system
 * properties phone.name, phone.other, phone.first and phone.right. After checking the host's
 * network, it stores a signed-in user, starts the device service, and goes from the multiplayer
 * menu into the lobby. There it turns Wi-Fi on, waits for the other phone's player and selects it,
 * then taps Start. It then runs the game activity from the lobby's intent, answering each round
 * until a winner shows, and finally hands the game's result back to the lobby. The first phone
 * acts at once, while the second waits for the first phone's selection and for a "GO" label, so
 * the two phones take turns.
 */
package de.lantator.reactmath;

import static de.lantator.reactmath.Phone.touch;
import static de.lantator.reactmath.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * One of the two phones of stubs/twophones/run.sh, run in its own network namespace: a signed-in
 * player opens the lobby, selects the other phone's player, taps Start and plays the game. Not
 * run by the test suite itself (TwoPhonesTest starts the script).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiPhone {

	/**
	 * Null when the property is not set; the name is stored as the signed-in user and used in the
	 * device service and screenshot names.
	 */
	private final String name = System.getProperty("phone.name");
	/**
	 * Name of the other phone's player; the lobby's first player button must show it both before
	 * and after the game.
	 */
	private final String other = System.getProperty("phone.other");

	/** Wi-Fi may only be reported inside the run's namespace: no IPv4 address but 10.77.0.x. */
	private static void assertInTestNamespace() throws Exception {
		int addresses = 0;
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nif.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					assertTrue(address.getHostAddress(), address.getHostAddress().startsWith("10.77.0."));
					addresses++;
				}
			}
		}
		// Exactly one such address is required, so a host with its usual network, or with none,
		// fails before any Wi-Fi state is reported.
		assertEquals(1, addresses);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The answer button that holds the task's value. */
	private static View rightAnswer(Activity game, boolean right) {
		// Splits at each boundary between a digit and a non-digit, e.g. "12*3" gives ["12", "*",
		// "3"].
		String[] task = text(game, R.id.game_task).split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
		int a = Integer.parseInt(task[0]), b = Integer.parseInt(task[2]);
		// Any operator other than "+" or "-" is treated as multiplication.
		int value = task[1].equals("+") ? a + b : task[1].equals("-") ? a - b : a * b;
		for (int id : GameTest.ANSWERS) {
			// With right true this picks the first button showing the value, and with right false
			// the first button that does not show it.
			if ((((AnimatedImageButton) game.findViewById(id)).getText().equals(Integer.toString(value))) == right)
				return game.findViewById(id);
		}
		// Reached when no button fits, e.g. right is true and no button shows the computed value.
		throw new AssertionError("no answer for " + text(game, R.id.game_task));
	}

	@Test
	public void playsAGameWithTheOtherPhone() throws Exception {
		assertInTestNamespace();
		// Boolean.getBoolean is true only for a system property equal to "true", ignoring case; a
		// missing property gives false.
		final boolean first = Boolean.getBoolean("phone.first");
		boolean right = Boolean.getBoolean("phone.right");
		// The first phone is stored as user 1 and the other as user 2, written before any activity
		// is built so the menu finds a signed-in player.
		GameTest.saved().edit().putLong("react_game_userid", first ? 1 : 2).putString("react_game_username", name).commit();
		Phone.startDeviceService("phone-" + name);

		MultiSingleSelect menu = Robolectric.buildActivity(MultiSingleSelect.class).setup().get();
		menu.findViewById(R.id.multi_button).performClick();
		ActivityController<playerselect> lobbyController = Phone.follow(menu, playerselect.class);
		final playerselect lobby = lobbyController.get();
		// Empties the queue of started activities, so the later read of this queue sees only the
		// game's intent.
		while (shadowOf(lobby).getNextStartedActivityForResult() != null)
			;
		// The condition never holds, so this only lets the full 500 ms pass.
		waitFor(() -> false, 500);

		// the phone's system reports the Wi-Fi connection
		Phone.setWifi(true);
		waitFor(() -> text(lobby, R.id.tv_connection).startsWith("Connected"), 5000);
		assertTrue(text(lobby, R.id.tv_connection).startsWith("Connected to "));

		final Button player = (Button) lobby.findViewById(R.id.button_player1);
		waitFor(() -> player.getVisibility() == View.VISIBLE, 60000);
		assertEquals(other, player.getText().toString());
		// one after the other, as two players do: Ada selects Bea, Bea then selects Ada back
		waitFor(() -> false, 1000);
		if (!first) {
			// The second phone waits until its lobby shows the first phone's selection, then
			// selects back.
			waitFor(() -> text(lobby, R.id.tv_player1).equals("SelectToPlay"), 60000);
			waitFor(() -> false, 500);
		}
		player.performClick();

		final Button start = (Button) lobby.findViewById(R.id.button_start);
		waitFor(() -> start.getVisibility() == View.VISIBLE, 60000);
		assertEquals(View.VISIBLE, start.getVisibility());
		if (!first)
			waitFor(() -> start.getText().toString().equals("GO"), 60000);
		start.performClick();

		// Peeking leaves the intent queued, so the next line can take it.
		waitFor(() -> shadowOf(lobby).peekNextStartedActivityForResult() != null, 60000);
		Intent intent = shadowOf(lobby).getNextStartedActivityForResult().intent;
		assertEquals(GameMulti.class.getName(), intent.getComponent().getClassName());
		// the last to tap Start is the actor
		assertEquals(!first, intent.getBooleanExtra("isActor", first));
		// Pauses the lobby as the platform would when the game covers it.
		lobbyController.pause();
		ActivityController<GameMulti> gameController = Robolectric.buildActivity(GameMulti.class, intent).setup();
		final GameMulti game = gameController.get();

		// Holds the last round label answered, so each round gets a single tap, made only once the
		// start screen is gone.
		String tapped = "";
		// Bounds the game at 180 s; the loop also stops early once a winner is shown.
		long end = System.currentTimeMillis() + 180000;
		while (!game.isFinishing() && System.currentTimeMillis() < end) {
			waitFor(() -> true, 0);
			String round = text(game, R.id.game_level);
			if (!round.equals(tapped) && game.findViewById(R.id.game_startscreen).getVisibility() == View.GONE) {
				touch(rightAnswer(game, right));
				tapped = round;
			}
			if (text(game, R.id.game_start).startsWith("Winner"))
				break;
			Thread.sleep(50);
		}
		// Both phones expect the same result: the game reaches round 10 and the named player wins
		// with 10 points.
		assertEquals("Round 10/10", text(game, R.id.game_level));
		assertEquals("Winner: Ada", text(game, R.id.game_start));
		assertTrue(text(game, R.id.game_score).contains("Ada: 10"));
		System.out.println("Screen saved: " + Phone.screenshot(game, "gamemulti-" + name));

		waitFor(game::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		gameController.pause().stop().destroy();
		// Returns the game's OK result to the lobby, which should then hide Start and still list
		// the other player.
		shadowOf(lobby).receiveResult(intent, Activity.RESULT_OK, null);
		lobbyController.resume();
		waitFor(() -> false, 1000);
		assertEquals(View.GONE, start.getVisibility());
		assertEquals(other, player.getText().toString());
		assertFalse(lobby.isFinishing());
	}
}
