package com.valnovik.component.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns Main.db with one table, main.
 */
public class MainDatabaseHelper extends SQLiteOpenHelper
{
  private static final String TAG = "MainDatabaseHelper";
  private static final String DATABASE_NAME = "Main.db";
  /**
   * Raising this number runs onUpgrade, which deletes the stored meter state.
   */
  private static final int DATABASE_VERSION = 1;

  public MainDatabaseHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // The values are TEXT and read back with getString and parsed as numbers, so a column left
    // out of an insert holds '0' rather than NULL.
    db.execSQL("CREATE TABLE " + MainTable.TABLE_NAME + " ("
        + MainTable._ID + " INTEGER PRIMARY KEY ,"
        + MainTable.COLUMN_NAME_TRIP_ID + " TEXT DEFAULT '0' ,"
        + MainTable.COLUMN_NAME_LATITUDE + " TEXT DEFAULT '0' ,"
        + MainTable.COLUMN_NAME_LONGITUDE + " TEXT DEFAULT '0' ,"
        + MainTable.COLUMN_NAME_DISTANCE + " TEXT DEFAULT '0' ,"
        + MainTable.COLUMN_NAME_TRAVEL_TIME + " TEXT DEFAULT '0' ,"
        + MainTable.COLUMN_NAME_WAITING_TIME + " TEXT DEFAULT '0' "
        + ");");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
        + newVersion + ", which will destroy all old data");
    db.execSQL("DROP TABLE IF EXISTS " + MainTable.TABLE_NAME);
    onCreate(db);
  }
}
