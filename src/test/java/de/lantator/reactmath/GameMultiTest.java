/*
 * Plays a multiplayer game on one simulated phone that is not the actor. It feeds the activity
 * round messages "R;round;task;answers;right" and choice messages "C;round;index;milliseconds" as
 * extras from the local profile and from one peer, then reads the task, score and start-screen
 * views. Setup starts the device service, builds the activity and idles the looper, and only then
 * registers the peer as bound and accepted, so the peer takes part in the rounds.
 */
package de.lantator.reactmath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One phone with no Wi-Fi, fed the extras that it and a second phone send during a game. */
@RunWith(RobolectricTestRunner.class)
public class GameMultiTest {

	private GameMulti game;
	/**
	 * Carries the same hashed id that the device service was started with, so its extras are the
	 * local player's.
	 */
	private DeviceProfile me;
	private DeviceProfile other;

	@Before
	public void startAsPlayerselectDoes() {
		Phone.startDeviceService("phone-a");
		Intent intent = new Intent(Phone.app(), GameMulti.class).putExtra("isActor", false);
		game = Robolectric.buildActivity(GameMulti.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		me = new DeviceProfile();
		me.setDeviceID(DeviceManagerService.md5Hash("phone-a"));
		other = new DeviceProfile();
		other.setDeviceID(DeviceManagerService.md5Hash("phone-b"));
		other.setUsername("Bea");
		other.setBoundForInteraction(true);
		other.setAcceptedForInteraction(true);
		game.onDeviceRequest(other, new DeviceTransmission(), false);
	}

	/**
	 * For n = 1, answers "2;3;4" and right 0, this sends "R;1;1+1;2;3;4;0", which is shown as the
	 * task "1+1".
	 */
	private void round(int n, String answers, int right) {
		game.onExtraReceived(other, String.format("R;%d;%d+1;%s;%d", n, n, answers, right));
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	@Test
	public void theFastestRightChoiceScoresAndTenRoundsMakeAWinner() {
		round(1, "2;3;4", 0);
		assertEquals("1+1", text(R.id.game_task));
		game.onExtraReceived(me, "C;1;0;800");
		// Both players pick the right index 0, and the peer's 500 ms beats the local 800 ms. The
		// peer's later choice of index 1 at 100 ms does not take the point back.
		game.onExtraReceived(other, "C;1;0;500");
		game.onExtraReceived(other, "C;1;1;100");
		assertEquals("Note3: 0\nBea: 1\n", text(R.id.game_score));

		// a choice that arrives before its round still counts
		game.onExtraReceived(other, "C;2;2;300");
		round(2, "1;2;3", 1);
		game.onExtraReceived(me, "C;2;1;900");
		assertEquals("Note3: 1\nBea: 1\n", text(R.id.game_score));

		// Rounds 3 to 10 are right for both players and the peer is faster each time, so the peer
		// ends with 1 + 8 = 9 and the tenth round ends the game.
		for (int n = 3; n <= 10; n++) {
			round(n, "7;8;9", 2);
			game.onExtraReceived(me, String.format("C;%d;2;400", n));
			game.onExtraReceived(other, String.format("C;%d;2;300", n));
		}
		assertEquals("Note3: 1\nBea: 9\n", text(R.id.game_score));
		assertEquals("Winner: Bea", text(R.id.game_start));
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_startscreen).getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
	}

	@Test
	public void aDepartedPlayerNoLongerHoldsARoundUp() {
		round(1, "2;3;4", 0);
		game.onExtraReceived(me, "C;1;0;800");
		// With only the local choice in, the round is still open and no score shows. The peer's
		// departure closes the round and gives the local player the point.
		assertEquals("", text(R.id.game_score));
		game.onDeviceDeparted(other);
		assertEquals("Note3: 1\n", text(R.id.game_score));
		assertFalse(game.isFinishing());
	}
}
