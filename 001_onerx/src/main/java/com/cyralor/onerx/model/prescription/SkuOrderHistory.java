/*
 * Describes one medicine from an earlier prescription: its name, composition, order date text,
 * patient name and status, plus a normalised composition for searching. Lombok adds a builder and
 * an all-arguments constructor in field order.
 */
package com.cyralor.onerx.model.prescription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A medicine of an earlier prescription of the same patient phone. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SkuOrderHistory {
  @JsonProperty("medicineName")
  private String medicineName;

  /**
   * The source of the search text below; for example, "Amoxicillin 500 mg" is held there as
   * "amoxicillin500mg".
   */
  @JsonProperty("composition")
  private String composition;

  /** Create time of the earlier prescription, as "dd-MMM-yyyy HH:mm:ss". */
  @JsonProperty("orderedDate")
  private String orderedDate;

  /** Patient name. */
  @JsonProperty("name")
  private String name;

  @JsonProperty("prescriptionStatus")
  private String prescriptionStatus;

  /** Lower-cased composition without spaces. */
  @JsonProperty("searchCompositionText")
  private String searchCompositionText;
}
