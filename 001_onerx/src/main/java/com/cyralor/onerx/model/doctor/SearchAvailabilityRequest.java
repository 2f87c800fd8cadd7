/*
 * Adds a doctor id and a date to the shared data table paging request. onDate is plain text here,
 * so nothing in this type enforces its format.
 */
package com.cyralor.onerx.model.doctor;

import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** Doctor availability search on one date: one doctor, or every doctor of the vendor when blank. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchAvailabilityRequest extends DataTableSearchRequest {
  private String doctorId;

  /** The date, as "dd-MMM-yyyy" (e.g. "05-Mar-2025"). */
  private String onDate;
}
