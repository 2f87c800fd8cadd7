/*
 * Bundles one exported order with the prescription it refers to, its call rating, and maps of call
 * audits, assignment history and medicine lines. Unlike the collections of PrescriptionDetails,
 * these maps have no initial value, so each is null until it is set and is then omitted from the
 * JSON.
 */
package com.cyralor.onerx.model.prescription;

import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.order.PrescriptionCallRating;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One order of the order export, with its prescription and the call audits, assignment history and medicines found for it. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrescriptionOrderExportPrelim {
  @JsonProperty("pharmacyOrderId")
  private String pharmacyOrderId;

  /**
   * The order time in milliseconds; the property name keeps this exact spelling, so JSON on both
   * sides must use it as written.
   */
  @JsonProperty("orderTimeMills")
  private Long orderTimeMills;

  @JsonProperty("prescriptionDetails")
  private PrescriptionDetails prescriptionDetails;

  @JsonProperty("callRating")
  private PrescriptionCallRating callRating;

  /** Keyed by call audit id. */
  @JsonProperty("callAudits")
  private Map<String, CallAudit> callAudits;

  /** Keyed by audit history id; 0 stands for an order without history. */
  @JsonProperty("prescriptionAudits")
  private Map<Long, PrescriptionAuditHistory> prescriptionAudits;

  /** Keyed by medicine row id; 0 stands for an order without medicines. */
  @JsonProperty("medicineDetails")
  private Map<Long, PrescriptionMedicineDetails> medicineDetails;
}
