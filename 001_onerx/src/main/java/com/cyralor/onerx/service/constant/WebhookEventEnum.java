/*
 * The three outcomes a prescription webhook can report.
 */
package com.cyralor.onerx.service.constant;

/** Event names sent with prescription webhooks; the name() is the event. */
public enum WebhookEventEnum {

  APPROVED,
  CANCELED,
  REJECTED
}
