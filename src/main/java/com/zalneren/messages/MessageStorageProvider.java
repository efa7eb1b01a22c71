/*
 * Content provider over the main_message table. UriMatcher sends ".../main_message" to whole-table
 * operations and ".../main_message/<number>" to single-row ones, which narrow query, update and
 * delete to that _ID. Insert only accepts the table URI. Each write notifies observers of the URI
 * it was given, and query makes its cursor watch the same URI. The database file opens lazily
 * through the helper built in onCreate.
 */
package com.zalneren.messages;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class MessageStorageProvider extends ContentProvider
{
  private static final int MAIN = 1;
  private static final int MAIN_ID = 2;

  private final UriMatcher mUriMatcher;
  /**
   * Maps each allowed column name to itself. With this map set on the query builder, a projection
   * naming any other column is rejected, and a null projection returns all of these columns.
   */
  private final HashMap<String, String> mProjectionMap;

  private MessageDatabaseHelper mOpenHelper;

  public MessageStorageProvider()
  {
    mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    mUriMatcher.addURI(MessageTable.AUTHORITY, MessageTable.TABLE_NAME, MAIN);
    // "#" matches only a number, so main_message/42 gives MAIN_ID while main_message/abc matches
    // nothing.
    mUriMatcher.addURI(MessageTable.AUTHORITY, MessageTable.TABLE_NAME + "/#", MAIN_ID);

    mProjectionMap = new HashMap<String, String>();
    mProjectionMap.put(MessageTable._ID, MessageTable._ID);
    mProjectionMap.put(MessageTable.COLUMN_NAME_TRIP_ID, MessageTable.COLUMN_NAME_TRIP_ID);
    mProjectionMap.put(MessageTable.COLUMN_NAME_FROM_LOC, MessageTable.COLUMN_NAME_FROM_LOC);
    mProjectionMap.put(MessageTable.COLUMN_NAME_TO_LOC, MessageTable.COLUMN_NAME_TO_LOC);
    mProjectionMap.put(MessageTable.COLUMN_NAME_PICK_UP_TIME, MessageTable.COLUMN_NAME_PICK_UP_TIME);
    mProjectionMap.put(MessageTable.COLUMN_NAME_PICK_UP_DATE, MessageTable.COLUMN_NAME_PICK_UP_DATE);
    mProjectionMap.put(MessageTable.COLUMN_NAME_IS_AC, MessageTable.COLUMN_NAME_IS_AC);
    mProjectionMap.put(MessageTable.COLUMN_NAME_IS_ALLOCATED_SMS, MessageTable.COLUMN_NAME_IS_ALLOCATED_SMS);
    mProjectionMap.put(MessageTable.COLUMN_NAME_CUSTOMER_NUMBER, MessageTable.COLUMN_NAME_CUSTOMER_NUMBER);
    mProjectionMap.put(MessageTable.COLUMN_NAME_MESSAGE, MessageTable.COLUMN_NAME_MESSAGE);
  }

  @Override
  public String getType(Uri uri)
  {
    switch (mUriMatcher.match(uri))
    {
      case MAIN:
          return MessageTable.CONTENT_TYPE;

      case MAIN_ID:
        return MessageTable.CONTENT_ITEM_TYPE;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues initialValues)
  {
    if (mUriMatcher.match(uri) != MAIN)
      throw new IllegalArgumentException("Unknown URI " + uri);

    ContentValues values;
    // Working on a copy leaves the caller's values untouched.
    if (initialValues != null)
      values = new ContentValues(initialValues);
    else
      values = new ContentValues();

    // Each column the caller left out is stored as an empty string rather than NULL.
    if (!values.containsKey(MessageTable.COLUMN_NAME_TRIP_ID))
      values.put(MessageTable.COLUMN_NAME_TRIP_ID, "");

    if (!values.containsKey(MessageTable.COLUMN_NAME_FROM_LOC))
      values.put(MessageTable.COLUMN_NAME_FROM_LOC, "");

    if (!values.containsKey(MessageTable.COLUMN_NAME_TO_LOC))
      values.put(MessageTable.COLUMN_NAME_TO_LOC, "");

    if (!values.containsKey(MessageTable.COLUMN_NAME_PICK_UP_TIME))
      values.put(MessageTable.COLUMN_NAME_PICK_UP_TIME, "");

    if (!values.containsKey(MessageTable.COLUMN_NAME_PICK_UP_DATE))
      values.put(MessageTable.COLUMN_NAME_PICK_UP_DATE, "");

    if (!values.containsKey(MessageTable.COLUMN_NAME_IS_AC))
      values.put(MessageTable.COLUMN_NAME_IS_AC, "");

    if (!values.containsKey(MessageTable.COLUMN_NAME_IS_ALLOCATED_SMS))
      values.put(MessageTable.COLUMN_NAME_IS_ALLOCATED_SMS, "");

    if (!values.containsKey(MessageTable.COLUMN_NAME_CUSTOMER_NUMBER))
      values.put(MessageTable.COLUMN_NAME_CUSTOMER_NUMBER, "");

    if (!values.containsKey(MessageTable.COLUMN_NAME_MESSAGE))
      values.put(MessageTable.COLUMN_NAME_MESSAGE, "");

    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    // A conflicting row, such as a duplicate _ID, is skipped,
    // and -1 is returned.
    long rowId = db.insertWithOnConflict(MessageTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    if (rowId > 0)
    {
      Uri rowUri = ContentUris.withAppendedId(MessageTable.CONTENT_ID_URI_BASE, rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException("Failed to insert row into " + uri);
  }

  @Override
  public boolean onCreate() {
    // Only the helper is built here; the database file is opened on the first get*Database call.
    mOpenHelper = new MessageDatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder)
  {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(MessageTable.TABLE_NAME);

    switch (mUriMatcher.match(uri)) {
      case MAIN:
        qb.setProjectionMap(mProjectionMap);
        break;

      case MAIN_ID:
        qb.setProjectionMap(mProjectionMap);
        // The id from the URI is bound as an argument rather than written into the SQL. Its
        // placeholder goes after the caller's selection, as its argument goes after theirs.
        selection = DatabaseUtils.concatenateWhere(selection, MessageTable._ID + "=?");
        selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        break;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    String orderBy;
    // An empty or null sort order falls back to sorting by _ID.
    if (TextUtils.isEmpty(sortOrder))
      orderBy = MessageTable.DEFAULT_SORT_ORDER;
    else
      orderBy = sortOrder;

    SQLiteDatabase db = mOpenHelper.getReadableDatabase();
    Cursor c = qb.query(
            db,            // The database to query
            projection,    // The columns to return from the query
            selection,     // The columns for the where clause
            selectionArgs, // The values for the where clause
            null,          // don't group the rows
            null,          // don't filter by row groups
            orderBy        // The sort order
    );

    // Tells the Cursor what URI to watch, so it knows when its source data changes
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs)
  {
    SQLiteDatabase db = mOpenHelper.getWritableDatabase();

    int count;

    switch (mUriMatcher.match(uri)) {
      case MAIN:
        count = db.delete(MessageTable.TABLE_NAME, where, whereArgs);
        break;

      case MAIN_ID:
        // The id is parsed as a long from the last segment, which the "#" match already made
        // numeric. The caller's where is joined with AND, e.g. "(_id = 5) AND (is_ac = ?)", and
        // whereArgs bind only the caller's placeholders.
        long id = ContentUris.parseId(uri);
        String newWhere = MessageTable._ID + " = " + id;

        // If there were additional selection criteria, append them to the where clause
        newWhere = DatabaseUtils.concatenateWhere(newWhere, where);

        count = db.delete(
            MessageTable.TABLE_NAME,
            newWhere,
            whereArgs
        );
        break;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // Observers are told of the change even when no row was deleted.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
  {
    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    int count;

    switch (mUriMatcher.match(uri)) {
      case MAIN:
        count = db.update(
                  MessageTable.TABLE_NAME,
                  values, where, whereArgs
                );
        break;

      case MAIN_ID:
        // Same narrowing as delete: the row id from the URI is combined with AND with any where
        // the caller gave.
        long id = ContentUris.parseId(uri);
        String newWhere = MessageTable._ID + " = " + id;

        // If there were additional selection criteria, append them to the where clause
        newWhere = DatabaseUtils.concatenateWhere(newWhere, where);

        count = db.update(
                    MessageTable.TABLE_NAME,
                    values,
                    newWhere, whereArgs
                );
        break;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // Observers are notified even when count is 0.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }
}
