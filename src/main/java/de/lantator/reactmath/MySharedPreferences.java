/*
 * Holds the game's persisted settings and progress in static fields that other classes read and
 * write directly, and moves them to and from one private SharedPreferences file. ReadPreferences
 * fills every field from the file and falls back to defaults for missing keys; WritePreferences
 * stores every field back. Because the fields are static, every instance sees the same values, and
 * they reach storage only when some instance calls WritePreferences.
 */
package de.lantator.reactmath;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {
	/**
	 * Used only to open the preferences file; the values themselves live in the static fields.
	 */
	Context mContext;
	
	static int nScore;
	static int nBestScore;
	static int nLevel;
	static int nBestLevel;
	/**
	 * The five entries map one-to-one to the keys lastscore1 to lastscore5.
	 */
	static int [] nLastScores=new int[5];
	
	static long lUserID;
	static String sUserName;
	
	static int nGameStatus;					// welche Formel wurde zuletzt angezeigt
	static String sGameStatusA;				// letzte 4 Formeln werde zwischengespeichert
	static String sGameStatusB;
	static String sGameStatusC;				
	static String sGameStatusD;
	static int nGameStatusLastChoice;		// welche Eingabe wurde angeklickt
	
	static int mGameMode;
	
	static boolean bSoundEnabled;
	static boolean bVibrationEnabled;
	
	public MySharedPreferences(Context context) {
		mContext=context;
	}
	
	public void ReadPreferences() {
		SharedPreferences preferences = mContext.getSharedPreferences("de.lantator.react_preferences", Context.MODE_PRIVATE);
		nScore=preferences.getInt("react_game_score", 0);
		nBestScore=preferences.getInt("react_game_bestscore", 0);
		// Level and best level default to 1, the scores to 0, and a missing user ID reads as -1.
		nLevel=preferences.getInt("react_game_level", 1);
		nBestLevel=preferences.getInt("react_game_bestlevel", 1);
		nLastScores[0]=preferences.getInt("react_game_lastscore1", 0);
		nLastScores[1]=preferences.getInt("react_game_lastscore2", 0);
		nLastScores[2]=preferences.getInt("react_game_lastscore3", 0);
		nLastScores[3]=preferences.getInt("react_game_lastscore4", 0);
		nLastScores[4]=preferences.getInt("react_game_lastscore5", 0);
		lUserID=preferences.getLong("react_game_userid", -1);
		sUserName=preferences.getString("react_game_username", "");
		// Defaults for the four cached formulas when nothing has been saved yet.
		sGameStatusA=preferences.getString("react_game_status_a", "12");
		sGameStatusB=preferences.getString("react_game_status_b", "33");
		sGameStatusC=preferences.getString("react_game_status_c", "25");
		sGameStatusD=preferences.getString("react_game_status_d", "5+7");
		nGameStatus=preferences.getInt("react_game_status", 0);
		nGameStatusLastChoice=preferences.getInt("react_game_status_lastchoice", 0);
		mGameMode=preferences.getInt("react_game_mode", 0);
		// On a fresh install sound starts on and vibration off.
		bSoundEnabled=preferences.getBoolean("react_prefs_sound", true);
		bVibrationEnabled=preferences.getBoolean("react_prefs_vibration", false);
	}
	
	public void WritePreferences() {
		SharedPreferences preferences = mContext.getSharedPreferences("de.lantator.react_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt("react_game_score", nScore);
		ed.putInt("react_game_bestscore", nBestScore);
		ed.putInt("react_game_level", nLevel);
		ed.putInt("react_game_bestlevel", nBestLevel);
		ed.putInt("react_game_lastscore1", nLastScores[0]);
		ed.putInt("react_game_lastscore2", nLastScores[1]);
		ed.putInt("react_game_lastscore3", nLastScores[2]);
		ed.putInt("react_game_lastscore4", nLastScores[3]);
		ed.putInt("react_game_lastscore5", nLastScores[4]);
		ed.putLong("react_game_userid", lUserID);
		ed.putString("react_game_username", sUserName);
		ed.putInt("react_game_status", nGameStatus);
		ed.putString("react_game_status_a", sGameStatusA);
		ed.putString("react_game_status_b", sGameStatusB);
		ed.putString("react_game_status_c", sGameStatusC);
		ed.putString("react_game_status_d", sGameStatusD);
		ed.putInt("react_game_status_lastchoice", nGameStatusLastChoice);
		ed.putInt("react_game_mode", mGameMode);
		ed.putBoolean("react_prefs_sound", bSoundEnabled);
		ed.putBoolean("react_prefs_vibration", bVibrationEnabled);
		// commit writes synchronously on the calling thread and returns whether it succeeded; that
		// result is ignored here.
		ed.commit();
	}
}
