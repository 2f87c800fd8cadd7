/*
 * Every field is boxed, so an absent request value stays null; OffsetBasedPageRequest turns a null
 * offset into 0 and trims sortBy and orderBy.
 */
package com.cyralor.onerx.service.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Offset paging asked for by a caller: skip offset rows, return at most count, sorted by sortBy in orderBy ("asc"/"desc"). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageFilter {

  private Integer offset;
  private Integer count;
  private String sortBy;
  private String orderBy;
}
