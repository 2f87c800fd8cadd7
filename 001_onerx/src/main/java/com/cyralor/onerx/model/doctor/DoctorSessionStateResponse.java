/*
 * Jackson envelope with the session state under data and a status alongside it. A null part is
 * left out.
 */
package com.cyralor.onerx.model.doctor;

import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Response body carrying the calling doctor's session state. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DoctorSessionStateResponse {
  /**
   * The state; null leaves data out of the JSON.
   */
  @JsonProperty("data")
  private DoctorSessionState data;

  /** Null on success, so it is left out of the JSON. */
  @JsonProperty("status")
  private ApiResponseStatus status;
}
