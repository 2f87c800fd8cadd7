/*
 * Subclasses only fix the entity type. The criteria stored at construction is read again on every
 * toPredicate call, so the same instance gives the same condition each time.
 */
package com.cyralor.onerx.service.pojo.specification;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * A JPA specification built from one {@link SearchCriteria}: "=" is an equality (a null value
 * matches a null column) and "LIKE" a pattern match with the value as given. Any other operation
 * is rejected when the query is built.
 */
public abstract class SearchCriteriaSpecification<T> implements Specification<T> {

  private static final long serialVersionUID = 1L;

  private final SearchCriteria criteria;

  protected SearchCriteriaSpecification(final SearchCriteria criteria) {
    this.criteria = criteria;
  }

  @Override
  public Predicate toPredicate(final Root<T> root, final CriteriaQuery<?> query,
      final CriteriaBuilder builder) {
    final String operation = criteria.getOperation();
    // The "=" check is exact, while LIKE ignores case, so "like" is accepted but " =" with a space
    // is not.
    if ("=".equals(operation)) {
      // SQL equality with NULL is never true, so a null value has to go through isNull to match
      // any row.
      return null == criteria.getValue() ? builder.isNull(root.get(criteria.getKey()))
          : builder.equal(root.get(criteria.getKey()), criteria.getValue());
    }
    if ("LIKE".equalsIgnoreCase(operation)) {
      // String.valueOf turns any value into text; a null value becomes the pattern "null".
      return builder.like(root.<String>get(criteria.getKey()), String.valueOf(criteria.getValue()));
    }
    // Reached for any other operation, a null one included.
    throw new IllegalArgumentException("Unsupported search operation: " + operation);
  }
}
