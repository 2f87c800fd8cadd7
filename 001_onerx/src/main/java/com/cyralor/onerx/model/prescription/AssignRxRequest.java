/*
 * Binds the doctor-assignment request: a prescription id, an optional vendor id and a Set of
 * doctor ids. Because the ids are a Set, a doctor listed twice is kept once, and the set is null
 * rather than empty when the key is missing.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Set;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request to offer a prescription to a set of doctors. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssignRxRequest {
  @JsonProperty("prescriptionId")
  private String prescriptionId;

  /** When set, must match the prescription's vendor for vendors with a dedicated doctor pool. */
  @JsonProperty("vendorId")
  private String vendorId;

  /** The doctors to notify; the test doctor of the vendor is added to it. */
  @JsonProperty("doctorIds")
  private Set<String> doctorIds;
}
