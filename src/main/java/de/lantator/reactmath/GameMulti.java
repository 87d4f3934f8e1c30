/*
 * Plays a ten round quiz in which each phone runs its own copy of the game and keeps it in step by
 * sending every message to all players, itself included. After binding, the device service
 * callbacks run in this order: connected, own profile, then the device list. The actor posts
 * mNextRoundRunnable once the list is complete. onExtraReceived applies a round to every
 * DeviceProfile or records one player's choice, then asks checkRoundComplete to score. Scoring
 * shows the winner after ROUNDS, or on the actor schedules the next round. The activity closes
 * itself shortly after the winner shows.
 */
package de.lantator.reactmath;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Multiplayer game between the phones bound for interaction in playerselect. The actor makes each
 * round and sends it to every player and to itself; every tap goes to every player too, so each
 * phone keeps the same rounds, choices, times and scores in the players' DeviceProfiles. The
 * fastest right choice earns the round's point; after 10 rounds the winner shows and the game
 * returns to playerselect.
 *
 * Extras: "R;round;task;answerA;answerB;answerC;right" and "C;round;choice;milliseconds".
 */
public class GameMulti extends Activity implements AnimatedImageButton.OnAnimatedImageButtonClickListener,
		DeviceManagerServiceConnection.DeviceManagerServiceConnectionInterface {

	/**
	 * The game ends once a scored round number reaches this count.
	 */
	static final int ROUNDS = 10;
	/**
	 * Milliseconds waited before the first round, between rounds, and before leaving the winner
	 * screen.
	 */
	static final long ROUND_DELAY = 2000;

	private DeviceManagerServiceConnection mDMSConnection;
	private final ArrayList<DeviceProfile> mPlayers = new ArrayList<DeviceProfile>();
	private DeviceProfile mMyProfile;
	private boolean mIsActor;
	/**
	 * mRound is the latest round received, mChosenRound the round this phone last answered, and
	 * mScoredRound the last round scored. A value of 0 in each means no round yet, and comparing
	 * the three allows one tap and one scoring per round.
	 */
	private int mRound = 0;
	private int mChosenRound = 0;
	private int mScoredRound = 0;
	private final Random mRandom = new Random();
	/**
	 * Created with the activity on the UI thread, so runnables posted to it, including the next
	 * round, run there as well.
	 */
	private final Handler mHandler = new Handler();

	private TextView tvLevel;
	private TextView tvScore;
	private TextView tvTask;
	private TextView tvStart;
	private View mStartScreen;
	private AnimatedImageButton[] btnAnswers = new AnimatedImageButton[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_game);

		// Only the phone started with isActor true draws and sends rounds; the other phones only
		// follow the extras they receive.
		mIsActor = getIntent().getBooleanExtra("isActor", false);

		tvLevel = (TextView) findViewById(R.id.game_level);
		tvScore = (TextView) findViewById(R.id.game_score);
		tvTask = (TextView) findViewById(R.id.game_task);
		tvStart = (TextView) findViewById(R.id.game_start);
		mStartScreen = findViewById(R.id.game_startscreen);
		btnAnswers[0] = (AnimatedImageButton) findViewById(R.id.game_answer1);
		btnAnswers[1] = (AnimatedImageButton) findViewById(R.id.game_answer2);
		btnAnswers[2] = (AnimatedImageButton) findViewById(R.id.game_answer3);
		for (AnimatedImageButton button : btnAnswers)
			button.setOnAnimatedImageButtonClickListener(this);
		// Options are hidden in multiplayer. The start screen reads "Get ready" until the first
		// round's extra hides it.
		findViewById(R.id.game_options).setVisibility(View.GONE);
		tvStart.setText("Get ready");

		mDMSConnection = new DeviceManagerServiceConnection(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding on resume and unbinding on pause limit the service callbacks to the time the
		// activity is in front; MyApplication's flag follows the same pair of calls.
		mDMSConnection.bindToService();
		MyApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
		mDMSConnection.unbindFromService();
	}

	/**
	 * Players are matched by device id rather than by reference, so a profile object handed in by
	 * any callback finds the stored entry that holds the game fields.
	 */
	private DeviceProfile findPlayer(String deviceID) {
		for (DeviceProfile player : mPlayers) {
			if (player.getDeviceID().contentEquals(deviceID))
				return player;
		}
		return null;
	}

	/**
	 * Duplicates are skipped, because the device list is requested again every time the own
	 * profile arrives.
	 */
	private void addPlayer(DeviceProfile profile) {
		if (findPlayer(profile.getDeviceID()) == null)
			mPlayers.add(profile);
	}

	/**
	 * mPlayers includes this phone's own profile, and nothing is applied locally. The sender's own
	 * round and choice take effect only when they arrive through onExtraReceived.
	 */
	private void sendToAll(String extra) {
		for (DeviceProfile player : mPlayers)
			mDMSConnection.sendExtra(player, extra);
	}

	private final Runnable mNextRoundRunnable = new Runnable() {
		@Override
		public void run() {
			// The level passed in is the round number, so round 1 asks only additions, round 2
			// adds subtraction and rounds from 3 on add multiplication. A message reads e.g.
			// "R;3;4x5;20;18;23;0", where the last field is the index of the right answer.
			Game.Round round = new Game.Round(mRound + 1, mRandom);
			sendToAll(String.format("R;%d;%s;%s;%s;%s;%d", mRound + 1, round.task,
					round.answers[0], round.answers[1], round.answers[2], round.right));
		}
	};

	@Override
	public void onExtraReceived(DeviceProfile from, String extra) {
		// Extras from devices that are not players are ignored.
		DeviceProfile sender = findPlayer(from.getDeviceID());
		if (sender == null || extra == null)
			return;
		String[] parts = extra.split(";");
		// Both message kinds carry the round number in the second field.
		int round = Integer.parseInt(parts[1]);
		if (parts[0].equals("R")) {
			// A round resets every player's copy. mGameStartTime is the local time of receipt, so
			// each player's answer time counts from the moment its own phone showed the task.
			mRound = round;
			for (DeviceProfile player : mPlayers) {
				player.mGameLevel = round;
				player.mGameSeqD = parts[2];
				player.mGameSeqA = parts[3];
				player.mGameSeqB = parts[4];
				player.mGameSeqC = parts[5];
				player.mGameSeqResult = parts[6];
				player.mGameStartTime = System.currentTimeMillis();
			}
			tvLevel.setText(String.format("Round %d/%d", round, ROUNDS));
			tvTask.setText(parts[2]);
			btnAnswers[0].setText(parts[3]);
			btnAnswers[1].setText(parts[4]);
			btnAnswers[2].setText(parts[5]);
			mStartScreen.setVisibility(View.GONE);
		} else if (parts[0].equals("C") && sender.mGameState < round) {
			// mGameState is the round of the player's last choice
			sender.mGameState = round;
			// Only a player's first choice in a round gets this far. Repeats, and choices for
			// earlier rounds, leave the stored choice and time unchanged.
			sender.mChoice = parts[2];
			sender.mGameTime = Long.parseLong(parts[3]);
		}
		// This runs after both kinds. A choice can arrive before the round it answers, so the
		// round message itself can complete the round.
		checkRoundComplete();
	}

	/**
	 * Once every player still present has chosen in the current round, the fastest right choice
	 * earns the point and the scores show; the actor then sends the next round.
	 */
	private void checkRoundComplete() {
		// Returning once the round is scored keeps repeated calls from adding a point twice.
		if (mRound == mScoredRound || mPlayers.isEmpty())
			return;
		DeviceProfile fastest = null;
		for (DeviceProfile player : mPlayers) {
			// A player without a choice for this round makes the check wait for a later call.
			if (player.mGameState != mRound)
				return;
			// Choice and right answer are both the answer index as text, e.g. "1" against "1". The
			// strict comparison gives a tie to the player listed first. When nobody is right,
			// fastest stays null and nobody scores.
			if (player.mChoice.equals(player.mGameSeqResult) && (fastest == null || player.mGameTime < fastest.mGameTime))
				fastest = player;
		}
		// The round is marked before the points are added, so it counts once.
		mScoredRound = mRound;
		StringBuilder scores = new StringBuilder();
		for (DeviceProfile player : mPlayers) {
			player.mGameScoreEarned = player == fastest ? 1 : 0;
			player.mGameScore += player.mGameScoreEarned;
			// Builds one line per player, e.g. "Pia: 3".
			scores.append(String.format("%s: %d\n", player.getUsername(), player.mGameScore));
		}
		tvScore.setText(scores.toString());
		if (mRound >= ROUNDS) {
			showWinner();
		} else if (mIsActor) {
			mHandler.postDelayed(mNextRoundRunnable, ROUND_DELAY);
		}
	}

	private void showWinner() {
		DeviceProfile winner = null;
		boolean draw = false;
		for (DeviceProfile player : mPlayers) {
			// A higher score clears the draw and an equal top score sets it. E.g. scores 3, 3, 5
			// end with 5 winning and no draw, while 5, 3, 5 end in a draw.
			if (winner == null || player.mGameScore > winner.mGameScore) {
				winner = player;
				draw = false;
			} else if (player.mGameScore == winner.mGameScore) {
				draw = true;
			}
		}
		tvStart.setText(draw ? "Draw" : "Winner: " + winner.getUsername());
		((TextView) findViewById(R.id.game_ranking)).setText(tvScore.getText());
		mStartScreen.setVisibility(View.VISIBLE);
		// Returns RESULT_OK to the caller after ROUND_DELAY.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		}, ROUND_DELAY);
	}

	private void choose(View v) {
		// A tap counts only once the own profile and a round exist, only once per round, and not
		// while the start screen covers the game.
		if (mMyProfile == null || mRound == 0 || mChosenRound == mRound || mStartScreen.getVisibility() == View.VISIBLE)
			return;
		// Set before sending, so a second tap made before the message comes back is ignored.
		mChosenRound = mRound;
		int choice = Arrays.asList(btnAnswers).indexOf(v);
		// E.g. "C;4;2;1350" means the third button was tapped 1350 ms after round 4 appeared on
		// this phone.
		sendToAll(String.format("C;%d;%d;%d", mRound, choice, System.currentTimeMillis() - mMyProfile.mGameStartTime));
	}

	@Override
	public void OnClick(View v) {
		choose(v);
	}

	@Override
	public void OnHardClick(View v) {
		choose(v);
	}

	@Override
	public void onDeviceManagerServiceConnected() {
		// The own profile is requested first; its answer then requests the device list.
		mDMSConnection.requestMyProfile();
	}

	@Override
	public void onMyProfileReceived(DeviceProfile profile, DeviceTransmission transmission) {
		// Only the first own profile is kept. Later ones, after a new bind, still trigger a device
		// request.
		if (mMyProfile == null) {
			mMyProfile = profile;
			addPlayer(profile);
		}
		mDMSConnection.requestConnectedDevices();
	}

	@Override
	public void onDeviceRequest(DeviceProfile profile, DeviceTransmission transmission, boolean hasNext) {
		// Only devices bound and accepted for interaction become players.
		if (profile.isBoundForInteraction() && profile.isAcceptedForInteraction())
			addPlayer(profile);
		// After the last device (hasNext false), and before any round, the actor schedules round
		// 1. Removing any pending post first keeps two device listings from sending round 1 twice.
		if (!hasNext && mIsActor && mRound == 0) {
			mHandler.removeCallbacks(mNextRoundRunnable);
			mHandler.postDelayed(mNextRoundRunnable, ROUND_DELAY);
		}
	}

	@Override
	public void onDeviceDeparted(DeviceProfile departedProfile) {
		DeviceProfile player = findPlayer(departedProfile.getDeviceID());
		// The own profile is never removed. Checking again lets the remaining players finish a
		// round the departed player had not answered.
		if (player != null && player != mMyProfile) {
			mPlayers.remove(player);
			checkRoundComplete();
		}
	}

	@Override
	public void onDeviceManagerServiceDisconnected() {
	}

	@Override
	public void onTransmissionReceived(DeviceProfile profile, DeviceTransmission transmission) {
	}

	@Override
	public void onDeviceArrived(DeviceProfile unknownProfile, DeviceTransmission transmission) {
	}

	@Override
	public void onPingResponseReceived(DeviceProfile respondingProfile) {
	}

	@Override
	public void onProfileChanged(DeviceProfile changedProfile) {
	}

	@Override
	public void onProfileImageChanged(DeviceProfile destProfile, DeviceTransmission transmission) {
	}

	@Override
	public void onProfileAndProfileImageChanged(DeviceProfile destProfile, DeviceTransmission transmission) {
	}

	@Override
	public void onTextReceived(DeviceProfile profile, DeviceTransmission transmission) {
	}

	@Override
	public void onImageReceived(DeviceProfile profile, DeviceTransmission transmission) {
	}

	@Override
	public void onAudioReceived(DeviceProfile profile, DeviceTransmission transmission) {
	}

	@Override
	public void onVideoReceived(DeviceProfile profile, DeviceTransmission transmission) {
	}

	@Override
	public void onKnockReceived(DeviceProfile profile) {
	}

	@Override
	public void onPositionChanged(DeviceProfile profile) {
	}

	@Override
	public void onBoundForInteractionChanged(DeviceProfile profile) {
	}

	@Override
	public void onBoundForInteractionResponseChanged(DeviceProfile profile) {
	}

	@Override
	public void onAcceptedForInteractionChanged(DeviceProfile profile) {
	}

	@Override
	public void onAllDevicesAccepted(boolean allDevicesAccepted) {
	}

	@Override
	public void onReadyForInteractionChanged(DeviceProfile profile) {
	}

	@Override
	public void onAllDevicesReady(DeviceProfile profile) {
	}
}
