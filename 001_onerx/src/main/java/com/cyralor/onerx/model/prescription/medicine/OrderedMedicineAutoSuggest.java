/*
 * Pairs a display name with a value for one suggestion; the two-argument constructor takes them in
 * that order.
 */
package com.cyralor.onerx.model.prescription.medicine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One suggestion among the medicine names ordered from a vendor. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderedMedicineAutoSuggest {
  @JsonProperty("name")
  private String name;

  /**
   * A plain string; when it is null, it is left out of the JSON.
   */
  @JsonProperty("value")
  private String value;
}
