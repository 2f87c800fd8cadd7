/*
 * Picks a header colour for each column group; single() groups always use IDENTITY.
 */
package com.cyralor.onerx.service.pojo;

/** Header colour family of a column group in a grid export (see ObjectToExcelConverter). */
public enum ExcelHeaderTone {

  /** Columns naming what a line is about (period, doctor, contact); drawn grey. */
  IDENTITY,
  MEASURE,
  TOTAL,
  REFERENCE
}
