/*
 * Gives audible and haptic feedback for game events. The context constructor loads five sound
 * samples into a SoundPool and gets the system vibrator, and each feedback method starts a
 * short-lived thread that vibrates and plays one sample. Whether either happens is decided at play
 * time by the static flags in MySharedPreferences, which the getters and setters here read and
 * write directly. After release the pool can no longer play.
 */
package de.lantator.reactmath;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

public class MySoundPool {
	private static Context mContext;
	private SoundPool mSoundPool;
	private MySharedPreferences mMySharedPreferences;
	private Vibrator mVibrator;
	
	private int nSoundneustart;
	private int nSoundtaptostart;
	private int nSoundauswahl;
	private int nSoundfalsch;
	private int nSoundnachstesLevel;
	
	public MySoundPool() {
		
	}
	
	public MySoundPool(Context context) {
		mContext=context.getApplicationContext();
		
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Up to ten streams may play at once on the music stream; the sample IDs returned by load
		// are what play needs, and loading runs asynchronously, so a play call made before a
		// sample is ready may stay silent.
		mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		nSoundtaptostart = mSoundPool.load(mContext, R.raw.taptostart, 1);
		nSoundauswahl = mSoundPool.load(mContext, R.raw.auswahl, 1);
		nSoundfalsch = mSoundPool.load(mContext, R.raw.falsch, 1);
		nSoundnachstesLevel = mSoundPool.load(mContext, R.raw.nachsteslevel, 1);
		nSoundneustart = mSoundPool.load(mContext, R.raw.neustart, 1);
		
		mMySharedPreferences=new MySharedPreferences(mContext);
	}
	
	public boolean isSoundEnabled() {
		return MySharedPreferences.bSoundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		MySharedPreferences.bSoundEnabled = soundEnabled;
	}

	public boolean isVibrationEnabled() {
		return MySharedPreferences.bVibrationEnabled;
	}

	public void setVibrationEnabled(boolean vibrationEnabled) {
		MySharedPreferences.bVibrationEnabled = vibrationEnabled;
	}
	
	void feedbackButtonPressed() {
		Thread thread=new Thread() {
			
			@Override
			public void run() {
				super.run();
				// Button press and right choice vibrate for 50 ms, while wrong choice, next level
				// and tap-to-start vibrate for 250 ms.
				if (MySharedPreferences.bVibrationEnabled)
					mVibrator.vibrate(50);
				// Plays at full volume on both channels, priority 0, with no looping and at normal
				// rate.
				if (MySharedPreferences.bSoundEnabled)
					mSoundPool.play(nSoundauswahl, 1, 1, 0, 0, 1);
			}
			
		};
		thread.start();
	}
	
	void feedbackRightChoice() {
		Thread thread=new Thread() {
			
			@Override
			public void run() {
				super.run();
				if (MySharedPreferences.bVibrationEnabled)
					mVibrator.vibrate(50);
				if (MySharedPreferences.bSoundEnabled)
					mSoundPool.play(nSoundneustart, 1, 1, 0, 0, 1);
			}
			
		};
		thread.start();
	}
	
	void feedbackWrongChoice() {
		Thread thread=new Thread() {
			
			@Override
			public void run() {
				super.run();
				if (MySharedPreferences.bVibrationEnabled)
					mVibrator.vibrate(250);
				if (MySharedPreferences.bSoundEnabled)
					mSoundPool.play(nSoundfalsch, 1, 1, 0, 0, 1);
			}
			
		};
		thread.start();
	}
	
	void feedbacknachstesLevel() {
		Thread thread=new Thread() {
			
			@Override
			public void run() {
				super.run();
				if (MySharedPreferences.bVibrationEnabled)
					mVibrator.vibrate(250);
				if (MySharedPreferences.bSoundEnabled)
					mSoundPool.play(nSoundnachstesLevel, 1, 1, 0, 0, 1);
			}
			
		};
		thread.start();
	}
	
	void feedbackTaptoStart() {
		Thread thread=new Thread() {
			
			@Override
			public void run() {
				super.run();
				if (MySharedPreferences.bVibrationEnabled)
					mVibrator.vibrate(250);
				if (MySharedPreferences.bSoundEnabled)
					mSoundPool.play(nSoundtaptostart, 1, 1, 0, 0, 1);
			}
			
		};
		thread.start();
	}
	
	public void release() {
		mSoundPool.release();
	}
}
