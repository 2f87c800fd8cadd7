/*
 * Spring Data repository for OtpEntity rows, reached by user id rather than by the Long key; every
 * call is transactional and rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.OtpEntity;

import java.util.Optional;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to each user's login and contact-verification OTP state (one row per user).
 */
@Repository(OtpRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface OtpRepository extends PagingAndSortingRepository<OtpEntity, Long> {

    String BEAN_NAME = "otpRepository";

    Optional<OtpEntity> findByUserId(String userId);

    /**
     * The derived delete runs inside the interface's transaction and does nothing when the user
     * has no row.
     */
    void deleteByUserId(String userId);
}
