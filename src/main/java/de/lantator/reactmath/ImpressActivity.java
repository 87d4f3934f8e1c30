/*
 * Shows a screen with three buttons, each opening an ACTION_VIEW intent: a web link, the app's
 * store page for rating, and a search for the publisher's other apps. All touches go through
 * onTouch. ACTION_DOWN plays the press animation, and ACTION_UP plays the release animation and
 * then starts the intent. The click sound plays on release for the web and more-apps buttons, and
 * on press for the rating button.
 */
package de.lantator.reactmath;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;

public class ImpressActivity extends Activity implements OnTouchListener {
	private MyAnimations mAnimations = new MyAnimations();

	private MySharedPreferences mMySharedPreferences;
	private MySoundPool mMySoundPool;
	
	private Button btnWebLink; 
	private Button btnMoreApps; 
	private View btnRate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_impress);        

		mMySharedPreferences = new MySharedPreferences(this);
		mMySoundPool = new MySoundPool(this);

		btnWebLink = (Button)findViewById(R.id.impress_weblink);
		btnRate = (Button) findViewById(R.id.options_rate);
		btnMoreApps = (Button)findViewById(R.id.impress_moreapps);
		
		btnWebLink.setOnTouchListener(this);
		btnRate.setOnTouchListener(this);
		btnMoreApps.setOnTouchListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Always returns false, so each button's own touch handling also runs. Because a Button
	 * consumes ACTION_DOWN itself, the following ACTION_UP still reaches this listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {


		
		boolean processed = false;
		if(v.getId() == R.id.impress_weblink) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				mAnimations.ButtonDown(btnWebLink, true);
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				mMySoundPool.feedbackButtonPressed();
				mAnimations.ButtonUp(btnWebLink, true);
				String sharerUrl = "http://www.devstudio.example";	
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(sharerUrl));
				startActivity(i);
			}
			processed = false;
		} else if(v.getId() == R.id.options_rate) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				mMySoundPool.feedbackButtonPressed();
				mAnimations.ButtonDown(btnRate, true);
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				mAnimations.ButtonUp(btnRate, true);
				Intent goMarket = new Intent(Intent.ACTION_VIEW);
				// The market: scheme needs a store app to handle it.
				goMarket.setData(Uri.parse("market://details?id=de.lantator.reactmath"));
				try {
					startActivity(goMarket);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			processed = false;
		} else if(v.getId() == R.id.impress_moreapps) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				mAnimations.ButtonDown(btnMoreApps, true);
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				mMySoundPool.feedbackButtonPressed();
				mAnimations.ButtonUp(btnMoreApps, true);
				String sharerUrl = "https://play.google.com/store/search?q=pub:Sample Publisher";	
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(sharerUrl));
				startActivity(i);
			}
			processed = false;
		}
		return processed;
	}


}
