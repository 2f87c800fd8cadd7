package com.cyralor.onerx.model.report;

import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** Export of the orders of one day that got no call; read a page at a time. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZeroCallOrderRequest extends DataTableSearchRequest {
  /** The order day, required. */
  private String orderedDate;
}
