/*
 * Request body for a click-to-call. Jackson writes callerId as caller_id and the extra parameters
 * as additional_parameters. Without @Builder.Default the builder would leave the map null.
 */
package com.cyralor.onerx.service.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Knowlarity click-to-call request: source (doctor) is dialled first, then destination (patient). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowlarityC2CRequest {

  @JsonProperty("caller_id")
  private String callerId;
  private String source;
  private String destination;
  /** Starts empty, also when built, so entries such as transaction_id can be put straight away. */
  @Builder.Default
  @JsonProperty("additional_parameters")
  private Map<String, String> additionalParameters = new HashMap<>();
}
