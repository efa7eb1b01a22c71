/*
 * Creates and versions the Message.db file holding the single table named in MessageTable.
 * MessageStorageProvider opens the file through this helper.
 */
package com.zalneren.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessageDatabaseHelper extends SQLiteOpenHelper
{
  private static final String TAG = "MessageDatabaseHelper";
  private static final String DATABASE_NAME = "Message.db";
  private static final int DATABASE_VERSION = 1;

  public MessageDatabaseHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // Every data column is nullable TEXT. AUTOINCREMENT keeps ids rising, so an id freed by a
    // delete is never handed out again.
    db.execSQL("CREATE TABLE " + MessageTable.TABLE_NAME + " ("
        + MessageTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
        + MessageTable.COLUMN_NAME_TRIP_ID + " TEXT ,"
        + MessageTable.COLUMN_NAME_FROM_LOC + " TEXT ,"
        + MessageTable.COLUMN_NAME_TO_LOC + " TEXT ,"
        + MessageTable.COLUMN_NAME_PICK_UP_TIME + " TEXT ,"
        + MessageTable.COLUMN_NAME_PICK_UP_DATE + " TEXT ,"
        + MessageTable.COLUMN_NAME_IS_AC + " TEXT ,"
        + MessageTable.COLUMN_NAME_IS_ALLOCATED_SMS + "  TEXT ,"
        + MessageTable.COLUMN_NAME_CUSTOMER_NUMBER + " TEXT ,"
        + MessageTable.COLUMN_NAME_MESSAGE + " TEXT "
        + ");");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Raising DATABASE_VERSION drops the table and recreates it empty, so every stored message is
    // lost.
    Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
        + newVersion + ", which will destroy all old data");
    db.execSQL("DROP TABLE IF EXISTS " + MessageTable.TABLE_NAME);
    onCreate(db);
  }
}
