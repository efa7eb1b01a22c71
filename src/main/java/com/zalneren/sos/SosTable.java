package com.zalneren.sos;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the contract for SosStorageProvider: the driver's SOS contacts. Each save adds a row,
 * and readers use the last one. AUTHORITY must match the provider's declared authority.
 */
public final class SosTable implements BaseColumns
{
  // Authority
  public static final String AUTHORITY = "com.valnovik.component.storageprovider.SOS_PROVIDER";

  // Table Name
  public static final String TABLE_NAME = "sos";

  // MIME Type
  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.valnovik.sos";

  // URI
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

  // Table column
  public static final String COLUMN_NAME_MOBILE = "mobile";
  public static final String COLUMN_NAME_MOBILE2 = "mobile2";
  public static final String COLUMN_NAME_MOBILE3 = "mobile3";
  public static final String COLUMN_NAME_EMAIL = "email";
  public static final String COLUMN_NAME_EMAIL2 = "email2";
  public static final String COLUMN_NAME_EMAIL3 = "email3";

  /**
   * Oldest first, so moveToLast reaches the newest row.
   */
  public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

  /**
   * Holds constants only and is never instantiated.
   */
  private SosTable() {}
}
