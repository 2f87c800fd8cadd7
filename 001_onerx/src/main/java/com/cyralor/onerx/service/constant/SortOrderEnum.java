/*
 * Only ascending is defined; order() gives the lowercase keyword "asc" for filters.
 */
package com.cyralor.onerx.service.constant;

/** Sort direction, with the keyword written into paging filters. */
public enum SortOrderEnum {

  ASC("asc");

  private final String order;

  SortOrderEnum(final String order) {
    this.order = order;
  }

  public String order() {
    return order;
  }
}
