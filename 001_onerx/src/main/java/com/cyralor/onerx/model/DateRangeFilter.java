package com.cyralor.onerx.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A time window of a search, as two optional bounds in epoch milliseconds.
 *
 * <p>Each bound is boxed: null means that side is open, and a search adds no condition (and binds
 * no parameter) for it; a new filter is open on both sides. The bounds are independent: neither
 * setter checks or reorders against the other, because callers set them one at a time (an export
 * sets lte, then derives gte from it) and the export clamp in PrescriptionService measures a
 * reversed range as it was sent. Which comparison applies is up to the query: prescription and
 * notification searches include both ends, the doctor activity search excludes them.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DateRangeFilter {
  /** Lower bound ("greater than or equal"), epoch millis; null for no lower bound. */
  @JsonProperty("gte")
  private Long gte;

  /** Upper bound ("less than or equal"), epoch millis; null for no upper bound. */
  @JsonProperty("lte")
  private Long lte;
}
