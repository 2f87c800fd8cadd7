/*
 * Spring Data repository over prescription call ratings keyed by a Long id: the derived finder
 * reads one prescription's ratings, and the native query from NativeSql aggregates ratings per
 * doctor. Because Transactional sits on the interface, every method runs in a transaction that
 * rolls back on any exception, checked ones included.
 */
package com.cyralor.onerx.service.repository.order;

import com.cyralor.onerx.service.entity.order.PrescriptionCallRatingEntity;
import com.cyralor.onerx.service.pojo.NativeSql;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the auditors' call ratings of prescriptions.
 */
@Repository(PrescriptionCallRatingRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface PrescriptionCallRatingRepository extends PagingAndSortingRepository<PrescriptionCallRatingEntity, Long> {

    /**
     * Name the repository bean is registered under, so other beans can inject it by name with
     * Resource.
     */
    String BEAN_NAME = "prescriptionCallRatingRepository";

    /** Newest rating first. */
    List<PrescriptionCallRatingEntity> findAllByPrescriptionIdOrderByIdDesc(String prescriptionId);

    /**
     * One row [rating count, average total points] over the ratings of prescriptions the doctor was
     * assigned to; the average is -1 when there is none.
     */
    @Query(nativeQuery = true, value = NativeSql.FETCH_DOCTOR_PRESCRIPTION_AUDIT_SUMMARY)
    List<Object[]> fetchDoctorPrescriptionAuditSummary(@Param("doctorId") String doctorId);
}
