/*
 * Spring Data repository for vendor rows keyed by a string id. It adds a lookup by the vendor's
 * API key and a paged, case-insensitive text search over id or name. Every call runs in a
 * rollback-on-any-exception transaction.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.VendorEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the vendors (pharmacies and clients) using the service.
 */
@Repository(VendorRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface VendorRepository extends PagingAndSortingRepository<VendorEntity, String> {

    String BEAN_NAME = "vendorRepository";

    /**
     * Resolves the vendor that holds the given API key. It is empty when no vendor does, and it
     * throws if several rows share the key.
     */
    Optional<VendorEntity> findByOnerxApiKey(String onerxApiKey);

    /** Vendors whose id or name contains the text, ignoring case. */
    List<VendorEntity> findByIdContainingIgnoreCaseOrNameContainingIgnoreCase(String id, String name,
            Pageable pageable);
}
