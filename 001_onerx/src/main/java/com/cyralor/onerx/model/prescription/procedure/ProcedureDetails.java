/*
 * Test or procedure entry paired with its stored id. It is built with the Lombok builder or the
 * all-arguments constructor, and null fields are left out of the JSON.
 */
package com.cyralor.onerx.model.prescription.procedure;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A saved test or procedure entry of the shared list or a doctor's quick reference. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcedureDetails {
  @JsonProperty("testName")
  private String testName;

  /**
   * Boxed, so a missing id stays null and is left out of the JSON rather than written as 0.
   */
  @JsonProperty("id")
  private Integer id;
}
