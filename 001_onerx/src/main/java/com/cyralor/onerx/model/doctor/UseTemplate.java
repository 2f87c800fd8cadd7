/*
 * Wraps one boxed Boolean read from JSON. An omitted useTemplate therefore arrives as null rather
 * than false, so it can be told apart from an explicit off.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request switching the doctor's uploaded prescription template on or off. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UseTemplate {
  @JsonProperty("useTemplate")
  private Boolean useTemplate;
}
