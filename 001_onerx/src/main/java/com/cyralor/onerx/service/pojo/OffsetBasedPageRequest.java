/*
 * Lets Spring Data page by a raw row offset and limit instead of by page number, taking both
 * straight from a caller's PageFilter. Instances are immutable: next, previousOrFirst, first and
 * withPage each build a new request with the same limit and sort, so the constructor's checks
 * apply to every one.
 */
package com.cyralor.onerx.service.pojo;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * A Pageable that starts at any row offset rather than at a page boundary: offset 15 with limit 10
 * reads rows 15 to 24. The page number is offset / limit, rounded down.
 */
@EqualsAndHashCode
@ToString
public class OffsetBasedPageRequest implements Pageable, Serializable {

  private static final long serialVersionUID = 1L;

  private final long offset;
  private final int limit;
  private final Sort sort;

  /** Offset must be 0 or more and limit 1 or more; a null sort means unsorted. */
  public OffsetBasedPageRequest(final long offset, final int limit, final Sort sort) {
    if (offset < 0) {
      throw new IllegalArgumentException("Offset must not be less than zero");
    }
    if (limit < 1) {
      throw new IllegalArgumentException("Limit must not be less than one");
    }
    this.offset = offset;
    this.limit = limit;
    this.sort = sort == null ? Sort.unsorted() : sort;
  }

  /**
   * Offset and count from the filter (a null offset is 0). A blank sortBy is unsorted; otherwise
   * orderBy "desc" sorts descending and anything else ascending.
   */
  public OffsetBasedPageRequest(final PageFilter pageFilter) {
    // A null count becomes 0, which the main constructor rejects, so a filter must carry a count
    // of at least 1.
    this(pageFilter.getOffset() == null ? 0 : pageFilter.getOffset(),
        pageFilter.getCount() == null ? 0 : pageFilter.getCount(), sortOf(pageFilter));
  }

  private static Sort sortOf(final PageFilter pageFilter) {
    if (StringUtils.isBlank(pageFilter.getSortBy())) {
      return Sort.unsorted();
    }
    // fromOptionalString ignores case, so "DESC" also sorts descending; a null or unknown value
    // such as "down" falls back to ascending.
    final Sort.Direction direction = Sort.Direction.fromOptionalString(StringUtils.trim(pageFilter.getOrderBy()))
        .orElse(Sort.Direction.ASC);
    return Sort.by(direction, pageFilter.getSortBy().trim());
  }

  @Override
  public int getPageNumber() {
    // Offset 29 with limit 10 gives page 2, even though the rows start at 29 rather than 20.
    return (int) (offset / limit);
  }

  @Override
  public int getPageSize() {
    return limit;
  }

  @Override
  public long getOffset() {
    return offset;
  }

  @Override
  public Sort getSort() {
    return sort;
  }

  @Override
  public Pageable next() {
    // The new offset is not checked against the total row count.
    return new OffsetBasedPageRequest(offset + limit, limit, sort);
  }

  /** Steps back one limit, stopping at offset 0. */
  @Override
  public Pageable previousOrFirst() {
    // Offset 5 with limit 10 gives offset 0, not -5; at offset 0, hasPrevious is false and first()
    // is returned.
    return hasPrevious() ? new OffsetBasedPageRequest(Math.max(offset - limit, 0), limit, sort) : first();
  }

  @Override
  public Pageable first() {
    return new OffsetBasedPageRequest(0, limit, sort);
  }

  /** Jumps to a page boundary: page n starts at row n * limit. */
  @Override
  public Pageable withPage(final int pageNumber) {
    // The long cast keeps pageNumber * limit from overflowing int, and a negative pageNumber gives
    // a negative offset, which the constructor rejects.
    return new OffsetBasedPageRequest((long) pageNumber * limit, limit, sort);
  }

  @Override
  public boolean hasPrevious() {
    return offset > 0;
  }
}
