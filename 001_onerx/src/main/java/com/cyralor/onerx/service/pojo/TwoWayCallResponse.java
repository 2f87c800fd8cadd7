/*
 * Built with the Lombok builder or parsed from JSON with unknown keys ignored. Because success is
 * a primitive, a reply or builder that omits it gives false.
 */
package com.cyralor.onerx.service.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Outcome of a click-to-call request to any calling partner. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TwoWayCallResponse {

  private boolean success;
  private String message;
  /** The partner's call id; null when the call was not placed. */
  private TwoWayCallResponseData data;
  /** The caller id the call went out from; set by the caller, not by the partner. */
  private String dialledFrom;
}
