/*
 * Spring Data repository over the shared diagnosis list, keyed by Integer. Besides CRUD and
 * paging, it serves an autosuggest search. That search runs a native query from NativeSql with a
 * separate native count query and is paged by an OffsetBasedPageRequest passed in the Pageable
 * position. Every call is transactional with rollback on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.DiagnosisEntity;
import com.cyralor.onerx.service.pojo.NativeSql;
import com.cyralor.onerx.service.pojo.OffsetBasedPageRequest;

import org.springframework.data.domain.Page;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the shared diagnosis list that doctors pick from while writing a prescription.
 */
@Repository(DiagnosisRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface DiagnosisRepository extends PagingAndSortingRepository<DiagnosisEntity, Integer> {

    String BEAN_NAME = "diagnosisRepository";

    /**
     * The argument goes to LIKE as given, so the caller adds the wildcards, e.g. "fev%". The
     * countQuery supplies the Page total.
     */
    @Query(nativeQuery = true, value = NativeSql.DIAGNOSIS_AUTOSUGGEST_QUERY, countQuery = NativeSql.DIAGNOSIS_AUTOSUGGEST_COUNT_QUERY)
    Page<DiagnosisEntity> findAllByDiagnosisNameStartsWith(String diagnosisName, OffsetBasedPageRequest pageRequest);
}
