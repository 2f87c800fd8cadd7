/*
 * Adds a doctor id to the shared paging, sorting and search fields. equals, hashCode and toString
 * include the inherited fields through callSuper.
 */
package com.cyralor.onerx.model.report;

import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** Selects the doctor (or the vendor's doctors, a page at a time) of a doctor quality report. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DoctorQualityRequests extends DataTableSearchRequest {
  private String doctorId;
}
