/*
 * Spring Data repository for doctor availability rows, keyed by the doctor's String id. It adds
 * one native count from NativeSql that takes a doctor id to leave out and a vendor id. The count
 * is returned as a plain int, so the query must yield a single numeric value. Calls run in a
 * transaction that rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.DoctorActiveStatusEntity;
import com.cyralor.onerx.service.pojo.NativeSql;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to each doctor's current availability status, keyed by doctor id.
 */
@Repository(DoctorActivityRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface DoctorActivityRepository extends PagingAndSortingRepository<DoctorActiveStatusEntity, String> {

    String BEAN_NAME = "doctorActivityRepository";

    /** Other doctors of the vendor whose action is available ("A"). */
    @Query(nativeQuery = true, value = NativeSql.GET_ALL_ACTIVE_DOCTORS_BY_VENDOR_WITH_EXCLUDE_CURRENT_LOGIN_DOCTOR)
    int getAllActiveDoctorsCountExcludeCurrentDoctor(String doctorId, String vendorId);
}
