/*
 * Read from JSON with unknown keys ignored, so a client may send extra fields; both values are
 * plain strings with no checks here.
 */
package com.cyralor.onerx.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body of a browser SIP call report: the call audit id and the caller id used. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SipCallStatusRequest {

  private String callAuditId;
  private String callerId;
}
