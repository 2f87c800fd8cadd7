/*
 * Spring Data repository for chemists keyed by string id, with transactions that roll back on any
 * Exception.
 */
package com.cyralor.onerx.service.chemist.repository;

import com.cyralor.onerx.service.chemist.entity.ChemistEntity;

import java.util.Optional;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the chemists; each chemist is served through its own vendor.
 */
@Repository(ChemistRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface ChemistRepository extends PagingAndSortingRepository<ChemistEntity, String> {

    String BEAN_NAME = "chemistRepository";

    /**
     * Derived query on vendorId. Because it returns Optional, two chemists sharing a vendor id
     * make the query throw instead of picking one.
     */
    Optional<ChemistEntity> findByVendorId(String vendorId);
}
