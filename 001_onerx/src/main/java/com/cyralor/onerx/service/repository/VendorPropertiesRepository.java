/*
 * Spring Data repository for per-vendor property rows keyed by a long id. It adds a lookup of all
 * rows for one vendor, inside rollback-on-any-exception transactions.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.VendorPropertiesEntity;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the vendors' configurable properties (code and value per vendor).
 */
@Repository(VendorPropertiesRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface VendorPropertiesRepository extends PagingAndSortingRepository<VendorPropertiesEntity, Long> {

    String BEAN_NAME = "vendorPropertiesRepository";

    /**
     * All property rows of one vendor, in no guaranteed order. The list is empty when the vendor
     * has none.
     */
    List<VendorPropertiesEntity> findByVendorId(String vendorId);
}
