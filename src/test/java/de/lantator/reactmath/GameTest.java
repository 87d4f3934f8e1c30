/*
 * Tests the single-player game as a player reaches it, from the menu's Single button through a tap
 * on the start screen. Saved preferences are seeded beforehand, and the live score, level and
 * right-answer index are read from MySharedPreferences' static fields. The tests cover scoring and
 * level-up, the best and last scores saved at game over, endless mode, a pause and resume
 * mid-game, and the round maker's tasks and answers, checked by parsing them.
 */
package de.lantator.reactmath;

import static de.lantator.reactmath.Phone.follow;
import static de.lantator.reactmath.Phone.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * Ordered so that a round's right-answer index selects its button.
	 */
	static final int[] ANSWERS = { R.id.game_answer1, R.id.game_answer2, R.id.game_answer3 };

	static SharedPreferences saved() {
		return Phone.app().getSharedPreferences("de.lantator.react_preferences", Context.MODE_PRIVATE);
	}

	/** Menu, Single, and a tap on the start screen. */
	static ActivityController<Game> startGame() {
		MultiSingleSelect menu = Robolectric.buildActivity(MultiSingleSelect.class).setup().get();
		menu.findViewById(R.id.single_button).performClick();
		ActivityController<Game> game = follow(menu, Game.class);
		game.get().findViewById(R.id.game_startscreen).performClick();
		return game;
	}

	static void answer(Game game, boolean right) {
		int index = MySharedPreferences.nGameStatus;
		// A wrong tap takes the next button round the ring: with index 2 it taps (2 + 1) % 3 = 0,
		// which is wrong because each round has exactly one right answer.
		touch(game.findViewById(ANSWERS[right ? index : (index + 1) % 3]));
	}

	static String text(Game game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	@Test
	public void rightAnswersScoreAndRaiseTheLevelAndAWrongOneEndsTheGame() {
		// A prior last score of 3 lets the game-over check confirm that it moves to the second
		// slot.
		saved().edit().putInt("react_game_lastscore1", 3).putInt("react_game_bestlevel", 1).commit();
		Game game = startGame().get();
		assertEquals("5+7", text(game, R.id.game_task));

		for (int i = 0; i < 9; i++)
			answer(game, true);
		assertEquals(9, MySharedPreferences.nScore);
		assertEquals(1, MySharedPreferences.nLevel);
		// The tenth right answer raises the level, and the tenth and eleventh answers together add
		// 3, taking the score from 9 to 12.
		answer(game, true);
		assertEquals(2, MySharedPreferences.nLevel);
		assertEquals("Level 2", text(game, R.id.game_level));
		answer(game, true);
		assertEquals(12, MySharedPreferences.nScore);

		// In normal mode, a wrong answer ends the game. It saves the best score and level, shifts
		// the last scores, and resets the saved running score and level.
		answer(game, false);
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_startscreen).getVisibility());
		assertTrue(text(game, R.id.game_start).contains("12 points"));
		assertEquals(12, saved().getInt("react_game_bestscore", 0));
		assertEquals(2, saved().getInt("react_game_bestlevel", 0));
		assertEquals(12, saved().getInt("react_game_lastscore1", 0));
		assertEquals(3, saved().getInt("react_game_lastscore2", 0));
		assertEquals(0, saved().getInt("react_game_score", -1));
		assertEquals(1, saved().getInt("react_game_level", 0));

		// a lower score later leaves the best score and enters the last scores first
		game.findViewById(R.id.game_startscreen).performClick();
		answer(game, true);
		answer(game, false);
		assertEquals(12, saved().getInt("react_game_bestscore", 0));
		assertEquals(1, saved().getInt("react_game_lastscore1", 0));
		assertEquals(12, saved().getInt("react_game_lastscore2", 0));
	}

	@Test
	public void endlessModeGoesOnAfterAWrongAnswer() {
		// Mode 1, which the options' mode toggle saves for endless mode, keeps the start screen
		// hidden and leaves the score unchanged after a wrong answer.
		saved().edit().putInt("react_game_mode", 1).commit();
		Game game = startGame().get();
		answer(game, true);
		answer(game, false);
		assertEquals(View.GONE, game.findViewById(R.id.game_startscreen).getVisibility());
		assertEquals(1, MySharedPreferences.nScore);
		answer(game, true);
		assertEquals(2, MySharedPreferences.nScore);
	}

	@Test
	public void aRoundSurvivesPauseAndResume() {
		ActivityController<Game> controller = startGame();
		Game game = controller.get();
		answer(game, true);
		String task = text(game, R.id.game_task);
		int right = MySharedPreferences.nGameStatus;
		controller.pause().stop();

		// Clearing these in-memory fields shows that resume restores the task and score from
		// stored state rather than from the fields.
		MySharedPreferences.sGameStatusD = "";
		MySharedPreferences.nScore = 0;
		controller.restart().resume();
		assertEquals(task, text(game, R.id.game_task));
		assertEquals(1, MySharedPreferences.nScore);
		assertEquals(right, MySharedPreferences.nGameStatus);
	}

	@Test
	public void theRoundMakerGivesExactlyOneRightAnswerForEachOperator() {
		Pattern formula = Pattern.compile("(\\d+)([+x-])(\\d+)");
		// A fixed seed makes the 600 rounds the same on every run.
		Random random = new Random(1);
		Set<String> operators = new HashSet<String>();
		for (int level = 1; level <= 12; level++) {
			for (int i = 0; i < 50; i++) {
				Game.Round round = new Game.Round(level, random);
				Matcher m = formula.matcher(round.task);
				// The task must be two unsigned numbers around one operator, so a subtraction
				// never shows a negative operand.
				assertTrue(round.task, m.matches());
				int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3));
				String op = m.group(2);
				// Below level 2 only sums appear, and below level 3 no products; across all levels
				// each of the three operators must occur.
				if (level < 3)
					assertNotEquals("x", op);
				if (level < 2)
					assertEquals("+", op);
				operators.add(op);
				int value = op.equals("+") ? a + b : op.equals("-") ? a - b : a * b;
				int rights = 0;
				Set<String> distinct = new HashSet<String>();
				for (String answer : round.answers) {
					distinct.add(answer);
					if (Integer.parseInt(answer) == value)
						rights++;
				}
				// Exactly one of three distinct answers equals the computed value, and the right
				// index points to it.
				assertEquals(1, rights);
				assertEquals(3, distinct.size());
				assertEquals(Integer.toString(value), round.answers[round.right]);
			}
		}
		assertEquals(3, operators.size());
	}
}
