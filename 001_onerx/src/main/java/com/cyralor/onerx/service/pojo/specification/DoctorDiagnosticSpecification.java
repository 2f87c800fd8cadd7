/*
 * Fixes the shared SearchCriteria predicate to DoctorDiagnosisReferenceEntity, so it serves as a
 * Specification matching diagnosis rows by one property with = or LIKE.
 */
package com.cyralor.onerx.service.pojo.specification;

import com.cyralor.onerx.service.entity.DoctorDiagnosisReferenceEntity;

/** Search condition over a doctor's quick-reference diagnosis rows. */
public class DoctorDiagnosticSpecification extends SearchCriteriaSpecification<DoctorDiagnosisReferenceEntity> {

  private static final long serialVersionUID = 1L;

  public DoctorDiagnosticSpecification(final SearchCriteria criteria) {
    super(criteria);
  }
}
