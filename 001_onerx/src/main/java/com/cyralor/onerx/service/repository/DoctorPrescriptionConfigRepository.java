/*
 * Spring Data repository for doctors' print configurations, keyed by Long. It adds one derived
 * finder by doctor id. That finder returns an empty Optional when the doctor has no configuration
 * and throws when more than one row matches. Calls run in a transaction that rolls back on any
 * exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.DoctorPrescriptionConfigEntity;

import java.util.Optional;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to each doctor's prescription print configuration (template, margins, signature).
 */
@Repository(DoctorPrescriptionConfigRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface DoctorPrescriptionConfigRepository extends PagingAndSortingRepository<DoctorPrescriptionConfigEntity, Long> {

    String BEAN_NAME = "doctorPrescriptionConfigRepository";

    /** Matches through the doctor relation (doctor.id). */
    Optional<DoctorPrescriptionConfigEntity> findByDoctorId(String doctorId);
}
