/*
 * Spring Data repository for PrescriptionAttributeAuditEntity rows keyed by Long, exposing only
 * the inherited CRUD, paging and sorting; each call runs in a transaction that rolls back on any
 * exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.PrescriptionAttributeAuditEntity;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the audit trail of patient and medicine attribute changes on prescriptions.
 */
@Repository(PrescriptionAttributeAuditRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface PrescriptionAttributeAuditRepository extends PagingAndSortingRepository<PrescriptionAttributeAuditEntity, Long> {

    String BEAN_NAME = "prescriptionAttributeAuditRepository";
}
