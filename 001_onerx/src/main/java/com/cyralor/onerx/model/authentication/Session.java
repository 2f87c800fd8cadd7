/*
 * Jackson response holding a session's id and refresh tokens. A null token is left out of the
 * JSON, so a response may carry just one key.
 */
package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** The tokens of a logged-in session. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Session {
  /**
   * Excluded from toString like refreshToken, so printing a Session shows no token.
   */
  @ToString.Exclude
  @JsonProperty("idToken")
  private String idToken;

  /** On a token refresh this is set back to the refresh token the caller sent. */
  @ToString.Exclude
  @JsonProperty("refreshToken")
  private String refreshToken;
}
