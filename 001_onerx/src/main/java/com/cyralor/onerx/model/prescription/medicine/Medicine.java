/*
 * Models one master-list medicine, with its id, name, composition, category and manufacturers
 * text, read and written as JSON with generated accessors.
 */
package com.cyralor.onerx.model.prescription.medicine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A medicine of the master medicine list. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Medicine {
  @JsonProperty("id")
  private Long id;

  @JsonProperty("name")
  private String name;

  @JsonProperty("composition")
  private String composition;

  @JsonProperty("category")
  private String category;

  /**
   * A single string rather than a list, however many manufacturers it names.
   */
  @JsonProperty("manufacturers")
  private String manufacturers;
}
