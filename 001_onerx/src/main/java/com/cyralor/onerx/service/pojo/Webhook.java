/*
 * Gathers one vendor's outgoing webhook settings: endpoints for prescription start and end,
 * endpoints for orders and order status, how the prescription PDF is attached, extra headers and a
 * shared secret. The primitive flags default to false, while orderFlowEnabled is boxed and may be
 * null.
 */
package com.cyralor.onerx.service.pojo;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A vendor's webhook configuration: where prescription and order events go and how they are sent. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Webhook {

  private String vendorId;
  private String webhookUrlForPrescriptionStart;
  private String webhookUrlForPrescriptionEnd;
  /** Null counts as disabled. */
  private Boolean orderFlowEnabled;
  private String orderWebhookEndpoint;
  private String orderStatusWebhookEndpoint;
  /** When set, the prescription PDF is uploaded as a file under fileUploadAttributeName. */
  private boolean fileUpload;
  private String fileUploadAttributeName;
  /** Whether medicines the doctor added, beyond the ordered ones, go out in the order webhook. */
  private boolean allowNewMedicinesInWebhook;
  /** Headers added to every webhook call. */
  private Map<String, String> authHeaders;
  /** The vendor's webhook secret. */
  private String secret;
}
