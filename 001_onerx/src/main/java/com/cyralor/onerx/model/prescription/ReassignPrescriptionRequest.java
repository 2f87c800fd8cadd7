/*
 * Wraps a single map for a reassignment request; unknown JSON properties are ignored.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request to move prescriptions from one doctor to another. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReassignPrescriptionRequest {
  /**
   * A string-to-string mapping with no initial value, so it is null when the property is missing
   * from the request.
   */
  @JsonProperty("reassignMapping")
  private Map<String, String> reassignMapping;
}
