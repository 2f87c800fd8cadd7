/*
 * Jackson body naming who an OTP goes to. Extra JSON fields are ignored rather than failing the
 * read.
 */
package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request to send or resend an OTP to a username (e-mail or mobile number). */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OtpRequest {
  /**
   * Stays null when the JSON omits it; this class makes no check.
   */
  @JsonProperty("username")
  private String username;
}
