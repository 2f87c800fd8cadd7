/*
 * Holds one investigation line, with its name, note and duration text, as a JSON bean. Its null
 * fields are omitted on output, and unknown input properties are ignored.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One investigation line of a prescription. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionInvestigationDetails {
  /** Investigations of a prescription are matched by this name on update. */
  @JsonProperty("investigationName")
  private String investigationName;

  /**
   * Optional free text; when it is null, it is left out of the JSON.
   */
  @JsonProperty("note")
  private String note;

  /** Printed as "(Since: ...)". */
  @JsonProperty("investigationDuration")
  private String investigationDuration;
}
