/*
 * Result row built with the Lombok builder; null fields are left out of the JSON.
 */
package com.cyralor.onerx.model.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One prescribed medicine found by the medicine search, with its prescription and order. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchMedicineResponse {
  private String prescriptionId;
  private String medicineName;
  private String composition;
  /**
   * An Integer, so an unknown quantity stays null and is omitted instead of showing 0.
   */
  private Integer quantity;
  /** Order date as text, lower-cased. */
  private String orderDate;
  private String orderId;
}
