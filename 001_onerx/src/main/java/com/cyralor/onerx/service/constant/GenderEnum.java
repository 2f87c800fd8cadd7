/*
 * Lists the accepted gender values and checks free text against them by constant name.
 */
package com.cyralor.onerx.service.constant;

/** Patient genders an order may carry; anything else is stored as UNSPECIFIED. */
public enum GenderEnum {

  MALE,
  FEMALE,
  OTHER,
  UNSPECIFIED;

  /**
   * True when the value names a constant, ignoring case ("male" and "MALE" both pass). Null, blank
   * and unknown values are not valid.
   */
  public static boolean validGender(final String gender) {
    if (gender == null) {
      return false;
    }
    for (final GenderEnum value : values()) {
      // The input is trimmed before comparing, so " Female " is valid; only constant names are
      // compared.
      if (value.name().equalsIgnoreCase(gender.trim())) {
        return true;
      }
    }
    return false;
  }
}
