/*
 * Lets the player choose single-player, which opens Game directly, or multiplayer, which opens
 * playerselect once a user ID is stored. Without a positive stored user ID, SigninActivity is
 * started for a result with request code 1, and onActivityResult opens playerselect when sign-in
 * returns RESULT_OK.
 */
package de.lantator.reactmath;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class MultiSingleSelect extends Activity {

	private Button btnMultiPlayer;
	private Button btnSinglePlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);    
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_multisingleselect);

		btnSinglePlayer = (Button) findViewById(R.id.single_button);

		btnSinglePlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MultiSingleSelect.this, Game.class);
		        startActivity(intent);
			}
		});

		
		btnMultiPlayer = (Button) findViewById(R.id.multi_button);
			
		btnMultiPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// loads the saved preferences into the static fields
				new MySharedPreferences(MultiSingleSelect.this).ReadPreferences();		
				// The static lUserID holds what ReadPreferences loaded just before.
				if(MySharedPreferences.lUserID <= 0) {
					Intent intent = new Intent(MultiSingleSelect.this, SigninActivity.class);
			        startActivityForResult(intent, 1);
				} else {
					Intent intent = new Intent(MultiSingleSelect.this, playerselect.class);
			        startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Any result other than RESULT_OK, such as a back press, leaves the user on this screen.
	    if(requestCode == 1) {
	         if(resultCode == Activity.RESULT_OK){
				Intent intent = new Intent(MultiSingleSelect.this, playerselect.class);
		        startActivity(intent);
	         }
	    }

	} 

	

}
