/*
 * Adds patient id, group, remote id, name and contact filters to the shared paging request.
 * callSuper keeps the inherited fields in equals, hashCode and toString.
 */
package com.cyralor.onerx.model.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** Patient search; blank filters are ignored. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchPatientRequest extends DataTableSearchRequest {
  private String patientId;
  private String groupId;
  private String remotePatientId;
  private String firstName;
  private String lastName;
  private String email;
  private String mobile;
}
