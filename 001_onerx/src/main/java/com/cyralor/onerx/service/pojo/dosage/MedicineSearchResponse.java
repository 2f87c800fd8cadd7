/*
 * Unknown keys are skipped, and data has no default, so it is null when the reply lacks it.
 * MedicineSearchItem comes from this same package.
 */
package com.cyralor.onerx.service.pojo.dosage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The medicines a medicine service search found, under "data". */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MedicineSearchResponse {

  @JsonProperty("data")
  private List<MedicineSearchItem> data;
}
