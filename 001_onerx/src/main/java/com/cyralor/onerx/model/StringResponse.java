/*
 * Wraps one string result under "data". NON_NULL leaves out whichever of data and error is null,
 * so a success carries only data, and a failure with no data carries only error.
 */
package com.cyralor.onerx.model;

import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Response body carrying one string result, e.g. a URL or a status. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StringResponse {
  @JsonProperty("data")
  private String data;

  /** Null on success, so it is left out of the JSON. */
  @JsonProperty("error")
  private ApiResponseStatus error;
}
