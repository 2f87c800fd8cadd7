/*
 * Fixes the shared SearchCriteria predicate to DoctorProcedureReferenceEntity, so it serves as a
 * Specification matching procedure rows by one property with = or LIKE.
 */
package com.cyralor.onerx.service.pojo.specification;

import com.cyralor.onerx.service.entity.DoctorProcedureReferenceEntity;

/** Search condition over a doctor's quick-reference procedure (test) rows. */
public class DoctorProcedureSpecification extends SearchCriteriaSpecification<DoctorProcedureReferenceEntity> {

  private static final long serialVersionUID = 1L;

  public DoctorProcedureSpecification(final SearchCriteria criteria) {
    super(criteria);
  }
}
