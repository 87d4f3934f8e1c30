/*
 * Shows the options screen, where touches on six buttons switch game mode, toggle sound and
 * vibration, share the best score or open the next screen. onTouch gives every button the same
 * pattern: on press it plays feedback through MySoundPool and shrinks the button with
 * MyAnimations, and on release it restores the size and runs the button's action. State lives in
 * the static fields of MySharedPreferences, which the screen edits in place and saves on every
 * pause. The sound pool is created in onCreate and released in onDestroy.
 */
package de.lantator.reactmath;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class OptionsActivity extends Activity implements View.OnTouchListener {

	private MySharedPreferences mMySharedPreferences;
	private MySoundPool mMySoundPool;
	private MyAnimations mAnimations=new MyAnimations();
	
	private TextView tvBestScore;
	private Button btnShareTwitter;
	private Button btnShareFacebook;
	private Button btnMode;
	private Button btnVibraOnOff;
	private Button btnSoundOnOff;
	private Button btnBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_options);
		
		mMySharedPreferences=new MySharedPreferences(this);
		mMySoundPool=new MySoundPool(this);
		
		tvBestScore = (TextView)findViewById(R.id.options_bestscore);
		btnShareTwitter=(Button) findViewById(R.id.options_share_twitter);
		btnShareFacebook=(Button) findViewById(R.id.options_share_facebook);
		btnMode=(Button) findViewById(R.id.options_mode);
		btnVibraOnOff=(Button) findViewById(R.id.options_vibraonoff);
		btnSoundOnOff=(Button) findViewById(R.id.options_soundonoff);
		btnBack=(Button) findViewById(R.id.options_infobutton);
		
		// The screen reads the static values as they stand and does not load the file itself, so
		// the buttons show whatever was read or set earlier in the process; a mode other than 0 or
		// 1 leaves the layout's own background.
		if (MySharedPreferences.mGameMode==0)
			btnMode.setBackgroundResource(R.drawable.normalmodebutton);
		else if (MySharedPreferences.mGameMode==1)
			btnMode.setBackgroundResource(R.drawable.endlessmodebutton);
		
		if (MySharedPreferences.bSoundEnabled)
			btnSoundOnOff.setBackgroundResource(R.drawable.soundonbutton);
		else
			btnSoundOnOff.setBackgroundResource(R.drawable.soundoffbutton);
		
		if (MySharedPreferences.bVibrationEnabled)
			btnVibraOnOff.setBackgroundResource(R.drawable.vibraonbutton);
		else
			btnVibraOnOff.setBackgroundResource(R.drawable.vibraoffbutton);
		
		btnShareTwitter.setOnTouchListener(this);
		btnShareFacebook.setOnTouchListener(this);
		btnMode.setOnTouchListener(this);
		btnVibraOnOff.setOnTouchListener(this);
		btnSoundOnOff.setOnTouchListener(this);
		btnBack.setOnTouchListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume rather than once in onCreate, so the shown best score is
		// current whenever the screen returns to the foreground.
		tvBestScore.setText(((Integer)MySharedPreferences.nBestScore).toString());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pausing is the point where toggles and mode changes made here reach storage.
		mMySharedPreferences.WritePreferences();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMySoundPool.release();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each case acts on ACTION_DOWN and ACTION_UP only; moves and cancels pass through without
		// effect.
		switch (v.getId()) {
		case R.id.options_share_twitter:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mMySoundPool.feedbackButtonPressed();
				mAnimations.ButtonDown(btnShareTwitter, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mAnimations.ButtonUp(btnShareTwitter, true);
				shareTwitterAction();
			}
			break;
		case R.id.options_share_facebook:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mMySoundPool.feedbackButtonPressed();
				mAnimations.ButtonDown(btnShareFacebook, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mAnimations.ButtonUp(btnShareFacebook, true);
				shareFacebookAction();
			}
			break;
		case R.id.options_mode:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mMySoundPool.feedbackButtonPressed();
				mAnimations.ButtonDown(btnMode, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mAnimations.ButtonUp(btnMode, true);
				// Cycles 0, 1, 0 and so on: from 1 the increment gives 2, which wraps back to 0.
				MySharedPreferences.mGameMode++;
				if (MySharedPreferences.mGameMode>1)
					MySharedPreferences.mGameMode=0;
				if (MySharedPreferences.mGameMode==0)
					btnMode.setBackgroundResource(R.drawable.normalmodebutton);
				else if (MySharedPreferences.mGameMode==1)
					btnMode.setBackgroundResource(R.drawable.endlessmodebutton);
			}
			break;
		case R.id.options_vibraonoff:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The flag flips before feedbackButtonPressed runs, so the feedback already
				// follows the new setting: switching vibration on vibrates at once, and switching
				// it off stays still.
				MySharedPreferences.bVibrationEnabled=!MySharedPreferences.bVibrationEnabled;
				if (MySharedPreferences.bVibrationEnabled)
					btnVibraOnOff.setBackgroundResource(R.drawable.vibraonbutton);
				else
					btnVibraOnOff.setBackgroundResource(R.drawable.vibraoffbutton);
				mMySoundPool.feedbackButtonPressed();
				mAnimations.ButtonDown(btnVibraOnOff, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mAnimations.ButtonUp(btnVibraOnOff, true);
			}
			break;
		case R.id.options_soundonoff:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// As with vibration, turning sound on plays the click and turning it off stays
				// silent, because the feedback thread checks the flag after the toggle.
				MySharedPreferences.bSoundEnabled=!MySharedPreferences.bSoundEnabled;
				if (MySharedPreferences.bSoundEnabled)
					btnSoundOnOff.setBackgroundResource(R.drawable.soundonbutton);
				else
					btnSoundOnOff.setBackgroundResource(R.drawable.soundoffbutton);
				mMySoundPool.feedbackButtonPressed();
				mAnimations.ButtonDown(btnSoundOnOff, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mAnimations.ButtonUp(btnSoundOnOff, true);
			}
			break;
		case R.id.options_infobutton:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mMySoundPool.feedbackButtonPressed();
				mAnimations.ButtonDown(btnBack, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mAnimations.ButtonUp(btnBack, true);
				Intent intent = new Intent(this, ImpressActivity.class);
				startActivity(intent);
			}
			break;
		}
		// Returning false leaves the touch unconsumed, so the view's own touch handling still
		// receives the events.
		return false;
	}
	
	private void shareTwitterAction() {
		String urlToShare = String.format("I've reached %d points in @ReactMath !",
				MySharedPreferences.nBestScore);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
 
        // Among the activities that can receive the plain-text send, the first one whose
        // lower-cased package name starts with the prefix gets the intent pinned to it; if none
        // matches, the intent goes out unrestricted and the system resolves the handler.
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android.PostActivity")) {
                shareIntent.setPackage(info.activityInfo.packageName);
                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                break;
            }
        }
		startActivity(shareIntent);
	}
	
	private void shareFacebookAction() {
		String urlToShare = String.format("I've reached %d points in @ReactMath ! https://www.homepage.example",
				MySharedPreferences.nBestScore);
		Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_SUBJECT, urlToShare);
	    intent.putExtra(Intent.EXTRA_TEXT, urlToShare);
	    boolean facebookAppExists=false;
	 
	    // Pins the intent to the first handler whose package name starts with the prefix;
	    // facebookAppExists records whether one was found.
	    List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
	    for (ResolveInfo info : matches) {
	    	if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
	    		intent.setPackage(info.activityInfo.packageName);
	    		facebookAppExists=true;
	    		break;
	    	}
	    }
	    if (!facebookAppExists) {
	    	// Without such an app the text is appended to the web sharer URL and opened with a
	    	// view intent, which replaces the send intent.
	    	String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u="+urlToShare;
	    	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
	    }
	
	    startActivity(intent);
    }
}
