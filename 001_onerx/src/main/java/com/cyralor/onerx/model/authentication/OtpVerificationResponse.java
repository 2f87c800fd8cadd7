package com.cyralor.onerx.model.authentication;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the OTP component returns after sending a password reset OTP. No first-commit code reads or
 * builds its members yet.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OtpVerificationResponse {
}
