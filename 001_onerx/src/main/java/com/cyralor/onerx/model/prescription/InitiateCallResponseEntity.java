package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Outcome of a request to call the patient of a prescription. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class InitiateCallResponseEntity {
  /** Whether the call was placed. */
  @JsonProperty("success")
  private boolean success;

  /** True when the prescription awaits document validation, so no call was placed. */
  @JsonProperty("validateRx")
  private boolean validateRx;
}
