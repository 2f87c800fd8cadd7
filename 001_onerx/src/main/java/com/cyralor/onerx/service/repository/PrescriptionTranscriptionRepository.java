/*
 * Spring Data repository for PrescriptionTranscriptionEntity rows keyed by Long, read per
 * prescription; calls run in a transaction that rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.PrescriptionTranscriptionEntity;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the call transcriptions and compliance scores of prescriptions.
 */
@Repository(PrescriptionTranscriptionRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface PrescriptionTranscriptionRepository extends PagingAndSortingRepository<PrescriptionTranscriptionEntity, Long> {

    String BEAN_NAME = "prescriptionTranscriptionRepository";

    /**
     * Oldest first by creation time, so the last element is the newest transcription; the list is
     * empty when the prescription has none.
     */
    List<PrescriptionTranscriptionEntity> findAllByPrescriptionIdOrderByCreateTimeMillisAsc(String prescriptionId);
}
