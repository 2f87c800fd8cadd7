/*
 * Three notification kinds; renaming a constant changes the type string that clients receive.
 */
package com.cyralor.onerx.service.constant;

/** Kind of a WebSocketMessage pushed to a doctor's browser; the name() is sent as its type. */
public enum NotificationType {

  RX_ASSIGNMENT,
  START_WRAPUP_TIMER,
  DOCTOR_MARKED_AWAY
}
