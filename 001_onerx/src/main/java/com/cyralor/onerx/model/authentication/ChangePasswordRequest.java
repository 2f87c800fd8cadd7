/*
 * Carries the old, new and confirmation passwords read from JSON, ignoring unknown properties.
 * ToString.Exclude affects only toString, so @Data's equals and hashCode still include all three.
 */
package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Body of a logged-in user's change-password request. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangePasswordRequest {
  /** Passwords are kept out of toString, so logging the request never prints them. */
  @ToString.Exclude
  @JsonProperty("oldPassword")
  private String oldPassword;

  @ToString.Exclude
  @JsonProperty("newPassword")
  private String newPassword;

  @ToString.Exclude
  @JsonProperty("confirmPassword")
  private String confirmPassword;
}
