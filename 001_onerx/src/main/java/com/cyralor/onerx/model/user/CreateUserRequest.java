/*
 * Request body for a new user. Identity and role fields are written back when not null, while both
 * password fields are write-only and excluded from toString.
 */
package com.cyralor.onerx.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Create user request. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateUserRequest {
  @JsonProperty("name")
  private String name;

  @JsonProperty("email")
  private String email;

  @JsonProperty("mobile")
  private String mobile;

  @JsonProperty("roleName")
  private String roleName;

  @JsonProperty("vendorId")
  private String vendorId;

  /** Read from the request only: never written back out, nor logged. */
  @ToString.Exclude
  @JsonProperty(value = "password", access = JsonProperty.Access.WRITE_ONLY)
  private String password;

  /**
   * A separate field; nothing in this class compares it with password.
   */
  @ToString.Exclude
  @JsonProperty(value = "confirmPassword", access = JsonProperty.Access.WRITE_ONLY)
  private String confirmPassword;
}
