/*
 * Unknown top-level keys in the reply are ignored. data has no default, so it is null when the
 * reply carries no data key.
 */
package com.cyralor.onerx.service.pojo.dosage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The dosage recommendations the medicine service gave for a batch of medicines, under "data". */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchDosageRecommendationResponse {

  @JsonProperty("data")
  private List<DosageRecommendation> data;
}
