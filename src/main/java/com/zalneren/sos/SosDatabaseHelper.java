package com.zalneren.sos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns Sos.db with one table, sos.
 */
public class SosDatabaseHelper extends SQLiteOpenHelper
{
  private static final String TAG = "SosDatabaseHelper";
  private static final String DATABASE_NAME = "Sos.db";
  /**
   * Raising this number runs onUpgrade, which deletes every stored contact.
   */
  private static final int DATABASE_VERSION = 1;

  public SosDatabaseHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // All columns are nullable TEXT; readers show NULL as "". AUTOINCREMENT keeps ids rising, so
    // the newest row sorts last.
    db.execSQL("CREATE TABLE " + SosTable.TABLE_NAME + " ("
        + SosTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
        + SosTable.COLUMN_NAME_MOBILE + " TEXT ,"
        + SosTable.COLUMN_NAME_MOBILE2 + " TEXT ,"
        + SosTable.COLUMN_NAME_MOBILE3 + " TEXT ,"
        + SosTable.COLUMN_NAME_EMAIL + " TEXT ,"
        + SosTable.COLUMN_NAME_EMAIL2 + " TEXT ,"
        + SosTable.COLUMN_NAME_EMAIL3 + " TEXT "
        + ");");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
        + newVersion + ", which will destroy all old data");
    db.execSQL("DROP TABLE IF EXISTS " + SosTable.TABLE_NAME);
    onCreate(db);
  }
}
