/*
 * Checks that a peer who fails a ping while the multiplayer game holds the device service is gone
 * from the lobby when the lobby comes back. The peer arrives through a handshake and shows as the
 * first player button. waitFor polls because the button changes asynchronously.
 */
package de.lantator.reactmath;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The lobby on one phone with no Wi-Fi; the device service is handed a peer at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlayerselectTest {

	@Test
	public void aPlayerWhoLeftDuringTheGameIsGoneBackInTheLobby() throws Exception {
		DeviceManagerService service = Phone.startDeviceService("phone-a");
		ActivityController<playerselect> lobby = Robolectric.buildActivity(playerselect.class).setup();
		View button = lobby.get().findViewById(R.id.button_player1);
		DeviceProfile peer = new DeviceProfile();
		peer.setDeviceID("peer");
		peer.setIPAddress("127.0.0.1");
		peer.setUsername("Pia");
		service.onCommandHandshakeProfileReceived(peer, new DeviceTransmission());
		Phone.waitFor(() -> button.getVisibility() == View.VISIBLE, 5000);
		assertEquals(View.VISIBLE, button.getVisibility());

		// the game binds in the lobby's place, so it alone hears of the departure
		lobby.pause();
		Intent intent = new Intent(Phone.app(), GameMulti.class).putExtra("isActor", false);
		ActivityController<GameMulti> game = Robolectric.buildActivity(GameMulti.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// A failed ping at the peer's address is what reports the peer as gone.
		service.onCommandPingFailed("127.0.0.1");
		game.pause();
		// When the lobby resumes after the game pauses, it must show the departure it missed.
		lobby.resume();
		Phone.waitFor(() -> button.getVisibility() == View.GONE, 3000);
		assertEquals(View.GONE, button.getVisibility());
	}
}
