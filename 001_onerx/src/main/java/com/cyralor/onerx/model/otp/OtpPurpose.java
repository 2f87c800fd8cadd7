/*
 * Lists what a one-time code may authorise; PASSWORD_RESET is the only value.
 */
package com.cyralor.onerx.model.otp;

/** What a one-time code sent to a user's email or mobile lets its holder do. */
public enum OtpPurpose {

  PASSWORD_RESET
}
