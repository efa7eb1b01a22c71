package com.valnovik.component.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the contract for MainStorageProvider: the meter state of the running trip, kept in the
 * single row whose _ID is 777. AUTHORITY must match the provider's declared authority.
 */
public final class MainTable implements BaseColumns
{
  // Authority
  public static final String AUTHORITY = "com.valnovik.component.provider.MAIN_PROVIDER";

  // Table Name
  public static final String TABLE_NAME = "main";

  // MIME Type
  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.valnovik.main";

  // URI
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

  // Table column
  public static final String COLUMN_NAME_TRIP_ID = "trip_id";
  public static final String COLUMN_NAME_LATITUDE = "latitude";
  public static final String COLUMN_NAME_LONGITUDE = "longitude";
  /**
   * Metres travelled so far.
   */
  public static final String COLUMN_NAME_DISTANCE = "distance";
  /**
   * Milliseconds, like waiting_time.
   */
  public static final String COLUMN_NAME_TRAVEL_TIME = "travel_time";
  public static final String COLUMN_NAME_WAITING_TIME = "waiting_time";

  // Default sort order
  public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

  /**
   * Holds constants only and is never instantiated.
   */
  private MainTable() {}
}
