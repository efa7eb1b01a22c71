/*
 * Holds the names shared by MessageDatabaseHelper and MessageStorageProvider: the authority,
 * table, columns, content URIs and MIME types of the stored messages.
 */
package com.zalneren.messages;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MessageTable implements BaseColumns
{
  // Authority
  public static final String AUTHORITY = "com.valnovik.component.storageprovider.MESSAGE_PROVIDER";

  // Table Name
  public static final String TABLE_NAME = "main_message";

  // MIME Type
  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.example.api-demos-throttle";
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.example.api-demos-throttle";
  
  // URI and its base
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
  /**
   * The row id is appended after the trailing slash, as insert does with ContentUris.
   */
  public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
  
  // Table column
  public static final String COLUMN_NAME_TRIP_ID = "trip_id";
  public static final String COLUMN_NAME_FROM_LOC = "from_loc";
  public static final String COLUMN_NAME_TO_LOC = "to_loc";
  public static final String COLUMN_NAME_PICK_UP_TIME = "pick_up_time";
  public static final String COLUMN_NAME_PICK_UP_DATE = "pick_up_date";
  public static final String COLUMN_NAME_IS_AC = "is_ac";
  public static final String COLUMN_NAME_IS_ALLOCATED_SMS = "is_allocated_sms";
  public static final String COLUMN_NAME_CUSTOMER_NUMBER = "customer_number";
  public static final String COLUMN_NAME_MESSAGE = "message";
  
  // Default sort order
  public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE LOCALIZED ASC";

  /**
   * Only holds constants, so it is never instantiated.
   */
  private MessageTable() {}
}
