/*
 * Jackson envelope for auto-suggest results: the entries under data, and an error status that
 * NON_NULL drops when absent.
 */
package com.cyralor.onerx.model.autosuggest;

import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Response body of an auto-suggest search. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AutoSuggestResponse {
  /**
   * A null list is also omitted, so an error response may carry only the error key.
   */
  @JsonProperty("data")
  private List<AutoSuggest> data;

  /** Null on success, so it is left out of the JSON. */
  @JsonProperty("error")
  private ApiResponseStatus error;
}
