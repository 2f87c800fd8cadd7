/*
 * Simple mutable pair of a label and how often it occurred, used to build ranked lists.
 */
package com.cyralor.onerx.model.dashboard;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A label with how many times it occurred, e.g. a call failure reason. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LabelCount {
  private String label;
  private int count;
}
