/*
 * Spring Data repository for patient vitals rows keyed by a long id. It adds a derived query
 * returning the newest row of one appointment, ordered by creation time descending and limited to
 * one row.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.PatientVitalsEntity;

import java.util.Optional;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the vitals recorded for patients.
 */
@Repository(VitalsRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface VitalsRepository extends PagingAndSortingRepository<PatientVitalsEntity, Long> {

    String BEAN_NAME = "vitalsRepository";

    /** The latest vitals of the appointment. */
    Optional<PatientVitalsEntity> findFirst1ByAppointmentIdOrderByCreatedTimeMillisDesc(String appointmentId);
}
