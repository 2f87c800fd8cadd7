/*
 * Built with the Lombok builder; every value, including the transaction id and gateway name, is a
 * plain string with no checks here.
 */
package com.cyralor.onerx.service.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Voitekk click-to-call request: numbers carry a leading 0. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VoitekkC2CRequest {

  private String agentNumber;
  private String customerNumber;
  private String transactionId;
  private String callerId;
  private String gatewayName;
}
