/*
 * Spring Data repository for a vendor's preventive care rows keyed by a long id. It adds one
 * filter by vendor, gender and age. The query text comes from NativeSql but runs as JPQL, because
 * nativeQuery is not set. The age parameters are declared maxAge before minAge, so callers must
 * pass them in that order.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.VendorPreventiveCareEntity;
import com.cyralor.onerx.service.pojo.NativeSql;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the preventive care measures a vendor offers by gender and age.
 */
@Repository(VendorPreventiveCareRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface VendorPreventiveCareRepository extends PagingAndSortingRepository<VendorPreventiveCareEntity, Long> {

    String BEAN_NAME = "vendorPreventiveCareRepository";

    /**
     * The vendor's measures for the gender whose age range covers all of [minAge, maxAge]; pass the
     * same age twice for the measures that cover that age. Ordered by category, then name.
     */
    @Query(NativeSql.PREVENTIVE_CARE_BY_GENDER_AND_AGE_QUERY)
    List<VendorPreventiveCareEntity> findByVendorIdAndGenderAndAge(String vendorId, String gender, Integer maxAge,
            Integer minAge);
}
