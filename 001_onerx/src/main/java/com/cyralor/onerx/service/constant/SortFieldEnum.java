/*
 * Translates an API sort name into a database column, so callers never supply a column name
 * directly.
 */
package com.cyralor.onerx.service.constant;

/** Sort names accepted from API callers, each with the database column it sorts on. */
public enum SortFieldEnum {

  MEDICINE_NAME("medicineName", "name"),
  APPOINTMENT_TIME("appointmentTimeMillis", "appointment_time_millis");

  /**
   * Matched ignoring case after trimming, e.g. " MedicineName" resolves to the name column.
   */
  private final String sortBy;
  private final String column;

  SortFieldEnum(final String sortBy, final String column) {
    this.sortBy = sortBy;
    this.column = column;
  }

  public String column() {
    return column;
  }

  /** The column for an API sort name, ignoring case; null for null or unknown names. */
  public static String getColumnNameFromSortBy(final String sortBy) {
    if (sortBy == null) {
      return null;
    }
    for (final SortFieldEnum value : values()) {
      if (value.sortBy.equalsIgnoreCase(sortBy.trim())) {
        return value.column;
      }
    }
    // An unrecognised name returns null, and the caller has to choose its own fallback.
    return null;
  }
}
