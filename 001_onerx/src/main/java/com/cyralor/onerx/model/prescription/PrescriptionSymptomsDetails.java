/*
 * Holds one symptom line, with its name, note and duration text, as a JSON bean with generated
 * accessors and field-wise equality.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One symptom line of a prescription. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionSymptomsDetails {
  /** Symptoms of a prescription are matched by this name on update. */
  @JsonProperty("symptomName")
  private String symptomName;

  @JsonProperty("note")
  private String note;

  /** Printed as "(Since: ...)". */
  @JsonProperty("symptomDuration")
  private String symptomDuration;

  /**
   * Builds a line from its name alone; the note and duration stay null and are omitted when the
   * line is written.
   */
  public PrescriptionSymptomsDetails(final String symptomName) {
    this.symptomName = symptomName;
  }
}
