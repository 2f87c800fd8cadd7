/*
 * Lombok data holder that Jackson fills from JSON for one medicine search result, with each field
 * bound to the JSON key of the same name.
 */
package com.cyralor.onerx.service.pojo.dosage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class MedicineSearchItem {

  /**
   * Boxed, so a missing or null id stays null rather than 0.
   */
  @JsonProperty("id")
  private Integer id;

  @JsonProperty("name")
  private String name;

  @JsonProperty("composition")
  private String composition;

  @JsonProperty("category")
  private String category;

  @JsonProperty("dosage")
  private String dosage;

  @JsonProperty("frequency")
  private String frequency;

  @JsonProperty("doseSchedule")
  private String doseSchedule;

  @JsonProperty("preference")
  private String preference;
}
