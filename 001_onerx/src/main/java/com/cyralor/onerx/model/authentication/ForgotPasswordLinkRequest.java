package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body of a request to e-mail a password reset link. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForgotPasswordLinkRequest {
  /** The user's e-mail address; the user is looked up by e-mail only. */
  @JsonProperty("username")
  private String username;
}
