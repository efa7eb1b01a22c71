/*
 * Exposes the sos table of the helper's database through the ContentProvider methods, and each one
 * first checks the URI against the single registered pattern, throwing IllegalArgumentException
 * otherwise. Writes go to the writable database and then notify the resolver, so cursors watching
 * the URI can reload. Query limits columns through the projection map and registers its URI for
 * those notifications. onCreate must run before any other call, because it is the only place that
 * sets the helper.
 */
package com.zalneren.sos;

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
 * Serves the SOS contacts table sos at the collection URI only. Queries return the rows oldest
 * first, so the newest contacts are the last row.
 */
public class SosStorageProvider extends ContentProvider
{
  /**
   * Match code for the collection URI. Any other URI, including one with a row id appended,
   * matches as UriMatcher.NO_MATCH, because no "#" pattern is added.
   */
  private static final int SOS = 1;

  private final UriMatcher mUriMatcher;
  /**
   * Maps each column to itself. SQLiteQueryBuilder uses it to reject requested columns that are
   * not listed, and a null projection selects every listed column.
   */
  private final HashMap<String, String> mProjectionMap;

  private SosDatabaseHelper mOpenHelper;

  public SosStorageProvider()
  {
    mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    mUriMatcher.addURI(SosTable.AUTHORITY, SosTable.TABLE_NAME, SOS);

    mProjectionMap = new HashMap<String, String>();
    mProjectionMap.put(SosTable._ID, SosTable._ID);
    mProjectionMap.put(SosTable.COLUMN_NAME_MOBILE, SosTable.COLUMN_NAME_MOBILE);
    mProjectionMap.put(SosTable.COLUMN_NAME_MOBILE2, SosTable.COLUMN_NAME_MOBILE2);
    mProjectionMap.put(SosTable.COLUMN_NAME_MOBILE3, SosTable.COLUMN_NAME_MOBILE3);
    mProjectionMap.put(SosTable.COLUMN_NAME_EMAIL, SosTable.COLUMN_NAME_EMAIL);
    mProjectionMap.put(SosTable.COLUMN_NAME_EMAIL2, SosTable.COLUMN_NAME_EMAIL2);
    mProjectionMap.put(SosTable.COLUMN_NAME_EMAIL3, SosTable.COLUMN_NAME_EMAIL3);
  }

  @Override
  public String getType(Uri uri)
  {
    if (mUriMatcher.match(uri) != SOS)
      throw new IllegalArgumentException("Unknown URI " + uri);
    return SosTable.CONTENT_TYPE;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    if (mUriMatcher.match(uri) != SOS)
      throw new IllegalArgumentException("Unknown URI " + uri);

    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    // 4 is SQLiteDatabase.CONFLICT_IGNORE. A conflicting row is skipped with -1 and ends in the
    // SQLException below.
    long rowId = db.insertWithOnConflict(SosTable.TABLE_NAME, null, values, 4);
    if (rowId > 0)
    {
      // For rowId 7 this yields CONTENT_URI followed by "/7".
      Uri rowUri = ContentUris.withAppendedId(SosTable.CONTENT_URI, rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException("Failed to insert row into " + uri);
  }

  @Override
  public boolean onCreate()
  {
    // Only builds the helper. The database file is opened on first use.
    mOpenHelper = new SosDatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder)
  {
    if (mUriMatcher.match(uri) != SOS)
      throw new IllegalArgumentException("Unknown URI " + uri);

    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(SosTable.TABLE_NAME);
    qb.setProjectionMap(mProjectionMap);

    // A null or empty sortOrder falls back to _ID ascending. Any other value from the caller
    // replaces it entirely.
    String orderBy = TextUtils.isEmpty(sortOrder) ? SosTable.DEFAULT_SORT_ORDER : sortOrder;

    Cursor c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs,
        null, null, orderBy);

    // Tells the Cursor what URI to watch, so it knows when its source data changes
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs)
  {
    if (mUriMatcher.match(uri) != SOS)
      throw new IllegalArgumentException("Unknown URI " + uri);

    // A null where deletes every row, and the count returned is the number of rows removed. The
    // change is notified even when the count is 0.
    int count = mOpenHelper.getWritableDatabase().delete(SosTable.TABLE_NAME, where, whereArgs);
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
  {
    if (mUriMatcher.match(uri) != SOS)
      throw new IllegalArgumentException("Unknown URI " + uri);

    // As with delete, a null where updates every row, and the notification fires whether or not
    // any row changed.
    int count = mOpenHelper.getWritableDatabase().update(SosTable.TABLE_NAME, values, where, whereArgs);
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }
}
