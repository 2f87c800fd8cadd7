/*
 * Holds one suggestion shown while a medicine name is typed: an id as text, a display name, a
 * value, composition, category and maker. Lombok adds a builder and an all-arguments constructor
 * in field order.
 */
package com.cyralor.onerx.model.prescription.medicine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One medicine suggestion, from the local list or a vendor search. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MedicineAutoSuggest {
  @JsonProperty("id")
  private String id;

  @JsonProperty("name")
  private String name;

  /** Cleared for suggestions of a vendor search. */
  @JsonProperty("value")
  private String value;

  @JsonProperty("composition")
  private String composition;

  @JsonProperty("category")
  private String category;

  /**
   * The property name keeps this exact spelling, so JSON from either source must use it as
   * written.
   */
  @JsonProperty("manufecturer")
  private String manufecturer;
}
