/*
 * Each field is pinned to its JSON key by @JsonProperty, so renaming a Java field does not change
 * what is read. Unknown keys are skipped, and an instance can also be built with the Lombok
 * builder.
 */
package com.cyralor.onerx.service.pojo.dosage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Free-text interaction notes of a DosageRecommendation, per condition; null when not returned. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DosageInteractions {

  @JsonProperty("alcohol")
  private String alcohol;
  @JsonProperty("pregnancy")
  private String pregnancy;
  @JsonProperty("lactation")
  private String lactation;
  @JsonProperty("driving")
  private String driving;
  @JsonProperty("kidney")
  private String kidney;
  @JsonProperty("liver")
  private String liver;
}
