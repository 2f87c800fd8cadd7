/*
 * Turns the Object[] rows of the native doctor statistics queries into report models by reading
 * columns at fixed positions. Three entry points cover the single doctor summary, the audit rating
 * update on an existing response, and the per-doctor list. All of them read cells through the same
 * private helpers, which treat a missing cell or a short row as null and convert any Number or
 * numeric text. The column positions are a contract with the SQL select lists, so reordering a
 * select shifts every field read after that point.
 */
package com.cyralor.onerx.service.mapper;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.report.DoctorPerformanceSummary;
import com.cyralor.onerx.model.report.DoctorQualityResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Maps the native rows of the doctor statistics queries (column arrays in select order) to the
 * doctor quality report models. Numbers may come back as any Number type, or null.
 */
@Component(DoctorPerformanceMapper.BEAN_NAME)
public class DoctorPerformanceMapper {

    private static final Logger log = LogManager.getLogger(DoctorPerformanceMapper.class);

    public static final String BEAN_NAME = "doctorPerformanceMapper";

    /**
     * Reads the one row [assigned, approved, rejected, cancelled, login millis]; no row gives
     * zeros.
     */
    public DoctorPerformanceSummary getPerformanceSummaryFromObjects(final List<Object[]> rows) {
        DoctorPerformanceSummary summary = new DoctorPerformanceSummary();
        // Only the first row is read and any further rows are ignored. A row shorter than five
        // cells fills the missing totals with 0.
        if (CollectionUtils.isEmpty(rows) || null == rows.get(0)) {
            return summary;
        }
        Object[] row = rows.get(0);
        summary.setTotalAssigned(longAt(row, 0));
        summary.setTotalApproved(longAt(row, 1));
        summary.setTotalRejected(longAt(row, 2));
        summary.setTotalCancelled(longAt(row, 3));
        summary.setTotalLoginMs(longAt(row, 4));
        return summary;
    }

    /**
     * Reads the one row [rating count, average total points] of the doctor's audited prescriptions;
     * the average is -1 when nothing was rated.
     * DoctorQualityResponse has no field for the audit figures yet, so they are only logged.
     */
    public void updateCallRatingSummary(final List<Object[]> rows, final DoctorQualityResponse response) {
        if (CollectionUtils.isEmpty(rows) || null == rows.get(0)) {
            return;
        }
        Object[] row = rows.get(0);
        long ratedCount = longAt(row, 0);
        // With no ratings the average is null, whatever the second column holds, so a zero count
        // never carries an average.
        Double averagePoints = ratedCount > 0 ? doubleAt(row, 1) : null;
        log.debug("Doctor call ratings. (doctorId={}, rated={}, averagePoints={})", response.getDoctorId(),
                ratedCount, averagePoints);
        // The response passed in is changed in place. With no row it is left untouched.
        response.setOrdersAudited(ratedCount);
        response.setAvgAuditScore(averagePoints);
    }

    /**
     * One report line per row of [doctor id, assigned, approved, rejected, cancelled, orders
     * audited, average audit score, login millis, first name, last name, status, joining date
     * millis, last working day millis, employment type], with the same dates, working days and
     * averages as the single doctor report.
     */
    public List<DoctorQualityResponse> getDoctorsPerformanceSummaryFromObjects(final List<Object[]> rows) {
        List<DoctorQualityResponse> responses = new ArrayList<>();
        if (CollectionUtils.isEmpty(rows)) {
            return responses;
        }
        // Each row gets a fresh details object and a fresh response, so rows never share state.
        // Dates are kept both as millis on the details and as formatted text on the response.
        for (Object[] row : rows) {
            DoctorDetails details = new DoctorDetails();
            details.setDoctorId(textAt(row, 0));
            details.setFirstName(textAt(row, 8));
            details.setLastName(textAt(row, 9));
            details.setJoiningDateMillis(nullableLongAt(row, 11));
            details.setLastWorkingDayMillis(nullableLongAt(row, 12));
            details.setEmploymentType(textAt(row, 13));

            DoctorQualityResponse response = new DoctorQualityResponse();
            response.setDoctorId(details.getDoctorId());
            response.setDoctorDetails(details);
            if (null != details.getJoiningDateMillis()) {
                response.setFirstWorkingDay(DateTimeUtility.milliSecsToDateString(details.getJoiningDateMillis()));
            }
            if (null != details.getLastWorkingDayMillis()) {
                response.setLastWorkingDay(DateTimeUtility.milliSecsToDateString(details.getLastWorkingDayMillis()));
            }
            // Working days need both ends, so a row missing either date leaves the total unset.
            if (null != details.getJoiningDateMillis() && null != details.getLastWorkingDayMillis()) {
                response.setTotalWorkingDays(DateTimeUtility.getDaysDifferenceFromMS(details.getJoiningDateMillis(),
                        details.getLastWorkingDayMillis()));
            }

            long assigned = longAt(row, 1);
            response.setTotalOrdersHandled(assigned);
            response.setTotalOrdersApproved(longAt(row, 2));
            response.setTotalOrdersRejected(longAt(row, 3));
            response.setTotalOrdersCancelled(longAt(row, 4));
            response.setOrdersAudited(longAt(row, 5));
            response.setAvgAuditScore(doubleAt(row, 6));

            // Whole days and hours of login time, as in the single doctor report; the averages stay
            // unset below one of each.
            long loginMs = longAt(row, 7);
            // Integer division drops the remainder. With loginMs of 2.5 times MS_IN_ONE_DAY and 10
            // assigned, totalDays is 2 and the per-day average is 5.0. A login total under one
            // MS_IN_ONE_DAY gives 0 days and so no average.
            long totalDays = loginMs / DateTimeUtility.MS_IN_ONE_DAY;
            long totalHours = loginMs / DateTimeUtility.MS_IN_ONE_HOUR;
            if (totalDays > 0 && assigned > 0) {
                response.setAvgOrdersHandledPerDay((double) assigned / totalDays);
            }
            if (totalHours > 0 && assigned > 0) {
                response.setAvgOrdersHandledPerHour((double) assigned / totalHours);
            }
            responses.add(response);
        }
        return responses;
    }

    /**
     * A null row or an index past the end reads as null instead of throwing, so short rows turn
     * into missing values.
     */
    private static Object at(final Object[] row, final int index) {
        return null != row && index < row.length ? row[index] : null;
    }

    /**
     * Missing cells count as 0 in the totals.
     */
    private static long longAt(final Object[] row, final int index) {
        Long value = nullableLongAt(row, index);
        return null == value ? 0L : value;
    }

    private static Long nullableLongAt(final Object[] row, final int index) {
        Object value = at(row, index);
        if (value instanceof Number) {
            // Any Number is narrowed by longValue, so a decimal such as BigDecimal 3.7 becomes 3.
            return ((Number) value).longValue();
        }
        // Any other value is parsed from its trimmed text. Text such as "3.5" or "abc" makes
        // Long.valueOf throw NumberFormatException, which is not caught here.
        return null == value ? null : Long.valueOf(value.toString().trim());
    }

    private static Double doubleAt(final Object[] row, final int index) {
        Object value = at(row, index);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Decimals are parsed the same way, and unparseable text throws NumberFormatException.
        return null == value ? null : Double.valueOf(value.toString().trim());
    }

    private static String textAt(final Object[] row, final int index) {
        Object value = at(row, index);
        return null == value ? null : value.toString();
    }
}
