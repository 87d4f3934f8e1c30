/*
 * Activity that lists up to four nearby devices as player slots, lets the user toggle a binding
 * with each, and launches the multiplayer game once the device manager service reports every
 * device ready. onCreate hides all slots, creates the service connection and registers a Wi-Fi
 * state receiver. onResume binds and onPause unbinds the service. Each connect clears the list and
 * requests this device's own profile. onMyProfileReceived then publishes that profile and asks for
 * connected devices, which are reported through onDeviceArrived and onDeviceRequest. Entry i of
 * mDevices always occupies btnPlayers[i] and tvPlayers[i], and refreshBoundState re-derives every
 * occupied slot's status label from the device flags.
 */
package de.lantator.reactmath;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/* Class: PlayerSelect
 * 
 * This class will be used to connect with other devices via wifi. It connects via the class DeviceManagerServiceConnection
 *
*/

public class playerselect extends Activity implements View.OnClickListener,
		DeviceManagerServiceConnection.DeviceManagerServiceConnectionInterface {

	/*
	 * mDevices contains references to the devices that are known to the device
	 * manager (at most four are shown).
	 */
	
	private final ArrayList<DeviceProfile> mDevices = new ArrayList<DeviceProfile>();

	// reference to the DeviceProfile of this device.
	private DeviceProfile mMyprofile;

	private static final String TAG = "playerselect";

	// connection state, alert and tip labels.
	private TextView tvConnection, tvAlert, tvPlayTip;
	/**
	 * Hidden until onAllDevicesAccepted(true); its text then moves between TapToStart, the waiting
	 * text and GO.
	 */
	private Button mStart;
	
	/**
	 * Created in onCreate, bound in onResume, unbound in onPause and told to stop the service in
	 * onDestroy.
	 */
	private DeviceManagerServiceConnection mDMSConnection = null;
	// component references for the player buttons.
	private Button[] btnPlayers = new Button[4];

	// component references for the player status labels.
	private TextView[] tvPlayers = new TextView[4];
	/**
	 * Request code for the game activity; onActivityResult does not check it, so any returning
	 * activity triggers the session reset.
	 */
	private static final int RESULT_CODE_PLAY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playerselect);
		mMyprofile = null;
		// setup of the UI components.

		btnPlayers[0] = (Button) findViewById(R.id.button_player1);
		btnPlayers[0].setOnClickListener(this);

		btnPlayers[1] = (Button) findViewById(R.id.button_player2);
		btnPlayers[1].setOnClickListener(this);

		btnPlayers[2] = (Button) findViewById(R.id.button_player3);
		btnPlayers[2].setOnClickListener(this);

		btnPlayers[3] = (Button) findViewById(R.id.button_player4);
		btnPlayers[3].setOnClickListener(this);

		tvPlayers[0] = (TextView) findViewById(R.id.tv_player1);
		tvPlayers[1] = (TextView) findViewById(R.id.tv_player2);
		tvPlayers[2] = (TextView) findViewById(R.id.tv_player3);
		tvPlayers[3] = (TextView) findViewById(R.id.tv_player4);

		// The alert stays visible until the first device is reported, and it reappears when the
		// list becomes empty again.
		tvAlert = (TextView) findViewById(R.id.tvAlert);
		tvAlert.setVisibility(View.VISIBLE);
		tvAlert.setText("No Players Available");
		
		tvPlayTip = (TextView) findViewById(R.id.tvPlayTip);
		tvPlayTip.setVisibility(View.VISIBLE);
		mStart = (Button) findViewById(R.id.button_start);
		mStart.setOnClickListener(this);

		tvConnection = (TextView) findViewById(R.id.tv_connection);
		tvConnection.setText("");

		// Slots start hidden and become visible in list order as devices are added.
		btnPlayers[0].setVisibility(View.GONE);
		btnPlayers[1].setVisibility(View.GONE);
		btnPlayers[2].setVisibility(View.GONE);
		btnPlayers[3].setVisibility(View.GONE);

		tvPlayers[0].setVisibility(View.GONE);
		tvPlayers[1].setVisibility(View.GONE);
		tvPlayers[2].setVisibility(View.GONE);
		tvPlayers[3].setVisibility(View.GONE);

		// The start button stays hidden until the service reports that all devices have accepted.
		mStart.setVisibility(View.GONE);

		// connection to the Device Manager Service; the devices list
		// responses arrive through its interface callbacks.

		mDMSConnection = new DeviceManagerServiceConnection(this);

		// broadcast to get Wifi State Change.
		IntentFilter broadcastReceiverFilter = new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registered here and unregistered in onDestroy, so Wi-Fi updates keep arriving while the
		// activity is paused.
		registerReceiver(mBroadcastReceiver, broadcastReceiverFilter);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with MyApplication.activityResumed in onResume.
		MyApplication.activityPaused();
		// Unbind from ManagerService
		mDMSConnection.unbindFromService();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Binding on every resume leads to onDeviceManagerServiceConnected, which rebuilds the
		// device list from scratch.
		mDMSConnection.bindToService();
		MyApplication.activityResumed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		mDMSConnection.stopService(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Resets the session after the game returns by sending readyForInteraction(false) and
		// unbinding each listed device. With three devices, each of the two calls is made three
		// times. With an empty list nothing is sent, although the start button is still hidden.
		for (int i = 0; i < mDevices.size(); i++) {
			mDMSConnection.readyForInteraction(false);
			mDMSConnection.bindForInteraction(mDevices.get(i), false);
		}
		mStart.setVisibility(View.GONE);
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onClick(View v) {
		// Each player button maps to list index 0 to 3 and is only visible once that index holds a
		// device. The toggle is driven by the accepted flag, not the bound flag: an accepted
		// device gets unbound, and any other device gets a bind request.
		switch (v.getId()) {
		case R.id.button_player3:
			if (mDevices.get(2).isAcceptedForInteraction())
				mDMSConnection.bindForInteraction(mDevices.get(2), false);
			else
				mDMSConnection.bindForInteraction(mDevices.get(2), true);
			break;
		case R.id.button_player4:
			if (mDevices.get(3).isAcceptedForInteraction())
				mDMSConnection.bindForInteraction(mDevices.get(3), false);
			else
				mDMSConnection.bindForInteraction(mDevices.get(3), true);
			break;
		case R.id.button_player1:
			if (mDevices.get(0).isAcceptedForInteraction())
				mDMSConnection.bindForInteraction(mDevices.get(0), false);
			else
				mDMSConnection.bindForInteraction(mDevices.get(0), true);
			break;
		case R.id.button_player2:
			if (mDevices.get(1).isAcceptedForInteraction())
				mDMSConnection.bindForInteraction(mDevices.get(1), false);
			else
				mDMSConnection.bindForInteraction(mDevices.get(1), true);
			break;
		case R.id.button_start:
			// j counts devices that are both bound and accepted, and k counts those among them
			// that are already ready. Example: three such devices with one ready gives j=3 and
			// k=1, so the waiting text is shown. When all are ready the text is left unchanged,
			// and readyForInteraction(true) is sent in both cases.
			int j = 0, k = 0, i;
			for (i = 0; i < mDevices.size(); i++) {
				if (mDevices.get(i).isBoundForInteraction()
						&& mDevices.get(i).isAcceptedForInteraction()) {
					j++;
					if (mDevices.get(i).isReadyForInteraction())
						k++;
				}
			}
			if (j > k) {

				mStart.setText("Wait For Challange");
			}
			mDMSConnection.readyForInteraction(true);
		// The start case has no break and falls into default, which only breaks.
		default:
			break;
		}
	}

	/*
	 * The following methods are part of the
	 * DeviceManagerServiceConnectionInterface. They are called by the
	 * DeviceManagerService whenever the corresponding event happened that is
	 * defined by the method's name.
	 */
	@Override
	public void onDeviceManagerServiceConnected() {
		// onResume binds on every resume and each connection reports the devices again, so the
		// list and its slots are emptied first to avoid duplicates and stale players.
		mDevices.clear();
		for(int i=0; i<4 ;i++)
		{
			btnPlayers[i].setVisibility(View.GONE);
			tvPlayers[i].setVisibility(View.GONE);
		}
		// The startup chain continues in onMyProfileReceived.
		mDMSConnection.requestMyProfile();
	}

	@Override
	public void onDeviceManagerServiceDisconnected() {
	}

	@Override
	public void onDeviceArrived(DeviceProfile device, DeviceTransmission transmission) {
		int k;
		// Only the first four devices are kept. A fifth one is dropped, yet the alert and tip
		// below are still hidden.
		if(mDevices.size()<4)
		{
			mDevices.add(device);
			k = mDevices.size() - 1;
			
			btnPlayers[k].setText(device.getUsername());
			btnPlayers[k].setVisibility(View.VISIBLE);
			
			// Bound but not accepted shows SelectToPlay, accepted but not bound shows WaitForPlay,
			// and both shows ReadyToPlay. Any ready device gets an empty label. This is the same
			// mapping used in refreshBoundState.
			if(device.isBoundForInteraction() && (!device.isAcceptedForInteraction()) && (!device.isReadyForInteraction()))
			{
				// SETUP PHASE
				tvPlayers[k].setText("SelectToPlay");
			}			
			else if(!device.isBoundForInteraction()  && device.isAcceptedForInteraction() && (!device.isReadyForInteraction()))
			{
				// SYNC PHASE
				tvPlayers[k].setText("WaitForPlay");
			}
			else if(device.isBoundForInteraction() && device.isAcceptedForInteraction() && (!device.isReadyForInteraction()))
			{
				// START PHASE
				tvPlayers[k].setText("ReadyToPlay");				
			}
			else
			{
				tvPlayers[k].setText("");
			}
				
			tvPlayers[k].setVisibility(View.VISIBLE);
		}
			
		tvAlert.setVisibility(View.GONE);
		tvPlayTip.setVisibility(View.GONE);
	}
	

	@Override
	public void onDeviceDeparted(DeviceProfile device) {
		
	
		// Losing a device that was bound and accepted invalidates the pending start, so the button
		// is hidden.
		if(device.isBoundForInteraction() && device.isAcceptedForInteraction()){
			mStart.setVisibility(View.GONE);
		}
		// Removes only the first entry with a matching device ID; later entries shift down one
		// index.
		for(int i=0 ;i < mDevices.size() ;i++)
		{
			if(mDevices.get(i).getDeviceID().contentEquals(device.getDeviceID()))
			{
				mDevices.remove(i);
				break;
			}
		}
		// Redraws the slots compactly after the shift. Example: with A, B and C listed, if B
		// leaves, A and C move into slots 0 and 1 and slot 2 is hidden. Labels are then recomputed
		// by refreshBoundState.
		for(int i=0; i<4 ;i++)
		{
			btnPlayers[i].setVisibility(View.GONE);
			tvPlayers[i].setVisibility(View.GONE);
		}
		for(int i= 0; i < mDevices.size(); i++)
		{
			btnPlayers[i].setText(mDevices.get(i).getUsername());
			btnPlayers[i].setVisibility(View.VISIBLE);
			tvPlayers[i].setVisibility(View.VISIBLE);
		}
		if(mDevices.size() == 0)
		{
			tvAlert.setVisibility(View.VISIBLE);
			tvPlayTip.setVisibility(View.VISIBLE);
		}
		refreshBoundState();
	}

	@Override
	public void onPingResponseReceived(DeviceProfile device) {

	}

	@Override
	public void onMyProfileReceived(DeviceProfile profile,
			DeviceTransmission transmission) {
		// Copies the received profile into a new object so it can be edited. The username comes
		// from the static MySharedPreferences.sUserName after ReadPreferences runs. The edited
		// profile is saved to file and sent with profileChanged before connected devices are
		// requested.
		mMyprofile = new DeviceProfile();
		mMyprofile.fromFullProfile(profile);
		
		MySharedPreferences msp = new MySharedPreferences(this);
		msp.ReadPreferences();

		String username = MySharedPreferences.sUserName;
		// Use the username stored in the preferences:
		mMyprofile.setUsername(username);
		mMyprofile.toFile(this);
		mDMSConnection.profileChanged(mMyprofile);
		mDMSConnection.requestConnectedDevices();

	}

	@Override
	public void onProfileChanged(DeviceProfile device) {

	}

	@Override
	public void onProfileImageChanged(DeviceProfile device,
			DeviceTransmission transmission) {

	}

	@Override
	public void onProfileAndProfileImageChanged(DeviceProfile device,
			DeviceTransmission transmission) {

	}

	@Override
	public void onDeviceRequest(DeviceProfile device,
			DeviceTransmission transmission, boolean hasNext) {
		int k;
		// Uses the same four-device cap as onDeviceArrived, but the labels for every occupied slot
		// come from refreshBoundState.
		if(mDevices.size() < 4)
		{
			mDevices.add(device);
			k = mDevices.size()-1;
			btnPlayers[k].setText(device.getUsername());
			btnPlayers[k].setVisibility(View.VISIBLE);
			
			refreshBoundState();
		}
		
		tvAlert.setVisibility(View.GONE);
		tvPlayTip.setVisibility(View.GONE);
		
	}

	@Override
	public void onTransmissionReceived(DeviceProfile from,
			DeviceTransmission transmission) {

	}

	@Override
	public void onExtraReceived(DeviceProfile from, String extra) {

	}

	@Override
	public void onTextReceived(DeviceProfile from,
			DeviceTransmission transmission) {

	}

	@Override
	public void onImageReceived(DeviceProfile from,
			DeviceTransmission transmission) {

	}

	@Override
	public void onAudioReceived(DeviceProfile from,
			DeviceTransmission transmission) {

	}

	@Override
	public void onVideoReceived(DeviceProfile from,
			DeviceTransmission transmission) {

	}

	@Override
	public void onKnockReceived(DeviceProfile from) {

	}

	@Override
	public void onPositionChanged(DeviceProfile device) {

	}

	@Override
	public void onBoundForInteractionChanged(DeviceProfile profile) {
		// Matches the device by ID without breaking the loop, so every matching entry is updated.
		// Any change in binding clears the ready flag of all devices before the labels are
		// redrawn.
		for(int i = 0; i < mDevices.size(); i++)
		{
			if(profile.getDeviceID().contentEquals(mDevices.get(i).getDeviceID()))
			{
				mDevices.get(i).setBoundForInteraction(profile.isBoundForInteraction());
				for(int o = 0; o < mDevices.size(); o++)
				{
					mDevices.get(o).setReadyForInteraction(false);
				}
				refreshBoundState();
				
			}
		}
	}

	@Override
	public void onBoundForInteractionResponseChanged(DeviceProfile profile) {
		for(int i = 0; i < mDevices.size(); i++)
		{
			if(profile.getDeviceID().contentEquals(mDevices.get(i).getDeviceID()))
			{
				// Besides the accepted flag, the bound device ID list is copied. As with binding
				// changes, every device's ready flag is cleared.
				mDevices.get(i).setAcceptedForInteraction(profile.isAcceptedForInteraction());
				mDevices.get(i).setBoundDeviceIDs(profile.getBoundDeviceIDs());
				for(int o = 0; o < mDevices.size(); o++)
				{
					mDevices.get(o).setReadyForInteraction(false);
				}
				refreshBoundState();
				
			}
		}
	}

	@Override
	public void onAcceptedForInteractionChanged(DeviceProfile profile) {

	}

	@Override
	public void onAllDevicesAccepted(boolean allDevicesAccepted) {
		// Shows the start button with TapToStart only when all devices have accepted. Ready flags
		// are cleared in both cases.
		if(allDevicesAccepted)
		{
			mStart.setVisibility(View.VISIBLE);
			mStart.setText("TapToStart");
		}
		else
		{
			mStart.setVisibility(View.GONE);
		}
		for(int i = 0; i < mDevices.size(); i++)
		{
			mDevices.get(i).setReadyForInteraction(false);
			
		}
		refreshBoundState();
	}

	@Override
	public void onReadyForInteractionChanged(DeviceProfile deviceProfile) {
		for(int i = 0; i < mDevices.size(); i++)
		{
			if(mDevices.get(i).getDeviceID().contentEquals(deviceProfile.getDeviceID()))
			{
				mDevices.get(i).setReadyForInteraction(deviceProfile.isReadyForInteraction());
								
			}
		}
			
		// Relies on mMyprofile, which is only set once onMyProfileReceived has run. Both branches
		// apply the same counting and labels.
		if(mMyprofile.isReadyForInteraction())
    	{
    		// counter for all possible players
			int j = 0; 

    		// counter for players who has choosen "ready"
    		int k = 0;
    		
    		// Counts only devices that are bound, accepted and report all devices accepted.
    		// Example: two such devices with both ready gives GO, while one ready gives
    		// WaitForChallange. With no such devices j and k are both 0, which also gives GO.
    		for (int i=0 ; i<mDevices.size() ; i++) 
    		{
    			if(mDevices.get(i).isBoundForInteraction() && mDevices.get(i).isAcceptedForInteraction() && mDevices.get(i).isAllDevicesAccepted() )
    			{    				
    				j++;
    				if(mDevices.get(i).isReadyForInteraction())
    				{
    					k++;
    				}    				
    			}
    		}
    		if(j == k)
    		{
    			mStart.setText("GO");
    		}
    		else
    		{
    			mStart.setText("WaitForChallange");
    		}
    	}
    	else
    	{
    		// counter for all possible players
			int j = 0; 
	    		// counter for players who has choosen "ready"
    		int k = 0;		
    		// Same count as above. Equal counts mean every eligible device is ready.
    		for (int i=0 ; i<mDevices.size() ; i++) 
    		{
    			if(mDevices.get(i).isBoundForInteraction() && mDevices.get(i).isAcceptedForInteraction() && mDevices.get(i).isAllDevicesAccepted() )
    			{
    				j++;
    				if(mDevices.get(i).isReadyForInteraction())
    				{
    					k++;
    				}    				
    			}
    		}    		
    		if(j == k) // if counter is equal then this is the last ready one - so himself can proceed
    		{
    			mStart.setText("GO");
    		}
    		else
    		{
    			mStart.setText("WaitForChallange");
    		}
    	}
    	
	}

	@Override
	public void onAllDevicesReady(DeviceProfile playerwithballprofile) {
		// The device whose ID matches the player-with-ball profile starts GameMulti as actor, and
		// every other device starts it with isActor false. Both use RESULT_CODE_PLAY, so
		// onActivityResult resets the session afterwards.
		if(mMyprofile.getDeviceID().contentEquals(playerwithballprofile.getDeviceID())){
			// this device is the actor
			Intent intent = new Intent(this, GameMulti.class);
			intent.putExtra("isActor", true);
			startActivityForResult(intent,RESULT_CODE_PLAY);
		}
		else{
			Intent intent = new Intent(this, GameMulti.class);
			intent.putExtra("isActor", false);
			startActivityForResult(intent,RESULT_CODE_PLAY);
		}

	}

	/**
	 * Recomputes the label of each occupied slot from the bound, accepted and ready flags. Slots
	 * at or beyond the list size are left untouched.
	 */
	public void refreshBoundState()
	{
		for(int i = 0 ; i < mDevices.size(); i++)
		{
			DeviceProfile profile = mDevices.get(i);
			if( profile.isBoundForInteraction() 
					&& !profile.isAcceptedForInteraction() 
					&& !profile.isReadyForInteraction()){
				// SETUP PHASE
				
				tvPlayers[i].setText("SelectToPlay");
				
			}
			else if(!profile.isBoundForInteraction() 
					&& profile.isAcceptedForInteraction() 
					&& !profile.isReadyForInteraction()){
					// SYNC PHASE
				tvPlayers[i].setText("WaitForPlay");
				
			}
			else if(profile.isBoundForInteraction() 
					&& profile.isAcceptedForInteraction() 
					&& !profile.isReadyForInteraction()){
					// START PHASE
				tvPlayers[i].setText("ReadyToPlay");
				
			}
			else
			{
				tvPlayers[i].setText("");
			}
			
			tvPlayers[i].setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Reports whether the Wi-Fi network info says it is connected.
	 */
	private boolean isConnectedViaWifi() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo mInternetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return mInternetInfo.isConnected();
	}

	/**
	 * Looks up isWifiApEnabled by name among the WifiManager class's declared methods and invokes
	 * it. Invocation errors are printed and the search continues. The method returns false when no
	 * call succeeds.
	 */
	private boolean isWifiAPEnabled() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		Method[] wmMethods = wifi.getClass().getDeclaredMethods();
		for (Method method : wmMethods) {
			if (method.getName().equals("isWifiApEnabled")) {
				try {
					return (Boolean) method.invoke(wifi);
				}

				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

				catch (IllegalAccessException e) {
					e.printStackTrace();
				}

				catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Scans every interface and keeps the last non-loopback address found on an interface whose
	 * display name contains wlan0, eth0 or ap0. The kept address may be IPv4 or IPv6. Returns null
	 * when nothing matches or a SocketException occurs.
	 */
	public InetAddress getIpAddress() {
		InetAddress myAddr = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface networkInterface = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddress = networkInterface
						.getInetAddresses(); enumIpAddress.hasMoreElements();) {

					InetAddress inetAddress = enumIpAddress.nextElement();

					if (!inetAddress.isLoopbackAddress()
							&& (networkInterface.getDisplayName().contains(
									"wlan0")
									|| networkInterface.getDisplayName()
											.contains("eth0") || networkInterface
									.getDisplayName().contains("ap0"))) {
						myAddr = inetAddress;

					}
				}
			}
		} catch (SocketException ex) {
			Log.e(TAG, ex.toString());
		}
		return myAddr;
	}

	/**
	 * Returns the broadcast address of the last interface address on the matching interface. Java
	 * gives null for IPv6 entries, so the result is null if that entry is IPv6. Also returns null
	 * on a SocketException.
	 */
	public InetAddress getBroadcast(InetAddress inetAddr) {
		try {
			InetAddress iAddr = null;
			NetworkInterface temp = NetworkInterface.getByInetAddress(inetAddr);
			List<InterfaceAddress> addresses = temp.getInterfaceAddresses();
			for (InterfaceAddress inetAddress : addresses) {
				iAddr = inetAddress.getBroadcast();
			}
			Log.d(TAG, "iAddr=" + iAddr);
			return iAddr;

		} catch (SocketException e) {
			e.printStackTrace();
			Log.d(TAG, "getBroadcast" + e.getMessage());
		}
		return null;
	}

	/*
	 * BroadCast Receiver for WiFi
	 */

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the action registered in onCreate is handled; extras without network info are
			// ignored.
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null) {
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						// Each Wi-Fi state maps to a connection label, and states not listed here
						// clear it.
						if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {
							tvConnection.setText("Connecting ...");
						} else if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {

							WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							// The SSID comes from WifiManager at the moment the CONNECTED state is
							// received.
							tvConnection.setText("Connected to "
									+ wifiInfo.getSSID());
						} else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTING) {
							tvConnection.setText("Disconnecting ...");
						} else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
							// A disconnected Wi-Fi client may still be hosting a hotspot, so that
							// case is checked before the label is cleared.
							if (isWifiAPEnabled()) {
								tvConnection.setText("Hosting Wifi Hotspot");
							} else {
								tvConnection.setText("");

							}
						} else {
							tvConnection.setText("");
						}
					}

				}
			}

		}

	};
}
