/*
 * Fixes the shared SearchCriteria predicate to DoctorSymptomReferenceEntity, so it serves as a
 * Specification matching symptom rows by one property with = or LIKE.
 */
package com.cyralor.onerx.service.pojo.specification;

import com.cyralor.onerx.service.entity.DoctorSymptomReferenceEntity;

/** Search condition over a doctor's quick-reference symptom rows. */
public class DoctorSymptomsSpecification extends SearchCriteriaSpecification<DoctorSymptomReferenceEntity> {

  private static final long serialVersionUID = 1L;

  public DoctorSymptomsSpecification(final SearchCriteria criteria) {
    super(criteria);
  }
}
