package com.cyralor.onerx.service.repository.earning;

import com.cyralor.onerx.model.earning.DoctorIdentity;
import com.cyralor.onerx.model.earning.EarningHourRow;
import com.cyralor.onerx.service.repository.BaseSqlRepository;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Native-SQL access to the {@code prescription_master_details} and
 * {@code doctors} tables for the doctor-earnings engine.
 *
 * <p>A row counts when {@code status = 'Approved'}, its
 * {@code approval_time_millis} is in range and {@code is_valid} is null or
 * true.
 */
@Repository(EarningSourceSqlRepository.BEAN_NAME)
public class EarningSourceSqlRepository extends BaseSqlRepository {

    private static final Logger log = LogManager.getLogger(EarningSourceSqlRepository.class);

    public static final String BEAN_NAME = "earningSourceSqlRepository";

    /** Max ids per IN(...) batch. */
    static final int CHUNK = 1000;

    /**
     * Splits an hour bucket into epoch day and hour-of-day. Example: bucket 49 is epoch day 2 (49
     * / 24) at hour 1 (49 % 24).
     */
    private static final long HOURS_PER_DAY = 24L;

    /**
     * Approved rows aggregated per (vendor, doctor, hour bucket), where
     * {@code bucket / 24} is the epoch day and {@code bucket % 24} the
     * hour-of-day. {@code video_count} counts {@code POST_ORDER_VC} and
     * {@code PRE_ORDER_VC} rows.
     *
     * @param zoneOffsetMillis offset in millis added to the approval time
     *                         before bucketing, so buckets follow local hours
     * @return hour rows for approvals in the half-open range
     *         [{@code startMillis}, {@code endMillis})
     */
    public List<EarningHourRow> approvedHours(final long startMillis, final long endMillis,
            final long zoneOffsetMillis) {
        // The offset is added before dividing by 3,600,000, so it shifts which hour a row lands
        // in. Example: approval time 0 with offset 3,600,000 gives bucket 1, which is hour 1 of
        // epoch day 0.
        Query query = entityManager.createNativeQuery(
                "select pmd.vendor_id as vendor_id, pmd.doctor_id as doctor_id, "
                        + "floor((pmd.approval_time_millis + :zoneOffsetMillis) / 3600000) as bucket, "
                        + "count(*) as approved_count, "
                        + "sum(case when pmd.prx_type in ('POST_ORDER_VC', 'PRE_ORDER_VC') "
                        + "then 1 else 0 end)   as video_count "
                        + "from prescription_master_details pmd "
                        + "where pmd.status = 'Approved' "
                        + "and pmd.approval_time_millis >= :startMillis "
                        + "and pmd.approval_time_millis < :endMillis "
                        + "and (pmd.is_valid is null or pmd.is_valid = true) "
                        + "and pmd.vendor_id is not null "
                        + "and pmd.doctor_id is not null "
                        + "group by pmd.vendor_id, pmd.doctor_id, bucket");
        // Values are bound as named parameters, never concatenated into the SQL text.
        query.setParameter("startMillis", startMillis);
        query.setParameter("endMillis", endMillis);
        query.setParameter("zoneOffsetMillis", zoneOffsetMillis);
        @SuppressWarnings("unchecked")
        final List<Object[]> rows = query.getResultList();
        List<EarningHourRow> hours = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Read through Number because the driver may return different numeric types for
            // floor(...), count(*) and sum(...).
            final long bucket = ((Number) row[2]).longValue();
            hours.add(EarningHourRow.builder()
                    .vendorId(String.valueOf(row[0]))
                    .doctorId(String.valueOf(row[1]))
                    .date(LocalDate.ofEpochDay(bucket / HOURS_PER_DAY))
                    .hourOfDay((int) (bucket % HOURS_PER_DAY))
                    .approvedCount(((Number) row[3]).intValue())
                    .videoCount(((Number) row[4]).intValue())
                    .build());
        }
        return hours;
    }

    /**
     * The same filter as {@link #approvedHours}, scoped to one vendor and
     * grouped by doctor and hour bucket.
     *
     * @param timeoutSeconds query timeout in seconds
     * @return hour rows for the vendor; empty for a blank vendor id
     */
    public List<EarningHourRow> approvedHoursForVendor(final String vendorId,
            final long startMillis, final long endMillis, final long zoneOffsetMillis,
            final int timeoutSeconds) {
        // A blank vendor id returns a new empty list without running a query.
        if (StringUtils.isBlank(vendorId)) {
            return new ArrayList<>();
        }
        final Query query = entityManager.createNativeQuery(
                "select pmd.doctor_id as doctor_id, "
                        + "floor((pmd.approval_time_millis + :zoneOffsetMillis) / 3600000) as bucket, "
                        + "count(*) as approved_count, "
                        + "sum(case when pmd.prx_type in ('POST_ORDER_VC', 'PRE_ORDER_VC') "
                        + "then 1 else 0 end)   as video_count "
                        + "from prescription_master_details pmd "
                        + "where pmd.vendor_id = :vendorId "
                        + "and pmd.status = 'Approved' "
                        + "and pmd.approval_time_millis >= :startMillis "
                        + "and pmd.approval_time_millis < :endMillis "
                        + "and (pmd.is_valid is null or pmd.is_valid = true) "
                        + "and pmd.doctor_id is not null "
                        + "group by pmd.doctor_id, bucket");
        query.setParameter("vendorId", vendorId);
        query.setParameter("startMillis", startMillis);
        query.setParameter("endMillis", endMillis);
        query.setParameter("zoneOffsetMillis", zoneOffsetMillis);
        // The JPA query timeout hint is given in milliseconds.
        query.setHint("javax.persistence.query.timeout",
                timeoutSeconds * 1000);
        @SuppressWarnings("unchecked")
        final List<Object[]> rows = query.getResultList();
        List<EarningHourRow> hours = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Column indexes sit one lower than in approvedHours because vendor_id is not
            // selected; the vendor id comes from the argument instead.
            final long bucket = ((Number) row[1]).longValue();
            hours.add(EarningHourRow.builder()
                    .vendorId(vendorId)
                    .doctorId(String.valueOf(row[0]))
                    .date(LocalDate.ofEpochDay(bucket / HOURS_PER_DAY))
                    .hourOfDay((int) (bucket % HOURS_PER_DAY))
                    .approvedCount(((Number) row[2]).intValue())
                    .videoCount(((Number) row[3]).intValue())
                    .build());
        }
        return hours;
    }

    /**
     * Does this vendor have any counting approval at or after {@code sinceMillis}?
     * {@code limit 1} stops at the first matching row.
     */
    public boolean hasApprovedSince(final String vendorId, final long sinceMillis) {
        // A blank vendor id answers false without running a query.
        if (StringUtils.isBlank(vendorId)) {
            return false;
        }
        final Query query = entityManager.createNativeQuery(
                "select 1 from prescription_master_details pmd "
                        + "where pmd.vendor_id = :vendorId "
                        + "and pmd.status = 'Approved' "
                        + "and pmd.approval_time_millis >= :sinceMillis "
                        + "and (pmd.is_valid is null or pmd.is_valid = true) "
                        + "and pmd.doctor_id is not null "
                        + "limit 1");
        query.setParameter("vendorId", vendorId);
        query.setParameter("sinceMillis", sinceMillis);
        @SuppressWarnings("unchecked")
        final List<Object> rows = query.getResultList();
        // Any returned row means at least one counting approval exists.
        return !rows.isEmpty();
    }

    /**
     * Identity data of the given doctors, keyed by doctor id; an id with no
     * matching doctor gets no map entry.
     */
    public Map<String, DoctorIdentity> identities(final Collection<String> doctorIds) {
        // LinkedHashMap keeps entries in the order the rows came back. A null or empty input
        // returns this empty map.
        Map<String, DoctorIdentity> byDoctorId = new LinkedHashMap<>();
        if (null == doctorIds || doctorIds.isEmpty()) {
            return byDoctorId;
        }
        // Chunked so a large id set never builds one giant IN (...) parameter list;
        // the per-chunk results are merged into one map.
        final List<String> all = new ArrayList<>(doctorIds);
        // Example: 2,500 ids run three queries with 1,000, 1,000 and 500 ids. A repeated id in the
        // input just rewrites its entry.
        for (int offset = 0; offset < all.size(); offset += CHUNK) {
            final Query query = entityManager.createNativeQuery(
                    "select d.id, d.first_name, d.last_name, d.onboard_doctor_id, "
                            + "d.email, d.phone from doctors d "
                            + "where d.id in (:doctorIds)");
            // The upper bound is capped at the list size, so the last chunk may be shorter than
            // CHUNK.
            query.setParameter("doctorIds",
                    all.subList(offset, Math.min(offset + CHUNK, all.size())));
            @SuppressWarnings("unchecked")
            final List<Object[]> rows = query.getResultList();
            for (Object[] row : rows) {
                // The key is the id's text form, whatever numeric type the column returns; lookups
                // must use the same text.
                final String doctorId = String.valueOf(row[0]);
                byDoctorId.put(doctorId, DoctorIdentity.builder()
                        .doctorId(doctorId)
                        .firstName(asText(row[1]))
                        .lastName(asText(row[2]))
                        .onboardingId(asText(row[3]))
                        .email(asText(row[4]))
                        .phone(asText(row[5]))
                        .build());
            }
        }
        return byDoctorId;
    }

    /**
     * Keeps SQL NULL as null rather than the text "null" that String.valueOf would produce.
     */
    private static String asText(final Object value) {
        return null == value ? null : String.valueOf(value);
    }
}
