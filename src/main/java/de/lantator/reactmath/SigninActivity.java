/*
 * Takes a name from a text field and, if the trimmed name is not empty, stores it in
 * MySharedPreferences.sUserName and starts a synchronize. The reply to that request, matched
 * through the bundle's cur field, is parsed on the UI thread as the user id. A positive id is
 * saved and closes the activity; anything else shows a toast.
 */
package de.lantator.reactmath;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the player's name with the ranking server and stores the id it answers; returns
 * RESULT_OK once the id is stored.
 */
public class SigninActivity extends Activity implements DownloadHelper.DownloadHelperInterface {

	private MySharedPreferences mMySharedPreferences;
	private final SynchronizeBundle mSynchronizeBundle = new SynchronizeBundle();
	private EditText etName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_signin);

		mMySharedPreferences = new MySharedPreferences(this);
		mMySharedPreferences.ReadPreferences();

		etName = (EditText) findViewById(R.id.signin_name);
		findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed, so a name made only of spaces counts as empty.
				String name = etName.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(SigninActivity.this, "Please enter a name", Toast.LENGTH_SHORT).show();
					return;
				}
				MySharedPreferences.sUserName = name;
				new DownloadHelper(SigninActivity.this).synchronize(false, SigninActivity.this,
						mMySharedPreferences, mSynchronizeBundle);
			}
		});
	}

	/**
	 * Runs on the request thread. saveDB.php answers the new id as plain text, which arrives
	 * wrapped as [{"notajson":"<id>"}].
	 */
	@Override
	public void onReadDatabaseCompleted(long ID, final JSONArray result) {
		// Replies to other requests are ignored.
		if (ID != mSynchronizeBundle.cur)
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long id = 0;
				JSONObject reply = result == null ? null : result.optJSONObject(0);
				if (reply != null) {
					try {
						// A missing key gives an empty string, which fails to parse and leaves the
						// id at 0. A reply such as "42 " parses to 42 after the trim.
						id = Long.parseLong(reply.optString("notajson").trim());
					} catch (NumberFormatException e) {
						id = 0;
					}
				}
				// A zero, negative or unparseable id keeps the activity open for another try.
				if (id <= 0) {
					Toast.makeText(SigninActivity.this, "Sign-in failed, please try again", Toast.LENGTH_SHORT).show();
					return;
				}
				MySharedPreferences.lUserID = id;
				mMySharedPreferences.WritePreferences();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
