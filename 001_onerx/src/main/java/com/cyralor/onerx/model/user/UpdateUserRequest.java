/*
 * Update body with no password fields. id picks the user, and unknown properties are ignored on
 * read.
 */
package com.cyralor.onerx.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Update user request: name, contact, vendor and (when not blank) role of an existing user. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateUserRequest {
  /**
   * Identifies the user; the other fields carry the new values.
   */
  @JsonProperty("id")
  private String id;

  @JsonProperty("name")
  private String name;

  @JsonProperty("email")
  private String email;

  @JsonProperty("mobile")
  private String mobile;

  @JsonProperty("vendorId")
  private String vendorId;

  /** Left unchanged when blank. */
  @JsonProperty("roleName")
  private String roleName;
}
