/*
 * Wraps a single template type name read from JSON. The value is a free string, so nothing here
 * limits it to known names, and a missing property stays null.
 */
package com.cyralor.onerx.model.doctor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request choosing the doctor's prescription layout by its template type name, such as "BASIC". */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateType {
  @JsonProperty("prescriptionVisualTemplate")
  private String prescriptionVisualTemplate;
}
