/*
 * Names for the trips table that DBHelper creates: its columns from BaseColumns and below, its
 * content URIs under authority com.valnovik.PROVIDER, its MIME types and its default sort.
 */
package com.zalneren;

import android.net.Uri;
import android.provider.BaseColumns;

public class MainTable implements BaseColumns
{
  // Table Name
  public static final String TABLE_NAME = "trips";
  public static final String AUTHORITY = "com.valnovik.PROVIDER";
  public static final String COLUMN_DRIVER_NAME = "driver_name";
  public static final String COLUMN_MOBILE_NUMBER = "driver_number";
  public static final String COLUMN_VEHICLE_REGISTRATION_NUMBER = "vehicle_registration_number";
  public static final String COLUMN_VEHICLE_CAB_OPD_ID = "cab_opd_id";
  public static final String COLUMN_CITY_ID = "city_id";
  public static final String COLUMN_IS_AC = "is_ac";
  public static final String COLUMN_VEHICLE_TYPE_ID = "vehicle_type_id";
  public static final String COLUMN_OWNER_NUMBER = "owner_id";
  public static final String COLUMN_EXTRA_AC_PERCENTAGE = "extra_ac_percentage";
  public static final String COLUMN_EXTRA_NIGHT_FARE = "extra_night_fare";
  public static final String COLUMN_NIGHT_START_TIME = "start_night_time";
  public static final String COLUMN_NIGHT_END_TIME = "start_end_time";
  
  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/trips;" ;

  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/trips;" ;

  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

  /**
   * The trailing slash is where a row id is appended, e.g. trips/3.
   */
  public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

  /**
   * Sorts rows by vehicle type id, in text order, since that column is TEXT.
   */
  public static final String DEFAULT_SORT_ORDER = COLUMN_VEHICLE_TYPE_ID + " ASC" ;


  /**
   * Only holds constants, so it is never instantiated.
   */
  private MainTable()
  {
  }
}
