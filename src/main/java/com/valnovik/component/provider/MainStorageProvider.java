package com.valnovik.component.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Serves the meter table main at the collection URI only. Rows are picked with a where clause,
 * such as "_id=?" with "777".
 */
public class MainStorageProvider extends ContentProvider
{
  private static final int MAIN = 1;

  private final UriMatcher mUriMatcher;
  private final HashMap<String, String> mProjectionMap;

  private MainDatabaseHelper mOpenHelper;

  public MainStorageProvider()
  {
    mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    mUriMatcher.addURI(MainTable.AUTHORITY, MainTable.TABLE_NAME, MAIN);

    // Each column maps to itself. With a map set, query refuses columns not listed here, and a
    // null projection returns all of them.
    mProjectionMap = new HashMap<String, String>();
    mProjectionMap.put(MainTable._ID, MainTable._ID);
    mProjectionMap.put(MainTable.COLUMN_NAME_TRIP_ID, MainTable.COLUMN_NAME_TRIP_ID);
    mProjectionMap.put(MainTable.COLUMN_NAME_LATITUDE, MainTable.COLUMN_NAME_LATITUDE);
    mProjectionMap.put(MainTable.COLUMN_NAME_LONGITUDE, MainTable.COLUMN_NAME_LONGITUDE);
    mProjectionMap.put(MainTable.COLUMN_NAME_DISTANCE, MainTable.COLUMN_NAME_DISTANCE);
    mProjectionMap.put(MainTable.COLUMN_NAME_TRAVEL_TIME, MainTable.COLUMN_NAME_TRAVEL_TIME);
    mProjectionMap.put(MainTable.COLUMN_NAME_WAITING_TIME, MainTable.COLUMN_NAME_WAITING_TIME);
  }

  @Override
  public String getType(Uri uri)
  {
    if (mUriMatcher.match(uri) != MAIN)
      throw new IllegalArgumentException("Unknown URI " + uri);
    return MainTable.CONTENT_TYPE;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    if (mUriMatcher.match(uri) != MAIN)
      throw new IllegalArgumentException("Unknown URI " + uri);

    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    // 4 is SQLiteDatabase.CONFLICT_IGNORE. An _ID that already exists, such as 777 on every start
    // after the first, is skipped with -1 and ends in the SQLException below, which leaves the
    // stored row as it was.
    long rowId = db.insertWithOnConflict(MainTable.TABLE_NAME, null, values, 4);
    if (rowId > 0)
    {
      Uri rowUri = ContentUris.withAppendedId(MainTable.CONTENT_URI, rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException("Failed to insert row into " + uri);
  }

  @Override
  public boolean onCreate()
  {
    // Only builds the helper. The database file is opened on first use.
    mOpenHelper = new MainDatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder)
  {
    if (mUriMatcher.match(uri) != MAIN)
      throw new IllegalArgumentException("Unknown URI " + uri);

    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(MainTable.TABLE_NAME);
    qb.setProjectionMap(mProjectionMap);

    // A null or empty sort order falls back to id order.
    String orderBy = TextUtils.isEmpty(sortOrder) ? MainTable.DEFAULT_SORT_ORDER : sortOrder;

    Cursor c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs,
        null, null, orderBy);

    // Tells the Cursor what URI to watch, so it knows when its source data changes
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs)
  {
    if (mUriMatcher.match(uri) != MAIN)
      throw new IllegalArgumentException("Unknown URI " + uri);

    // A null where deletes every row.
    int count = mOpenHelper.getWritableDatabase().delete(MainTable.TABLE_NAME, where, whereArgs);
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
  {
    if (mUriMatcher.match(uri) != MAIN)
      throw new IllegalArgumentException("Unknown URI " + uri);

    // A null where updates every row.
    int count = mOpenHelper.getWritableDatabase().update(MainTable.TABLE_NAME, values, where, whereArgs);
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }
}
