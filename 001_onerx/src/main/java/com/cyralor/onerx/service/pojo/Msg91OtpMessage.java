/*
 * A plain Lombok data holder whose all-args constructor takes values in field order (mobile,
 * templateId, otp, otpExpiry, unicode, params), so reordering the fields changes every positional
 * call.
 */
package com.cyralor.onerx.service.pojo;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An OTP to send through Msg91: mobile, template and flags go in the query, params in the body. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Msg91OtpMessage {

  /** Bare number without country code; the sender prefixes it. */
  private String mobile;
  private String templateId;
  /** Required: its length is sent as the OTP length. */
  private String otp;
  /** Optional expiry, sent as a whole number. */
  private Double otpExpiry;
  /** 1 when the template text is unicode, else 0. */
  private Integer unicode;
  /** Template variables, sent as the JSON body. */
  private Map<String, String> params;
}
