/*
 * Adds activity filters to the shared data table search request, so paging and ordering come from
 * the parent. Its equals, hashCode and toString include the parent's fields, so two requests that
 * differ only in paging are not equal. Unknown JSON properties are ignored on read.
 */
package com.cyralor.onerx.model.doctor;

import com.cyralor.onerx.model.DateRangeFilter;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** Doctor activity history search; blank filters are ignored, the date range is required. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchActivityRequest extends DataTableSearchRequest {
  private String doctorId;

  /** Matches any of these doctors; combined with doctorId when both are set. */
  private List<String> doctorIds;

  /** Bounds on the activity time; both ends are exclusive in this search. */
  private DateRangeFilter dateRangeFilter;

  /** "A", "AW", or "NA" for removed "A" entries. */
  private String status;
}
