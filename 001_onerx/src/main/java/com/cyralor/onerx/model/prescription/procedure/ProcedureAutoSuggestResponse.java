/*
 * Wraps the vendor's result list under the JSON key "data". Any other fields the vendor adds are
 * ignored, so they do not break parsing.
 */
package com.cyralor.onerx.model.prescription.procedure;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body of a vendor's procedure search response. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcedureAutoSuggestResponse {
  /**
   * Has no default, so it stays null when the response has no "data" key.
   */
  @JsonProperty("data")
  private List<Procedure> data;
}
