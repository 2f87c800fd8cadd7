/*
 * Two purposes: resetting a password or activating a new user.
 */
package com.cyralor.onerx.service.constant;

/** What an emailed verification link lets its holder do. */
public enum VerificationLinkPurpose {

  PASSWORD_RESET,
  NEW_USER_ACTIVATION
}
