/*
 * Generic page wrapper whose data type T is chosen by each search. Null fields are omitted from
 * JSON, but Jackson reads recordsFiltered through its getter, so it is only missing when
 * recordsTotal is null too.
 */
package com.cyralor.onerx.model.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

/**
 * One page of a server-side table search: the rows of the page plus the counts a data table pages
 * with, and an error message when the search failed.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataTableResponse<T> {

  /** The rows of the requested page only. */
  private T data;

  /**
   * All rows the search matches, across every page. It starts at 0, so a response that never ran
   * its count (an early empty return, a failed query) reports no rows rather than null.
   */
  private Long recordsTotal = 0L;

  /** Rows left after filtering; see {@link #getRecordsFiltered()}. */
  private Long recordsFiltered;

  /** Set when the search failed; data then holds whatever was read before the failure. */
  private String error;

  /**
   * The count the client pages on. Until a filtered count is set it is the total, so a caller that
   * only sets recordsTotal still gets a pager over every matched row.
   */
  public Long getRecordsFiltered() {
    // With recordsTotal at 120 and recordsFiltered unset this returns 120; after
    // setRecordsFiltered(15) it returns 15.
    return recordsFiltered != null ? recordsFiltered : recordsTotal;
  }
}
