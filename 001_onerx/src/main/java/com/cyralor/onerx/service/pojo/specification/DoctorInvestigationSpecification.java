/*
 * Fixes the shared SearchCriteria predicate to DoctorInvestigationReferenceEntity, so it serves as
 * a Specification matching investigation rows by one property with = or LIKE.
 */
package com.cyralor.onerx.service.pojo.specification;

import com.cyralor.onerx.service.entity.DoctorInvestigationReferenceEntity;

/** Search condition over a doctor's quick-reference investigation rows. */
public class DoctorInvestigationSpecification extends SearchCriteriaSpecification<DoctorInvestigationReferenceEntity> {

  private static final long serialVersionUID = 1L;

  public DoctorInvestigationSpecification(final SearchCriteria criteria) {
    super(criteria);
  }
}
