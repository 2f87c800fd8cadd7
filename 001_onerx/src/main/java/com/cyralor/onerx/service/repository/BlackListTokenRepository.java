/*
 * Spring Data repository for revoked-token rows keyed by a String id. It has only the inherited
 * CRUD and paging methods, and every call runs in a transaction that rolls back on any exception,
 * checked ones included.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.BlackListEntity;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the revoked token ids (jti) with their expiry.
 */
@Repository(BlackListTokenRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface BlackListTokenRepository extends PagingAndSortingRepository<BlackListEntity, String> {

    String BEAN_NAME = "blackListTokenRepository";
}
