/*
 * Built with the Lombok builder or through setters; any field left unset stays null, and no value
 * is checked here.
 */
package com.cyralor.onerx.service.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Click-to-call request sent to a vendor's own calling endpoint, with where to upload the recording. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VendorC2CRequest {

  private String agentNumber;
  private String pharmacyOrderId;
  /** Presigned PUT URL for the call audio; null when it could not be signed. */
  private String audioUploadUrl;
}
