/*
 * A plain holder whose all-args constructor takes key, operation and value in that order; value is
 * an Object so that equality can compare any column type.
 */
package com.cyralor.onerx.service.pojo.specification;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One condition of a search specification: an entity property, an operation ("=" or "LIKE") and
 * the value to compare with. A LIKE value carries its own wildcards, e.g. "%fever%".
 */
@Data
@AllArgsConstructor
public class SearchCriteria {
  /** Entity property name, e.g. "doctorId". */
  private String key;
  private String operation;
  private Object value;
}
