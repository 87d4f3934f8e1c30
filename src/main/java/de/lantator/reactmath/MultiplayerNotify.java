/*
 * A broadcast receiver that only logs whether the screen turned off or on. Any other action
 * produces nothing beyond the start line.
 */
package de.lantator.reactmath;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MultiplayerNotify extends BroadcastReceiver {
    private static final String TAG = "MultiplayerNotify";

	@Override
	public void onReceive(Context arg0, Intent intent) {
	    Log.i(TAG, "**********started************");
	    String action = intent.getAction();
	    if(action.equals(Intent.ACTION_SCREEN_OFF)) {
	        Log.i(TAG, "BroadcastReceiver: ACTION_SCREEN_OFF");
	    } else if(action.equals(Intent.ACTION_SCREEN_ON)) { 
	        Log.i(TAG, "BroadcastReceiver: ACTION_SCREEN_ON"); 	            	     
	    }
	}
}
