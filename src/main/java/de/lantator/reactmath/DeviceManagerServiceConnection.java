package de.lantator.reactmath;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Bindet sich an den DeviceManagerService und verwendet ihn für verschiedene Aufgaben
 *
 * Der Konstruktor dieser Klasse muss mit einer Instanz einer Klasse beschickt werden,
 * welche das Interface DeviceManagerServiceConnectionInterface implementiert.
 *
 * Zum verbinden muss bindToService() aufgerufen werden; zum trennen unbindFromService().
 *
 * Hierüber können alle Nachrichten an den Dienst gesandt, sowie die Antworten des Dienstes
 * empfangen werden.
 *
 * Die Anfragen an den Dienst finden sich als einfach benannte Methoden direkt in dieser Klasse.
 * Diese versenden dann nachrichten mithilfe von Messengers.
 *
 * Die Antworten erzeugen dann einen Aufruf einer Methode aus dem DeviceManagerServiceConnectionInterface
 * in der Klasse, welche das Interface implementiert.
 *
 * Erläuterungen dazu finden sich im Interface.
 */

public class DeviceManagerServiceConnection implements ServiceConnection
{
	private static final String TAG = "DeviceManagerServiceConnection";
	private Messenger mMessenger;
	private Messenger mBoundServiceMessenger;
	private DeviceManagerServiceConnectionInterface mListener = null;
	public DatabaseAdapter mDatabaseAdapter = null;
	DeviceManagerServiceConnection(DeviceManagerServiceConnectionInterface listener)
	{
		// The default Handler constructor ties ResponseHandler to the looper of the constructing
		// thread. This object must therefore be created on a thread with a looper, usually the
		// main thread, and all listener callbacks run on that thread.
		mMessenger = new Messenger(new ResponseHandler());
		mListener = listener;
	}

	//Binds the activity to the service
	//The service is started if it is not running
	public void bindToService()
	{
		// mListener is cast to Context here and in several requests, so the listener must also be
		// a Context, such as an Activity. The service is started before it is bound, so it keeps
		// running after unbindFromService.
		Intent startServiceIntent = new Intent((Context)mListener, DeviceManagerService.class);
		startServiceIntent.putExtra("hidden", false);
		startServiceIntent.putExtra("autostart", false);
		((Context)mListener).startService(startServiceIntent);
		// The database is opened here and closed in unbindFromService. It is reopened on every
		// bind.
		mDatabaseAdapter = new DatabaseAdapter((Context) mListener);
		mDatabaseAdapter.createDatabase();
		mDatabaseAdapter.open();
		((Context)mListener).bindService(new Intent((Context)mListener, DeviceManagerService.class), this, Context.BIND_AUTO_CREATE);
	}

	public void unbindFromService()
	{
		((Context)mListener).unbindService(this);
		// Unbinding does not stop the service because bindToService also started it; use
		// stopService to end it. The database is closed here, so getTransmissionsList must not run
		// again until bindToService reopens it.
		mDatabaseAdapter.close();
	}

	public void stopService(Context context)
	{
		context.stopService(new Intent(context, DeviceManagerService.class));
	}

	@Override
	public void onServiceConnected(ComponentName arg0, IBinder binder)
	{
		mBoundServiceMessenger = new Messenger(binder);
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				// The first message after connecting, CLIENT_MESSAGE_RESPONSEHANDLER, carries
				// mMessenger in replyTo. This gives the service the address for its replies.
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_RESPONSEHANDLER);
				msg.replyTo = mMessenger;
				mBoundServiceMessenger.send(msg);
				// The listener hears about the connection only after this message was sent. If a
				// RemoteException is thrown, it is never notified.
				if(mListener != null)
				{
					mListener.onDeviceManagerServiceConnected();
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		// After this, every request method finds the field null and silently does nothing until
		// onServiceConnected runs again.
		mBoundServiceMessenger = null;
		if(mListener != null)
		{
			mListener.onDeviceManagerServiceDisconnected();
		}
	}

