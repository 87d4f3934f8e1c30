/*
 * Wraps Android view scale animations behind one on/off flag: every method builds a ScaleAnimation
 * that pivots on the view's centre, keeps its end state with setFillAfter, and starts it on the
 * given view only while mEnabled is true. ScaleUpDown and LevelUpAnimation pulse a view back and
 * forth, and Scale runs a single configurable scale. ButtonDown and ButtonUp form a pair that
 * shrinks a button on press and restores it on release.
 */
package de.lantator.reactmath;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class MyAnimations {
	
	/**
	 * When false, every method returns without starting anything, so the view keeps whatever
	 * transform it already shows.
	 */
	boolean mEnabled=true;

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean mEnabled) {
		this.mEnabled = mEnabled;
	}
	
	public void ScaleUpDown(View v, float fromx, float tox, float fromy, float toy, 
			long duration, int repeatcount) {
		if (mEnabled) {
			ScaleAnimation mScale = new ScaleAnimation(fromx, tox, fromy, toy,
					Animation.RELATIVE_TO_SELF,0.5f,
					Animation.RELATIVE_TO_SELF,0.5f);
			mScale.setFillAfter(true);
			mScale.setStartOffset(0);
			// Each pass gets half the duration and the count always gives an even number of
			// passes, so one grow-and-shrink cycle takes duration and the view ends back at the
			// from-scale; duration 400 and repeatcount 1 give 200 ms passes repeated 3 times, four
			// passes, 800 ms.
			mScale.setDuration(duration/2);
			mScale.setRepeatCount(repeatcount*2+1);
			mScale.setRepeatMode(Animation.REVERSE);
			v.startAnimation(mScale);
		}
	}
	
	public void Scale(View v, float fromx, float tox, float fromy, float toy, 
			long duration, int repeatcount) {
		if (mEnabled) {
			ScaleAnimation mScale = new ScaleAnimation(fromx, tox, fromy, toy,
					Animation.RELATIVE_TO_SELF,0.5f,
					Animation.RELATIVE_TO_SELF,0.5f);
			mScale.setFillAfter(true);
			mScale.setStartOffset(0);
			mScale.setDuration(duration);
			// With REVERSE mode an even repeatcount ends at the to-scale and an odd one returns to
			// the from-scale.
			mScale.setRepeatCount(repeatcount);
			mScale.setRepeatMode(Animation.REVERSE);
			v.startAnimation(mScale);
		}
	}
	
	public void LevelUpAnimation(View v, float fromx, float tox, float fromy, float toy, 
			long duration, int repeatcount, Animation.AnimationListener game) {
		if (mEnabled) {
			ScaleAnimation mScale = new ScaleAnimation(fromx, tox, fromy, toy,
					Animation.RELATIVE_TO_SELF,0.5f,
					Animation.RELATIVE_TO_SELF,0.5f);
			mScale.setFillAfter(true);
			mScale.setStartOffset(0);
			mScale.setDuration(duration/2);
			mScale.setRepeatCount(repeatcount*2+1);
			mScale.setRepeatMode(Animation.REVERSE);
			// Same timing as ScaleUpDown; the listener receives the start, repeat and end
			// callbacks, so the caller can act when the pulse finishes.
			mScale.setAnimationListener(game);
			v.startAnimation(mScale);
		}
	}
	
	public void ButtonDown(View v, boolean press_enabled) {
		if (mEnabled) {
			if (press_enabled) {
				// With press_enabled the button shrinks to 96 %, otherwise to 98 %; the filled end
				// state holds that size until ButtonUp starts the reverse scale with the same
				// flag.
				ScaleAnimation mScale = new ScaleAnimation(1.0f, 0.96f, 1.0f, 0.96f,
						Animation.RELATIVE_TO_SELF,0.5f,
						Animation.RELATIVE_TO_SELF,0.5f);
				mScale.setFillAfter(true);
				mScale.setStartOffset(0);
				mScale.setDuration(30);
				mScale.setRepeatCount(0);
				mScale.setRepeatMode(Animation.REVERSE);
				v.startAnimation(mScale);
			} else {
				ScaleAnimation mScale = new ScaleAnimation(1.0f, 0.98f, 1.0f, 0.98f,
						Animation.RELATIVE_TO_SELF,0.5f,
						Animation.RELATIVE_TO_SELF,0.5f);
				mScale.setFillAfter(true);
				mScale.setStartOffset(0);
				mScale.setDuration(30);
				mScale.setRepeatCount(0);
				mScale.setRepeatMode(Animation.REVERSE);
				v.startAnimation(mScale);
			}				
		}
	}
	
	public void ButtonUp(View v, boolean press_enabled) {
		if (mEnabled) {
			if (press_enabled) {
				ScaleAnimation mScale = new ScaleAnimation(0.96f, 1.0f, 0.96f, 1.0f,
						Animation.RELATIVE_TO_SELF,0.5f,
						Animation.RELATIVE_TO_SELF,0.5f);
				mScale.setFillAfter(true);
				mScale.setStartOffset(0);
				mScale.setDuration(30);
				mScale.setRepeatCount(0);
				mScale.setRepeatMode(Animation.REVERSE);
				v.startAnimation(mScale);
			} else {
				ScaleAnimation mScale = new ScaleAnimation(0.98f, 1.0f, 0.98f, 1.0f,
						Animation.RELATIVE_TO_SELF,0.5f,
						Animation.RELATIVE_TO_SELF,0.5f);
				mScale.setFillAfter(true);
				mScale.setStartOffset(0);
				mScale.setDuration(30);
				mScale.setRepeatCount(0);
				mScale.setRepeatMode(Animation.REVERSE);
				v.startAnimation(mScale);
			}				
		}
	}
}
