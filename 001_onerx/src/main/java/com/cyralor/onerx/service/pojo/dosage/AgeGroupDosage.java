/*
 * Read from the medicine service's JSON; each @JsonProperty pins its key, so renaming a field
 * keeps the JSON key it reads. Unknown keys are ignored, and every value stays free text.
 */
package com.cyralor.onerx.service.pojo.dosage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The dosage recommended for one age group of a DosageRecommendation. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgeGroupDosage {

  @JsonProperty("dosage")
  private String dosage;
  @JsonProperty("frequency")
  private String frequency;
  @JsonProperty("doseSchedule")
  private String doseSchedule;
  @JsonProperty("preference")
  private String preference;
  @JsonProperty("duration")
  private String duration;
}