	//Füllt die übergebene Liste mit Übertragungen aus der Datenbank
	public void getTransmissionsList(ArrayList<DeviceTransmission> transmissions, long rowID, long limit, boolean olderNewer)
	{
		// A rowID of 0 means a fresh load. The list is cleared first and then refilled, so a null
		// result from the database leaves it empty. Any other rowID extends the list that is
		// already there. mDatabaseAdapter only exists after bindToService, so call this only while
		// bound.
		if(rowID == 0)
		{
			transmissions.clear();
			ArrayList<DeviceTransmission> trans = mDatabaseAdapter.getTransmissionsList(rowID, limit, olderNewer);
			if(trans != null)
			{
				// Every batch from the database is added in reverse order, so a result of [C, B,
				// A] is stored as [A, B, C].
				for(int i = trans.size() - 1; i >= 0; i--)
				{
					transmissions.add(trans.get(i));
				}
			}
		}
		else
		{
			ArrayList<DeviceTransmission> trans = mDatabaseAdapter.getTransmissionsList(rowID, limit, olderNewer);
			if(trans != null)
			{
				// With olderNewer true the new batch goes in front of the existing entries;
				// otherwise it is appended. Example: the list holds [X, Y] and the database
				// returns [B, A]. True gives [A, B, X, Y] and false gives [X, Y, A, B].
				if(olderNewer)
				{
					ArrayList<DeviceTransmission> newTransmissions = new ArrayList<DeviceTransmission>();
					int i;

					for(i = trans.size() - 1; i >= 0; i--)
					{
						newTransmissions.add(trans.get(i));
					}

					for(i = 0; i < transmissions.size(); i++)
					{
						newTransmissions.add(transmissions.get(i));
					}

					// The caller's list object is cleared and refilled, not replaced, so anyone
					// holding a reference to it sees the new contents.
					transmissions.clear();
					transmissions.addAll(newTransmissions);
				}
				else
				{
					for(int i = trans.size() - 1; i >= 0; i--)
					{
						transmissions.add(trans.get(i));
					}
				}
			}
		}
	}

	//Dienstanfragen

