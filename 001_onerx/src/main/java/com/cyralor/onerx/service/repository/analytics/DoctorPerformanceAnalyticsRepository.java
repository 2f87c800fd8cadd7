/*
 * Reads doctor statistics through native SQL, using the inherited rows and longOf helpers. Each
 * method builds a fresh parameter map, pairs it with a NativeSql constant and hands both to rows.
 * Summaries are paged by a limit and offset the caller computes, and the count method is what
 * gives the total for those pages.
 */
package com.cyralor.onerx.service.repository.analytics;

import com.cyralor.onerx.service.pojo.NativeSql;
import com.cyralor.onerx.service.repository.BaseSqlRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Native reads of the precomputed doctor statistics (analytics_doctor_performance,
 * doctor_statistics) for the doctor quality reports. Rows come back as column arrays in the order
 * of the NativeSql selects.
 */
@Repository(DoctorPerformanceAnalyticsRepository.BEAN_NAME)
public class DoctorPerformanceAnalyticsRepository extends BaseSqlRepository {

    public static final String BEAN_NAME = "doctorPerformanceAnalyticsRepository";

    /**
     * One row [total assigned, approved, rejected, cancelled, login millis] summed over all the
     * doctor's periods; zeros when there is none.
     */
    public List<Object[]> getDoctorPerformances(final String doctorId) {
        // A new map per call, so concurrent calls on this singleton bean share no state.
        final Map<String, Object> params = new HashMap<>();
        params.put("doctorId", doctorId);
        return rows(NativeSql.FETCH_DOCTOR_DETAILED_PERFORMANCE, params);
    }

    /**
     * One page of the vendor's doctor statistics: [doctor id, assigned, approved, rejected,
     * cancelled, orders audited, average audit score, login millis, first name, last name, status,
     * joining date millis, last working day millis, employment type].
     */
    public List<Object[]> getDoctorSummaries(final String vendorId, final int limit, final int offset) {
        // The keys put here are the parameter names the SQL text binds, so renaming one side alone
        // breaks the query.
        final Map<String, Object> params = new HashMap<>();
        params.put("vendorId", vendorId);
        // limit and offset pass through unchecked. For example, the third page of 20 rows is limit
        // 20, offset 40.
        params.put("limit", limit);
        params.put("offset", offset);
        return rows(NativeSql.FETCH_DOCTOR_SUMMARY, params);
    }

    /** All the vendor's doctor statistics rows, ignoring paging. */
    public Long getDoctorSummariesCount(final String vendorId) {
        // Only the vendor id is bound, because the count ignores paging.
        final Map<String, Object> params = new HashMap<>();
        params.put("vendorId", vendorId);
        final List<Object[]> result = rows(NativeSql.FETCH_DOCTOR_SUMMARY_COUNT, params);
        // An empty result or a null first column both give 0. Otherwise longOf converts the first
        // column of the first row, so a count of 12 gives 12L.
        return result.isEmpty() || null == result.get(0)[0] ? 0L : longOf(result.get(0)[0]);
    }
}
