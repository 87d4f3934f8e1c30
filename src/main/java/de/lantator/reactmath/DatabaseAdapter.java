/*
 * Wraps an SQLite database, obtained through a DatabaseHelper, to store, update, delete and page
 * through transmission records keyed by their UUID. A caller builds the adapter, may call
 * createDatabase, and must call open before any other method, because open is where mDb is set.
 * The caller calls close when done. Times and flags are written as text and parsed back when rows
 * are read, so the writing and reading code must keep the same formats.
 */
package de.lantator.reactmath;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class DatabaseAdapter {

	protected static final String TAG = "DatabaseAdapter";

	public static final String	DATABASE_TABLE_TRANSMISSIONS	= "transmissions";
	public static final String	DATABASE_TABLE_DEVICES	= "devices";
	
	private final Context mContext;
	/**
	 * Null until open() succeeds; every query method dereferences it.
	 */
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;

	public DatabaseAdapter(Context context) {
		this.mContext = context;
		mDbHelper = new DatabaseHelper(mContext);
	}

	public DatabaseAdapter createDatabase() throws SQLException {
		try {
			mDbHelper.createDataBase();
		} catch (IOException mIOException) {
			Log.e(TAG, mIOException.toString() + "  UnableToCreateDatabase");
			// The IOException is turned into an Error, which is unchecked and not an Exception, so
			// a catch of Exception in callers does not stop it.
			throw new Error("UnableToCreateDatabase");
		}
		return this;
	}

	public DatabaseAdapter open() throws SQLException {
		try {
			// The helper opens and closes its own handle before mDb is taken from
			// getReadableDatabase; mDb is the handle that all later queries use.
			mDbHelper.openDataBase();
			mDbHelper.close();
			mDb = mDbHelper.getReadableDatabase();
			
		} catch (SQLException mSQLException) {
			Log.e(TAG, "open >>" + mSQLException.toString());
			// The exception is logged and rethrown unchanged, so mDb keeps whatever value it had
			// before.
			throw mSQLException;
		}
		return this;

	}

	public void close() {
		// Closing the helper closes the database that mDb came from, so open must be called again
		// before any further query.
		mDbHelper.close();
	}
	
	public void insertOrUpdateTransmission(DeviceTransmission transmission)
	{
	    //check if exists
	    Cursor cr = mDb.query(DATABASE_TABLE_TRANSMISSIONS, new String[]{
	            "id","uuid"},	            
	            "uuid=?", new String[]{String.valueOf(transmission.getUUID())}, null,
                null, null);
	    // Only whether any row matches the UUID matters here; the cursor is closed before the
	    // write.
	    int existing = cr.getCount();
	    cr.close();

	    // Zero matches inserts a new row; one or more matches rewrites every row with that UUID to
	    // the same values.
	    if (existing==0) {
	     // insert new
	           ContentValues values = new ContentValues();
	           // time is stored as decimal text and the flags as the words true or false;
	           // getTransmissionsList parses them back with Long.parseLong and
	           // Boolean.parseBoolean.
	           values.put("time", Long.toString(transmission.getTime()));
	           values.put("deviceid", transmission.getDeviceID());
	           values.put("uuid", transmission.getUUID());
	           values.put("type", transmission.getType());
	           values.put("outgoing", Boolean.toString(transmission.isOutgoing()));
	           values.put("delivered", Boolean.toString(transmission.isDelivered()));
	           values.put("text", transmission.getText());
	           values.put("filename", transmission.getFilename());
	           
	          // Inserting Row
	          mDb.insert(DATABASE_TABLE_TRANSMISSIONS, null, values);
	   }
	    else
	    {
	            //update
	            ContentValues values = new ContentValues();
	            values.put("time", Long.toString(transmission.getTime()));
	            values.put("deviceid", transmission.getDeviceID());
	            values.put("uuid", transmission.getUUID());
	            values.put("type", transmission.getType());
	            values.put("outgoing", Boolean.toString(transmission.isOutgoing()));
	            values.put("delivered", Boolean.toString(transmission.isDelivered()));
	            values.put("text", transmission.getText());
	            values.put("filename", transmission.getFilename());
	            mDb.update(DATABASE_TABLE_TRANSMISSIONS, values, "uuid=?", new String[]{String.valueOf(transmission.getUUID())});
	     }
	}
	

	/**
	 * delete a transmission from the transmissions table
	 * @param transmission
	 * @return number of deleted rows
	 */
	public int deleteTransmission(DeviceTransmission transmission) {
		// Deletes every row whose uuid column matches, so the result is 0 when no row does.
		return mDb.delete(DATABASE_TABLE_TRANSMISSIONS, "uuid=?", new String[]{String.valueOf(transmission.getUUID())});
	}
	
	/**
	 * get a page of stored transmissions, newest first
	 * @return list of transmissions, or null if there are none
	 */
	public ArrayList<DeviceTransmission> getTransmissionsList(long offsetID, long countTransmissions, boolean older) {
		ArrayList<DeviceTransmission> transmissionsList = new ArrayList<DeviceTransmission>();
		String whereClause=null;
		// An offsetID of 0 applies no filter, so the newest rows are returned.
		if (offsetID!=0)
		{
		    if (older)
		    {
		        //older
		        whereClause = String.format("id < '%d'", offsetID);
		    }
		    else
		    {
		        //more recent
		        whereClause = String.format("id > '%d'", offsetID);
		    }
		}
		// Rows are sorted by id, highest first, and cut to countTransmissions rows. Example: with
		// ids 1 to 100 and a count of 20, offsetID 50 with older gives ids 49 down to 30, while
		// offsetID 50 without older gives ids 100 down to 81.
		Cursor cr=mDb.query(DATABASE_TABLE_TRANSMISSIONS, 
		        new String[] {"id","time","deviceid","uuid","type","outgoing","delivered","text","filename"} ,
		        whereClause, null, null,
                null, "id DESC", String.format("%d", countTransmissions));
		if (cr.getCount()>0)
		{
		    cr.moveToFirst();
            while (!cr.isAfterLast())
            {
                DeviceTransmission transmission = new DeviceTransmission();
                // Each column is looked up by name with getColumnIndexOrThrow, so a column missing
                // from the query throws IllegalArgumentException.
                transmission.setID(cr.getInt(cr.getColumnIndexOrThrow("id")));
                transmission.setTime(Long.parseLong(cr.getString(cr.getColumnIndexOrThrow("time"))));
                transmission.setDeviceID(cr.getString(cr.getColumnIndexOrThrow("deviceid")));
                transmission.setUUID(cr.getString(cr.getColumnIndexOrThrow("uuid")));
                transmission.setType(cr.getInt(cr.getColumnIndexOrThrow("type")));
                transmission.setOutgoing(Boolean.parseBoolean(cr.getString(cr.getColumnIndexOrThrow("outgoing"))));
                transmission.setDelivered(Boolean.parseBoolean(cr.getString(cr.getColumnIndexOrThrow("delivered"))));
                transmission.setText(cr.getString(cr.getColumnIndexOrThrow("text")));
                transmission.setFilename(cr.getString(cr.getColumnIndexOrThrow("filename")));
                transmissionsList.add(transmission);
                cr.moveToNext();
            }
		}
		else
		{
		    // An empty result gives null rather than an empty list, so callers must check for null
		    // before iterating.
		    transmissionsList=null;
		}
		cr.close();
		
		
	    return transmissionsList;
	}
	
	
	
	
}
