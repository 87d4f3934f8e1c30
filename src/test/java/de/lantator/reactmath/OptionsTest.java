/*
 * Opens the options screen the way a player does, from the menu through the game's options button,
 * with a best score of 42 saved first. It checks that the screen shows that score and that each
 * toggle swaps its button image and is saved when the screen pauses. It also checks that both
 * share actions put the score into their intents and that the info screen's links start view
 * intents.
 */
package de.lantator.reactmath;

import static de.lantator.reactmath.Phone.follow;
import static de.lantator.reactmath.Phone.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	private ActivityController<OptionsActivity> options;

	/** Menu, Single, then the game's options button, as a player reaches the options. */
	@Before
	public void openOptions() {
		// Saved before the menu opens, so the game and the options screen read 42 when they start.
		Phone.app().getSharedPreferences("de.lantator.react_preferences", Context.MODE_PRIVATE).edit()
				.putInt("react_game_bestscore", 42).commit();
		MultiSingleSelect menu = Robolectric.buildActivity(MultiSingleSelect.class).setup().get();
		menu.findViewById(R.id.single_button).performClick();
		Game game = follow(menu, Game.class).get();
		game.findViewById(R.id.game_options).performClick();
		options = follow(game, OptionsActivity.class);
	}

	/**
	 * Answers the drawable resource that a view's background was made from, which tells which
	 * toggle image is showing.
	 */
	private int background(int id) {
		return shadowOf(options.get().findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void bestScoreShows() {
		assertEquals("42", ((TextView) options.get().findViewById(R.id.options_bestscore)).getText().toString());
	}

	@Test
	public void togglesChangeTheirButtonAndAreSavedOnPause() {
		// With nothing saved, the defaults are normal mode, sound on and vibration off.
		assertEquals(R.drawable.normalmodebutton, background(R.id.options_mode));
		assertEquals(R.drawable.soundonbutton, background(R.id.options_soundonoff));
		assertEquals(R.drawable.vibraoffbutton, background(R.id.options_vibraonoff));

		touch(options.get().findViewById(R.id.options_mode));
		touch(options.get().findViewById(R.id.options_soundonoff));
		touch(options.get().findViewById(R.id.options_vibraonoff));
		assertEquals(R.drawable.endlessmodebutton, background(R.id.options_mode));
		assertEquals(R.drawable.soundoffbutton, background(R.id.options_soundonoff));
		assertEquals(R.drawable.vibraonbutton, background(R.id.options_vibraonoff));

		// After pause, the saved values match the toggled state: mode 1, sound false and vibration
		// true.
		options.pause();
		SharedPreferences saved = Phone.app().getSharedPreferences("de.lantator.react_preferences", Context.MODE_PRIVATE);
		assertEquals(1, saved.getInt("react_game_mode", 0));
		assertEquals(false, saved.getBoolean("react_prefs_sound", true));
		assertEquals(true, saved.getBoolean("react_prefs_vibration", false));

		// A second touch turns the mode back, so each toggle flips its state rather than setting
		// it.
		touch(options.get().findViewById(R.id.options_mode));
		assertEquals(R.drawable.normalmodebutton, background(R.id.options_mode));
	}

	@Test
	public void sharesCarryTheBestScore() {
		// The text share is a send intent and the web share a view intent, and both must carry the
		// saved 42 points.
		touch(options.get().findViewById(R.id.options_share_twitter));
		Intent twitter = shadowOf(options.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, twitter.getAction());
		assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).contains("42 points"));

		touch(options.get().findViewById(R.id.options_share_facebook));
		Intent facebook = shadowOf(options.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertTrue(facebook.getData().toString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
		assertTrue(facebook.getData().toString().contains("42 points"));
	}

	@Test
	public void infoLinksOpenTheirPages() {
		// The info button opens ImpressActivity, whose three buttons each start a view of a fixed
		// page.
		touch(options.get().findViewById(R.id.options_infobutton));
		Activity info = follow(options.get(), ImpressActivity.class).get();

		touch(info.findViewById(R.id.impress_weblink));
		assertEquals("http://www.devstudio.example", shadowOf(info).getNextStartedActivity().getData().toString());
		touch(info.findViewById(R.id.options_rate));
		assertEquals("market://details?id=de.lantator.reactmath", shadowOf(info).getNextStartedActivity().getData().toString());
		touch(info.findViewById(R.id.impress_moreapps));
		Intent more = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertTrue(more.getData().toString().startsWith("https://play.google.com/store/search?q=pub:"));
	}
}
