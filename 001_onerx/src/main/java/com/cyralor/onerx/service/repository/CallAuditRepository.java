/*
 * Spring Data repository over call audit rows keyed by String. Its derived finders return a
 * prescription's calls oldest first by initTimeMillis, with or without a vendor filter. A native
 * query from NativeSql gives the last completion time. Every call runs in a transaction that rolls
 * back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.CallAuditEntity;
import com.cyralor.onerx.service.pojo.NativeSql;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the calls placed between doctors and patients for prescriptions.
 */
@Repository(CallAuditRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface CallAuditRepository extends PagingAndSortingRepository<CallAuditEntity, String> {

    String BEAN_NAME = "callAuditRepository";

    /**
     * Has no vendor filter, so it returns matching calls of every vendor, or an empty list when
     * there are none.
     */
    List<CallAuditEntity> findAllByPrescriptionIdOrderByInitTimeMillisAsc(String prescriptionId);

    /**
     * Same ordering, narrowed to one vendor's calls.
     */
    List<CallAuditEntity> findAllByPrescriptionIdAndVendorIdOrderByInitTimeMillisAsc(String prescriptionId,
            String vendorId);

    /**
     * End time, in epoch millis, of the latest completed call of the prescription; null when none
     * completed.
     */
    @Query(nativeQuery = true, value = NativeSql.GET_CALL_AUDIT_COMPLETED_TIME)
    Long getCallAuditEndTime(String vendorId, String prescriptionId);
}
