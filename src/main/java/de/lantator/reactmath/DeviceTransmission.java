/*
 * Holds one transmission record (time, device ID, random UUID, integer type, direction and
 * delivery flags, text and a file path) and moves it between three forms: a
 * DataOutputStream/DataInputStream pair, an Android Bundle, and another instance. The UUID serves
 * as the identity: transmissionEquals compares only UUIDs, and updateFromTransmission overwrites
 * fields only when they match. The Context constructors assign a fresh UUID-named path under the
 * app's files directory, and readBitmap and writeBitmap use that path as JPEG image storage.
 * toStream and fromStream must keep the same field order, and addToBundle and fromBundle must use
 * the same keys.
 */
package de.lantator.reactmath;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceTransmission {
    private static final String TAG = "DeviceTransmission";
	
	private long mID;
	private long mTime;
	private String mDeviceID;
	private String mUUID;
	private int	mType;
	private boolean mOutgoing;
	private boolean mDelivered;
	private String mText;
	private String mFilename;
	
	/**
	 * Builds an outgoing, undelivered record stamped with the current time and a fresh random
	 * UUID. Its type is the NULL transmission type, and its file path stays empty.
	 */
	public DeviceTransmission() {
		mID = 0;
		mTime = 0;
		mDeviceID = "";
		mUUID = ""; 
		mType = DeviceManagerService.TRANSMISSION_TYPE_NULL;				
		mOutgoing = false;
		mDelivered = false;
		mText = "";
		mFilename = "";
		setCurrentTime();
		setNewUUID();
		setType(DeviceManagerService.TRANSMISSION_TYPE_NULL);				
		setOutgoing(true);
		setDelivered(false);
	}
	
	/**
	 * Same defaults as the no-argument constructor, plus a unique path under the app's files
	 * directory; no file is created at that path here.
	 */
	public DeviceTransmission(Context context) {
		mID = 0;
		mTime = 0;
		mDeviceID = "";
		mUUID = ""; 
		mType = DeviceManagerService.TRANSMISSION_TYPE_NULL;				
		mOutgoing = false;
		mDelivered = false;
		mText = "";
		mFilename = "";
		setCurrentTime();
		setNewUUID();
		setType(DeviceManagerService.TRANSMISSION_TYPE_NULL);				
		setOutgoing(true);
		setDelivered(false);
		setNewUniqueFilename(context);
	}
	
	/**
	 * Adopts an existing file by moving it to the newly chosen unique path.
	 */
	public DeviceTransmission(Context context, String filename) {		
		mID = 0;
		mTime = 0;
		mDeviceID = "";
		mUUID = ""; 
		mType = DeviceManagerService.TRANSMISSION_TYPE_NULL;				
		mOutgoing = false;
		mDelivered = false;
		mText = "";
		mFilename = "";
		setCurrentTime();
		setNewUUID();
		setType(DeviceManagerService.TRANSMISSION_TYPE_NULL);				
		setOutgoing(true);
		setDelivered(false);
		setNewUniqueFilename(context);
		// Now that we have a filename, rename the old file to it.
		File url = new File(getFilename());
		File old = new File(filename);
		// If the old file is absent, nothing moves. The result of renameTo is not checked, so when
		// the move does not happen, readBitmap finds no file at the new path and returns the
		// bundled logo.
		if(old.exists()) old.renameTo(url);
	}	
	
	public DeviceTransmission(Bundle bundle) {
		// Every persisted field comes from the bundle; mID is not carried in bundles and keeps its
		// default of 0.
		fromBundle(bundle);
	}
	
	public DeviceTransmission(DeviceTransmission dt) {
		// Copies every persisted field, including the UUID, so the copy is transmissionEquals to
		// dt; mID is not copied and stays 0.
		setTime(dt.getTime());
		setDeviceID(dt.getDeviceID());
		setUUID(dt.getUUID());
		setType(dt.getType());
		setOutgoing(dt.isOutgoing());
		setDelivered(dt.isDelivered());
		setText(dt.getText());
		setFilename(dt.getFilename());
	}
	
	/**
	 * mID is neither streamed nor bundled, so it lives only in this object.
	 */
	public long getID() { return mID; }	
	public void setID(long ID) { mID = ID; }
	
	public long getTime() { return mTime; }	
	public void setTime(long time) { mTime = time; }
	/**
	 * Milliseconds since the epoch.
	 */
	public void setCurrentTime() { mTime = System.currentTimeMillis(); }
	
	public String getDeviceID() { return mDeviceID; }
	public void setDeviceID(String ID) { mDeviceID = ID; }
	
	public String getUUID() { return mUUID; }
	public void setUUID(String UUID) { mUUID = UUID; }
	public void setNewUUID() { mUUID = java.util.UUID.randomUUID().toString(); }
		
	public int getType() { return mType; }
	public void setType(int type) { mType = type; }
	
	public boolean isOutgoing() { return mOutgoing; }
	public void setOutgoing(boolean outgoing) { mOutgoing = outgoing; }
	
	public boolean isDelivered() { return mDelivered; }
	public void setDelivered(boolean delivered) { mDelivered = delivered; }
	
	public String getText() { return mText; }
	public void setText(String text) { mText = text; }
	
	public String getFilename() { return mFilename; }
	public void setFilename(String filename) { mFilename = filename; }
	public void setNewUniqueFilename(Context context) { 
		// Appends "/" and a random UUID string to the absolute path of the app's private files
		// directory; the file itself is not created.
		mFilename = context.getFilesDir().getAbsolutePath().concat("/" + java.util.UUID.randomUUID().toString());
	}

	public boolean transmissionEquals(DeviceTransmission t) {
		// Only UUIDs are compared, so two records with different text or flags still count as
		// equal. A null UUID on either side, for example one read from a bundle lacking the key,
		// throws NullPointerException.
		if(this.getUUID().contentEquals(t.getUUID()) == true) return true;
		return false;
	}
	
	public void updateFromTransmission(DeviceTransmission t) { 
		// A record for a different UUID is silently ignored; rewriting the UUID leaves its value
		// unchanged.
		if(transmissionEquals(t) == true) {
			setTime(t.getTime());
			setDeviceID(t.getDeviceID());
			setUUID(t.getUUID());
			setType(t.getType());
			setOutgoing(t.isOutgoing());
			setDelivered(t.isDelivered());
			setText(t.getText());
			setFilename(t.getFilename());
		}
	}
		
	public void toStream(DataOutputStream das) throws IOException {
		// Fixed wire order: long, three UTF strings, int, two booleans, two UTF strings. writeUTF
		// throws NullPointerException on a null string and UTFDataFormatException when the encoded
		// text exceeds 65535 bytes.
		das.writeLong(getTime());
		das.writeUTF(getDeviceID());
		das.writeUTF(getUUID());
		das.writeInt(getType());
		das.writeBoolean(isOutgoing());
		das.writeBoolean(isDelivered());
		das.writeUTF(getText());
		das.writeUTF(getFilename());
	}
	
	public void fromStream(DataInputStream dis) throws IOException {
		// Must read in exactly the order toStream writes; a different order would misread the
		// bytes rather than fail. A stream that ends early throws EOFException.
		setTime(dis.readLong());
		setDeviceID(dis.readUTF());
		setUUID(dis.readUTF());
		setType(dis.readInt());		
		setOutgoing(dis.readBoolean());
		setDelivered(dis.readBoolean());
		setText(dis.readUTF());
		setFilename(dis.readUTF());
	}
	
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		addToBundle(bundle);
		return bundle;
	}
	
	public void addToBundle(Bundle bundle) {
		// Prefixed keys let this record share a bundle with other entries.
		bundle.putLong("DeviceTransmission_Time", getTime());
		bundle.putString("DeviceTransmission_DeviceID", getDeviceID());
		bundle.putString("DeviceTransmission_UUID", getUUID());
		bundle.putInt("DeviceTransmission_Type", getType());
		bundle.putBoolean("DeviceTransmission_Outgoing", isOutgoing());
		bundle.putBoolean("DeviceTransmission_Delivered", isDelivered());
		bundle.putString("DeviceTransmission_Text", getText());
		bundle.putString("DeviceTransmission_Filename", getFilename());
	}

	public void fromBundle(Bundle bundle) {
		// Missing keys yield 0 or false for primitives and null for strings.
		setTime(bundle.getLong("DeviceTransmission_Time"));
		setDeviceID(bundle.getString("DeviceTransmission_DeviceID"));
		setUUID(bundle.getString("DeviceTransmission_UUID"));
		setType(bundle.getInt("DeviceTransmission_Type"));		
		setOutgoing(bundle.getBoolean("DeviceTransmission_Outgoing"));
		setDelivered(bundle.getBoolean("DeviceTransmission_Delivered"));
		setText(bundle.getString("DeviceTransmission_Text"));
		setFilename(bundle.getString("DeviceTransmission_Filename"));
	}
	
	public void fromProfile(DeviceTransmission t) {
		// Same field copy as updateFromTransmission but without the UUID check, so this object
		// takes on t's identity.
		setTime(t.getTime());
		setDeviceID(t.getDeviceID());
		setUUID(t.getUUID());
		setType(t.getType());
		setOutgoing(t.isOutgoing());
		setDelivered(t.isDelivered());
		setText(t.getText());
		setFilename(t.getFilename());
	}

	public Bitmap readBitmap(Context context) {
		Bitmap bitmap = null;		
		// Decodes the file at the stored path. If no file exists there, it decodes the bundled
		// reactlogo drawable instead.
		File file = new File(getFilename());		
		if(file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				// decodeStream returns null for data that is not a decodable image. An IOException
				// is printed and also leaves the result null.
				bitmap = BitmapFactory.decodeStream(fis, null, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.reactlogo);
		}
		return bitmap;
	}
	
	public void writeBitmap(Context context, Bitmap bitmap) {
		try {
			File file = new File(getFilename());
			// createNewFile does nothing if the file already exists; the stream below then
			// replaces the old content.
			file.createNewFile();
			try (FileOutputStream fileoutputstream = new FileOutputStream(file)) {
				// JPEG at quality 100; IO errors are printed and not passed on.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputstream);
				fileoutputstream.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void log(String title) {
		// Writes a blank line, the title and another blank line, then one aligned line per field
		// at info level.
		Log.i(TAG, String.format("           : %s",""));
        Log.i(TAG, String.format("           : %s",title));
        Log.i(TAG, String.format("           : %s",""));
		Log.i(TAG, String.format("Time       : %d",getTime()));
		Log.i(TAG, String.format("DeviceID   : %s",getDeviceID()));
		Log.i(TAG, String.format("UUID       : %s",getUUID()));
		Log.i(TAG, String.format("Type       : %d",getType()));
		Log.i(TAG, String.format("Outgoing   : %s",Boolean.toString(isOutgoing())));
		Log.i(TAG, String.format("Delivered  : %s",Boolean.toString(isDelivered())));
		Log.i(TAG, String.format("Text       : %s",getText()));
		Log.i(TAG, String.format("Filename   : %s",getFilename()));
	}	
}
