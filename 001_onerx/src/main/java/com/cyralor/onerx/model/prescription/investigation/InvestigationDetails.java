/*
 * Pairs an investigation text with its id as a JSON bean that has a builder and both constructors.
 */
package com.cyralor.onerx.model.prescription.investigation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A saved investigation entry of the shared list or a doctor's quick reference. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvestigationDetails {
  @JsonProperty("investigation")
  private String investigation;

  /**
   * A wrapper Integer, so an entry not yet stored may carry a null id, which is then left out of
   * the JSON.
   */
  @JsonProperty("id")
  private Integer id;
}
