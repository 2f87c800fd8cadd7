/*
 * Carries the ids and patient name of one such prescription; it is built with the Lombok builder,
 * and unset fields stay null.
 */
package com.cyralor.onerx.service.pojo.prescription;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An unassigned scheduled Draft prescription whose schedule window has opened. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledPrescriptionDetail {

  private String prescriptionId;
  private String pharmacyOrderId;
  private String patientName;
  private String vendorId;
}
