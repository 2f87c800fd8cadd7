/*
 * Jackson body carrying the refresh token traded for a new id token. Extra JSON fields are
 * ignored.
 */
package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Request for a new id token in exchange for a refresh token. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RefreshTokenRequest {
  /**
   * Excluded from toString, so a printed request never shows the token.
   */
  @ToString.Exclude
  @JsonProperty("refreshToken")
  private String refreshToken;
}
