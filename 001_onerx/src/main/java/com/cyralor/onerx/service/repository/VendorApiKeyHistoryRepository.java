/*
 * Spring Data repository for old vendor API key rows keyed by a long id. It offers only the
 * inherited paging and sorting methods, inside rollback-on-any-exception transactions.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.VendorApiKeyHistoryEntity;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the vendors' replaced API keys.
 */
@Repository(VendorApiKeyHistoryRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface VendorApiKeyHistoryRepository extends PagingAndSortingRepository<VendorApiKeyHistoryEntity, Long> {

    /**
     * The bean name is "apiKeyHistoryRepository", not the class name in camel case, so name
     * lookups must use this constant.
     */
    String BEAN_NAME = "apiKeyHistoryRepository";
}
