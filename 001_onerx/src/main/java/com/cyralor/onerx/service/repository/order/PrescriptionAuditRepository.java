/*
 * Spring Data repository for prescription assignment history rows keyed by a long id. It adds a
 * lookup of all rows for one prescription, inside rollback-on-any-exception transactions.
 */
package com.cyralor.onerx.service.repository.order;

import com.cyralor.onerx.service.entity.PrescriptionAuditHistoryEntity;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the assignment history of prescriptions.
 */
@Repository(PrescriptionAuditRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface PrescriptionAuditRepository extends PagingAndSortingRepository<PrescriptionAuditHistoryEntity, Long> {

    String BEAN_NAME = "prescriptionAuditRepository";

    /**
     * All history rows of one prescription, in no guaranteed order. The list is empty when the
     * prescription has none.
     */
    List<PrescriptionAuditHistoryEntity> findAllByPrescriptionId(String prescriptionId);
}
