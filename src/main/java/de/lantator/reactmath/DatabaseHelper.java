/*
 * Opens the single database file at version 1 and hands it out writable. Both createDataBase and
 * openDataBase call getWritableDatabase, so the platform runs onCreate whenever the file does not
 * exist yet.
 */
package de.lantator.reactmath;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Opens the app's database and creates its transmissions table on first use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "reactmath.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table name comes from DatabaseAdapter, so the helper and the adapter work on the
		// same table. The type column is INTEGER, while outgoing and delivered are declared TEXT.
		db.execSQL("CREATE TABLE " + DatabaseAdapter.DATABASE_TABLE_TRANSMISSIONS
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, deviceid TEXT, uuid TEXT,"
				+ " type INTEGER, outgoing TEXT, delivered TEXT, text TEXT, filename TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void createDataBase() throws IOException {
		getWritableDatabase();
	}

	public SQLiteDatabase openDataBase() throws SQLException {
		return getWritableDatabase();
	}
}
