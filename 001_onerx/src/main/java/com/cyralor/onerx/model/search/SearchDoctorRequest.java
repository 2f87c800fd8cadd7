/*
 * Adds identity, contact, registration and signature filters to the shared paging request. export
 * is a primitive boolean, so it is false unless sent.
 */
package com.cyralor.onerx.model.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** Doctor search; blank filters are ignored. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchDoctorRequest extends DataTableSearchRequest {
  /**
   * Doctor id; a blank value leaves it out of the search.
   */
  private String id;
  private String firstName;
  private String lastName;
  private String email;
  private String phone;
  private String registrationNumber;
  /** "YES" or "NO" filters on whether the doctor has a signature; anything else is ignored. */
  private String signature;
  /** An export reads every matching row: no page limit and no count. */
  private boolean export;
}
