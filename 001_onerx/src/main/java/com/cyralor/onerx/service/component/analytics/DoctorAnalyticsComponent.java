/*
 * Fills in the doctor performance report and can export it as an xlsx workbook. Missing window
 * bounds are written into the request, the raw per-doctor figures come from ReportComponent, and
 * then two orders-per-hour rates are computed on each entry. The export reuses that result, sorts
 * doctors by name and builds the workbook with ObjectToExcelConverter. Because the request is
 * changed in place, the default bounds also show up in the export title.
 */
package com.cyralor.onerx.service.component.analytics;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.model.report.DoctorPerformance;
import com.cyralor.onerx.model.report.DoctorPerformanceReportRequest;
import com.cyralor.onerx.model.report.DoctorPerformanceResponse;
import com.cyralor.onerx.service.component.report.ReportComponent;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.util.ObjectToExcelConverter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Component;

/**
 * The doctor performance report of all the vendor's doctors over a window, with the assigned
 * orders per hour logged in and per hour available, as JSON or as an xlsx sheet.
 */
@Component(DoctorAnalyticsComponent.BEAN_NAME)
public class DoctorAnalyticsComponent {

    private static final Logger log = LogManager.getLogger(DoctorAnalyticsComponent.class);

    public static final String BEAN_NAME = "doctorAnalyticsComponent";

    private static final String SHEET_NAME = "Doctor Performance";

    @Resource(name = ReportComponent.BEAN_NAME)
    private ReportComponent reportComponent;

    /**
     * A missing bound defaults to today: the window start to midnight, its end to now (both
     * "dd-MMM-yyyy, HH:mm"). The rates are rounded to two decimals and stay unset without
     * assigned orders or without logged-in (available) time.
     */
    public DoctorPerformanceResponse getAllDoctorPerformanceDetails(final DoctorPerformanceReportRequest request)
            throws SystemException {
        // One timestamp serves both defaults, so a fully defaulted window runs from today's
        // midnight up to this moment.
        final Date now = new Date();
        if (StringUtils.isBlank(request.getDateAfter())) {
            request.setDateAfter(DateTimeUtility.formattedStringFromDate(DateTimeUtility.getMidnight(now),
                    DateTimeUtility.MYRX_DATE_TIME_FORMAT));
        }
        if (StringUtils.isBlank(request.getDateBefore())) {
            request.setDateBefore(DateTimeUtility.formattedStringFromDate(now, DateTimeUtility.MYRX_DATE_TIME_FORMAT));
        }
        // The rates are set on the entries of the map that ReportComponent returned, so the same
        // response carries them back.
        final DoctorPerformanceResponse response = reportComponent.getDoctorPerformanceDetails(request);
        if (response.getPerformances() != null) {
            for (final DoctorPerformance performance : response.getPerformances().values()) {
                performance.setAssignedOrderByLoginHrs(
                        perHour(performance.getAssignedOrders(), performance.getTotalLoginTimeMillis()));
                performance.setAssignedOrderByAvailableHrs(
                        perHour(performance.getAssignedOrders(), performance.getTotalAvailableTimeMillis()));
            }
        }
        return response;
    }

    /**
     * The report as one sheet with the export columns, doctors by name; a window without doctors
     * gives a sheet with one blank row.
     */
    public Workbook exportDoctorPerformance(final DoctorPerformanceReportRequest request) throws SystemException {
        final DoctorPerformanceResponse response = getAllDoctorPerformanceDetails(request);
        // The values are copied into a new list so they can be sorted without touching the
        // response's map.
        final List<DoctorPerformance> rows = response.getPerformances() == null ? new ArrayList<>()
                : new ArrayList<>(response.getPerformances().values());
        // Names are compared ignoring case, and doctors with no name go last.
        rows.sort(Comparator.comparing(DoctorPerformance::getDoctorName,
                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        // The title is chosen before the placeholder row is added, so an empty report is titled
        // "No doctors found.".
        final String title = rows.isEmpty() ? "No doctors found."
                : SHEET_NAME + " (" + request.getDateAfter() + " - " + request.getDateBefore() + ")";
        if (rows.isEmpty()) {
            // The blank entry gives the converter one row to write, so the sheet still has its
            // header and a blank line.
            rows.add(new DoctorPerformance());
        }
        try {
            return ObjectToExcelConverter.writeReportToExcelXlsx(rows, null, OnerxConstants.exportFields, SHEET_NAME,
                    title, false, null);
        } catch (Exception e) {
            log.error("Error while generating excel for doctor performance.", e);
            // Any converter failure becomes a SystemException; the cause is only logged, not
            // attached.
            throw new SystemException("Error while generating excel for doctor performance.");
        }
    }

    /**
     * Returns null for no orders or no time, so a doctor who was never logged in or available has
     * no rate instead of a division by zero.
     */
    private static Double perHour(final Long orders, final Long millis) {
        if (orders == null || orders <= 0 || millis == null || millis <= 0) {
            return null;
        }
        // Multiplying by 100, rounding, then dividing by 100 keeps two decimals, with
        // MS_IN_ONE_HOUR as 3,600,000. For example, 7 orders over 10,800,000 ms gives 233.33,
        // which rounds to 233 and returns 2.33.
        return Math.round(orders * 100.0 * DateTimeUtility.MS_IN_ONE_HOUR / millis) / 100.0;
    }
}
