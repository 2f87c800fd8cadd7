/*
 * Spring Data repository for webhook audit rows keyed by a long id. It adds two native
 * single-value queries and a derived count. The native queries return boxed values, which come
 * back null when the query yields no row, so callers must handle null. The count is a primitive
 * long and is 0 when nothing matches.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.WebhookAuditHistoryEntity;
import com.cyralor.onerx.service.pojo.NativeSql;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the history of the webhook calls made to vendors.
 */
@Repository(WebhookAuditHistoryRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface WebhookAuditHistoryRepository extends PagingAndSortingRepository<WebhookAuditHistoryEntity, Long> {

    String BEAN_NAME = "webhookAuditHistoryRepository";

    /** True when the prescription file reached the vendor (a successful RX_UPLOAD call). */
    @Query(nativeQuery = true, value = NativeSql.IS_FILE_UPLOAD_SUCCESS_QUERY)
    Boolean isFileUploadSuccess(String vendorId, String prescriptionId);

    /** Page count of the prescription from the first approved POST payload of the order. */
    @Query(nativeQuery = true, value = NativeSql.GET_RX_PAGE_COUNT)
    Integer getPrescriptionPageCount(String vendorId, String pharmacyOrderId);

    /**
     * Derived count of audit rows for the prescription with that exact event name. For example, it
     * is 0 when that event was never recorded and 2 when it was recorded twice.
     */
    long countByPrescriptionIdAndEventName(String prescriptionId, String eventName);
}
