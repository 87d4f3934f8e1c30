/*
 * Runs sign-in and the game-over ranking against the ranking server, which is started once for the
 * class, and reads its ranking list directly to see what the app sent. A named sign-in on a mobile
 * connection must finish with RESULT_OK, save the id and name, and lead the menu to the lobby. A
 * blank name sends nothing, and with no connection a failure message shows and no id is saved. A
 * game over sends the best score and lists it on the game screen.
 */
package de.lantator.reactmath;

import static de.lantator.reactmath.Phone.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in and ranking against the ranking server's stand-in, reached by the app's own URLs. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {

	@BeforeClass
	public static void rankServer() throws Exception {
		// Does nothing when something already answers on port 80.
		Phone.startRankServer();
	}

	static String ranking() throws Exception {
		try (InputStream in = new URL("http://www.devstudio.example/apps/reactM/rankphp/read.php").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static SigninActivity openSignin(MultiSingleSelect menu) {
		menu.findViewById(R.id.multi_button).performClick();
		return follow(menu, SigninActivity.class).get();
	}

	@Test
	public void signinFromTheMenuStoresTheIdAndOpensPlayerselect() throws Exception {
		Phone.setMobile(true);
		final MultiSingleSelect menu = Robolectric.buildActivity(MultiSingleSelect.class).setup().get();
		final SigninActivity signin = openSignin(menu);
		((EditText) signin.findViewById(R.id.signin_name)).setText("Ada");
		signin.findViewById(R.id.signin_button).performClick();
		// The reply comes asynchronously, so the main looper is run until the activity finishes or
		// 10 s pass.
		Phone.waitFor(signin::isFinishing, 10000);

		assertTrue(signin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
		long id = GameTest.saved().getLong("react_game_userid", -1);
		assertTrue(id > 0);
		assertEquals("Ada", GameTest.saved().getString("react_game_username", ""));
		assertTrue(ranking().contains("\"name\":\"Ada\""));

		// Hands the sign-in result back to the menu, which then starts the lobby.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(playerselect.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEmptyNameSendsNothing() throws Exception {
		Phone.setMobile(true);
		String before = ranking();
		SigninActivity signin = openSignin(Robolectric.buildActivity(MultiSingleSelect.class).setup().get());
		((EditText) signin.findViewById(R.id.signin_name)).setText("  ");
		signin.findViewById(R.id.signin_button).performClick();
		// The pause gives any request time to land, and waitFor with 0 ms idles the looper once so
		// that a posted toast shows.
		Thread.sleep(500);
		Phone.waitFor(() -> false, 0);
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		assertEquals(before, ranking());
		assertTrue(!signin.isFinishing());
	}

	@Test
	public void aMissingReplyShowsAMessageAndStays() throws Exception {
		// With the mobile network down and Wi-Fi off, no reply arrives.
		Phone.setMobile(false);
		SigninActivity signin = openSignin(Robolectric.buildActivity(MultiSingleSelect.class).setup().get());
		((EditText) signin.findViewById(R.id.signin_name)).setText("Bob");
		signin.findViewById(R.id.signin_button).performClick();
		Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("Sign-in failed, please try again", ShadowToast.getTextOfLatestToast());
		assertTrue(!signin.isFinishing());
		assertEquals(-1, GameTest.saved().getLong("react_game_userid", -1));
	}

	@Test
	public void aGameOverSendsTheBestScoreAndShowsTheRanking() throws Exception {
		Phone.setMobile(true);
		GameTest.saved().edit().putString("react_game_username", "Cleo").commit();
		final Game game = GameTest.startGame().get();
		// Eleven right answers reach 12 points at level 2, as in GameTest, and the wrong answer
		// that follows ends the game.
		for (int i = 0; i < 11; i++)
			GameTest.answer(game, true);
		GameTest.answer(game, false);
		Phone.waitFor(() -> GameTest.text(game, R.id.game_ranking).contains("Cleo"), 10000);

		assertTrue(ranking().contains("{\"name\":\"Cleo\",\"points\":12,\"level\":2}"));
		String shown = ((TextView) game.findViewById(R.id.game_ranking)).getText().toString();
		// (?s) lets .* span lines, so the entry may sit anywhere in the list as a rank, the name
		// and the score.
		assertTrue(shown, shown.matches("(?s).*\\d+\\. Cleo 12\n.*"));
	}
}
