/*
 * Holds one name and value pair of a lookup list. Jackson ignores unknown properties when reading
 * and skips null ones when writing. @Builder needs the all-arguments constructor beside the
 * no-arguments one that Jackson uses.
 */
package com.cyralor.onerx.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One entry of a configured lookup list (onetime): a display name and its stored value or code. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OneTime {
  @JsonProperty("name")
  private String name;

  @JsonProperty("value")
  private String value;
}
