/*
 * Spring Data repository for PatientDocumentEntity rows keyed by Long, offering only the inherited
 * CRUD, paging and sorting, each in a transaction that rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.PatientDocumentEntity;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the documents (reports, links) attached to patients and appointments.
 */
@Repository(PatientDocumentRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface PatientDocumentRepository extends PagingAndSortingRepository<PatientDocumentEntity, Long> {

    String BEAN_NAME = "patientDocumentRepository";
}
