/*
 * Spring Data repository for a doctor's investigation reference rows with Integer ids.
 * JpaSpecificationExecutor lets callers pass a Specification for filtered and paged searches. A
 * derived delete is scoped by both id and doctor id. That delete loads the matching entities and
 * removes them inside the transaction opened by the interface-level @Transactional.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.DoctorInvestigationReferenceEntity;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to a doctor's quick-reference investigation rows; searches pass a Specification.
 */
@Repository(DoctorInvestigationReferenceRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface DoctorInvestigationReferenceRepository extends PagingAndSortingRepository<DoctorInvestigationReferenceEntity, Integer>,
        JpaSpecificationExecutor<DoctorInvestigationReferenceEntity> {

    String BEAN_NAME = "doctorInvestigationReferenceRepository";

    /** Removes the row only when it belongs to the doctor; an id of another doctor matches nothing. */
    void deleteByIdAndDoctorId(Integer id, String doctorId);
}
