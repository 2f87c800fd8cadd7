/*
 * Spring Data repository for video call audit rows keyed by a string id. It offers only the
 * inherited paging and sorting methods, each in a transaction that rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.VideoCallAuditEntity;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the video call rooms created for orders.
 */
@Repository(VideoCallAuditRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface VideoCallAuditRepository extends PagingAndSortingRepository<VideoCallAuditEntity, String> {

    String BEAN_NAME = "videoCallAuditRepository";
}
