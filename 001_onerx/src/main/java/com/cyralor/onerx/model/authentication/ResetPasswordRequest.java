package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** An admin's reset of another user's password. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResetPasswordRequest {
  /** Despite the name, the user's id: the user is looked up by id. */
  @JsonProperty("userName")
  private String userName;

  /** Kept out of toString: UserService logs the whole request. */
  @ToString.Exclude
  @JsonProperty("newPassword")
  private String newPassword;
}
