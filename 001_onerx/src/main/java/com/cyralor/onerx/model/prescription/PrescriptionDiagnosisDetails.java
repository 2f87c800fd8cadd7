/*
 * Holds one diagnosis line, a name and an optional note, for JSON exchange, with generated
 * accessors and field-wise equality.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One diagnosis line of a prescription. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionDiagnosisDetails {
  /** Diagnoses of a prescription are matched by this name on update. */
  @JsonProperty("diagnosisName")
  private String diagnosisName;

  @JsonProperty("note")
  private String note;

  /**
   * Builds a line from its name alone; the note stays null and is therefore omitted when the line
   * is written.
   */
  public PrescriptionDiagnosisDetails(final String diagnosisName) {
    this.diagnosisName = diagnosisName;
  }
}
