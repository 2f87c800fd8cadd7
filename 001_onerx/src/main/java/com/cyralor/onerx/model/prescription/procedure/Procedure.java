/*
 * Holds the name and code of a test or procedure for JSON in both directions. Jackson uses the
 * no-argument constructor, and the two-argument one builds entries that have no info.
 */
package com.cyralor.onerx.model.prescription.procedure;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A test or procedure, as ordered, prescribed or suggested by a vendor search. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Procedure {
  @JsonProperty("name")
  private String name;

  @JsonProperty("code")
  private String code;

  /** Extra description a vendor search may return. */
  @JsonProperty("info")
  private String info;

  /**
   * Leaves info null, so the NON_NULL rule omits it from JSON output.
   */
  public Procedure(final String name, final String code) {
    this.name = name;
    this.code = code;
  }
}
