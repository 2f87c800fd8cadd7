/*
 * Carries the input of a recording-copy lambda and can be built with the builder or used as a
 * mutable bean. Besides the fetch and destination fields it only passes call metadata through.
 * sendAudioWebhook is a primitive, so it is false when not set.
 */
package com.cyralor.onerx.service.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Input of the lambda that copies a call recording to S3, with the call's metadata. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LambdaPayload {

  /** Recording to fetch, and the header that authorises the fetch. */
  private String url;
  private String authHeaderKeyName;
  private String authHeaderKeyValue;
  /** Where the copy goes. */
  private String bucketName;
  private String filename;

  private String prescriptionId;
  private String orderId;
  private String doctorId;
  private String doctorName;
  private String patientName;
  private List<String> medicineNames;
  private String auditId;
  private String vendorId;
  private Long auditTimeMillis;
  private boolean sendAudioWebhook;
}
