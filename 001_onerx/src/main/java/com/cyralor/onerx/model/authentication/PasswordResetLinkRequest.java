/*
 * Jackson body for setting a password through a link. All three fields are kept out of toString,
 * so printing the request shows none of them.
 */
package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** New password set through an e-mailed reset or activation link. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PasswordResetLinkRequest {
  /** The token of the link. */
  @ToString.Exclude
  @JsonProperty("token")
  private String token;

  /**
   * Carried as sent; this class does not compare it with confirmPassword.
   */
  @ToString.Exclude
  @JsonProperty("password")
  private String password;

  /**
   * A second copy of the new password, held alongside the first without any comparison here.
   */
  @ToString.Exclude
  @JsonProperty("confirmPassword")
  private String confirmPassword;
}
