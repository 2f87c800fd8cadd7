/*
 * Spring Data repository for PatientPreventiveCareEntity rows keyed by Long, with one finder
 * derived from its name over appointment, patient and active flag; calls roll back on any
 * exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.PatientPreventiveCareEntity;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the preventive care measures chosen for a patient's prescription.
 */
@Repository(PatientPreventiveCareRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface PatientPreventiveCareRepository extends PagingAndSortingRepository<PatientPreventiveCareEntity, Long> {

    String BEAN_NAME = "patientPreventiveCareRepository";

    /**
     * All three values must match, so passing Boolean.TRUE returns only active measures, and an
     * empty list means there are none.
     */
    List<PatientPreventiveCareEntity> findAllByAppointmentIdAndPatientIdAndIsActive(String appointmentId,
            String patientId, Boolean isActive);
}
