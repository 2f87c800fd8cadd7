/*
 * A plain data holder whose all-args constructor takes the mobile number first, then the text.
 */
package com.cyralor.onerx.service.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A plain text SMS to one mobile number. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SMSMessage {

  private String mobile;
  private String message;
}
