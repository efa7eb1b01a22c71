package com.zalneren;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the voice clips that announce a pickup time: part of the day (pahar), hour and minute.
 * Each lookup returns a clip name, played from assets as obd/<name>.aac. Fare.db is built from the
 * script assets/fare.sql.
 */
public class FareDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Fare.db";
	private static final String SCRIPT = "fare.sql";
	/**
	 * Raising this number does nothing to an existing Fare.db, since onUpgrade is empty.
	 */
	private static final int DATABASE_VERSION = 1;

	private final Context mContext;
	private final List<String> mStatements = new ArrayList<String>();

	public FareDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Reads the script, one statement a line ("--" lines are comments), and opens the database,
	 * which runs it through onCreate when Fare.db does not exist yet.
	 */
	public void createDataBase() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(SCRIPT), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (!TextUtils.isEmpty(line.trim()) && !line.startsWith("--"))
				mStatements.add(line);
		}
		reader.close();
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs inside the helper's transaction, so a failed script leaves no half-built tables.
		for (String statement : mStatements)
			db.execSQL(statement);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * time is what VoiceDownloadTask.getPahar gives: the pickup time on 1 January 1970 in the
	 * default time zone, so formatting it in that zone gives the clock time back, e.g. "14:30:00".
	 */
	public String getPaharFile(long time) {
		String clock = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(time));
		return getFile("SELECT file FROM pahar WHERE start_time <= ? AND end_time > ?", clock, clock);
	}

	/**
	 * hour is on the 12-hour clock, 1 to 12.
	 */
	public String getHourFile(int hour) {
		return getFile("SELECT file FROM hour WHERE hour = ?", String.valueOf(hour));
	}

	/**
	 * minute is 0 to 59.
	 */
	public String getMinutesFile(int minute) {
		return getFile("SELECT file FROM minute WHERE minute = ?", String.valueOf(minute));
	}

	/**
	 * Returns null when no row matches.
	 */
	private String getFile(String sql, String... args) {
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		String file = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return file;
	}
}
