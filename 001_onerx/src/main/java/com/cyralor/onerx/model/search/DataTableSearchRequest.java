/*
 * Base of the search requests. Its paging fields are primitive ints, so unsent ones read as 0;
 * limit 20 with offset 40 selects rows 41 to 60.
 */
package com.cyralor.onerx.model.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Paging, ordering and free-text part of a table search; the search requests add their own
 * filters. A page is {@code limit} rows starting after {@code offset} rows.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataTableSearchRequest {
  /** Page size. */
  private int limit;

  /** Rows skipped before the page starts; 0 is the first page. */
  private int offset;

  /** Sort direction, "ASC" or "DESC". */
  private String orderBy;

  /** Name of the field to sort on. */
  private String sortBy;

  /** Free text for auto-suggest and quick searches. */
  private String searchText;

  /**
   * Vendor scope shared by every subclass.
   */
  private String vendorId;
}
