/*
 * Keeps one SQLite helper for the app, built lazily on the application context, over a single
 * readings table. addReading stamps each row with the current time, eraseData empties the table
 * and exportCsvFile writes every row as CSV.
 */
package it.resis.elios4you.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.resis.elios4you.Elios4youApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The energy readings stored by the "status" data collector, one row a poll.
 */
public class DataBase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "energy_data.db";
	private static final String TABLE_READINGS = "readings";

	private static DataBase instance;

	private DataBase(Context context) {
		// Schema version 1 with an onUpgrade that does nothing, so the table created in onCreate
		// is the only schema.
		super(context, DATABASE_NAME, null, 1);
	}

	/**
	 * Synchronized so that two threads, e.g. a collector thread and the UI, cannot each build a
	 * helper. It needs Elios4youApplication.onCreate to have run first.
	 */
	public static synchronized DataBase getInstance() {
		if (instance == null)
			instance = new DataBase(Elios4youApplication.getInstance());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_READINGS + " (time INTEGER, consumed_power REAL, power_reducer_power REAL, plugs_power INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Powers in kW as the device sends them, the plugs' in W.
	 */
	public void addReading(float consumedPower, float powerReducerPower, int plugsPower) {
		ContentValues values = new ContentValues();
		// Milliseconds since the epoch. Two readings taken one second apart differ by about 1000.
		values.put("time", System.currentTimeMillis());
		values.put("consumed_power", consumedPower);
		values.put("power_reducer_power", powerReducerPower);
		values.put("plugs_power", plugsPower);
		getWritableDatabase().insert(TABLE_READINGS, null, values);
	}

	public void eraseData() {
		// With no where clause every row is deleted, but the table itself stays.
		getWritableDatabase().delete(TABLE_READINGS, null, null);
	}

	public void exportCsvFile(String fileName, Context context) throws IOException {
		exportCsvFile(new File(fileName), context);
	}

	public void exportCsvFile(File file, Context context) throws IOException {
		PrintWriter writer = new PrintWriter(new FileWriter(file));
		// Sorted by time, oldest first, whatever the insertion order was. A null column list
		// returns all four columns in the order onCreate declared them.
		Cursor cursor = getReadableDatabase().query(TABLE_READINGS, null, null, null, null, null, "time");
		try {
			writer.println("time,consumed_power,power_reducer_power,plugs_power");
			while (cursor.moveToNext())
				writer.println(cursor.getLong(0) + "," + cursor.getFloat(1) + "," + cursor.getFloat(2) + "," + cursor.getInt(3));
		} finally {
			// Both are closed even when writing a row fails.
			cursor.close();
			writer.close();
		}
	}
}
