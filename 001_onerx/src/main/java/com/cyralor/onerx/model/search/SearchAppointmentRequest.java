/*
 * Adds appointment, patient, contact and family filters to the shared paging request. callSuper
 * brings the inherited fields into equals, hashCode and toString.
 */
package com.cyralor.onerx.model.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** Appointment search of one doctor; blank filters are ignored. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchAppointmentRequest extends DataTableSearchRequest {
  /** Set by the server to the calling doctor; any value sent is overwritten. */
  private String doctorId;
  private String patientId;
  /**
   * The appointment id in the vendor's numbering, distinct from the patient and group ids below.
   */
  private String vendorAppointmentId;
  private String groupId;
  private String remotePatientId;
  /**
   * Name, email and mobile are separate filters, and each is ignored when blank.
   */
  private String firstName;
  private String lastName;
  private String email;
  private String mobile;
  /** Family short name, matched as a contains. */
  private String shortName;
  private String externalFamilyId;
}
