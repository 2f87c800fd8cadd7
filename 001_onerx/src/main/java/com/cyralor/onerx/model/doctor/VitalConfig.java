/*
 * Holds one boxed Boolean bound from the printVital property. Being boxed, it stays null when the
 * property is absent, and a null is left out on output.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Whether the PDF print includes the vitals; a null flag clears the stored one. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VitalConfig {
  @JsonProperty("printVital")
  private Boolean printVital;
}
