/*
 * Spring Data repository for PatientEntity rows keyed by a String id, whose added lookups always
 * include the vendor id so one vendor cannot reach another's patients; calls roll back on any
 * exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.PatientEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the vendors' patients.
 */
@Repository(PatientRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface PatientRepository extends PagingAndSortingRepository<PatientEntity, String> {

    String BEAN_NAME = "patientRepository";

    /**
     * Returns every exact match on all four values, so callers must handle an empty list or
     * several patients.
     */
    List<PatientEntity> findByVendorIdAndPhoneAndFirstNameAndLastName(String vendorId, String phone,
            String firstName, String lastName);

    /** Matches only a patient of this vendor. */
    Optional<PatientEntity> findByVendorIdAndId(String vendorId, String id);
}
