/*
 * Jackson body of a password login. Unknown fields are ignored, and Lombok generates accessors,
 * equality and toString.
 */
package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Username (e-mail or mobile number) and password login body. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginRequest {
  /**
   * Taken as sent; this class does no format check, and it stays null when the JSON omits it.
   */
  @JsonProperty("username")
  private String username;

  /**
   * Left out of toString, so the generated text never includes the password.
   */
  @ToString.Exclude
  @JsonProperty("password")
  private String password;
}