	public void requestMyProfile()
	{
		// All requests follow this pattern. A request made while unbound is dropped without any
		// error, and a RemoteException is only printed. Each message sets replyTo so the answers
		// reach ResponseHandler.
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_REQUEST_MY_PROFILE);
				msg.replyTo = mMessenger;
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void requestConnectedDevices()
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_REQUEST_CONNECTED_DEVICES);
				msg.replyTo = mMessenger;
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void profileChanged(DeviceProfile destProfile)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_PROFILE_CHANGED);
				msg.replyTo = mMessenger;
				// The payload is the bundle of destProfile, so destProfile must not be null.
				Bundle bundle = destProfile.toBundle();
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void profileImageChanged(DeviceProfile destProfile, String filePath)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_PROFILE_IMAGE_CHANGED);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				// The transmission is built from the file path and marked as a profile image.
				// profileAndProfileImageChanged uses the same type, and only the what-code
				// differs.
				DeviceTransmission transmission = new DeviceTransmission((Context) mListener, filePath);
				transmission.setType(DeviceManagerService.TRANSMISSION_TYPE_PROFILEIMAGE);
				transmission.addToBundle(bundle);
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void profileAndProfileImageChanged(DeviceProfile destProfile, String filePath)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_PROFILE_AND_PROFILE_IMAGE_CHANGED);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				DeviceTransmission transmission = new DeviceTransmission((Context) mListener, filePath);
				transmission.setType(DeviceManagerService.TRANSMISSION_TYPE_PROFILEIMAGE);
				transmission.addToBundle(bundle);
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void sendText(DeviceProfile destProfile, String text)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_SEND_TEXT);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				// Text needs no file, so the no-argument constructor is used and the text is set
				// directly.
				DeviceTransmission transmission = new DeviceTransmission();
				transmission.setType(DeviceManagerService.TRANSMISSION_TYPE_TEXT);
				transmission.setText(text);
				transmission.addToBundle(bundle);
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void sendImage(DeviceProfile destProfile, String filePath)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_SEND_IMAGE);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				DeviceTransmission transmission = new DeviceTransmission((Context) mListener, filePath);
				transmission.setType(DeviceManagerService.TRANSMISSION_TYPE_IMAGE);
				transmission.addToBundle(bundle);
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void sendAudio(DeviceProfile destProfile, String filePath)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_SEND_AUDIO);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				DeviceTransmission transmission = new DeviceTransmission((Context) mListener, filePath);
				transmission.setType(DeviceManagerService.TRANSMISSION_TYPE_AUDIO);
				transmission.addToBundle(bundle);
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void sendVideo(DeviceProfile destProfile, String filePath)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_SEND_VIDEO);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				DeviceTransmission transmission = new DeviceTransmission((Context) mListener, filePath);
				transmission.setType(DeviceManagerService.TRANSMISSION_TYPE_VIDEO);
				transmission.addToBundle(bundle);
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void sendKnock(DeviceProfile destProfile)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_SEND_KNOCK);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void positionChanged(DeviceProfile destProfile, PointF position)
	{
		// The position is written into the given profile even when no service is bound. The local
		// copy then changes although nothing is sent.
		destProfile.setPosition(position);
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_POSITION_CHANGED);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void bindForInteraction(DeviceProfile destProfile, boolean bind)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_BIND_FOR_INTERACTION);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				bundle.putBoolean("bindForInteraction_bind", bind);
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void bindForInteractionResponse(DeviceProfile destProfile, boolean bound)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_BIND_FOR_INTERACTION_RESPONSE);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				bundle.putBoolean("bindForInteractionResponse_bound", bound);
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void readyForInteraction(boolean ready)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				// This is the only request that carries no profile; its bundle holds just the
				// ready flag.
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_READY_FOR_INTERACTION);
				msg.replyTo = mMessenger;
				Bundle bundle = new Bundle();
				bundle.putBoolean("readyForInteraction_ready", ready);
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void sendExtra(DeviceProfile destProfile, String extra)
	{
		if(mBoundServiceMessenger != null)
		{
			Message msg = null;
			try
			{
				msg = Message.obtain(null, DeviceManagerService.CLIENT_MESSAGE_SEND_EXTRA);
				msg.replyTo = mMessenger;
				Bundle bundle = destProfile.toBundle();
				// The same key is read back in ResponseHandler for SERVER_MESSAGE_EXTRA_RECEIVED,
				// so both places must change together.
				bundle.putString("sendExtra_extra", extra);
				msg.setData(bundle);
				mBoundServiceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	//Verarbeitet die Antworten des Dienstes.

	class ResponseHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Codes that are not listed are ignored. Every handled case acts only when a listener
			// is set.
			int respCode = msg.what;
			switch (respCode)
			{
				case DeviceManagerService.SERVER_MESSAGE_DEVICE_ARRIVED:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						// Profile and transmission are both read from the one bundle, so a reply
						// of this kind carries both in the same Bundle.
						DeviceTransmission transmission = new DeviceTransmission(bundle);
						mListener.onDeviceArrived(profile, transmission);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_DEVICE_DEPARTED:
				{
					if(mListener != null)
					{
						DeviceProfile profile = new DeviceProfile(msg.getData());
						mListener.onDeviceDeparted(profile);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_PING_RESPONSE_RECEIVED:
				{
					if(mListener != null)
					{
						DeviceProfile profile = new DeviceProfile(msg.getData());
						mListener.onPingResponseReceived(profile);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_TRANSMISSION_RECEIVED:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						DeviceTransmission transmission = new DeviceTransmission(bundle);
						mListener.onTransmissionReceived(profile, transmission);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_MY_PROFILE:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						DeviceTransmission transmission = new DeviceTransmission(bundle);
						mListener.onMyProfileReceived(profile, transmission);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_CONNECTED_DEVICE:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						DeviceTransmission transmission = new DeviceTransmission(bundle);
						// hasNext is passed on unchanged. A missing key reads as false.
						boolean hasNext = bundle.getBoolean("onDeviceRequest_hasNext");
						mListener.onDeviceRequest(profile, transmission, hasNext);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_PROFILE_CHANGED:
				{
					if(mListener != null)
					{
						DeviceProfile profile = new DeviceProfile(msg.getData());
						mListener.onProfileChanged(profile);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_PROFILE_IMAGE_CHANGED:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						DeviceTransmission transmission = new DeviceTransmission(bundle);
						mListener.onProfileImageChanged(profile, transmission);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_PROFILE_AND_PROFILE_IMAGE_CHANGED:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						DeviceTransmission transmission = new DeviceTransmission(bundle);
						mListener.onProfileAndProfileImageChanged(profile, transmission);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_TEXT_RECEIVED:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						DeviceTransmission transmission = new DeviceTransmission(bundle);
						mListener.onTextReceived(profile, transmission);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_IMAGE_RECEIVED:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						DeviceTransmission transmission = new DeviceTransmission(bundle);
						mListener.onImageReceived(profile, transmission);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_AUDIO_RECEIVED:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						DeviceTransmission transmission = new DeviceTransmission(bundle);
						mListener.onAudioReceived(profile, transmission);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_VIDEO_RECEIVED:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						DeviceTransmission transmission = new DeviceTransmission(bundle);
						mListener.onVideoReceived(profile, transmission);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_KNOCK_RECEIVED:
				{
					if(mListener != null)
					{
						DeviceProfile profile = new DeviceProfile(msg.getData());
						mListener.onKnockReceived(profile);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_POSITION_CHANGED:
				{
					if(mListener != null)
					{
						DeviceProfile profile = new DeviceProfile(msg.getData());
						mListener.onPositionChanged(profile);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_BIND_FOR_INTERACTION:
				{
					if(mListener != null)
					{
						DeviceProfile profile = new DeviceProfile(msg.getData());
						mListener.onBoundForInteractionChanged(profile);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_BIND_FOR_INTERACTION_RESPONSE:
				{
					if(mListener != null)
					{
						DeviceProfile profile = new DeviceProfile(msg.getData());
						mListener.onBoundForInteractionResponseChanged(profile);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_ACCEPT_FOR_INTERACTION:
				{
					if(mListener != null)
					{
						DeviceProfile profile = new DeviceProfile(msg.getData());
						mListener.onAcceptedForInteractionChanged(profile);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_ALL_DEVICES_ACCEPTED:
				{
					if(mListener != null)
					{
						// This reply carries no profile, only a boolean, and a missing key reads
						// as false.
						mListener.onAllDevicesAccepted(msg.getData().getBoolean("allDevicesAccepted"));
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_READY_FOR_INTERACTION:
				{
					if(mListener != null)
					{
						DeviceProfile profile = new DeviceProfile(msg.getData());
						mListener.onReadyForInteractionChanged(profile);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_ALL_DEVICES_READY:
				{
					if(mListener != null)
					{
						DeviceProfile profile = new DeviceProfile(msg.getData());
						mListener.onAllDevicesReady(profile);
					}
					break;
				}
				case DeviceManagerService.SERVER_MESSAGE_EXTRA_RECEIVED:
				{
					if(mListener != null)
					{
						Bundle bundle = msg.getData();
						DeviceProfile profile = new DeviceProfile(bundle);
						// getString returns null when the key is absent, so onExtraReceived can
						// receive null.
						String extra = bundle.getString("sendExtra_extra");
						mListener.onExtraReceived(profile, extra);
					}
					break;
				}
			}
		}
	}

	/**
	 * Each reply code handled in ResponseHandler maps to exactly one method here. The two
	 * connection callbacks come from onServiceConnected and onServiceDisconnected instead.
	 */
	public interface DeviceManagerServiceConnectionInterface
	{
		/**
		 * Neue Übertragung kommt an
		 * @param transmission Übertragung als DeviceTransmission
		 */
		public void onTransmissionReceived(DeviceProfile profile, DeviceTransmission transmission);

		/**
		 * Antwort auf requestConnectedDevices().
		 */
		public void onDeviceRequest(DeviceProfile profile, DeviceTransmission transmission, boolean hasNext);

		/**
		 * Neues Gerät erreichbar.
		 * @param unknownProfile Profil des neu erreichbaren Geräts.
		 */
		public void onDeviceArrived(DeviceProfile unknownProfile, DeviceTransmission transmission);

		/**
		 * Gerät nicht mehr erreichbar.
		 * @param departedProfile Profil des Geräts das den Verbindungsabbruch von sich meldete
		 */
		public void onDeviceDeparted(DeviceProfile departedProfile);

		/**
		 * Verbindung zum Dienst hergestellt
		 */
		public void onDeviceManagerServiceConnected();

		/**
		 * Verbindung zum Dienst beendet
		 */
		public void onDeviceManagerServiceDisconnected();

		/**
		 * Ein Gerät antwortet.
		 * @param respondingProfile Profil des antwortenden Geräts
		 */
		public void onPingResponseReceived(DeviceProfile respondingProfile);

		/**
		 * Info über das eigene Profil erhalten
		 */
		public void onMyProfileReceived(DeviceProfile profile, DeviceTransmission transmission);

		/**
		 * Ein fremdes Profil hat sich geändert
		 * @param changedProfile Profil, welches sich änderte
		 */
		public void onProfileChanged(DeviceProfile changedProfile);

		/**
		 * Das Profilbild eines fremden Profils hat sich geändert
		 * @param destProfile Profil, dem das Bild gehört
		 * @param transmission Dateidaten als DeviceTransmission
		 */
		public void onProfileImageChanged(DeviceProfile destProfile, DeviceTransmission transmission);

		/**
		 * Ein fremdes Profil und dessen Profilbild hat sich geändert
		 * @param destProfile Profil, das sich änderte
		 * @param transmission Dateidaten als DeviceTransmission
		 */
		public void onProfileAndProfileImageChanged(DeviceProfile destProfile, DeviceTransmission transmission);

		/**
		 * Text wurde empfangen
		 * @param profile Profil, welches den Text sendete
		 * @param transmission Übertragungsdaten als DeviceTransmission
		 */
		public void onTextReceived(DeviceProfile profile, DeviceTransmission transmission);

		/**
		 * Bild wurde empfangen
		 * @param profile Profil, welches das Bild sendete
		 * @param transmission Übertragungsdaten als DeviceTransmission
		 */
		public void onImageReceived(DeviceProfile profile, DeviceTransmission transmission);

		/**
		 * Audiofile wurde empfangen
		 * @param profile Profil, welches die Audiodatei sendete
		 * @param transmission Übertragungsdaten als DeviceTransmission
		 */
		public void onAudioReceived(DeviceProfile profile, DeviceTransmission transmission);

		/**
		 * Videofile wurde empfangen
		 * @param profile Profil, welches das Videofile sendete
		 * @param transmission Übertragungsdaten als DeviceTransmission
		 */
		public void onVideoReceived(DeviceProfile profile, DeviceTransmission transmission);

		/**
		 * Knock wurde empfangen
		 * @param profile Profil, welches den Knock absendete.
		 */
		public void onKnockReceived(DeviceProfile profile);

		/**
		 * Position eines fremden Profils wurde geändert
		 * @param profile Profil, welches sich änderte
		 */
		public void onPositionChanged(DeviceProfile profile);

		/**
		 * Fremder Benutzer fordert bindForInteraction
		 * @param profile Profil, welches die Verbindung anfordert
		 */
		public void onBoundForInteractionChanged(DeviceProfile profile);

		/**
		 * Ein Gerät schickt mir die bindForInteractionResponse
		 * @param profile Profil, welches die Antwort absendet
		 */
		public void onBoundForInteractionResponseChanged(DeviceProfile profile);

		/**
		 * Fremder Benutzer nimmt Verbindungsaufforderung an
		 * @param profile Profil, welches die Verbindung zusagt
		 */
		public void onAcceptedForInteractionChanged(DeviceProfile profile);

		/**
		 * Alle Geräte, die wir verbinden wollten, haben die Verbindung angenommen.
		 * @param allDevicesAccepted true, wenn alle Geräte von uns verbindungsbereit sind
		 */
		public void onAllDevicesAccepted(boolean allDevicesAccepted);

		/**
		 * profile ist bereit
		 * @param profile Profil des Gerätes, welches sich als bereit meldete
		 */
		public void onReadyForInteractionChanged(DeviceProfile profile);

		/**
		 * Alle verbundenen Geräte sind bereit
		 * @param profile Profil des Senders, welches sich als bereit meldete
		 */
		public void onAllDevicesReady(DeviceProfile profile);

		/**
		 * Ein Zusatzstring wurde empfangen (gesendet über sendExtra())
		 * @param profile Profil des Senders.
		 * @param extra Zusatzstring
		 */
		public void onExtraReceived(DeviceProfile profile, String extra);
	}
}
