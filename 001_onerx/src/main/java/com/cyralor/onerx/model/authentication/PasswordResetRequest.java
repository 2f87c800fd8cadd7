/*
 * Jackson body for an OTP-based password reset: the user, the channel, the OTP and the new
 * password. Unknown fields are ignored.
 */
package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** New password set with a password reset OTP. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PasswordResetRequest {
  /** The user's e-mail address. */
  @JsonProperty("username")
  private String username;

  /** The channel the OTP was sent to, as given when it was requested. */
  @JsonProperty("identifier")
  private String identifier;

  /**
   * Excluded from toString together with password; username and identifier still appear in it.
   */
  @ToString.Exclude
  @JsonProperty("otp")
  private String otp;

  /**
   * The new password as plain text in this object; never printed by toString.
   */
  @ToString.Exclude
  @JsonProperty("password")
  private String password;
}
