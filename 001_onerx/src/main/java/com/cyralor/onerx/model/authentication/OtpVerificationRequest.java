/*
 * Jackson body shared by OTP verification and the forgot-password send. Which fields are set
 * depends on the request; omitted ones stay null.
 */
package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** An OTP for a username, or (forgot password) the channel identifier to send one to. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OtpVerificationRequest {
  /**
   * Whose OTP this is; null when the JSON leaves it out.
   */
  @JsonProperty("username")
  private String username;

  /**
   * Excluded from toString, so the code never appears in the generated text.
   */
  @ToString.Exclude
  @JsonProperty("otp")
  private String otp;

  /** Where a password reset OTP is sent, passed on to the OTP component as given. */
  @JsonProperty("identifier")
  private String identifier;
}
