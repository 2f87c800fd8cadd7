/*
 * Fixes the shared SearchCriteria predicate to DoctorMedicineReferenceEntity, so it serves as a
 * Specification matching medicine rows by one property with = or LIKE.
 */
package com.cyralor.onerx.service.pojo.specification;

import com.cyralor.onerx.service.entity.DoctorMedicineReferenceEntity;

/** Search condition over a doctor's quick-reference medicine rows. */
public class DoctorMedicineSpecification extends SearchCriteriaSpecification<DoctorMedicineReferenceEntity> {

  private static final long serialVersionUID = 1L;

  public DoctorMedicineSpecification(final SearchCriteria criteria) {
    super(criteria);
  }
}
