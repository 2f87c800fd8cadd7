/*
 * Jackson request body carrying one test name; unknown JSON properties are skipped on read, and a
 * null name is left out when the object is written back.
 */
package com.cyralor.onerx.model.prescription.procedure;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request to add a test or procedure to the shared list or to a doctor's quick reference. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewProcedure {
  @JsonProperty("testName")
  private String testName;
}
