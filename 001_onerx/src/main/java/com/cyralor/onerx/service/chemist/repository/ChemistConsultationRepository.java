/*
 * Spring Data repository for chemist consultations, with paging and sorting. Every method runs in
 * a transaction that rolls back on any Exception, including checked ones.
 */
package com.cyralor.onerx.service.chemist.repository;

import com.cyralor.onerx.service.chemist.entity.ChemistConsultationEntity;

import java.util.Optional;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the consultations a chemist requested for prescriptions.
 */
@Repository(ChemistConsultationRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface ChemistConsultationRepository extends PagingAndSortingRepository<ChemistConsultationEntity, Long> {

    String BEAN_NAME = "chemistConsultationRepository";

    /**
     * Derived query on prescriptionId. Because it returns Optional, Spring Data throws if more
     * than one consultation shares a prescription.
     */
    Optional<ChemistConsultationEntity> findByPrescriptionId(String prescriptionId);
}
