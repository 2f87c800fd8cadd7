/*
 * Parses the payout rate save mode from request text into one of two constants.
 */
package com.cyralor.onerx.service.constant;

import com.cyralor.onerx.common.exception.model.UserInputException;

/**
 * How a payout rate save treats the month it starts: CORRECT rewrites the rate that already starts
 * that month, ADD creates one where none starts yet.
 */
public enum RateSaveMode {

  CORRECT,
  ADD;

  /** Reads a mode name, ignoring case and surrounding spaces; a blank or unknown name is refused. */
  public static RateSaveMode of(final String mode) throws UserInputException {
    if (mode != null) {
      for (final RateSaveMode value : values()) {
        if (value.name().equalsIgnoreCase(mode.trim())) {
          return value;
        }
      }
    }
    // Null, blank and unmatched input all reach this throw; the message repeats the raw value, so
    // a null input shows as 'null'.
    throw new UserInputException("Unknown save mode '" + mode + "'. Use CORRECT or ADD.");
  }
}
