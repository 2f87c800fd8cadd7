/*
 * Spring Data repository for old vendor webhook secret rows keyed by a long id. It offers only the
 * inherited paging and sorting methods, in rollback-on-any-exception transactions.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.VendorSecretHistoryEntity;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the vendors' replaced webhook secrets.
 */
@Repository(VendorSecretHistoryRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface VendorSecretHistoryRepository extends PagingAndSortingRepository<VendorSecretHistoryEntity, Long> {

    /**
     * The bean name is "secretHistoryRepository", which differs from the class name, so name
     * lookups must use this constant.
     */
    String BEAN_NAME = "secretHistoryRepository";
}
