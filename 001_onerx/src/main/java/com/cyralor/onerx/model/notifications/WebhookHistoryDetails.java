/*
 * A plain Lombok data holder with only a no-argument constructor, so it is filled through setters.
 * Null fields are omitted from the JSON, so a row with no pharmacy order id simply leaves that
 * property out.
 */
package com.cyralor.onerx.model.notifications;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the webhook history search: a recorded webhook call without its payload (the webhooks page shows that
 * by id).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebhookHistoryDetails {
  private Long id;
  private String vendorId;
  private String prescriptionId;
  private String pharmacyOrderId;
  private String eventName;
  private String httpMethod;
  private String status;
  private Long triggeredTimeMillis;
}
