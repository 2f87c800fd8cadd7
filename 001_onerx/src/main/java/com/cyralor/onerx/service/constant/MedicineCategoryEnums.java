/*
 * Maps a key to an SOP page address through a case-insensitive linear search over the constants;
 * both public lookups go through byKey.
 */
package com.cyralor.onerx.service.constant;

/**
 * SOP page per medicine category, keyed by a category name, a vendor id, or "vendorId-subType".
 * No category has an SOP page configured yet, so exist is false and getSopUrl is null for every key.
 */
public enum MedicineCategoryEnums {
  /**
   * The constant list is empty, so values() is empty and every lookup ends at the final return
   * null.
   */
  ;

  private final String key;
  private final String sopUrl;

  /**
   * Any constant added later needs a non-null key, because byKey calls equalsIgnoreCase on it.
   */
  MedicineCategoryEnums(final String key, final String sopUrl) {
    this.key = key;
    this.sopUrl = sopUrl;
  }

  public String getKey() {
    return key;
  }

  public String getSopUrl() {
    return sopUrl;
  }

  /** True when some constant has this key, ignoring case; null never matches. */
  public static boolean exist(final String key) {
    return null != byKey(key);
  }

  /** The SOP URL for the key, ignoring case, or null when no constant has it. */
  public static String getSopUrl(final String key) {
    final MedicineCategoryEnums category = byKey(key);
    return null == category ? null : category.sopUrl;
  }

  private static MedicineCategoryEnums byKey(final String key) {
    if (key == null) {
      return null;
    }
    for (final MedicineCategoryEnums value : values()) {
      // The stored key is the receiver and the argument is not trimmed, so " abc" would not match
      // "abc".
      if (value.key.equalsIgnoreCase(key)) {
        return value;
      }
    }
    return null;
  }
}
