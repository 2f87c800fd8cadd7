/*
 * Spring Data repository for vendor click-to-call configuration rows keyed by a long id. It adds
 * one list query per vendor, and every call runs in a rollback-on-any-exception transaction.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.VendorClickToCallConfigurationEntity;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the vendors' click-to-call partner configurations.
 */
@Repository(VendorClickToCallConfigurationRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface VendorClickToCallConfigurationRepository extends PagingAndSortingRepository<VendorClickToCallConfigurationEntity, Long> {

    String BEAN_NAME = "vendorClickToCallConfigurationRepository";

    /**
     * All configurations of one vendor, ordered by the caller's Sort. The list is empty when the
     * vendor has none, and Sort.unsorted() leaves the order to the database.
     */
    List<VendorClickToCallConfigurationEntity> findAllByVendorId(String vendorId, Sort sort);
}
