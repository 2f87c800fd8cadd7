/*
 * Lombok holder for one vendor's month of earnings: payment status, the payout spec, and each
 * doctor's monthly earning.
 */
package com.cyralor.onerx.model.earning;

import com.cyralor.onerx.service.component.earning.payout.PayoutSpec;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VendorMonth {
  private String vendorId;
  private String vendorName;
  private String yearMonthKey;
  private boolean paid;
  private String paidBy;
  /**
   * Boxed Long, so it may be null, unlike the primitive paid flag.
   */
  private Long paidTimeMillis;
  private PayoutSpec spec;
  private List<DoctorMonthEarning> doctors;
}
