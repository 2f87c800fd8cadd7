/*
 * Adds name, email, mobile and role filters to the shared paging request, with the inherited
 * fields included in equals, hashCode and toString.
 */
package com.cyralor.onerx.model.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** User search; blank filters are ignored. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchUserRequest extends DataTableSearchRequest {
  private String name;
  private String email;
  private String mobile;
  private String roleName;
}
