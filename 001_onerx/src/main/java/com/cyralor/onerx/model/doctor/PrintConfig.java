/*
 * Holds four boxed Boolean flags, one per printable section, bound by their property names. Being
 * boxed, an absent flag stays null instead of false, and null flags are omitted when the object is
 * written.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Which prescription sections the PDF print includes; a null flag clears the stored one. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintConfig {
  @JsonProperty("printSymptoms")
  private Boolean printSymptoms;

  @JsonProperty("printDiagnosis")
  private Boolean printDiagnosis;

  @JsonProperty("printAdvise")
  private Boolean printAdvise;

  @JsonProperty("printInvestigation")
  private Boolean printInvestigation;
}
