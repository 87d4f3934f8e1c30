/*
 * Runs the single player quiz on game state kept in static fields of MySharedPreferences. onResume
 * reads those fields and shows the stored round, and onPause writes them back. Each answer tap
 * goes to choose, which scores it, may raise the level and stores the next Round in the same
 * fields. A miss in mode 0 calls gameOver, which files the score, starts a fresh game and, for a
 * known player, starts a synchronize. The ranking that synchronize returns fills the start screen
 * through onReadDatabaseCompleted.
 */
package de.lantator.reactmath;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single player game. A round is the task in sGameStatusD and three answers in sGameStatusA to
 * sGameStatusC, nGameStatus being the index of the right one. Every right answer earns the
 * level's worth of points and every 10 right answers raise the level; a wrong answer ends a game
 * in normal mode and earns nothing in endless mode.
 */
public class Game extends Activity implements AnimatedImageButton.OnAnimatedImageButtonClickListener,
		Animation.AnimationListener, DownloadHelper.DownloadHelperInterface {

	private MySharedPreferences mMySharedPreferences;
	private MySoundPool mMySoundPool;
	private MyAnimations mAnimations = new MyAnimations();
	private final Random mRandom = new Random();
	/**
	 * This is passed to every synchronize call; onReadDatabaseCompleted only handles the reply
	 * whose id equals its rrr field.
	 */
	private final SynchronizeBundle mSynchronizeBundle = new SynchronizeBundle();

	private TextView tvLevel;
	private TextView tvScore;
	private TextView tvTask;
	private TextView tvStart;
	private TextView tvRanking;
	private View mStartScreen;
	/**
	 * The position in this array is the answer index: 0 to 2 match sGameStatusA to sGameStatusC
	 * and the values nGameStatus can take.
	 */
	private AnimatedImageButton[] btnAnswers = new AnimatedImageButton[3];

	/**
	 * One round: a task, three answers and the index of the right one. The numbers grow with the
	 * level; subtraction joins at level 2 and multiplication at level 3. The two wrong answers are
	 * different numbers near the right one.
	 */
	static class Round {
		String task;
		String[] answers = new String[3];
		int right;

		Round(int level, Random random) {
			// Level 1 yields only 0 (addition), level 2 yields 0 or 1, and level 3 and up yield 0,
			// 1 or 2. The cap at 3 keeps the operator inside the three cases below.
			int operator = random.nextInt(Math.min(level, 3));
			int a, b, value;
			if (operator == 2) {
				// Factors run from 2 to level + 3, e.g. 2 to 6 at level 3, so the largest task
				// there is 6x6 = 36.
				a = 2 + random.nextInt(2 + level);
				b = 2 + random.nextInt(2 + level);
				value = a * b;
				task = a + "x" + b;
			} else {
				// Operands run from 1 to 5 * level + 5, so 1 to 10 at level 1 and 1 to 15 at level
				// 2.
				a = 1 + random.nextInt(5 + 5 * level);
				b = 1 + random.nextInt(5 + 5 * level);
				if (operator == 1) {
					// Putting the larger operand first keeps the difference from going negative;
					// equal operands give 0.
					if (a < b) {
						int swap = a;
						a = b;
						b = swap;
					}
					value = a - b;
					task = a + "-" + b;
				} else {
					value = a + b;
					task = a + "+" + b;
				}
			}
			// The right answer takes a random slot first, so the loop below fills only the two
			// other slots.
			right = random.nextInt(3);
			answers[right] = Integer.toString(value);
			for (int i = 0; i < 3; i++) {
				while (answers[i] == null) {
					// Candidates lie within 5 of the right value. Negatives, and any text already
					// in the array, are drawn again, so the three answers always differ. Even for
					// a value of 0 the numbers 1 to 5 remain, so two wrong answers can always be
					// found.
					int wrong = value + random.nextInt(11) - 5;
					if (wrong >= 0 && !Arrays.asList(answers).contains(Integer.toString(wrong)))
						answers[i] = Integer.toString(wrong);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_game);

		mMySharedPreferences = new MySharedPreferences(this);
		mMySoundPool = new MySoundPool(this);

		tvLevel = (TextView) findViewById(R.id.game_level);
		tvScore = (TextView) findViewById(R.id.game_score);
		tvTask = (TextView) findViewById(R.id.game_task);
		tvStart = (TextView) findViewById(R.id.game_start);
		tvRanking = (TextView) findViewById(R.id.game_ranking);
		mStartScreen = findViewById(R.id.game_startscreen);
		btnAnswers[0] = (AnimatedImageButton) findViewById(R.id.game_answer1);
		btnAnswers[1] = (AnimatedImageButton) findViewById(R.id.game_answer2);
		btnAnswers[2] = (AnimatedImageButton) findViewById(R.id.game_answer3);
		// Normal and hard clicks both end in choose, so they count the same.
		for (AnimatedImageButton button : btnAnswers)
			button.setOnAnimatedImageButtonClickListener(this);

		// choose ignores answers while the start screen is visible, so hiding it is what lets play
		// begin.
		mStartScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMySoundPool.feedbackTaptoStart();
				mStartScreen.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.game_options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Game.this, OptionsActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading the static state before showing it resumes the round that was stored when the
		// activity last paused.
		mMySharedPreferences.ReadPreferences();
		showRound();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMySharedPreferences.WritePreferences();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMySoundPool.release();
	}

	/**
	 * Only displays the stored state; nextRound and gameOver are what change it.
	 */
	private void showRound() {
		tvLevel.setText("Level " + MySharedPreferences.nLevel);
		tvScore.setText("Score " + MySharedPreferences.nScore);
		tvTask.setText(MySharedPreferences.sGameStatusD);
		btnAnswers[0].setText(MySharedPreferences.sGameStatusA);
		btnAnswers[1].setText(MySharedPreferences.sGameStatusB);
		btnAnswers[2].setText(MySharedPreferences.sGameStatusC);
	}

	/**
	 * The new round goes into the static fields before it is shown, so the next write of the
	 * preferences saves it.
	 */
	private void nextRound() {
		Round round = new Round(MySharedPreferences.nLevel, mRandom);
		MySharedPreferences.sGameStatusA = round.answers[0];
		MySharedPreferences.sGameStatusB = round.answers[1];
		MySharedPreferences.sGameStatusC = round.answers[2];
		MySharedPreferences.sGameStatusD = round.task;
		MySharedPreferences.nGameStatus = round.right;
		showRound();
	}

	private void choose(View v) {
		if (mStartScreen.getVisibility() == View.VISIBLE)
			return;
		// The tapped button's position in btnAnswers is the chosen answer index.
		int choice = Arrays.asList(btnAnswers).indexOf(v);
		MySharedPreferences.nGameStatusLastChoice = choice;
		if (choice == MySharedPreferences.nGameStatus) {
			mMySoundPool.feedbackRightChoice();
			// Each right answer is worth the current level: 1 point at level 1, 3 points at level
			// 3.
			MySharedPreferences.nScore += MySharedPreferences.nLevel;
			// 10 right answers at each level: level n is done at 5*n*(n+1) points.
			if (MySharedPreferences.nScore >= 5 * MySharedPreferences.nLevel * (MySharedPreferences.nLevel + 1)) {
				// E.g. from 10 points at level 2, ten answers worth 2 each reach 30 = 5*2*3, and
				// the level rises to 3.
				MySharedPreferences.nLevel++;
				if (MySharedPreferences.nLevel > MySharedPreferences.nBestLevel)
					MySharedPreferences.nBestLevel = MySharedPreferences.nLevel;
				mMySoundPool.feedbacknachstesLevel();
				mAnimations.LevelUpAnimation(tvLevel, 1f, 1.5f, 1f, 1.5f, 1000, 0, this);
			}
			nextRound();
		} else {
			mMySoundPool.feedbackWrongChoice();
			// Mode 0 ends the game on a miss; any other mode just moves on without points.
			if (MySharedPreferences.mGameMode == 0)
				gameOver();
			else
				nextRound();
		}
	}

	private void gameOver() {
		int score = MySharedPreferences.nScore;
		// Moves the first four recent scores one place up and drops the one at index 4, freeing
		// index 0 for this score. arraycopy handles the overlapping range as if through a
		// temporary copy.
		System.arraycopy(MySharedPreferences.nLastScores, 0, MySharedPreferences.nLastScores, 1, 4);
		MySharedPreferences.nLastScores[0] = score;
		if (score > MySharedPreferences.nBestScore)
			MySharedPreferences.nBestScore = score;
		// The reset and the new round come before the write, so the saved state is a fresh game
		// and not the lost round.
		MySharedPreferences.nScore = 0;
		MySharedPreferences.nLevel = 1;
		nextRound();
		mMySharedPreferences.WritePreferences();

		tvStart.setText("Game over\n" + score + " points\n\nTap to start");
		tvRanking.setText("");
		mStartScreen.setVisibility(View.VISIBLE);
		// Scores are synchronized only once the player has a server id or at least a name.
		if (MySharedPreferences.lUserID > 0 || MySharedPreferences.sUserName.length() > 0)
			new DownloadHelper(this).synchronize(false, this, mMySharedPreferences, mSynchronizeBundle);
	}

	@Override
	public void OnClick(View v) {
		choose(v);
	}

	@Override
	public void OnHardClick(View v) {
		choose(v);
	}

	/**
	 * Runs on the request thread; the ranking from read.php, best first, goes to the start screen.
	 */
	@Override
	public void onReadDatabaseCompleted(long ID, JSONArray result) {
		// Replies to other requests, and null results, are dropped.
		if (ID != mSynchronizeBundle.rrr || result == null)
			return;
		final StringBuilder ranking = new StringBuilder();
		// Each entry becomes a line such as "1. Ann 42". Entries that are not objects are skipped
		// but still use up their rank number.
		for (int i = 0; i < result.length(); i++) {
			JSONObject player = result.optJSONObject(i);
			if (player != null)
				ranking.append(String.format("%d. %s %d\n", i + 1, player.optString("name"), player.optInt("points")));
		}
		// Views may only be changed on the UI thread, so the finished text is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvRanking.setText(ranking.toString());
			}
		});
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
