/*
 * Extends the shared paging request with patient, status, doctor and date filters over several
 * time ranges. Its Boolean filters have three states, while export is a primitive that stays false
 * unless set.
 */
package com.cyralor.onerx.model.search;

import com.cyralor.onerx.model.DateRangeFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Prescription search and export; blank or null filters are ignored. Dates are "dd-MMM-yyyy"
 * days, ranges are epoch millis.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchPrescriptionRequest extends DataTableSearchRequest {
  /** Further vendors, searched together with vendorId. */
  private List<String> vendorIds;
  private String pharmacyId;
  private String prescriptionId;
  private String patientId;
  private String groupId;
  private String remotePatientId;
  private String firstName;
  private String lastName;
  private String email;
  private String mobile;
  private String status;
  private String vendorPrescriptionRefrenceId;
  /**
   * Single days kept as text, unlike the millis ranges of the DateRangeFilter fields.
   */
  private String creationDate;
  private String approvalDate;
  private String createdBy;
  private String doctorId;
  private String type;

  /** True keeps only assigned prescriptions, false only unassigned ones, null both. */
  private Boolean assigned;
  /**
   * Boxed like assigned, so a null value applies neither option.
   */
  private Boolean showUnassignedRx;
  private Boolean showScheduledRx;

  /** Creation time range. */
  private DateRangeFilter dateRangeFilter;
  /**
   * Further ranges on assignment, approval and update times, each ignored when null.
   */
  private DateRangeFilter assignementDateRangeFilter;
  private DateRangeFilter approvedDateRangeFilter;
  private DateRangeFilter updateDateRangeFilter;

  /** Set by the server for the Excel export, which also reads the medicines. */
  private boolean export;
}
