/*
 * Spring Data repository for ProcedureEntity rows keyed by Integer. Its one added method runs a
 * native search from NativeSql and returns one page of the result. The value query and the count
 * query must filter the same way, or the Page's total will disagree with the rows it pages
 * through. Calls run in a transaction that rolls back on any exception.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.ProcedureEntity;
import com.cyralor.onerx.service.pojo.NativeSql;
import com.cyralor.onerx.service.pojo.OffsetBasedPageRequest;

import org.springframework.data.domain.Page;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the shared test/procedure list that doctors pick from while writing a prescription.
 */
@Repository(ProcedureRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface ProcedureRepository extends PagingAndSortingRepository<ProcedureEntity, Integer> {

    String BEAN_NAME = "procedureRepository";

    /**
     * The argument goes to LIKE as given, so the caller adds the wildcards, e.g. "fev%". The
     * countQuery supplies the Page total.
     */
    @Query(nativeQuery = true, value = NativeSql.TEST_AUTOSUGGEST_QUERY, countQuery = NativeSql.TEST_AUTOSUGGEST_COUNT_QUERY)
    Page<ProcedureEntity> findAllByTestsStartsWith(String testName, OffsetBasedPageRequest pageRequest);
}
