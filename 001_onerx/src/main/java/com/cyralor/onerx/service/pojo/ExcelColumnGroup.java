/*
 * Groups export columns under one header. Groups are built only through two factories, their
 * column lists cannot be changed afterwards, and single groups always take the IDENTITY tone.
 */
package com.cyralor.onerx.service.pojo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Grid columns under one group header. A single() group is one text column whose title spans both
 * header rows; an of() group shows its title over the column headers of its columns.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class ExcelColumnGroup {

  private final String title;
  private final ExcelHeaderTone tone;
  /** Never empty and not modifiable. */
  private final List<ExcelColumn> columns;
  /**
   * True only for single() groups.
   */
  private final boolean spanningBothHeaderRows;

  public static ExcelColumnGroup single(final String title) {
    return new ExcelColumnGroup(title, ExcelHeaderTone.IDENTITY,
        Collections.singletonList(ExcelColumn.text(title)), true);
  }

  /** A group needs at least one column; the columns keep the given order. */
  public static ExcelColumnGroup of(final String title, final ExcelHeaderTone tone, final ExcelColumn... columns) {
    // An empty group is rejected up front, with the title in the message to locate the bad
    // definition.
    if (columns == null || columns.length == 0) {
      throw new IllegalArgumentException("Column group '" + title + "' needs at least one column");
    }
    // The array is cloned before wrapping, so later changes to the caller's array do not reach the
    // group.
    return new ExcelColumnGroup(title, tone, Collections.unmodifiableList(Arrays.asList(columns.clone())), false);
  }
}
