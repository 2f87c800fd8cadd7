/*
 * Reads scalar rows for the doctor call summary through native SQL: prescriptions of a set of
 * doctors since a given time, the calls made on a set of prescriptions, and the transcription
 * audits for a set of audit ids. Each public finder hands its ids to chunked. It splits them into
 * slices of at most CHUNK ids, passes each slice to a fetch lambda that builds and binds the query
 * and runs it through run, then maps every Object[] row by column position. The str, intVal and
 * longVal helpers turn nullable column values into row fields.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.pojo.dashboard.CallSummaryAuditRow;
import com.cyralor.onerx.service.pojo.dashboard.CallSummaryCallRow;
import com.cyralor.onerx.service.pojo.dashboard.CallSummaryPrescriptionRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Projection-only native reads for the doctor call summary.
 *
 * <p>These queries select only the scalar columns the call summary needs, with no joins
 * and no entity hydration.
 *
 * <p>Every {@code IN} is chunked and run with a 10s hint timeout, and
 * {@code order_time_millis} is bounded server-side.
 */
@Repository(DoctorCallSummarySqlRepository.BEAN_NAME)
public class DoctorCallSummarySqlRepository extends BaseSqlRepository {

    private static final Logger log = LogManager.getLogger(DoctorCallSummarySqlRepository.class);
    public static final String BEAN_NAME = "doctorCallSummarySqlRepository";

    /**
     * Upper bound on the ids bound into one IN list. For example, 2500 ids become three queries of
     * 1000, 1000 and 500 ids, and their rows are appended in that order.
     */
    static final int CHUNK = 1000;
    /**
     * Passed to the JPA query timeout hint, which is in milliseconds, so 10_000 is ten seconds for
     * each chunk query, not for the whole finder call.
     */
    static final int QUERY_TIMEOUT_MILLIS = 10_000;

    /**
     * COALESCE turns a missing call_later_count into 0 inside the database. The mapper reads
     * columns by index, so this select order must match r[0] to r[4] there.
     */
    private static final String PRESCRIPTIONS_SQL =
            "SELECT id, doctor_id, status, COALESCE(call_later_count, 0), order_time_millis "
          + "FROM prescription_master_details "
          + "WHERE doctor_id IN (:ids) AND order_time_millis >= :fromMillis";

    private static final String CALLS_SQL =
            "SELECT id, prescription_id, doctor_id, init_time_millis, duration, status, "
          + "disconnected_by, failure_reason "
          + "FROM call_audit "
          + "WHERE prescription_id IN (:ids)";

    // compliance_score_pct is selected raw and converted to BigDecimal in the mapper.
    private static final String AUDITS_SQL =
            "SELECT audit_id, compliance_score_pct, compliance "
          + "FROM prescription_transcription "
          + "WHERE audit_id IN (:ids)";

    /**
     * fromMillis is bound into every chunk, so each returned prescription has order_time_millis at
     * or after it. A null or empty doctorIds returns an empty list without running a query.
     */
    public List<CallSummaryPrescriptionRow> findPrescriptions(final Collection<String> doctorIds,
                                                              final long fromMillis) {

        return chunked(doctorIds, ids -> {
            Query query = entityManager.createNativeQuery(PRESCRIPTIONS_SQL);
            query.setParameter("ids", ids);
            query.setParameter("fromMillis", fromMillis);
            return run(query);
        }, r -> CallSummaryPrescriptionRow.builder()
                .id(str(r[0]))
                .doctorId(str(r[1]))
                .status(str(r[2]))
                .callLaterCount(intVal(r[3]))
                .orderTimeMillis(longVal(r[4]))
                .build());
    }

    /**
     * A null duration column stays null in durationSeconds rather than going through intVal, which
     * would turn it into 0. Rows from all chunks come back in one list.
     */
    public List<CallSummaryCallRow> findCalls(final Collection<String> prescriptionIds) {

        return chunked(prescriptionIds, ids -> {
            Query query = entityManager.createNativeQuery(CALLS_SQL);
            query.setParameter("ids", ids);
            return run(query);
        }, r -> CallSummaryCallRow.builder()
                .id(str(r[0]))
                .prescriptionId(str(r[1]))
                .doctorId(str(r[2]))
                .initTimeMillis(longVal(r[3]))
                .durationSeconds(r[4] == null ? null : intVal(r[4]))
                .status(str(r[5]))
                .disconnectedBy(str(r[6]))
                .failureReason(str(r[7]))
                .build());
    }

    /**
     * The score is rebuilt from its string form, so a numeric column value such as a Double 87.5
     * becomes BigDecimal 87.5. A null score stays null.
     */
    public List<CallSummaryAuditRow> findAudits(final Collection<String> auditIds) {

        return chunked(auditIds, ids -> {
            Query query = entityManager.createNativeQuery(AUDITS_SQL);
            query.setParameter("ids", ids);
            return run(query);
        }, r -> CallSummaryAuditRow.builder()
                .auditId(str(r[0]))
                .complianceScorePct(r[1] == null ? null : new BigDecimal(r[1].toString()))
                .compliance(str(r[2]))
                .build());
    }

    /** Runs a native query with the standard 10s hint timeout and returns raw rows. */
    @SuppressWarnings("unchecked")
    private List<Object[]> run(final Query query) {
        // The hint is set on each query that runs here, so every chunk gets its own time limit.
        query.setHint("javax.persistence.query.timeout", QUERY_TIMEOUT_MILLIS);
        return (List<Object[]>) query.getResultList();
    }

    /** Splits {@code ids} into {@link #CHUNK}-sized buckets, runs each, and maps rows. */
    @SuppressWarnings("unchecked")
    private <T> List<T> chunked(final Collection<String> ids,
                                final Function<List<String>, List<Object[]>> fetch,
                                final Function<Object[], T> mapper) {

        List<T> out = new ArrayList<>();
        // Null or empty input short-circuits: no query is built and the caller gets an empty,
        // mutable list.
        if (ids == null || ids.isEmpty()) {
            return out;
        }
        // Copied into a list so that any Collection, including a Set, can be sliced by index.
        // Duplicates in a list input are kept and bound as they are.
        List<String> all = new ArrayList<>(ids);
        for (int i = 0; i < all.size(); i += CHUNK) {
            // subList is a view of all. Math.min caps the last slice, so with 2500 ids the third
            // pass takes indices 2000 to 2500.
            List<String> slice = all.subList(i, Math.min(i + CHUNK, all.size()));
            for (Object[] row : fetch.apply(slice)) {
                out.add(mapper.apply(row));
            }
        }
        return out;
    }

    private String str(final Object o) {
        return o == null ? null : o.toString();
    }

    private int intVal(final Object o) {
        // A null number becomes 0 rather than null. A non-null value must be a Number for the
        // cast.
        return o == null ? 0 : ((Number) o).intValue();
    }

    /**
     * Unlike intVal, this returns null for a null column, so a missing order time or init time
     * stays distinguishable from 0.
     */
    private Long longVal(final Object o) {
        return o == null ? null : ((Number) o).longValue();
    }
}
