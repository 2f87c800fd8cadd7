package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The MFA step a password login must complete before a session is issued. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoginMfaChallangeResponse {
  /** "mfa_registration" or "mfa_token_requested"; sent back with the code to complete the login. */
  @JsonProperty("challange")
  private String challange;

  /** QR code image of the TOTP enrolment URL; set only for "mfa_registration". */
  @JsonProperty("totpQrCode")
  private String totpQrCode;

  /** Short-lived token naming the user whose MFA code is awaited. */
  @JsonProperty("securityToken")
  private String securityToken;
}
