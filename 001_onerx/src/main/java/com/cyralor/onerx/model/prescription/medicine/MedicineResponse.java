/*
 * Wraps a medicine lookup result in a data field beside an error status. The all-arguments
 * constructor takes them in that order, with data first.
 */
package com.cyralor.onerx.model.prescription.medicine;

import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Response body of the medicine lookup. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MedicineResponse {
  /**
   * May be null; NON_NULL then drops it from the response body.
   */
  @JsonProperty("data")
  private Medicine data;

  /** Null on success, so it is left out of the JSON. */
  @JsonProperty("error")
  private ApiResponseStatus error;
}
