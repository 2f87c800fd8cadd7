/*
 * Fixes the shared SearchCriteria predicate to DoctorAdviseReferenceEntity, so it serves as a
 * Specification matching advise rows by one property with = or LIKE.
 */
package com.cyralor.onerx.service.pojo.specification;

import com.cyralor.onerx.service.entity.DoctorAdviseReferenceEntity;

/** Search condition over a doctor's quick-reference advise rows. */
public class DoctorAdviseSpecification extends SearchCriteriaSpecification<DoctorAdviseReferenceEntity> {

  private static final long serialVersionUID = 1L;

  public DoctorAdviseSpecification(final SearchCriteria criteria) {
    super(criteria);
  }
}
