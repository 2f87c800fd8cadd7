/*
 * Wraps one result under "data". NON_NULL leaves out null fields, so a success shows only data and
 * an error without data shows only error.
 */
package com.cyralor.onerx.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Response body wrapping one result of any type. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GenericResponseEntity<T> {
  @JsonProperty("data")
  private T data;

  /** Null on success, so it is left out of the JSON. */
  @JsonProperty("error")
  private ApiResponseStatus error;
}
