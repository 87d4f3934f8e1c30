package de.lantator.reactmath;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Implements the server and client callback interfaces, so DeviceServer and DeviceClient, which
 * are both built with this as their argument, report every network event here, and the
 * TextToSpeech init listener, so the engine created in onCreate reports through onInit.
 */
public class DeviceManagerService extends Service implements
		DeviceServer.DeviceServerInterface, DeviceClient.DeviceClientInterface, TextToSpeech.OnInitListener {

	private static final String TAG = "DeviceManagerService";
	
	private NotificationManager mNotificationManager;	
	private WifiManager mWifiManager;	
	private SoundPool mSoundPool;
	private Vibrator mVibrator;
	private TextToSpeech mTTS;

	/**
	 * The Messenger whose binder onBind hands out. Its Handler is created in a field initializer,
	 * so client messages run on the thread that constructs the service.
	 */
	private Messenger mMessenger = new Messenger(new BoundClientMessageHandler());
	/**
	 * Reply channel to the UI client. Only CLIENT_MESSAGE_RESPONSEHANDLER sets it, and a later
	 * client that sends that message replaces the earlier one. Every send to the client checks it
	 * for null first, so messages produced before a client registers are dropped and never queued.
	 */
	private Messenger mBoundClientMessenger = null;
	private DeviceServer mDeviceServer = null;
	private DeviceClient mDeviceClient = null;
	/**
	 * Opened in onCreate and closed in onDestroy. Every outgoing and incoming transmission record
	 * is written through insertOrUpdateTransmission on it.
	 */
	public DatabaseAdapter mDatabaseAdapter = null;
	/**
	 * Stays false until onInit confirms that the engine started and accepts the default locale.
	 * While it is false, text that would be spoken is dropped with no sound.
	 */
	private boolean mTTSSupported = false;
	/**
	 * Starts as screen-on. The receiver switches it on screen events, and the ping interval and
	 * the choice between speaking text and playing a sound both read it.
	 */
	private int mScreenLockState = SCREEN_LOCK_STATE_SCREEN_ON;
	/**
	 * Sound IDs returned by SoundPool.load in onCreate, 0 until then. All eleven load the same raw
	 * resource, so every event plays the same clip and differs only in which field it reads.
	 */
	private int mDeviceArrivedSound = 0;
	private int mDeviceDepartedSound = 0;
	private int mProfileChangedSound = 0;
	private int mProfileImageChangedSound = 0;
	private int mProfileAndProfileImageChangedSound = 0;
	private int mTextReceivedSound = 0;
	private int mImageReceidedSound = 0;
	private int mAudioReceidedSound = 0;
	private int mVideoReceidedSound = 0;
	private int mKnockReceidedSound = 0;
	private int mTransmissionReceidedSound = 0;
	
	/**
	 * One Handler drives the scan, ping and wait-for-wifi runnables. Each start method removes its
	 * runnable's pending posts before running it again, so at most one chain of each kind is
	 * active.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Delay between scan probes. startScanDevices sets it and the scan runnable reads it each time
	 * it reposts itself.
	 */
	private long mScanDevicesInterval = 0;
	private long mPingDevicesInterval = 0;
	private long mWaitForWifiInterval = 0;
	/**
	 * Cursor of the subnet sweep, held as a dotted quad whose last octet runs from 0 up to 255.
	 * The scan runnable rewrites it on every step.
	 */
	private String mScanDevicesIPAddress = "";
	/**
	 * Index into mConnectedDevices of the next peer to ping. It wraps to 0 on the tick after it
	 * reaches the list size.
	 */
	private int mPingDevicesCounter = 0;
	/**
	 * Profile of this device, created and loaded in onCreate. Handshakes, pings and every send
	 * carry it, and its IP address and port are set when Wi-Fi or the hotspot comes up.
	 */
	private DeviceProfile mMyProfile = null;
	/**
	 * Peers that completed a handshake exchange. Every lookup in this service is a linear scan
	 * that keeps the last matching index, and entries leave only when a ping fails or the server
	 * disconnects.
	 */
	private ArrayList<DeviceProfile> mConnectedDevices = new ArrayList<DeviceProfile>();
    
	/**
	 * Registered in onCreate for screen, user-present, battery and Wi-Fi network-state broadcasts.
	 * These events control when the server starts and stops and how often peers are pinged.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// With the screen off, pinging slows to once a minute. This happens only while the
			// server runs, so screen events alone never start the ping loop.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				Log.i(TAG, "BroadcastReceiver: ACTION_SCREEN_OFF");
				mScreenLockState = SCREEN_LOCK_STATE_SCREEN_OFF;
				// mDeviceServer is created in onCreate before registerReceiver, so it already
				// exists when any broadcast arrives.
				if (mDeviceServer.isServerRunning()) {
					startPingDevices(PING_DEVICES_INTERVAL_SCREEN_OFF);
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				Log.i(TAG, "BroadcastReceiver: ACTION_SCREEN_ON");
				mScreenLockState = SCREEN_LOCK_STATE_SCREEN_ON;
				// Pinging restarts at the 2 s rate when an activity is visible and at 10 s
				// otherwise.
				if (mDeviceServer.isServerRunning()) {
					if (MyApplication.isActivityVisible()) {
						startPingDevices(PING_DEVICES_INTERVAL_APP_IN_FOREGROUND);
					} else {
						startPingDevices(PING_DEVICES_INTERVAL_APP_IN_BACKGROUND);
					}
				}
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				Log.i(TAG, "BroadcastReceiver: ACTION_BATTERY_CHANGED");
				// ACTION_BATTERY_CHANGED is a sticky broadcast, so it is delivered as soon as the
				// receiver is registered. That delivery is why onCreate must set up mMyProfile
				// first. A missing level extra is stored as 0.
				mMyProfile.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
				
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				Log.i(TAG, "BroadcastReceiver: ACTION_USER_PRESENT");
				mScreenLockState = SCREEN_LOCK_STATE_SCREEN_ON;
				if (mDeviceServer.isServerRunning()) {
					if (MyApplication.isActivityVisible()) {
						startPingDevices(PING_DEVICES_INTERVAL_APP_IN_FOREGROUND);
					} else {
						startPingDevices(PING_DEVICES_INTERVAL_APP_IN_BACKGROUND);
					}
				}

			} else if (action
					.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				Log.i(TAG, "BroadcastReceiver: NETWORK_STATE_CHANGED_ACTION");
				
				NetworkInfo networkInfo = (NetworkInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				// Only Wi-Fi network info is acted on. A missing extra or another network type
				// falls through with no effect.
				if ((networkInfo != null)
						&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {

					// The connecting state is only logged. The server waits for the connected
					// state.
					if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {

						Log.i(TAG, "BroadcastReceiver: CONNECTING");
						
					} else if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {

						Log.i(TAG, "BroadcastReceiver: CONNECTED");

						// The local IPv4 address and the fixed port 8080 go into the profile
						// before the server starts, because the handshakes and pings sent later
						// carry this profile. getMyIPAddress returns null if no IPv4 address is
						// found, and the scan is then skipped.
						mMyProfile.setIPAddress(getMyIPAddress());
						mMyProfile.setPort(8080);
						// startServer does nothing when the server is already running. The
						// onDeviceServerConnected callback then begins the wait-for-wifi polling.
						startServer();

					} else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTING) {

						Log.i(TAG, "BroadcastReceiver: DISCONNECTING");
						// Stopping as soon as disconnection begins keeps the server from serving
						// on an address that is about to go away.
						stopServer();
						
					} else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {

						// Station Wi-Fi is gone, but this device may be running a hotspot. In that
						// case the server runs on the hotspot interface address instead.
						Log.i(TAG, "BroadcastReceiver: DISCONNECTED");
						
						// getIpAddress only considers interfaces whose names contain wlan0, eth0
						// or ap0, so a hotspot address on one of those is found even when no
						// station connection exists.
						InetAddress inetAddr = getIpAddress();
						if (isWifiAPEnabled() && inetAddr != null) {
							
							// The broadcast address is used only in the log line.
							InetAddress broadcast = getBroadcast(inetAddr);
							Log.i(TAG, String.format("WifiAPEnabled: ip:%s, broadcast:%s", inetAddr.getHostAddress().toString(), broadcast));
							mMyProfile.setIPAddress(inetAddr.getHostAddress().toString());
							mMyProfile.setPort(8080);
							startServer();
							
						} else {
							
							// With no hotspot or no usable address, no network remains for peers,
							// so the server stops.
							Log.i(TAG, "WifiAPDisabled");
							stopServer();
						}
					}
				}
			}
		}
	};

	/**
	 * Values for mScreenLockState.
	 */
	public static final int SCREEN_LOCK_STATE_SCREEN_OFF = 0x00;
	public static final int SCREEN_LOCK_STATE_SCREEN_ON = 0x01;
	/**
	 * There are 100 ms between scan probes. One sweep probes hosts .1 to .255, which is 255
	 * handshakes and about 25 s in total.
	 */
	public static final long SCAN_DEVICES_INTERVAL = 100;
	/**
	 * Ping rates. Each tick pings only one peer, and one extra tick resets the counter, so with 3
	 * peers at the 2 s foreground rate each peer is pinged every (3+1)×2 = 8 s.
	 */
	public static final long PING_DEVICES_INTERVAL_SCREEN_ON = 10 * 1000;
	public static final long PING_DEVICES_INTERVAL_SCREEN_OFF = 60 * 1000;
	public static final long PING_DEVICES_INTERVAL_APP_IN_BACKGROUND = 10 * 1000;
	/**
	 * The shortest interval, used while an activity of the app is visible.
	 */
	public static final long PING_DEVICES_INTERVAL_APP_IN_FOREGROUND = 2 * 1000;
	/**
	 * Retry period of the wait-for-wifi loop while neither station Wi-Fi nor a hotspot is active.
	 */
	public static final long WAIT_FOR_WIFI_INTERVAL = 1000;
	
	/**
	 * Each run probes the next host in this device's /24 with a handshake and reposts itself,
	 * until the last octet passes 255.
	 */
	private Runnable mScanDevicesRunnable = new Runnable() {

		@Override
		public void run() {

			// A value that does not split into four parts, such as an IPv6 text, ends the sweep
			// silently because nothing is reposted.
			String[] myIP = mScanDevicesIPAddress.split("\\.");
			if (myIP.length == 4) {
				// Only the last octet advances. The first three octets are copied as text, so the
				// sweep never leaves the /24.
				int ipAddrFooter = Integer.parseInt(myIP[3]);
				ipAddrFooter += 1;

				// For example a.b.c.41 becomes a.b.c.42, which is probed and then stored as the
				// new cursor.
				if (ipAddrFooter < 256) {
					mScanDevicesIPAddress = String.format("%s.%s.%s.%d", myIP[0], myIP[1], myIP[2], ipAddrFooter); 
					// Skips this device's own address so it never handshakes with itself.
					if (!mScanDevicesIPAddress.contentEquals(mMyProfile.getIPAddress())) {
						mDeviceClient.sendHandshake(mScanDevicesIPAddress, mMyProfile);						
					}
					// Reposts using the current mScanDevicesInterval, so a new startScanDevices
					// call changes the pace from the next step.
					mHandler.postDelayed(this, mScanDevicesInterval);
				} else {
					// After .255 the cursor resets to .0 and the sweep stops. Another sweep runs
					// only when startScanDevices is called again.
					mScanDevicesIPAddress = String.format("%s.%s.%s.%d", myIP[0], myIP[1], myIP[2], 0); 
					stopScanDevices();
				}
			}
		}
	};

	/**
	 * Round-robin keep-alive. Each tick sends one ping to one peer and reposts itself. A failed
	 * ping is reported to onCommandPingFailed, which removes the peer.
	 */
	private Runnable mPingDevicesRunnable = new Runnable() {

		@Override
		public void run() {

			// While the counter is below the current list size, that peer is pinged and the
			// counter advances. Otherwise the counter resets and this tick sends nothing. An empty
			// list therefore only keeps rescheduling itself.
			if (mPingDevicesCounter < mConnectedDevices.size()) {
				Log.i(TAG, String.format("sendPing(%s, %s)", mConnectedDevices.get(mPingDevicesCounter).getIPAddress(), mMyProfile.getDeviceID()));
				mDeviceClient.sendPing(mConnectedDevices.get(mPingDevicesCounter).getIPAddress(), mMyProfile);				
				mPingDevicesCounter++;
			} else {
				mPingDevicesCounter = 0;
			}
			
			// The delay is recomputed here on every tick from screen state and activity
			// visibility, replacing the value that startPingDevices stored before it is used for
			// posting.
			if (mScreenLockState == SCREEN_LOCK_STATE_SCREEN_OFF) {
				mPingDevicesInterval = PING_DEVICES_INTERVAL_SCREEN_OFF;
			} else if (mScreenLockState == SCREEN_LOCK_STATE_SCREEN_ON) {
				if (MyApplication.isActivityVisible()) {
					mPingDevicesInterval = PING_DEVICES_INTERVAL_APP_IN_FOREGROUND;
				} else {
					mPingDevicesInterval = PING_DEVICES_INTERVAL_SCREEN_ON;
				}
			}
			// The runnable keeps rescheduling itself until stopPingDevices removes it.
			mHandler.postDelayed(this, mPingDevicesInterval);
		}
	};
	
	/**
	 * Polls until station Wi-Fi is connected or a hotspot is on. It then reports the local profile
	 * to the client and starts the scan and ping loops once.
	 */
	private Runnable mWaitForWifiRunnable = new Runnable() {

		@Override
		public void run() {

			// Either kind of network is enough, because the server may run on a hotspot address.
			if (isConnectedViaWifi() || isWifiAPEnabled()) {

				// The local profile goes to the client in the same form as a
				// CLIENT_MESSAGE_REQUEST_MY_PROFILE reply.
				if (mBoundClientMessenger != null) {
					try {
						Message msg = Message.obtain(null, SERVER_MESSAGE_MY_PROFILE);
						if (mMyProfile == null) {
							mMyProfile.fromFile(DeviceManagerService.this);
						}
						// The profile image filename is attached as an image transmission marked
						// incoming and delivered, so the client reads it through the same
						// transmission fields as any received image.
						Bundle outBundle = mMyProfile.toBundle();
						DeviceTransmission transmission = new DeviceTransmission();
						transmission.setType(TRANSMISSION_TYPE_IMAGE);
						transmission.setOutgoing(false);
						transmission.setDelivered(true);
						transmission.setFilename(mMyProfile.getProfileImageFilename());
						transmission.addToBundle(outBundle);
						msg.setData(outBundle);
						msg.replyTo = mMessenger;
						mBoundClientMessenger.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				// The sweep starts from the address stored in the profile by the receiver. This
				// run does not repost itself, so polling ends here.
				startScanDevices(SCAN_DEVICES_INTERVAL);
				
				// The initial ping rate depends on screen state and visibility, although the ping
				// runnable recomputes the rate on every tick.
				switch (mScreenLockState) {
				case SCREEN_LOCK_STATE_SCREEN_OFF:
					startPingDevices(PING_DEVICES_INTERVAL_SCREEN_OFF);
					break;
					
				case SCREEN_LOCK_STATE_SCREEN_ON:
					if (MyApplication.isActivityVisible()) {
						startPingDevices(PING_DEVICES_INTERVAL_APP_IN_FOREGROUND);
					} else {
						startPingDevices(PING_DEVICES_INTERVAL_SCREEN_ON);
					}
					break;
				}
				
			} else {
				// Neither network is up yet, so this check repeats after mWaitForWifiInterval.
				mHandler.postDelayed(this, mWaitForWifiInterval);
			}
		}
	};

	/**
	 * Transmission type codes stored in DeviceTransmission. The trailing comments give the decimal
	 * values.
	 */
	public static final int TRANSMISSION_TYPE_NULL                            = 0xE0; // 224
	public static final int TRANSMISSION_TYPE_PROFILEIMAGE                    = 0xE1; // 225
	public static final int TRANSMISSION_TYPE_TEXT                            = 0xE2; // 226
	public static final int TRANSMISSION_TYPE_IMAGE                           = 0xE3; // 227
	public static final int TRANSMISSION_TYPE_AUDIO                           = 0xE4; // 228
	public static final int TRANSMISSION_TYPE_VIDEO                           = 0xE5; // 229
	
	/**
	 * Four-byte command headers compared by isCommand. The first byte groups the commands: 0x01
	 * handshake, 0x02 ping, 0x03 profile change, 0x04 sends and interaction, 0x05 streaming. The
	 * second byte picks the command within its group.
	 */
	public static final byte[] COMMAND_NULL                                   = new byte[]{0x00,0x00,0x00,0x00};
	public static final byte[] COMMAND_HANDSHAKE                              = new byte[]{0x01,0x01,0x00,0x00};
	public static final byte[] COMMAND_HANDSHAKE_RESPONSE                     = new byte[]{0x01,0x02,0x00,0x00};
	public static final byte[] COMMAND_HANDSHAKE_PROFILE                      = new byte[]{0x01,0x03,0x00,0x00};
	public static final byte[] COMMAND_HANDSHAKE_PROFILE_RESPONSE             = new byte[]{0x01,0x04,0x00,0x00};
	public static final byte[] COMMAND_PING                                   = new byte[]{0x02,0x01,0x00,0x00};
	public static final byte[] COMMAND_PING_RESPONSE                          = new byte[]{0x02,0x02,0x00,0x00};
	public static final byte[] COMMAND_PROFILE_CHANGED                        = new byte[]{0x03,0x01,0x00,0x00};
	public static final byte[] COMMAND_PROFILE_IMAGE_CHANGED                  = new byte[]{0x03,0x02,0x00,0x00};
	public static final byte[] COMMAND_PROFILE_AND_PROFILE_IMAGE_CHANGED      = new byte[]{0x03,0x03,0x00,0x00};
	public static final byte[] COMMAND_SEND_TEXT                              = new byte[]{0x04,0x01,0x00,0x00};
	public static final byte[] COMMAND_SEND_IMAGE                             = new byte[]{0x04,0x02,0x00,0x00};
	public static final byte[] COMMAND_SEND_AUDIO                             = new byte[]{0x04,0x03,0x00,0x00};
	public static final byte[] COMMAND_SEND_VIDEO                             = new byte[]{0x04,0x04,0x00,0x00};
	public static final byte[] COMMAND_SEND_KNOCK                             = new byte[]{0x04,0x05,0x00,0x00};
	public static final byte[] COMMAND_POSITION_CHANGED                       = new byte[]{0x04,0x06,0x00,0x00};
	public static final byte[] COMMAND_BIND_FOR_INTERACTION                   = new byte[]{0x04,0x07,0x00,0x00};
	public static final byte[] COMMAND_BIND_FOR_INTERACTION_RESPONSE          = new byte[]{0x04,0x08,0x00,0x00};
	public static final byte[] COMMAND_ACCEPT_FOR_INTERACTION                 = new byte[]{0x04,0x09,0x00,0x00};
	public static final byte[] COMMAND_READY_FOR_INTERACTION                  = new byte[]{0x04,0x0A,0x00,0x00};
	public static final byte[] COMMAND_ALL_DEVICES_READY                      = new byte[]{0x04,0x0B,0x00,0x00};
	public static final byte[] COMMAND_SEND_EXTRA                             = new byte[]{0x04,0x0C,0x00,0x00};
	/**
	 * The cast is needed because 0xFF is outside Java's signed byte range.
	 */
	public static final byte[] COMMAND_SEND_TRANSMISSION_RECEIVED             = new byte[]{0x04,(byte)0xFF,0x00,0x00};
	public static final byte[] COMMAND_STREAM_AUDIO                           = new byte[]{0x05,0x01,0x00,0x00};
	public static final byte[] COMMAND_STREAM_VIDEO                           = new byte[]{0x05,0x02,0x00,0x00};

    /**
     * Message codes from the client to the service, dispatched in BoundClientMessageHandler. The
     * values 0x01 to 0x12 and 0x7F stay below the server-to-client range.
     */
    public static final int CLIENT_MESSAGE_RESPONSEHANDLER                    = 0x01; 
    public static final int CLIENT_MESSAGE_REQUEST_MY_PROFILE                 = 0x02;        
    public static final int CLIENT_MESSAGE_REQUEST_CONNECTED_DEVICES          = 0x03;        
    public static final int CLIENT_MESSAGE_PROFILE_CHANGED                    = 0x04;     
    public static final int CLIENT_MESSAGE_PROFILE_IMAGE_CHANGED              = 0x05;        
    public static final int CLIENT_MESSAGE_PROFILE_AND_PROFILE_IMAGE_CHANGED  = 0x06;        
    public static final int CLIENT_MESSAGE_SEND_TEXT                          = 0x07;     
    public static final int CLIENT_MESSAGE_SEND_IMAGE                         = 0x08;        
    public static final int CLIENT_MESSAGE_SEND_AUDIO                         = 0x09;        
    public static final int CLIENT_MESSAGE_SEND_VIDEO                         = 0x0A;        
    public static final int CLIENT_MESSAGE_SEND_KNOCK                         = 0x0B;   
    public static final int CLIENT_MESSAGE_POSITION_CHANGED                   = 0x0C;   
    public static final int CLIENT_MESSAGE_BIND_FOR_INTERACTION               = 0x0D;        
    public static final int CLIENT_MESSAGE_BIND_FOR_INTERACTION_RESPONSE      = 0x0E;        
    public static final int CLIENT_MESSAGE_ACCEPT_FOR_INTERACTION             = 0x0F;        
    public static final int CLIENT_MESSAGE_READY_FOR_INTERACTION              = 0x10;        
    public static final int CLIENT_MESSAGE_ALL_DEVICES_READY                  = 0x11;        
    public static final int CLIENT_MESSAGE_SEND_EXTRA                         = 0x12;   
    public static final int CLIENT_MESSAGE_SEND_TRANSMISSION_RECEIVED         = 0x7F;        

    /**
     * Message codes from the service to the client, starting at 0x81 so they cannot collide with
     * the client-to-service codes.
     */
    public static final int SERVER_MESSAGE_DEVICE_ARRIVED                     = 0x81; 
    public static final int SERVER_MESSAGE_DEVICE_DEPARTED                    = 0x82;        
    public static final int SERVER_MESSAGE_PING_RESPONSE_RECEIVED             = 0x83;        
    public static final int SERVER_MESSAGE_MY_PROFILE                         = 0x84;     
    public static final int SERVER_MESSAGE_CONNECTED_DEVICE                   = 0x85;        
    public static final int SERVER_MESSAGE_PROFILE_CHANGED                    = 0x86;        
    public static final int SERVER_MESSAGE_PROFILE_IMAGE_CHANGED              = 0x87;        
    public static final int SERVER_MESSAGE_PROFILE_AND_PROFILE_IMAGE_CHANGED  = 0x88;        
    public static final int SERVER_MESSAGE_TEXT_RECEIVED                      = 0x89;        
    public static final int SERVER_MESSAGE_IMAGE_RECEIVED                     = 0x8A;        
    public static final int SERVER_MESSAGE_AUDIO_RECEIVED                     = 0x8B;        
    public static final int SERVER_MESSAGE_VIDEO_RECEIVED                     = 0x8C;        
    public static final int SERVER_MESSAGE_KNOCK_RECEIVED                     = 0x8D;    
    public static final int SERVER_MESSAGE_POSITION_CHANGED                   = 0x8E;    
    public static final int SERVER_MESSAGE_BIND_FOR_INTERACTION               = 0x8F;        
    public static final int SERVER_MESSAGE_BIND_FOR_INTERACTION_RESPONSE      = 0x90;   
    public static final int SERVER_MESSAGE_ACCEPT_FOR_INTERACTION             = 0x91;        
    public static final int SERVER_MESSAGE_ALL_DEVICES_ACCEPTED               = 0x92;        
    public static final int SERVER_MESSAGE_READY_FOR_INTERACTION              = 0x93;        
    public static final int SERVER_MESSAGE_ALL_DEVICES_READY                  = 0x94;        
    public static final int SERVER_MESSAGE_EXTRA_RECEIVED                     = 0x95;        
    public static final int SERVER_MESSAGE_TRANSMISSION_RECEIVED              = 0xFF;        

    /**
     * Dispatches client requests by msg.what. The profile-change cases update and persist
     * mMyProfile, the send cases forward to matching peers through DeviceClient, and several cases
     * echo the result back to the client.
     */
    class BoundClientMessageHandler extends Handler {
    @Override
        public void handleMessage(Message msg) {

            DeviceTransmission transmission;
    		Message outMsg;
    		Bundle outBundle;
    		DeviceProfile destProfile;
    		// A fresh profile for each message. It is filled from the message bundle and used only
    		// to name the target device by its device ID.
    		destProfile = new DeviceProfile();
    		boolean bindForInteraction;
    		boolean bindForInteractionResponse;
    		String boundDeviceIDs;
    		boolean readyForInteraction;
    		boolean allDevicesReady;
    		String extra;
    		
            switch (msg.what) {
            case CLIENT_MESSAGE_RESPONSEHANDLER:
                // Stores the client's reply Messenger. Until this message arrives, no reply or
                // notification reaches the client.
                mBoundClientMessenger = msg.replyTo;
                break;
                
            // Replies with the local profile, attaching the profile image filename as a delivered
            // incoming image transmission.
            case CLIENT_MESSAGE_REQUEST_MY_PROFILE:
            	if (mBoundClientMessenger != null) {
	                try {
	                	outMsg = Message.obtain(null, SERVER_MESSAGE_MY_PROFILE);
	            		if (mMyProfile == null) {
	            			mMyProfile.fromFile(DeviceManagerService.this);	            			
	            		}
						Bundle outBundle2 = mMyProfile.toBundle();
					    DeviceTransmission transmission2 = new DeviceTransmission();
					    transmission2.setType(TRANSMISSION_TYPE_IMAGE);
					    transmission2.setOutgoing(false);
					    transmission2.setDelivered(true);
					    transmission2.setFilename(mMyProfile.getProfileImageFilename());
					    transmission2.addToBundle(outBundle2);
						outMsg.setData(outBundle2); 
						outMsg.replyTo = mMessenger;
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
            	}
				break;

			// Sends one message per connected peer. An empty list sends no message at all, so the
			// client gets no reply.
			case CLIENT_MESSAGE_REQUEST_CONNECTED_DEVICES:
				if (mBoundClientMessenger != null) {
	                for (int i = 0; i < mConnectedDevices.size(); i++)
	                {
						try {
							outMsg = Message.obtain(null, SERVER_MESSAGE_CONNECTED_DEVICE);
							Bundle outBundle2 = mConnectedDevices.get(i).toBundle();
						    // The flag is true on every message except the last. For 3 peers it is
						    // true, true, false, which lets the client know when the list is
						    // complete.
						    outBundle2.putBoolean("onDeviceRequest_hasNext", i < mConnectedDevices.size() - 1);
						    DeviceTransmission transmission2 = new DeviceTransmission();
						    transmission2.setType(TRANSMISSION_TYPE_IMAGE);
						    transmission2.setOutgoing(false);
						    transmission2.setDelivered(true);
						    transmission2.setFilename(mConnectedDevices.get(i).getProfileImageFilename());
						    transmission2.addToBundle(outBundle2);
							outMsg.setData(outBundle2); 
							outMsg.replyTo = mMessenger;
							mBoundClientMessenger.send(outMsg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
	                }
            	}
				break;

			// Copies the client's fields into the local profile, saves it to file, pushes it to
			// every peer and echoes the saved profile back to the client.
			case CLIENT_MESSAGE_PROFILE_CHANGED:
				mMyProfile.fromBundle(msg.getData());					
				mMyProfile.toFile(DeviceManagerService.this);					
				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					mDeviceClient.sendProfile(mConnectedDevices.get(i).getIPAddress(), mMyProfile);
				}
				
				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null, SERVER_MESSAGE_PROFILE_CHANGED);
						outMsg.setData(mMyProfile.toBundle()); 
						outMsg.replyTo = mMessenger;
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
				
			// The image filename comes from the transmission fields in the same bundle as the
			// profile. One transmission object is reused for every peer.
			case CLIENT_MESSAGE_PROFILE_IMAGE_CHANGED:
				outBundle = msg.getData();
				mMyProfile.fromBundle(outBundle);
				transmission = new DeviceTransmission(outBundle);
				mMyProfile.setProfileImageFilename(transmission.getFilename());
				mMyProfile.toFile(DeviceManagerService.this);					
				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					// For each peer the record gets the peer's device ID, a new UUID and the state
					// outgoing, undelivered before it is stored. Each peer therefore has its own
					// database row, which a later acknowledgement can mark delivered.
					transmission.setDeviceID(mConnectedDevices.get(i).getDeviceID());
					transmission.setNewUUID();
					transmission.setOutgoing(true);
					transmission.setDelivered(false);
					mDatabaseAdapter.insertOrUpdateTransmission(transmission);
					// Before sending, the device ID is switched to this device's own ID, so the
					// copy on the wire names the sender while the stored row names the recipient.
					transmission.setDeviceID(mMyProfile.getDeviceID());
					mDeviceClient.sendProfileImage(mConnectedDevices.get(i).getIPAddress(), mMyProfile, transmission);
				}
				
				// The echo carries the transmission as the loop left it: with the last peer's UUID
				// and the own device ID, or unchanged if no peer is connected.
				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null, SERVER_MESSAGE_PROFILE_IMAGE_CHANGED);
						outBundle = mMyProfile.toBundle();
						transmission.addToBundle(outBundle);
						outMsg.setData(outBundle); 
						outMsg.replyTo = mMessenger;
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
				
			// Same flow as the image-only case, but peers receive the full profile along with the
			// image.
			case CLIENT_MESSAGE_PROFILE_AND_PROFILE_IMAGE_CHANGED:
				outBundle = msg.getData();
				mMyProfile.fromBundle(outBundle);
				transmission = new DeviceTransmission(outBundle);
				mMyProfile.setProfileImageFilename(transmission.getFilename());
				mMyProfile.toFile(DeviceManagerService.this);					
				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					transmission.setDeviceID(mConnectedDevices.get(i).getDeviceID());
					transmission.setNewUUID();
					transmission.setOutgoing(true);
					transmission.setDelivered(false);
					mDatabaseAdapter.insertOrUpdateTransmission(transmission);
					transmission.setDeviceID(mMyProfile.getDeviceID());
					mDeviceClient.sendProfileAndProfileImage(mConnectedDevices.get(i).getIPAddress(), mMyProfile, transmission);
				}
				
				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null, SERVER_MESSAGE_PROFILE_AND_PROFILE_IMAGE_CHANGED);
						outBundle = mMyProfile.toBundle();
						transmission.addToBundle(outBundle);
						outMsg.setData(outBundle); 
						outMsg.replyTo = mMessenger;
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
				
			// Sends to each connected entry whose device ID equals the target ID. If no entry
			// matches, nothing is stored or sent and the client is not told.
			case CLIENT_MESSAGE_SEND_TEXT:
				outBundle = msg.getData();
				destProfile.fromBundle(outBundle);
				transmission = new DeviceTransmission(outBundle);
				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					// contentEquals compares characters, so the IDs must match exactly, including
					// case.
					if (destProfile.getDeviceID().contentEquals(mConnectedDevices.get(i).getDeviceID()))
					{
						transmission.setDeviceID(mConnectedDevices.get(i).getDeviceID());
						transmission.setNewUUID();
						transmission.setOutgoing(true);
						transmission.setDelivered(false);
						mDatabaseAdapter.insertOrUpdateTransmission(transmission);
						transmission.setDeviceID(mMyProfile.getDeviceID());
						mDeviceClient.sendText(mConnectedDevices.get(i).getIPAddress(), mMyProfile, transmission);
					}
				}
				break;
				
			case CLIENT_MESSAGE_SEND_IMAGE:
				outBundle = msg.getData();
				destProfile.fromBundle(outBundle);
				transmission = new DeviceTransmission(outBundle);
				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					if (destProfile.getDeviceID().contentEquals(mConnectedDevices.get(i).getDeviceID()))
					{
						transmission.setDeviceID(mConnectedDevices.get(i).getDeviceID());
						transmission.setNewUUID();
						transmission.setOutgoing(true);
						transmission.setDelivered(false);
						mDatabaseAdapter.insertOrUpdateTransmission(transmission);
						transmission.setDeviceID(mMyProfile.getDeviceID());
						mDeviceClient.sendImage(mConnectedDevices.get(i).getIPAddress(), mMyProfile, transmission);
					}
				}
				break;
				
			case CLIENT_MESSAGE_SEND_AUDIO:
				outBundle = msg.getData();
				destProfile.fromBundle(outBundle);
				transmission = new DeviceTransmission(outBundle);
				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					if (destProfile.getDeviceID().contentEquals(mConnectedDevices.get(i).getDeviceID()))
					{
						transmission.setDeviceID(mConnectedDevices.get(i).getDeviceID());
						transmission.setNewUUID();
						transmission.setOutgoing(true);
						transmission.setDelivered(false);
						mDatabaseAdapter.insertOrUpdateTransmission(transmission);
						transmission.setDeviceID(mMyProfile.getDeviceID());
						mDeviceClient.sendAudio(mConnectedDevices.get(i).getIPAddress(), mMyProfile, transmission);
					}
				}
				break;
				
			case CLIENT_MESSAGE_SEND_VIDEO:
				outBundle = msg.getData();
				destProfile.fromBundle(outBundle);
				transmission = new DeviceTransmission(outBundle);
				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					if (destProfile.getDeviceID().contentEquals(mConnectedDevices.get(i).getDeviceID()))
					{
						transmission.setDeviceID(mConnectedDevices.get(i).getDeviceID());
						transmission.setNewUUID();
						transmission.setOutgoing(true);
						transmission.setDelivered(false);
						mDatabaseAdapter.insertOrUpdateTransmission(transmission);
						transmission.setDeviceID(mMyProfile.getDeviceID());
						mDeviceClient.sendVideo(mConnectedDevices.get(i).getIPAddress(), mMyProfile, transmission);
					}
				}
				break;
				
			// A knock carries no transmission, so nothing is written to the database and no
			// delivery is tracked.
			case CLIENT_MESSAGE_SEND_KNOCK:
				outBundle = msg.getData();
				destProfile.fromBundle(outBundle);
				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					if (destProfile.getDeviceID().contentEquals(mConnectedDevices.get(i).getDeviceID()))
					{
						mDeviceClient.sendKnock(mConnectedDevices.get(i).getIPAddress(), mMyProfile);
					}
				}
				break;

			// A position for this device is saved and sent to every peer. A position for a peer is
			// saved on that peer's record and sent only to that peer.
			case CLIENT_MESSAGE_POSITION_CHANGED:
				outBundle = msg.getData();
				destProfile.fromBundle(outBundle);
				if (destProfile.getDeviceID().contentEquals(mMyProfile.getDeviceID()))
				{
					mMyProfile.setPosition(destProfile.getPosition());
					mMyProfile.toFile(DeviceManagerService.this);					
					for (int i = 0; i < mConnectedDevices.size(); i++)
					{
						// This sends destProfile, the profile built from the client bundle, and
						// not mMyProfile.
						mDeviceClient.sendPosition(mConnectedDevices.get(i).getIPAddress(), destProfile);
					}
				} 
				else 
				{
					// The peer's record is updated locally before the send, so the client's later
					// reads show the new position even if the send fails.
					for (int i = 0; i < mConnectedDevices.size(); i++)
					{
						if (destProfile.getDeviceID().contentEquals(mConnectedDevices.get(i).getDeviceID()))
						{
							mConnectedDevices.get(i).setPosition(destProfile.getPosition());
							mConnectedDevices.get(i).toFile(DeviceManagerService.this);
							mDeviceClient.sendPosition(mConnectedDevices.get(i).getIPAddress(), mConnectedDevices.get(i));
						}
					}
				}
				break;

			// The bind flag is read from the key bindForInteraction_bind and forwarded only to the
			// target peer. The local bound state changes only when responses come back.
			case CLIENT_MESSAGE_BIND_FOR_INTERACTION:
				
				outBundle = msg.getData();
				destProfile.fromBundle(outBundle);
				
				bindForInteraction = msg.getData().getBoolean("bindForInteraction_bind");

				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					if (destProfile.getDeviceID().contentEquals(mConnectedDevices.get(i).getDeviceID()))
					{
						mDeviceClient.sendBindForInteraction(mConnectedDevices.get(i).getIPAddress(), mMyProfile, bindForInteraction);
					}
				}
				
				break;

			// Answers a peer's bind request and reports which peers this device already has bound.
			case CLIENT_MESSAGE_BIND_FOR_INTERACTION_RESPONSE:

				outBundle = msg.getData();
				destProfile.fromBundle(outBundle);
				
				bindForInteractionResponse = msg.getData().getBoolean("bindForInteractionResponse_bound");
				boundDeviceIDs = "";
				
                // Builds a comma-separated list of peers that are both bound and accepted. For
                // peers A, B and C with only A and C qualifying, the list is "A,C". With none it
                // is empty.
                for (int i = 0; i < mConnectedDevices.size(); i++) {
					if (mConnectedDevices.get(i).isBoundForInteraction()
							&& mConnectedDevices.get(i)
									.isAcceptedForInteraction()) {
						// A comma is written only before the second and later entries, so the list
						// never starts with a separator.
						if (boundDeviceIDs.length() > 0) {
							boundDeviceIDs = boundDeviceIDs.concat(",");
						}
						boundDeviceIDs = boundDeviceIDs
								.concat(mConnectedDevices.get(i).getDeviceID());
					}
                }

				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					if (destProfile.getDeviceID().contentEquals(mConnectedDevices.get(i).getDeviceID()))
					{
						mDeviceClient.sendBindForInteractionResponse(mConnectedDevices.get(i).getIPAddress(), mMyProfile, bindForInteractionResponse, boundDeviceIDs);
					}
				}
				
				break;

			// Stores the local ready flag, persists it and tells each bound and accepted peer.
			case CLIENT_MESSAGE_READY_FOR_INTERACTION:
				
				readyForInteraction = msg.getData().getBoolean("readyForInteraction_ready");

				mMyProfile.setReadyForInteraction(readyForInteraction);					
				mMyProfile.toFile(DeviceManagerService.this);					

				// Peers that are not bound and accepted are never told about readiness.
				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					if (mConnectedDevices.get(i).isBoundForInteraction()
							&& mConnectedDevices.get(i).isAcceptedForInteraction()) {
						mDeviceClient.sendReadyForInteraction(mConnectedDevices.get(i).getIPAddress(), mMyProfile, readyForInteraction);
					}
				}
				
				// Starts true and is cleared by any bound and accepted peer that is not yet ready.
				// Only peer flags are checked, and with no bound peers the value stays true.
				allDevicesReady = true;
				for (int i = 0; i < mConnectedDevices.size(); i++)
				{
					if (mConnectedDevices.get(i).isBoundForInteraction()
							&& mConnectedDevices.get(i).isAcceptedForInteraction()
							&& !mConnectedDevices.get(i).isReadyForInteraction()) {
						allDevicesReady = false;
					}
				}
				// When every bound peer is ready, each of them is told, and so is this device.
				if (allDevicesReady) {
					for (int i = 0; i < mConnectedDevices.size(); i++)
					{
						if (mConnectedDevices.get(i).isBoundForInteraction()
								&& mConnectedDevices.get(i).isAcceptedForInteraction()
								&& mConnectedDevices.get(i).isReadyForInteraction()) {
							mDeviceClient.sendAllDevicesReady(mConnectedDevices.get(i).getIPAddress(), mMyProfile);
						}
					}
					// Sending to this device's own address makes the message arrive through its
					// own server as well, where onCommandAllDevicesReady takes its own-ID branch
					// and notifies the client.
					mDeviceClient.sendAllDevicesReady(mMyProfile.getIPAddress(), mMyProfile);
				}

				break;

			// An extra aimed at this device is also sent over the network to its own address, so
			// it returns through onCommandExtraReceived like an extra from a peer.
			case CLIENT_MESSAGE_SEND_EXTRA:
				outBundle = msg.getData();
				destProfile.fromBundle(outBundle);
				extra = msg.getData().getString("sendExtra_extra");
				if (destProfile.getDeviceID().contentEquals(mMyProfile.getDeviceID()))
				{
					mDeviceClient.sendExtra(mMyProfile.getIPAddress(), mMyProfile, extra);
				} 
				else 
				{
					for (int i = 0; i < mConnectedDevices.size(); i++)
					{
						if (destProfile.getDeviceID().contentEquals(mConnectedDevices.get(i).getDeviceID()))
						{
							mDeviceClient.sendExtra(mConnectedDevices.get(i).getIPAddress(), mMyProfile, extra);
						}
					}
				}
				break;
					
            // Unknown codes go to Handler's default handling, which ignores them.
            default:
                super.handleMessage(msg);
        	}
        }
    }	
    
	/**
	 * Returns the MD5 digest of the string as 32 lowercase hex characters, or null if MD5 is
	 * unavailable. readMyProfile uses it to derive the device ID.
	 */
	public static String md5Hash(String secretkey) 
	{
	    try 
	    {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so non-ASCII input could hash
	        // differently on platforms with a different default.
	        byte[] array = md.digest(secretkey.getBytes());
	        StringBuffer sb = new StringBuffer();
	        for (int i=0;i<array.length;i++) 
	        {
	            // OR-ing with 0x100 forces three hex digits, and substring(1,3) keeps the last
	            // two. Byte 0x0A becomes 0x10A, then "10a", then "0a", so the leading zero is
	            // kept.
	            sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
	        }
	        return sb.toString();
	    } 
	    catch (NoSuchAlgorithmException e) 
	    {
	    }
	    // Reached only when MessageDigest.getInstance throws, because the catch block is empty.
	    return null;
	}    
	
	/**
	 * Compares only the first four bytes. Both arrays must have at least four elements, or the
	 * array access throws.
	 */
	public static boolean isCommand(byte[] message, byte[] command)
	{
		return (message[0] == command[0] && message[1] == command[1] && message[2] == command[2] && message[3] == command[3]);
	}

	/**
	 * Asks ConnectivityManager whether the Wi-Fi network is connected. Hotspot mode is checked
	 * separately by isWifiAPEnabled.
	 */
	private boolean isConnectedViaWifi() {

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return mWifi.isConnected();
	}

	/**
	 * Returns the result of WifiManager's isWifiApEnabled when that method exists on the manager's
	 * class. It returns false when the method is not found or the call throws.
	 */
	private boolean isWifiAPEnabled() {
		
		  WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		  // isWifiApEnabled is hidden API, so it is looked up by reflection
		  Method[] wmMethods = wifi.getClass().getDeclaredMethods(); 
		  // getDeclaredMethods lists only methods declared on the runtime class itself, not those
		  // inherited from its superclasses.
		  for(Method method: wmMethods){
		    if(method.getName().equals("isWifiApEnabled")) {
				try {
					return (Boolean) method.invoke(wifi); 
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} 
		    }
		  }
		return false;
	}

	
	/**
	 * Walks all interfaces and returns the last non-loopback IPv4 address on an interface whose
	 * display name contains wlan0, eth0 or ap0. It returns null if there is none or if listing the
	 * interfaces fails.
	 */
	public InetAddress getIpAddress() {

		  InetAddress myAddr = null;

		    try {

		        for (Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces();
		                networkInterface.hasMoreElements(); ) {

		            NetworkInterface singleInterface = networkInterface.nextElement();

		            for (Enumeration<InetAddress> IpAddresses = singleInterface.getInetAddresses();
		                    IpAddresses.hasMoreElements(); ) {
		                InetAddress IpAddress = IpAddresses.nextElement();
                       
                        // No loop stops early, so when several interfaces match, the last address
                        // enumerated wins.
                        if(!IpAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(IpAddress.getHostAddress()) && (singleInterface.getDisplayName().contains("wlan0") ||
                                 singleInterface.getDisplayName().contains("eth0") ||
                                     singleInterface.getDisplayName().contains("ap0")) ){
                               myAddr = IpAddress;
                         }

					}
		        }

		    } catch (SocketException ex) {
		    	Log.e(TAG, ex.toString());
		    }
		    return myAddr;
		}	
	
	/**
	 * Returns the broadcast address of the interface that owns inetAddr. It returns null on a
	 * SocketException, and null when the last InterfaceAddress has no broadcast, as
	 * InterfaceAddress.getBroadcast does for IPv6 entries.
	 */
	public InetAddress getBroadcast(InetAddress inetAddr){
		InetAddress iAddr = null;
		try {
		 NetworkInterface temp = NetworkInterface.getByInetAddress(inetAddr);
		 List<InterfaceAddress> pref = temp.getInterfaceAddresses();
		 // No loop stops early, so the last entry's broadcast overwrites any earlier ones.
		 for (InterfaceAddress inetAddress : pref) {
			  iAddr = inetAddress.getBroadcast();
		  }
			Log.d(TAG, "iAddr=" + iAddr);
			return iAddr;
    
		   }catch (SocketException e) {
		            e.printStackTrace();
		            Log.d(TAG, "getBroadcast" + e.getMessage());
		        }
		        return null;
		}	
	
	/**
	 * Converts the current connection's RSSI to a level from 0 to 99.
	 */
	private int getWifiSignalLevel() {

		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
	    WifiInfo wi = wifiManager.getConnectionInfo();
	    // calculateSignalLevel with 100 levels maps RSSI into 0 to 99, so the result reads roughly
	    // as a percentage.
	    return(WifiManager.calculateSignalLevel(wi.getRssi(), 100));

	}
	
	/**
	 * The order matters. The sounds, the database and the local profile are set up, and the server
	 * and client are created, before registerReceiver, because the sticky battery broadcast and
	 * any network broadcast use mMyProfile and mDeviceServer right away.
	 */
	@Override
	public void onCreate() {

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// A pool with one stream plays only one sound at a time, so a new sound can cut off one
		// that is still playing.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// TTS starts asynchronously. Speech stays disabled until onInit sets mTTSSupported.
		mTTS = new TextToSpeech(this, this);
		// SoundPool.load is asynchronous. A play call made before loading finishes may produce no
		// sound.
		mDeviceArrivedSound = mSoundPool.load(this, R.raw.auswahl, 1);
		mDeviceDepartedSound = mSoundPool.load(this, R.raw.auswahl, 1);
		mProfileChangedSound = mSoundPool.load(this, R.raw.auswahl, 1);
		mProfileImageChangedSound = mSoundPool.load(this, R.raw.auswahl, 1);
		mProfileAndProfileImageChangedSound = mSoundPool.load(this, R.raw.auswahl, 1);
		mTextReceivedSound = mSoundPool.load(this, R.raw.auswahl, 1);
		mImageReceidedSound = mSoundPool.load(this, R.raw.auswahl, 1);
		mAudioReceidedSound = mSoundPool.load(this, R.raw.auswahl, 1);
		mVideoReceidedSound = mSoundPool.load(this, R.raw.auswahl, 1);
		mKnockReceidedSound = mSoundPool.load(this, R.raw.auswahl, 1);
		mTransmissionReceidedSound = mSoundPool.load(this, R.raw.auswahl, 1);
	
	    CharSequence text = "DeviceManagerService";
	    // A foreground notification that opens the app's launch activity.
	    Notification notification = new Notification(R.drawable.ic_launcher, null, System.currentTimeMillis());
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
	    notification.setLatestEventInfo(this, getText(R.string.app_name), text, contentIntent);
	    // Uses the app's uid as the notification ID. onDestroy cancels the notification with the
	    // same uid.
	    startForeground(getApplicationInfo().uid, notification);
	    
	    // The database is created if needed and then opened. Its handle stays open for the whole
	    // life of the service.
	    mDatabaseAdapter = new DatabaseAdapter(this);
	    mDatabaseAdapter.createDatabase();
	    mDatabaseAdapter.open();

	    // The local profile is loaded from file, or filled with defaults, and all interaction
	    // flags are cleared so that no binding or ready state saved by an earlier session carries
	    // over.
	    mMyProfile = new DeviceProfile();
	    readMyProfile(mMyProfile);
	    mMyProfile.setBoundDeviceIDs("");
	    mMyProfile.setBoundForInteraction(false);
	    mMyProfile.setAcceptedForInteraction(false);
	    mMyProfile.setReadyForInteraction(false);
	    mMyProfile.setAllDevicesAccepted(false);
	    
	    // Both receive this service as their callback interface, so their events come back to the
	    // on... methods below.
	    mDeviceServer = new DeviceServer(this);
	    mDeviceClient = new DeviceClient(this);
	    
	    // The screen, unlock, Wi-Fi state and battery actions handled in mBroadcastReceiver.
	    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
	    filter.addAction(Intent.ACTION_USER_PRESENT);
	    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
	    registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Unregisters first so that no late network broadcast can restart the server during teardown.
	 */
	@Override
	public void onDestroy() {

		// Must match the registerReceiver call in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		stopServer();
		mNotificationManager.cancel(getApplicationInfo().uid);
		mDatabaseAdapter.close();
		mSoundPool.release();
		mTTS.shutdown();
	}
	
	/**
	 * Uses Service's default restart behaviour. Starting the service does nothing more than
	 * onCreate has already done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * All binding clients receive the same Messenger and share one handler, but only the last one
	 * to register gets replies.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return mMessenger.getBinder();
	}

	/**
	 * Called by the TTS engine after startup. It enables speech only if initialisation succeeded
	 * and the default locale's language is installed and supported.
	 */
	@Override
	public void onInit(int status) {		
		if (status == TextToSpeech.SUCCESS) {
            int result = mTTS.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
    			mTTSSupported = false;
                Log.e(TAG, "TextToSpeach: Language not supported!");
            } else {
	            mTTSSupported = true;
            }
        } else {
			mTTSSupported = false;
            Log.e(TAG, "TextToSpeach: Initialization failed!");
        }		
	}

	/**
	 * Lets callers in the same package check whether the server is running.
	 */
	boolean isServerRunning() {
		return mDeviceServer.isServerRunning();
	}

	/**
	 * Each play method starts a new thread that vibrates for 25 ms and then plays its clip at full
	 * volume on both channels, with priority 0, no loop and normal rate.
	 */
	void playDeviceArrivedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				// Needs the vibrate permission. Without it the call throws on this worker thread
				// and the sound is not played.
				mVibrator.vibrate(25);
				mSoundPool.play(mDeviceArrivedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}

	/**
	 * Played once for each peer removed by a failed ping or a server disconnect.
	 */
	void playDeviceDepartedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				mVibrator.vibrate(25);
				mSoundPool.play(mDeviceDepartedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}

	/**
	 * The profile-change play methods all follow the same vibrate-then-play pattern.
	 */
	void playProfileChangedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				mVibrator.vibrate(25);
				mSoundPool.play(mProfileChangedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}	

	void playProfileImageChangedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				mVibrator.vibrate(25);
				mSoundPool.play(mProfileImageChangedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}	

	void playProfileAndProfileImageChangedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				mVibrator.vibrate(25);
				mSoundPool.play(mProfileAndProfileImageChangedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}	

	void playTextReceivedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				mVibrator.vibrate(25);
				mSoundPool.play(mTextReceivedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}	

	void playImageReceivedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				mVibrator.vibrate(25);
				mSoundPool.play(mImageReceidedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}	

	void playAudioReceivedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				mVibrator.vibrate(25);
				mSoundPool.play(mAudioReceidedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}	

	void playVideoReceivedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				mVibrator.vibrate(25);
				mSoundPool.play(mVideoReceidedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}	

	void playKnockReceivedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				mVibrator.vibrate(25);
				mSoundPool.play(mKnockReceidedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}	

	void playTransmissionReceivedSound() {
		
	    new Thread(new Runnable() {
	        public void run() {
				mVibrator.vibrate(25);
				mSoundPool.play(mTransmissionReceidedSound, 1, 1, 0, 0, 1);
	        }
	    }).start();
	}	

	/**
	 * Plays a file on a new thread with its own MediaPlayer. The completion listener releases the
	 * player after playback ends. Errors during setup are only printed.
	 */
	public static void playAudioFile(final String audioFilename) {
		
	    new Thread(new Runnable() {
	        public void run() {
				try {
			        MediaPlayer mediaPlayer = new MediaPlayer();
			        // The listener is set before start so that the player is released even after
			        // very short clips.
			        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			            public void onCompletion(MediaPlayer mp) {
			                mp.release();
			            }
			        });
			        mediaPlayer.setDataSource(audioFilename);
			        mediaPlayer.prepare();
			        mediaPlayer.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    }).start();
	}	

	/**
	 * Sets the device ID to the MD5 of the telephony device ID, falling back to ANDROID_ID. It
	 * loads the saved profile, or writes a default one when loading fails.
	 */
	private void readMyProfile(DeviceProfile profile) {
		
		Log.i(TAG, String.format("readMyProfile(%s)", profile.getDeviceID()));

		TelephonyManager tm;
		
		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Needs phone-state permission. Devices without telephony return null here.
		String DeviceID = tm.getDeviceId();
		
		// Falls back to the secure-settings ANDROID_ID when there is no telephony ID.
		if(DeviceID == null) {
			DeviceID = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} 
		
		// Only the hash is stored, so peers see a 32-character hex ID and never the raw
		// identifier.
		profile.setDeviceID(md5Hash(DeviceID));
		
		// When fromFile reports failure, fixed default values are filled in and saved, so later
		// loads succeed.
		if (!profile.fromFile(this)) {
			profile.setSex(DeviceProfile.SEX_FEMALE);
			profile.setBirthYear(1972);
			profile.setUsername("Note3");
			profile.setEmail("user@mail.example");
			profile.setPassword("PASSWORD_PLACEHOLDER");
			profile.setFirstname("Alex");
			profile.setLastname("Sample");
			profile.setNationality(DeviceProfile.NATIONALITY_ENGLISH);
			profile.toFile(this);
		}
	}

	/**
	 * Only logs. The profile is actually saved through DeviceProfile.toFile.
	 */
	private void writeMyProfile(DeviceProfile profile) {
		
		Log.i(TAG, String.format("writeMyProfile(%s)", profile.getDeviceID()));
	}
	
	/**
	 * Returns the first non-loopback IPv4 address on any interface, with no interface-name filter
	 * unlike getIpAddress. It returns null when there is none or when listing fails.
	 */
	private String getMyIPAddress() {

		Log.i(TAG, "getMyIPAddress()");
		
		try {
		
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
			
				NetworkInterface intf = en.nextElement();
			
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
				
					InetAddress inetAddress = enumIpAddr.nextElement();					
					// InetAddressUtils.isIPv4Address checks the text form, which skips IPv6
					// addresses.
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException e) {
		
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Starts the server only when it is not running, so repeated connected broadcasts do not
	 * restart it.
	 */
	private void startServer() {
				
		if (!mDeviceServer.isServerRunning()) {
			
			Log.i(TAG, "startServer()");
				
			mDeviceServer.start();

		}
	}
	
	
	/**
	 * Stops the server only when it is running.
	 */
	private void stopServer() {
				
		if (mDeviceServer.isServerRunning()) {
			 
			 Log.i(TAG, "stopServer()");
			 
			 mDeviceServer.stop();
		}
	}

	/**
	 * Starts a new subnet sweep from the profile's current address and replaces any sweep that is
	 * still running.
	 */
	private void startScanDevices(long interval) {
		
		Log.i(TAG, String.format("startScanDevices(%d)", interval));
		
		mScanDevicesInterval = interval;

		// Removes pending posts first, so a new sweep never interleaves with an old one on the
		// shared cursor.
		mHandler.removeCallbacks(mScanDevicesRunnable);

		mScanDevicesIPAddress = mMyProfile.getIPAddress();
		// With no address in the profile, nothing is scanned.
		if (mScanDevicesIPAddress == null) {
			return;
		}
		String[] myIP = mScanDevicesIPAddress.split("\\.");
		
		if (myIP.length == 4) {
			 // The cursor is set to a.b.c.0 and run directly, so the first probe to a.b.c.1
			 // happens at once on the calling thread and the rest follow on the Handler.
			 mScanDevicesIPAddress = String.format("%s.%s.%s.%d", myIP[0], myIP[1], myIP[2], 0);
			 mScanDevicesRunnable.run();
		}
	}
	
	private void stopScanDevices() {

		Log.i(TAG, "stopScanDevices()");

		mHandler.removeCallbacks(mScanDevicesRunnable);
	}

	/**
	 * Cancels pending pings and runs one tick at once on the calling thread. From then on the
	 * runnable chooses its own delay.
	 */
	private void startPingDevices(long interval) {
		
		Log.i(TAG, String.format("startPingDevices(%d)", interval));

		mPingDevicesInterval = interval;

		mHandler.removeCallbacks(mPingDevicesRunnable);
		// Runs directly rather than being posted, so a ping goes out before this method returns.
		mPingDevicesRunnable.run();
	}
	
	private void stopPingDevices() {

		Log.i(TAG, "stopPingDevices()");

		mHandler.removeCallbacks(mPingDevicesRunnable);
	}

	/**
	 * Cancels pending checks and checks once at once. If the network is not ready, the runnable
	 * reposts itself with the stored interval.
	 */
	private void startWaitForWifi(long interval) {
		
		Log.i(TAG, String.format("startWaitForWifi(%d)", interval));

		mWaitForWifiInterval = interval;

		mHandler.removeCallbacks(mWaitForWifiRunnable);
		mWaitForWifiRunnable.run();
	}
	
	private void stopWaitForWifi() {

		Log.i(TAG, "stopWaitForWifi()");

		mHandler.removeCallbacks(mWaitForWifiRunnable);
	}

	/**
	 * Called when DeviceServer reports it is up. Discovery waits for a usable network before it
	 * begins.
	 */
	@Override
	public void onDeviceServerConnected() {
	
		Log.i(TAG, "onDeviceServerConnected()");
		
		startWaitForWifi(WAIT_FOR_WIFI_INTERVAL);
	}

	/**
	 * Stops the scan and ping loops, reports every peer as departed, and empties the list, so the
	 * next connection starts discovery from scratch.
	 */
	@Override
	public void onDeviceServerDisconnected()  {
		
		Log.i(TAG, "onDeviceServerDisconnected()");

		Message outMsg;
		
		stopScanDevices();

		stopPingDevices();
		
		// Each peer gets its own departed message and its own sound, so 3 peers produce 3 messages
		// and 3 sounds.
		for (int i = 0; i < mConnectedDevices.size(); i++) {
			
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_DEVICE_DEPARTED);
					outMsg.setData(mConnectedDevices.get(i).toBundle());
					outMsg.replyTo = mMessenger;
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			playDeviceDepartedSound();
		}
		mConnectedDevices.clear();
	}

	/**
	 * The first step of discovery. A peer's scan handshake arrives here and is answered with a
	 * handshake response. The exchange continues with handshake profile and its response, and both
	 * sides add each other in those later steps.
	 */
	@Override
	public void onCommandHandshakeReceived(final DeviceProfile sourceProfile) {
		
		Log.i(TAG, String.format("onCommandHandshakeReceived(%s)", sourceProfile.getDeviceID()));

		mDeviceClient.sendHandshakeResponse(sourceProfile.getIPAddress(), mMyProfile);
	}

	/**
	 * Continues the exchange by sending this device's full profile, with its profile image
	 * filename attached as an image transmission.
	 */
	@Override
	public void onCommandHandshakeResponseReceived(DeviceProfile sourceProfile) {
		
		Log.i(TAG, String.format("onCommandHandshakeResponseReceived(%s)", sourceProfile.getDeviceID()));

		DeviceTransmission outTransmission = new DeviceTransmission();
		outTransmission.setType(TRANSMISSION_TYPE_IMAGE);
		outTransmission.setFilename(mMyProfile.getProfileImageFilename());
		mDeviceClient.sendHandshakeProfile(sourceProfile.getIPAddress(), mMyProfile, outTransmission);
	}

	/**
	 * Replies with this device's profile first, then adds the sender as a new peer or refreshes
	 * its existing entry.
	 */
	@Override
	public void onCommandHandshakeProfileReceived(final DeviceProfile sourceProfile, DeviceTransmission transmission) {
		
		Log.i(TAG, String.format("onCommandHandshakeProfileReceived(%s)", sourceProfile.getDeviceID()));
		
		Message outMsg;
		
		DeviceTransmission outTransmission = new DeviceTransmission();
		outTransmission.setType(TRANSMISSION_TYPE_IMAGE);
		outTransmission.setFilename(mMyProfile.getProfileImageFilename());
		// The reply goes out whether or not the sender is already known, so both sides finish the
		// exchange.
		mDeviceClient.sendHandshakeProfileResponse(sourceProfile.getIPAddress(), mMyProfile, outTransmission);

		// A peer is known when handshakeEquals matches an entry. The last match wins.
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){

			mConnectedDevices.get(foundIndex).updateFromHandshake(sourceProfile);

		} else {

			// Excludes this device's own ID, so a handshake that loops back never lists the device
			// as its own peer.
			if (!sourceProfile.getDeviceID().contentEquals(mMyProfile.getDeviceID())) {
				playDeviceArrivedSound();
				// The new peer is saved to file before it joins the list and before the client
				// hears of the arrival.
				sourceProfile.toFile(DeviceManagerService.this);
				mConnectedDevices.add(sourceProfile);
				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null, SERVER_MESSAGE_DEVICE_ARRIVED);
						Bundle outBundle2 = sourceProfile.toBundle();
						transmission.addToBundle(outBundle2);
						outMsg.setData(outBundle2); 
						outMsg.replyTo = mMessenger;
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The last step of the exchange. It adds or refreshes the sender like
	 * onCommandHandshakeProfileReceived but sends nothing back.
	 */
	@Override
	public void onCommandHandshakeProfileResponseReceived(final DeviceProfile sourceProfile, DeviceTransmission transmission) {
		
		Log.i(TAG, String.format("onCommandHandshakeProfileResponseReceived(%s)", sourceProfile.getDeviceID()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){

			mConnectedDevices.get(foundIndex).updateFromHandshake(sourceProfile);

		} else {

			if (!sourceProfile.getDeviceID().contentEquals(mMyProfile.getDeviceID())) {
				playDeviceArrivedSound();
				sourceProfile.toFile(DeviceManagerService.this);
				mConnectedDevices.add(sourceProfile);
				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null, SERVER_MESSAGE_DEVICE_ARRIVED);
						Bundle outBundle2 = sourceProfile.toBundle();
						transmission.addToBundle(outBundle2);
						outMsg.setData(outBundle2); 
						outMsg.replyTo = mMessenger;
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Answers a peer's ping with this device's profile.
	 */
	@Override
	public void onCommandPingReceived(final DeviceProfile sourceProfile) {

		Log.i(TAG, String.format("onCommandPingReceived(%s)", sourceProfile.getDeviceID()));

		mDeviceClient.sendPingResponse(sourceProfile.getIPAddress(), mMyProfile);
	}

	/**
	 * A known peer is refreshed and the client is notified. An unknown one gets a new handshake,
	 * so a peer that was dropped earlier can rejoin.
	 */
	@Override
	public void onCommandPingResponseReceived(DeviceProfile sourceProfile) {
		
		Log.i(TAG, String.format("onCommandPingResponseReceived(%s)", sourceProfile.getDeviceID()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){

			mConnectedDevices.get(foundIndex).updateFromHandshake(sourceProfile);

			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_PING_RESPONSE_RECEIVED);
					outMsg.setData(mConnectedDevices.get(foundIndex).toBundle()); 
					outMsg.replyTo = mMessenger;
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}			

		} else {
			
			// Starts the full handshake exchange again instead of adding the peer directly.
			mDeviceClient.sendHandshake(sourceProfile.getIPAddress(), mMyProfile);
		}
	}

	/**
	 * Removes every peer whose IP matches the failed ping, notifies the client and plays the
	 * departed sound for each.
	 */
	@Override
	public void onCommandPingFailed(String destinationIP) {

		Log.i(TAG, String.format("onCommandPingFailed(%s)", destinationIP));

		Message outMsg;
		
		for (int i = 0; i < mConnectedDevices.size(); i++) {

			if (destinationIP.contentEquals(mConnectedDevices.get(i).getIPAddress())) {

				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null, SERVER_MESSAGE_DEVICE_DEPARTED);
						outMsg.setData(mConnectedDevices.get(i).toBundle());
						outMsg.replyTo = mMessenger;
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				playDeviceDepartedSound();
				// The i-- keeps the loop on the element that slid into the removed slot, so two
				// adjacent matches are both removed.
				mConnectedDevices.remove(i--);
			}
		}
	}

	/**
	 * fromProfile copies the whole incoming profile, unlike the updateFromHandshake used
	 * elsewhere. The result is saved and sent to the client, and an unknown sender gets a
	 * handshake instead.
	 */
	@Override
	public void onCommandProfileChangedReceived(DeviceProfile sourceProfile) {
		
		Log.i(TAG, String.format("onCommandProfileChangedReceived(%s)", sourceProfile.getDeviceID()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){
			// Saved to file right away, so the change survives a restart even if no client is
			// bound.
			mConnectedDevices.get(foundIndex).fromProfile(sourceProfile);
			mConnectedDevices.get(foundIndex).toFile(DeviceManagerService.this);
			
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_PROFILE_CHANGED);
					outMsg.setData(mConnectedDevices.get(foundIndex).toBundle()); 
					outMsg.replyTo = mMessenger;
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}			
		} else {
			
			mDeviceClient.sendHandshake(sourceProfile.getIPAddress(), mMyProfile);
		}
	}

	/**
	 * For a known peer it plays a sound, refreshes the peer, acknowledges the transmission, stores
	 * it as incoming and delivered, and notifies the client. An unknown sender gets a handshake.
	 */
	@Override
	public void onCommandProfileImageChangedReceived(DeviceProfile sourceProfile, DeviceTransmission transmission) {
		
		Log.i(TAG, String.format("onCommandProfileImageChangedReceived(%s)", sourceProfile.getDeviceID()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){

			// The image-received handler plays this same sound.
			playProfileImageChangedSound();
			
			mConnectedDevices.get(foundIndex).updateFromHandshake(sourceProfile);

			// The acknowledgement is a copy carrying this device's ID and marked delivered, so the
			// sender can mark its own row. The stored record keeps the sender's ID.
			DeviceTransmission transmissionTemp = new DeviceTransmission(transmission);
			transmissionTemp.setDeviceID(mMyProfile.getDeviceID());
			transmissionTemp.setOutgoing(true);
			transmissionTemp.setDelivered(true);
			mDeviceClient.sendTransmissionReceived(sourceProfile.getIPAddress(), mMyProfile, transmissionTemp);

			// The received record is stored under the UUID the sender assigned, so it stays linked
			// to the sender's row.
			transmission.setOutgoing(false);
			transmission.setDelivered(true);
			mDatabaseAdapter.insertOrUpdateTransmission(transmission);
			
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_PROFILE_IMAGE_CHANGED);
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					transmission.addToBundle(outBundle);
					outMsg.setData(outBundle); 
					outMsg.replyTo = mMessenger;
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			
			mDeviceClient.sendHandshake(sourceProfile.getIPAddress(), mMyProfile);
		}
	}

	/**
	 * Same acknowledge-and-store flow as the image-only case, but the peer's whole profile is
	 * replaced through fromProfile.
	 */
	@Override
	public void onCommandProfileAndProfileImageChangedReceived(DeviceProfile sourceProfile, DeviceTransmission transmission) {
		
		Log.i(TAG, String.format("onCommandProfileAndProfileImageChangedReceived(%s)", sourceProfile.getDeviceID()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){

			playProfileAndProfileImageChangedSound();

			// This change is not saved to file, unlike the profile-only case.
			mConnectedDevices.get(foundIndex).fromProfile(sourceProfile);

			DeviceTransmission transmissionTemp = new DeviceTransmission(transmission);
			transmissionTemp.setDeviceID(mMyProfile.getDeviceID());
			transmissionTemp.setOutgoing(true);
			transmissionTemp.setDelivered(true);
			mDeviceClient.sendTransmissionReceived(sourceProfile.getIPAddress(), mMyProfile, transmissionTemp);

			transmission.setOutgoing(false);
			transmission.setDelivered(true);
			mDatabaseAdapter.insertOrUpdateTransmission(transmission);
			
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_PROFILE_AND_PROFILE_IMAGE_CHANGED);
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					transmission.addToBundle(outBundle);
					outMsg.setData(outBundle); 
					outMsg.replyTo = mMessenger;
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}			
		} else {
			
			mDeviceClient.sendHandshake(sourceProfile.getIPAddress(), mMyProfile);
		}
	}

	/**
	 * For a known peer it announces the text, refreshes the peer, acknowledges, stores the text as
	 * incoming and delivered, and notifies the client. An unknown sender gets a handshake and the
	 * text is dropped.
	 */
	@Override
	public void onTextReceived(final DeviceProfile sourceProfile, DeviceTransmission transmission) {

		Log.i(TAG, String.format("onTextReceived(%s, %s)", sourceProfile.getDeviceID(), transmission.getText()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){
			
			// Screen off: the text is spoken. Screen on with an activity visible: a short sound
			// plays. Screen on in the background: the text is spoken. When TTS is unsupported, the
			// spoken cases are silent.
			if (mScreenLockState == SCREEN_LOCK_STATE_SCREEN_OFF) {
				if (mTTSSupported) {
					// QUEUE_FLUSH drops any utterance still playing, so a burst of messages speaks
					// only the latest one in full.
					mTTS.speak(transmission.getText(), TextToSpeech.QUEUE_FLUSH, null);
				}
			} else if (mScreenLockState == SCREEN_LOCK_STATE_SCREEN_ON) {
				if (MyApplication.isActivityVisible()) {
					playTextReceivedSound();
				} else {
					if (mTTSSupported) {
						mTTS.speak(transmission.getText(), TextToSpeech.QUEUE_FLUSH, null);
					}
				}
			}
			
			mConnectedDevices.get(foundIndex).updateFromHandshake(sourceProfile);

			DeviceTransmission transmissionTemp = new DeviceTransmission(transmission);
			transmissionTemp.setDeviceID(mMyProfile.getDeviceID());
			transmissionTemp.setOutgoing(true);
			transmissionTemp.setDelivered(true);
			mDeviceClient.sendTransmissionReceived(sourceProfile.getIPAddress(), mMyProfile, transmissionTemp);

			transmission.setOutgoing(false);
			transmission.setDelivered(true);
			mDatabaseAdapter.insertOrUpdateTransmission(transmission);
			
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_TEXT_RECEIVED);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					transmission.addToBundle(outBundle);
					outMsg.setData(outBundle); 
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			
			mDeviceClient.sendHandshake(sourceProfile.getIPAddress(), mMyProfile);
		}
	}

	/**
	 * Same acknowledge-and-store flow as text, with the profile-image sound as the alert.
	 */
	@Override
	public void onImageReceived(DeviceProfile sourceProfile, DeviceTransmission transmission) {
		
		Log.i(TAG, String.format("onImageReceived(%s)", sourceProfile.getDeviceID()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){
			
			// Uses the profile-image sound rather than mImageReceidedSound.
			playProfileImageChangedSound();
			
			mConnectedDevices.get(foundIndex).updateFromHandshake(sourceProfile);

			DeviceTransmission transmissionTemp = new DeviceTransmission(transmission);
			transmissionTemp.setDeviceID(mMyProfile.getDeviceID());
			transmissionTemp.setOutgoing(true);
			transmissionTemp.setDelivered(true);
			mDeviceClient.sendTransmissionReceived(sourceProfile.getIPAddress(), mMyProfile, transmissionTemp);

			transmission.setOutgoing(false);
			transmission.setDelivered(true);
			mDatabaseAdapter.insertOrUpdateTransmission(transmission);
			
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_IMAGE_RECEIVED);
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					transmission.addToBundle(outBundle);
					outMsg.setData(outBundle); 
					outMsg.replyTo = mMessenger;
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			
			mDeviceClient.sendHandshake(sourceProfile.getIPAddress(), mMyProfile);
		}
	}

	/**
	 * Same acknowledge-and-store flow as text. The audio file plays right away when the screen is
	 * off or the app is in the background, and only a sound plays while an activity is visible.
	 */
	@Override
	public void onAudioReceived(DeviceProfile sourceProfile, DeviceTransmission transmission) {
		
		Log.i(TAG, String.format("onAudioReceived(%s, %s)", sourceProfile.getDeviceID(), transmission.getFilename()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){
			
			// The received file path goes straight to MediaPlayer, so the file must already be
			// complete when this callback runs.
			if (mScreenLockState == SCREEN_LOCK_STATE_SCREEN_OFF) {
				DeviceManagerService.playAudioFile(transmission.getFilename());
			} else if (mScreenLockState == SCREEN_LOCK_STATE_SCREEN_ON) {
				if (MyApplication.isActivityVisible()) {
					playAudioReceivedSound();
				} else {
					DeviceManagerService.playAudioFile(transmission.getFilename());
				}
			}
			
			mConnectedDevices.get(foundIndex).updateFromHandshake(sourceProfile);

			DeviceTransmission transmissionTemp = new DeviceTransmission(transmission);
			transmissionTemp.setDeviceID(mMyProfile.getDeviceID());
			transmissionTemp.setOutgoing(true);
			transmissionTemp.setDelivered(true);
			mDeviceClient.sendTransmissionReceived(sourceProfile.getIPAddress(), mMyProfile, transmissionTemp);

			transmission.setOutgoing(false);
			transmission.setDelivered(true);
			mDatabaseAdapter.insertOrUpdateTransmission(transmission);

			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_AUDIO_RECEIVED);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					transmission.addToBundle(outBundle);
					outMsg.setData(outBundle); 
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			
			mDeviceClient.sendHandshake(sourceProfile.getIPAddress(), mMyProfile);
		}
	}

	/**
	 * Same acknowledge-and-store flow, always with a sound and no automatic playback.
	 */
	@Override
	public void onVideoReceived(DeviceProfile sourceProfile, DeviceTransmission transmission) {
		
		Log.i(TAG, String.format("onVideoReceived(%s, %s)", sourceProfile.getDeviceID(), transmission.getFilename()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){
			
			playVideoReceivedSound();
			
			mConnectedDevices.get(foundIndex).updateFromHandshake(sourceProfile);

			DeviceTransmission transmissionTemp = new DeviceTransmission(transmission);
			transmissionTemp.setDeviceID(mMyProfile.getDeviceID());
			transmissionTemp.setOutgoing(true);
			transmissionTemp.setDelivered(true);
			mDeviceClient.sendTransmissionReceived(sourceProfile.getIPAddress(), mMyProfile, transmissionTemp);

			transmission.setOutgoing(false);
			transmission.setDelivered(true);
			mDatabaseAdapter.insertOrUpdateTransmission(transmission);

			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_VIDEO_RECEIVED);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					transmission.addToBundle(outBundle);
					outMsg.setData(outBundle); 
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			
			mDeviceClient.sendHandshake(sourceProfile.getIPAddress(), mMyProfile);
		}
	}

	/**
	 * A known peer triggers the knock sound and a client message, with no acknowledgement or
	 * database record. An unknown sender gets a handshake.
	 */
	@Override
	public void onKnockReceived(DeviceProfile sourceProfile) {

		Log.i(TAG, String.format("onKnockReceived(%s)", sourceProfile.getDeviceID()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		// Every screen and visibility case plays the same knock sound.
		if (foundIndex != -1){
			if (mScreenLockState == SCREEN_LOCK_STATE_SCREEN_OFF) {
				playKnockReceivedSound();
			} else if (mScreenLockState == SCREEN_LOCK_STATE_SCREEN_ON) {
				if (MyApplication.isActivityVisible()) {
					playKnockReceivedSound();
				} else {
					playKnockReceivedSound();
				}
			}
			mConnectedDevices.get(foundIndex).updateFromHandshake(sourceProfile);
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_KNOCK_RECEIVED);
					outMsg.replyTo = mMessenger;					
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					outMsg.setData(outBundle); 
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			
			mDeviceClient.sendHandshake(sourceProfile.getIPAddress(), mMyProfile);
		}
	}

	/**
	 * Looks the device up by raw ID rather than through handshakeEquals. An update for this device
	 * is applied to mMyProfile.
	 */
	@Override
	public void onCommandPositionChangedReceived(String deviceID, float positionX, float positionY) {
	
		Log.i(TAG, String.format("onCommandPositionChangedReceived(%s)", deviceID));

		Message outMsg;
		
		// A position for this device updates and saves the local profile, so the client sees its
		// own position move.
		if (!deviceID.contentEquals(mMyProfile.getDeviceID())) {
	
			int foundIndex = -1;
			for (int i = 0; i < mConnectedDevices.size(); i++)
			{
				if (deviceID.contentEquals(mConnectedDevices.get(i).getDeviceID())) {
					foundIndex = i;
				}
			}
			// A position for an unknown peer is dropped, with no handshake, unlike the
			// profile-based callbacks.
			if (foundIndex != -1){
				mConnectedDevices.get(foundIndex).setPosition(new PointF(positionX, positionY));
				mConnectedDevices.get(foundIndex).toFile(DeviceManagerService.this);
				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null, SERVER_MESSAGE_POSITION_CHANGED);
						outMsg.replyTo = mMessenger;
						Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
						outMsg.setData(outBundle);
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			mMyProfile.setPosition(new PointF(positionX, positionY));
			mMyProfile.toFile(DeviceManagerService.this);
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_POSITION_CHANGED);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mMyProfile.toBundle();
					outMsg.setData(outBundle);
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A peer asks to bind. Its bound flag is set from the request, saved and reported to the
	 * client, and the reply carries this device's list of bound and accepted peers.
	 */
	@Override
	public void onCommandBindForInteractionReceived(String deviceID, boolean bind) {

		Log.i(TAG, String.format("onCommandBindForInteractionReceived(%s)", deviceID));
		
		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (deviceID.contentEquals(mConnectedDevices.get(i).getDeviceID())) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){
			// The remote request alone sets the bound flag. Acceptance is a separate flag, set
			// when a bind response arrives.
			mConnectedDevices.get(foundIndex).setBoundForInteraction(bind);
			mConnectedDevices.get(foundIndex).toFile(DeviceManagerService.this);
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_BIND_FOR_INTERACTION);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					outMsg.setData(outBundle);
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// Built after the flag update, so the requesting peer appears in the list when it was
			// already accepted.
			String boundDeviceIDs = "";
            for (int i = 0; i < mConnectedDevices.size(); i++) {
				if (mConnectedDevices.get(i).isBoundForInteraction()
						&& mConnectedDevices.get(i).isAcceptedForInteraction()) {
					if (boundDeviceIDs.length() > 0) {
						boundDeviceIDs = boundDeviceIDs.concat(",");
					}
					boundDeviceIDs = boundDeviceIDs
							.concat(mConnectedDevices.get(i).getDeviceID());
				}
            }
            
			// Echoes the requested bind value back as the response.
			mDeviceClient.sendBindForInteractionResponse(mConnectedDevices.get(foundIndex).getIPAddress(), mMyProfile, bind, boundDeviceIDs);
		}
	}

	/**
	 * A peer answered our bind. Its accepted flag and bound-ID list are stored, our own list is
	 * sent back as an accept, and then the whole group is checked for mutual agreement.
	 */
	@Override
	public void onCommandBindForInteractionResponseReceived(String deviceID, boolean bind, String boundDeviceIDs) {
	
		Log.i(TAG, String.format("onCommandBindForInteractionResponseReceived(%s)", deviceID));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (deviceID.contentEquals(mConnectedDevices.get(i).getDeviceID())) {
				foundIndex = i;
			}
		}
			
		if (foundIndex != -1){

			// The responding peer's accepted flag takes its bind value, so a false response
			// removes the peer from the bound-and-accepted set.
			mConnectedDevices.get(foundIndex).setAcceptedForInteraction(bind);
			mConnectedDevices.get(foundIndex).setBoundDeviceIDs(boundDeviceIDs);
			mConnectedDevices.get(foundIndex).toFile(DeviceManagerService.this);

			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_BIND_FOR_INTERACTION_RESPONSE);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					outMsg.setData(outBundle);
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			String myBoundDeviceIDs = "";
            for (int i = 0; i < mConnectedDevices.size(); i++) {
				if (mConnectedDevices.get(i).isBoundForInteraction()
						&& mConnectedDevices.get(i).isAcceptedForInteraction()) {
					if (myBoundDeviceIDs.length() > 0) {
						myBoundDeviceIDs = myBoundDeviceIDs.concat(",");
					}
					myBoundDeviceIDs = myBoundDeviceIDs
							.concat(mConnectedDevices.get(i).getDeviceID());
				}
            }
            
			// Sends this device's view of the group, so the peer can run the same mutual check in
			// onCommandAcceptForInteractionReceived.
			mDeviceClient.sendAcceptForInteraction(mConnectedDevices.get(foundIndex).getIPAddress(), mMyProfile, bind, myBoundDeviceIDs);
			
			// every bound device must list only this device or devices also bound here
			int boundDevices = 0;
			// For example, with own list "B,C": B lists "X,C", where X is this device's ID, and
			// both entries pass, so B is approved. C lists "X,D", and D is not in the own list, so
			// C fails and the group is not accepted.
			int aproovedDevices = 0;
			for (int i = 0; i < mConnectedDevices.size(); i++) {
				DeviceProfile profile = mConnectedDevices.get(i);
				if (profile.isBoundForInteraction()
						&& profile.isAcceptedForInteraction()) {
					boundDevices++;
					String[] boundDeviceIDsList = profile.getBoundDeviceIDs()
							.split(",");
					// An empty peer list splits into one empty entry, which matches neither this
					// device's ID nor any own-list entry, so that peer is not approved.
					if (boundDeviceIDsList.length > 0) {
						int aprooved = 0;
						for (int o = 0; o < boundDeviceIDsList.length; o++) {
							if (mMyProfile.getDeviceID().contentEquals(
									boundDeviceIDsList[o])) {
								aprooved++;
							} else {
								String[] myBoundDeviceIDsList = myBoundDeviceIDs.split(",");
								if (myBoundDeviceIDsList.length > 0) {
									for (int u = 0; u < myBoundDeviceIDsList.length; u++) {
										if (myBoundDeviceIDsList[u]
												.contentEquals(boundDeviceIDsList[o])) {
											aprooved++;
										}
									}
								}
							}
						}
						// A peer is approved only when every entry of its list passed.
						if (aprooved == boundDeviceIDsList.length) {
							aproovedDevices++;
						}
					}
				}
			}
			
			// Acceptance needs at least one bound peer and every bound peer approved. All
			// profiles, local and peers, are then marked accepted, saved, and the client is told
			// true.
			if (boundDevices > 0 && boundDevices == aproovedDevices) {
				mMyProfile.setAllDevicesAccepted(true);
				mMyProfile.toFile(DeviceManagerService.this);					
				for (int i = 0; i < mConnectedDevices.size(); i++) {
					mConnectedDevices.get(i).setAllDevicesAccepted(true);
					mConnectedDevices.get(i).toFile(DeviceManagerService.this);					
				}
				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null,
								SERVER_MESSAGE_ALL_DEVICES_ACCEPTED);
						outMsg.replyTo = mMessenger;
						Bundle outBundle = new Bundle();
						outBundle.putBoolean("allDevicesAccepted", true);
						outMsg.setData(outBundle);
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Otherwise the accepted and ready flags are cleared on every profile, so the
				// interaction has to go through readiness again, and the client is told false.
				mMyProfile.setAllDevicesAccepted(false);
				mMyProfile.setReadyForInteraction(false);
				mMyProfile.toFile(DeviceManagerService.this);					
				for (int i = 0; i < mConnectedDevices.size(); i++) {
					mConnectedDevices.get(i).setAllDevicesAccepted(false);
					mConnectedDevices.get(i).setReadyForInteraction(false);
					mConnectedDevices.get(i).toFile(DeviceManagerService.this);					
				}
				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null,
								SERVER_MESSAGE_ALL_DEVICES_ACCEPTED);
						outMsg.replyTo = mMessenger;
						Bundle outBundle = new Bundle();
						outBundle.putBoolean("allDevicesAccepted", false);
						outMsg.setData(outBundle);
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		}
	}

	/**
	 * A peer sent its bound-ID list. The list is stored, saved and reported, and the same
	 * mutual-acceptance check as in the bind-response handler runs again.
	 */
	@Override
	public void onCommandAcceptForInteractionReceived(String deviceID, boolean bind, String boundDeviceIDs) {
	
		Log.i(TAG, String.format("onCommandAcceptForInteractionReceived(%s)", deviceID));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (deviceID.contentEquals(mConnectedDevices.get(i).getDeviceID())) {
				foundIndex = i;
			}
		}
		// Unknown device IDs are ignored. No handshake is sent.
		if (foundIndex != -1){
			mConnectedDevices.get(foundIndex).setBoundDeviceIDs(boundDeviceIDs);
			mConnectedDevices.get(foundIndex).toFile(DeviceManagerService.this);
			// The list rebuild and the acceptance check are inside this client-registered branch,
			// so they run only while a client messenger is stored.
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_ACCEPT_FOR_INTERACTION);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					outMsg.setData(outBundle);
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				String myBoundDeviceIDs = "";
                for (int i = 0; i < mConnectedDevices.size(); i++) {
					if (mConnectedDevices.get(i).isBoundForInteraction()
							&& mConnectedDevices.get(i).isAcceptedForInteraction()) {
						if (myBoundDeviceIDs.length() > 0) {
							myBoundDeviceIDs = myBoundDeviceIDs.concat(",");
						}
						myBoundDeviceIDs = myBoundDeviceIDs
								.concat(mConnectedDevices.get(i).getDeviceID());
					}
                }
                
				// Same counting as in onCommandBindForInteractionResponseReceived: each bound and
				// accepted peer's list must contain only this device or peers in this device's own
				// list.
				int boundDevices = 0;
				int aproovedDevices = 0;
				for (int i = 0; i < mConnectedDevices.size(); i++) {
					DeviceProfile profile = mConnectedDevices.get(i);
					if (profile.isBoundForInteraction()
							&& profile.isAcceptedForInteraction()) {
						boundDevices++;
						String[] boundDeviceIDsList = profile.getBoundDeviceIDs()
								.split(",");
						if (boundDeviceIDsList.length > 0) {
							int aprooved = 0;
							for (int o = 0; o < boundDeviceIDsList.length; o++) {
								if (mMyProfile.getDeviceID().contentEquals(
										boundDeviceIDsList[o])) {
									aprooved++;
								} else {
									String[] myBoundDeviceIDsList = myBoundDeviceIDs.split(",");
									if (myBoundDeviceIDsList.length > 0) {
										for (int u = 0; u < myBoundDeviceIDsList.length; u++) {
											if (myBoundDeviceIDsList[u]
													.contentEquals(boundDeviceIDsList[o])) {
												aprooved++;
											}
										}
									}
								}
							}
							if (aprooved == boundDeviceIDsList.length) {
								aproovedDevices++;
							}
						}
					}
				}
				
				if (boundDevices > 0 && boundDevices == aproovedDevices) {
					mMyProfile.setAllDevicesAccepted(true);
					mMyProfile.toFile(DeviceManagerService.this);					
					for (int i = 0; i < mConnectedDevices.size(); i++) {
						mConnectedDevices.get(i).setAllDevicesAccepted(true);
						mConnectedDevices.get(i).toFile(DeviceManagerService.this);					
					}
					if (mBoundClientMessenger != null) {
						try {
							outMsg = Message.obtain(null,
									SERVER_MESSAGE_ALL_DEVICES_ACCEPTED);
							outMsg.replyTo = mMessenger;
							Bundle outBundle = new Bundle();
							outBundle.putBoolean("allDevicesAccepted", true);
							outMsg.setData(outBundle);
							mBoundClientMessenger.send(outMsg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} else {
					mMyProfile.setAllDevicesAccepted(false);
					mMyProfile.setReadyForInteraction(false);
					mMyProfile.toFile(DeviceManagerService.this);					
					for (int i = 0; i < mConnectedDevices.size(); i++) {
						mConnectedDevices.get(i).setAllDevicesAccepted(false);
						mConnectedDevices.get(i).setReadyForInteraction(false);
						mConnectedDevices.get(i).toFile(DeviceManagerService.this);					
					}
					if (mBoundClientMessenger != null) {
						try {
							outMsg = Message.obtain(null,
									SERVER_MESSAGE_ALL_DEVICES_ACCEPTED);
							outMsg.replyTo = mMessenger;
							Bundle outBundle = new Bundle();
							outBundle.putBoolean("allDevicesAccepted", false);
							outMsg.setData(outBundle);
							mBoundClientMessenger.send(outMsg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				
			}			
		}
	}

	/**
	 * Stores and saves a peer's ready flag and notifies the client. The all-ready decision is made
	 * by the sending side, and no aggregate check runs here.
	 */
	@Override
	public void onCommandReadyForInteractionReceived(String deviceID, boolean ready) {
	
		Log.i(TAG, String.format("onCommandReadyForInteractionReceived(%s)", deviceID));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (deviceID.contentEquals(mConnectedDevices.get(i).getDeviceID())) {
				foundIndex = i;
			}
		}
		// Unknown device IDs are ignored.
		if (foundIndex != -1){
			mConnectedDevices.get(foundIndex).setReadyForInteraction(ready);
			mConnectedDevices.get(foundIndex).toFile(DeviceManagerService.this);
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_READY_FOR_INTERACTION);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					outMsg.setData(outBundle);
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reports the all-ready signal to the client. A signal naming this device, which arrives when
	 * this device sent it to its own address, carries mMyProfile.
	 */
	@Override
	public void onCommandAllDevicesReady(String deviceID) {
	
		Log.i(TAG, String.format("onCommandAllDevicesReady(%s)", deviceID));

		Message outMsg;
		
		// Signals from unknown peers are dropped. Only a known peer or this device reaches the
		// client.
		if (!deviceID.contentEquals(mMyProfile.getDeviceID())) {
	
			int foundIndex = -1;
			for (int i = 0; i < mConnectedDevices.size(); i++)
			{
				if (deviceID.contentEquals(mConnectedDevices.get(i).getDeviceID())) {
					foundIndex = i;
				}
			}
			if (foundIndex != -1){
				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null, SERVER_MESSAGE_ALL_DEVICES_READY);
						outMsg.replyTo = mMessenger;
						Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
						outMsg.setData(outBundle);
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Reached when this device sent the all-ready signal to its own address.
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_ALL_DEVICES_READY);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mMyProfile.toBundle();
					outMsg.setData(outBundle);
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A peer acknowledged one of our transmissions. The record is stored as received, so it
	 * overwrites the outgoing row with the same UUID, and the client is notified.
	 */
	@Override
	public void onTransmissionReceived(DeviceProfile sourceProfile, DeviceTransmission transmission) {
		
		Log.i(TAG, String.format("onTransmissionReceived(%s, %s)", sourceProfile.getDeviceID(), transmission.getFilename()));

		Message outMsg;
		
		int foundIndex = -1;
		for (int i = 0; i < mConnectedDevices.size(); i++)
		{
			if (sourceProfile.handshakeEquals(mConnectedDevices.get(i))) {
				foundIndex = i;
			}
		}
		if (foundIndex != -1){
			
			mConnectedDevices.get(foundIndex).updateFromHandshake(sourceProfile);

			playTransmissionReceivedSound();

			// Stored with the flags the acknowledgement carries, delivered and outgoing, as set by
			// the sending side.
			mDatabaseAdapter.insertOrUpdateTransmission(transmission);
			
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_TRANSMISSION_RECEIVED);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
					transmission.addToBundle(outBundle);
					outMsg.setData(outBundle); 
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			
			mDeviceClient.sendHandshake(sourceProfile.getIPAddress(), mMyProfile);
		}
	}

	/**
	 * Passes an extra string to the client under the same key the client used to send it, attached
	 * to the sender's profile or to this device's own profile.
	 */
	@Override
	public void onCommandExtraReceived(String deviceID, String extra) {
			
		Log.i(TAG, String.format("onCommandExtraReceived(%s)", deviceID));

		Message outMsg;
		
		if (!deviceID.contentEquals(mMyProfile.getDeviceID())) {
	
			int foundIndex = -1;
			for (int i = 0; i < mConnectedDevices.size(); i++)
			{
				if (deviceID.contentEquals(mConnectedDevices.get(i).getDeviceID())) {
					foundIndex = i;
				}
			}
			if (foundIndex != -1){
				if (mBoundClientMessenger != null) {
					try {
						outMsg = Message.obtain(null, SERVER_MESSAGE_EXTRA_RECEIVED);
						outMsg.replyTo = mMessenger;
						Bundle outBundle = mConnectedDevices.get(foundIndex).toBundle();
						// Uses the same key, sendExtra_extra, that the client handler reads, so
						// both directions share one key.
						outBundle.putString("sendExtra_extra", extra);
						outMsg.setData(outBundle);
						mBoundClientMessenger.send(outMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (mBoundClientMessenger != null) {
				try {
					outMsg = Message.obtain(null, SERVER_MESSAGE_EXTRA_RECEIVED);
					outMsg.replyTo = mMessenger;
					Bundle outBundle = mMyProfile.toBundle();
					outBundle.putString("sendExtra_extra", extra);
					outMsg.setData(outBundle);
					mBoundClientMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}


}
