package com.zalneren;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the com.valnovik.trip.db file, which holds the single table named by MainTable.
 */
public class DBHelper extends SQLiteOpenHelper {

	  private static final String DATABASE_NAME = "com.valnovik.trip.db";
	  /**
	   * Raising this number makes onUpgrade run, which drops the table with all its rows.
	   */
	  private static final int DATABASE_VERSION = 1;

	  public DBHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  // Method is called during creation of the database
	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    // Every column except _ID is NOT NULL, so each insert must supply all twelve values or it
	    // fails.
	    database.execSQL("CREATE TABLE "+MainTable.TABLE_NAME+" ("
	    		+MainTable._ID+" INTEGER PRIMARY KEY,"
	        +MainTable.COLUMN_DRIVER_NAME+" TEXT NOT NULL,"
	        +MainTable.COLUMN_MOBILE_NUMBER+" TEXT NOT NULL,"
	        +MainTable.COLUMN_VEHICLE_REGISTRATION_NUMBER+" TEXT NOT NULL,"
	        +MainTable.COLUMN_VEHICLE_CAB_OPD_ID+" TEXT NOT NULL,"
	        +MainTable.COLUMN_CITY_ID+" TEXT NOT NULL,"
	        +MainTable.COLUMN_IS_AC+" TEXT NOT NULL,"
	        +MainTable.COLUMN_VEHICLE_TYPE_ID+" TEXT NOT NULL,"
	        +MainTable.COLUMN_OWNER_NUMBER+" TEXT NOT NULL,"
	        +MainTable.COLUMN_EXTRA_AC_PERCENTAGE+" TEXT NOT NULL,"
	        +MainTable.COLUMN_EXTRA_NIGHT_FARE+" TEXT NOT NULL,"
	        +MainTable.COLUMN_NIGHT_START_TIME+" TEXT NOT NULL,"
	        +MainTable.COLUMN_NIGHT_END_TIME+" TEXT NOT NULL "+
	        ");"
	        );
	  }

	  // Method is called during an upgrade of the database,
	  // e.g. if you increase the database version
	  @Override
	  public void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    // The old table is dropped first because CREATE TABLE fails on an existing table. All
	    // stored rows are lost.
	    database.execSQL("DROP TABLE IF EXISTS "+MainTable.TABLE_NAME);
	    onCreate(database);
	  }
	  
	}
