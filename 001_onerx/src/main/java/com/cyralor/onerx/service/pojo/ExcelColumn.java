/*
 * Describes one export column. The constructor is private, so the three factory methods are the
 * only way to build one, and instances are immutable.
 */
package com.cyralor.onerx.service.pojo;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** One column of a grid export: its header and the Excel number format of its numeric cells. */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class ExcelColumn {

  /**
   * With this pattern, 1234567 shows as 1,234,567.
   */
  private static final String COUNT_FORMAT = "#,##0";
  /**
   * With this pattern, 1234.5 shows as 1,234.50.
   */
  private static final String MONEY_FORMAT = "#,##0.00";

  private final String header;
  /** Null for text columns, whose numeric values keep the default cell style. */
  private final String numberFormat;

  public static ExcelColumn text(final String header) {
    return new ExcelColumn(header, null);
  }

  /** Whole numbers with thousands separators. */
  public static ExcelColumn count(final String header) {
    return new ExcelColumn(header, COUNT_FORMAT);
  }

  /** Amounts with thousands separators and two decimals. */
  public static ExcelColumn money(final String header) {
    return new ExcelColumn(header, MONEY_FORMAT);
  }
}
