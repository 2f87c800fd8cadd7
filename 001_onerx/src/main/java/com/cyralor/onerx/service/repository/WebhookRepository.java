/*
 * Spring Data repository for webhook configuration rows keyed by a long id. It adds a lookup by
 * vendor, inside rollback-on-any-exception transactions.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.WebhookConfigurationEntity;

import java.util.Optional;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to each vendor's webhook configuration.
 */
@Repository(WebhookRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface WebhookRepository extends PagingAndSortingRepository<WebhookConfigurationEntity, Long> {

    String BEAN_NAME = "webhookRepository";

    /**
     * At most one configuration per vendor is expected. The result is empty when the vendor has
     * none, and Spring Data throws if several rows match.
     */
    Optional<WebhookConfigurationEntity> findByVendorId(String vendorId);
}
