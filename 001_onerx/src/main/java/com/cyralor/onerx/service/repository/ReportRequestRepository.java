/*
 * Spring Data repository for ReportRequestEntity rows keyed by a String id. Its two derived
 * finders list the requests of one report code ordered by requestedOn, either across all vendors
 * or for one vendor. Each takes only the slice the Pageable asks for and returns it as a plain
 * List without a total count. Calls roll back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.ReportRequestEntity;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the queued report builds and their output files.
 */
@Repository(ReportRequestRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface ReportRequestRepository extends PagingAndSortingRepository<ReportRequestEntity, String> {

    String BEAN_NAME = "reportRequestRepository";

    /** Newest first across all vendors, one page of them. */
    List<ReportRequestEntity> findByReportCodeOrderByRequestedOnDesc(String reportCode, Pageable pageable);

    /** Newest first for one vendor, one page of them. */
    List<ReportRequestEntity> findByVendorIdAndReportCodeOrderByRequestedOnDesc(String vendorId, String reportCode,
            Pageable pageable);
}
