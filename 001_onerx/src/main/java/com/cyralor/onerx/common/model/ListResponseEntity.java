/*
 * Wraps a result list under "data"; unlike GenericResponseEntity, it has no error member and no
 * NON_NULL rule.
 */
package com.cyralor.onerx.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Response body wrapping a list of results. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListResponseEntity<T> {
  @JsonProperty("data")
  private List<T> data;
}
