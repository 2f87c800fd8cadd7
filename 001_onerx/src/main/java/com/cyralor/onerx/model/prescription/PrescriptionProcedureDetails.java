/*
 * Holds one procedure line, with its name, code and note, as a JSON bean with generated accessors
 * and field-wise equality.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One procedure (test) line of a prescription. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionProcedureDetails {
  /** Procedures of a prescription are matched by this name on update. */
  @JsonProperty("procedureName")
  private String procedureName;

  /**
   * An optional code; when it is null, it is left out of the written JSON.
   */
  @JsonProperty("procedureCode")
  private String procedureCode;

  @JsonProperty("note")
  private String note;
}
