package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Admin request to cancel a prescription that is still in Draft or Hold. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CancelRxRequest {
  /** Must equal the prescription id of the path. */
  @JsonProperty("prescriptionId")
  private String prescriptionId;

  /** Stored as the hold or rejection reason; must not be blank. */
  @JsonProperty("reason")
  private String reason;
}
