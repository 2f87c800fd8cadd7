/*
 * Spring Data repository for a doctor's medicine reference rows with Integer ids.
 * JpaSpecificationExecutor lets callers pass a Specification for filtered and paged searches. A
 * derived delete is scoped by both id and doctor id. That delete loads the matching entities and
 * removes them in the transaction opened by the interface-level @Transactional.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.DoctorMedicineReferenceEntity;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to a doctor's quick-reference medicine rows; searches pass a Specification.
 */
@Repository(DoctorMedicineReferenceRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface DoctorMedicineReferenceRepository extends PagingAndSortingRepository<DoctorMedicineReferenceEntity, Integer>,
        JpaSpecificationExecutor<DoctorMedicineReferenceEntity> {

    String BEAN_NAME = "doctorMedicineReferenceRepository";

    /** Removes the row only when it belongs to the doctor; an id of another doctor matches nothing. */
    void deleteByIdAndDoctorId(Integer id, String doctorId);
}
