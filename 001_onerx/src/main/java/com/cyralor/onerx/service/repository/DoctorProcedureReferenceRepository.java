/*
 * Spring Data repository for a doctor's test and procedure reference rows with Integer ids.
 * JpaSpecificationExecutor lets callers pass a Specification for filtered and paged searches. A
 * derived delete is scoped by id and doctor id. That delete loads the matching entities and
 * removes them in the transaction opened by the interface-level @Transactional.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.DoctorProcedureReferenceEntity;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to a doctor's quick-reference test/procedure rows; searches pass a Specification.
 */
@Repository(DoctorProcedureReferenceRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface DoctorProcedureReferenceRepository extends PagingAndSortingRepository<DoctorProcedureReferenceEntity, Integer>,
        JpaSpecificationExecutor<DoctorProcedureReferenceEntity> {

    String BEAN_NAME = "doctorProcedureReferenceRepository";

    /** Removes the row only when it belongs to the doctor; an id of another doctor matches nothing. */
    void deleteByIdAndDoctorId(Integer id, String doctorId);
}
