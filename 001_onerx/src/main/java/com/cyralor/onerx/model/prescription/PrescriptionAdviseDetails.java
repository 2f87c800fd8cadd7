/*
 * Binds one advise line: a name and a free-text note.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One advise line of a prescription. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionAdviseDetails {
  /** Advises of a prescription are matched by this name on update. */
  @JsonProperty("adviseName")
  private String adviseName;

  @JsonProperty("note")
  private String note;
}
