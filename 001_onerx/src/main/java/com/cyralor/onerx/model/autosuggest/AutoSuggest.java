/*
 * Jackson value for one entry of a suggestion list. A null info is dropped from the JSON, so
 * two-field entries serialize as just label and value.
 */
package com.cyralor.onerx.model.autosuggest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One entry of an auto-suggest or dropdown list: the text shown and the value it stands for. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoSuggest {
  /** The text shown, e.g. a display name. */
  @JsonProperty("label")
  private String label;

  /** The value selected, e.g. an id or code. */
  @JsonProperty("value")
  private String value;

  /** Extra description, as a vendor's procedure search returns it; null otherwise. */
  @JsonProperty("info")
  private String info;

  /**
   * Two-field form for entries that have no extra description.
   */
  public AutoSuggest(final String label, final String value) {
    // Passes null as info to the all-args constructor; for example ("Paracetamol", "p1")
    // serializes with only the label and value keys.
    this(label, value, null);
  }
}
