/*
 * Spring Data repository for family rows keyed by String. It adds a lookup by the external family
 * id, which returns an empty Optional when nothing matches and throws when several rows match.
 * Calls run in a transaction that rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.FamilyDetailEntity;

import java.util.Optional;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the families (groups) that family appointments are booked for.
 */
@Repository(FamilyGroupRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface FamilyGroupRepository extends PagingAndSortingRepository<FamilyDetailEntity, String> {

    /**
     * The bean is registered as "familyDetailRepository", not under the interface's own name, so
     * by-name injection must use this value.
     */
    String BEAN_NAME = "familyDetailRepository";

    /** By the vendor's own family id. */
    Optional<FamilyDetailEntity> findByExternalFamilyId(String externalFamilyId);
}
