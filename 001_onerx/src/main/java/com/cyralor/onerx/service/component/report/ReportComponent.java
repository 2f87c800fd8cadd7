/*
 * Produces reporting data and Excel exports for prescriptions, doctors, call audits and SFTP
 * history. Each request is scoped with caller identity inherited from UserContext, rows are read
 * from SQL and analytics repositories, and the results are assembled into response objects or
 * workbooks. The doctor performance path gathers activity, prescription and call timings through
 * three processors, all keyed by doctor id, and merges them with per-doctor order counts. The call
 * audit path builds rows whose columns grow with the rating parameter keys found in the data, and
 * the export path writes those rows to a workbook. Several methods change the incoming request
 * (vendor, creator, assignee, dates, paging) before handing it on, so the caller's request object
 * carries those values afterwards.
 */
package com.cyralor.onerx.service.component.report;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.doctor.DoctorActiveStatusVO;
import com.cyralor.onerx.model.doctor.DoctorActivityTiming;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.prescription.DoctorAnalyticsFilter;
import com.cyralor.onerx.model.prescription.PrescriptionAuditHistory;
import com.cyralor.onerx.model.report.DoctorPerformance;
import com.cyralor.onerx.model.report.DoctorPerformanceReportRequest;
import com.cyralor.onerx.model.report.DoctorPerformanceResponse;
import com.cyralor.onerx.model.report.DoctorPerformanceSummary;
import com.cyralor.onerx.model.report.DoctorQualityRequests;
import com.cyralor.onerx.model.report.DoctorQualityResponse;
import com.cyralor.onerx.model.report.PrescriptionCallAuditRatingExportReport;
import com.cyralor.onerx.model.report.PrescriptionCallAuditRatingReport;
import com.cyralor.onerx.model.report.PrescriptionCallAuditRatingReportRequest;
import com.cyralor.onerx.model.report.PrescriptionStatusReportEntity;
import com.cyralor.onerx.model.report.PrescriptionStatusReportRequest;
import com.cyralor.onerx.model.report.SFTPHistoryDetails;
import com.cyralor.onerx.model.report.SFTPHistoryRequest;
import com.cyralor.onerx.model.report.TranscriptionAuditReportRequest;
import com.cyralor.onerx.model.report.ZeroCallOrderRequest;
import com.cyralor.onerx.model.report.ZeroCallOrderSearch;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.service.component.DoctorComponent;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.constant.OnetimeEnum;
import com.cyralor.onerx.service.mapper.DoctorPerformanceMapper;
import com.cyralor.onerx.service.pojo.prescription.PrescriptionCallRatingDetails;
import com.cyralor.onerx.service.repository.OrderAnalyticsRepository;
import com.cyralor.onerx.service.repository.ReportSqlRepository;
import com.cyralor.onerx.service.repository.analytics.DoctorPerformanceAnalyticsRepository;
import com.cyralor.onerx.service.repository.order.PrescriptionCallRatingRepository;
import com.cyralor.onerx.service.util.ObjectToExcelConverter;

import java.math.BigDecimal;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Extends UserContext, whose getVendorId, getUserId, getRoleId and getDoctorId supply the caller
 * identity that methods here write into requests before querying.
 */
@Component("reportComponent")
public class ReportComponent extends UserContext {

    private static final Logger log = LogManager.getLogger(ReportComponent.class);

    public static final String BEAN_NAME = "reportComponent";

    /**
     * Built by splitting the property on commas with no trimming or lowercasing. A request's
     * filter type is lowercased and then compared exactly against these entries.
     */
    @Value("#{'${onerx.supported.report.filters.daytypes}'.split(',')}")
    private List<String> supportedFilterDateTypes;

    @Resource(name = "doctorComponent")
    private DoctorComponent doctorComponent;

    @Resource(name = "doctorActivityProcessor")
    private DoctorActivityProcessor doctorActivityProcessor;

    @Resource(name = "doctorRxTimingProcessor")
    private DoctorRxTimingProcessor doctorRxTimingProcessor;

    @Resource(name = "doctorCallTimingProcessor")
    private DoctorCallTimingProcessor doctorCallTimingProcessor;

    @Resource(name = "reportSqlRepository")
    private ReportSqlRepository reportSqlRepository;

    @Resource(name = "orderAnalyticsRepository")
    private OrderAnalyticsRepository orderAnalyticsRepository;

    @Resource(name = "doctorPerformanceAnalyticsRepository")
    private DoctorPerformanceAnalyticsRepository doctorPerformanceAnalyticsRepository;

    @Resource(name = "prescriptionCallRatingRepository")
    private PrescriptionCallRatingRepository prescriptionCallRatingRepository;

    /**
     * Read only by the zero-call export, which takes its page size from the first
     * ZERO_CALL_RX_EXPORT_PAGE_SIZE onetime entry.
     */
    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    @Resource(name = "doctorPerformanceMapper")
    private DoctorPerformanceMapper doctorPerformanceMapper;

    /**
     * Both time bounds are required and the filter type must be one of the configured day types.
     * The request is then narrowed by the caller's role, and the report is fetched for the
     * caller's vendor.
     */
    public PrescriptionStatusReportEntity prescriptionDailyStatusCountReport(final PrescriptionStatusReportRequest request)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // Validation for start and end time
        if (request.getStartTimeMillis() == null || request.getEndTimeMillis() == null)
            throw new UserInputException("startTimeMillis and endTimeMillis cannot be null");

        // Only a start strictly later than the end is rejected, so a window with equal start and
        // end passes.
        if (request.getStartTimeMillis() > request.getEndTimeMillis())
            throw new UserInputException("startTimeMillis cannot be greater than endTimeMillis");

        // validation for filter Type
        if (StringUtils.isBlank(request.getFilterType())
                || !supportedFilterDateTypes.contains(request.getFilterType().toLowerCase())) {
            // Reached when the filter type is blank or its lowercased form is absent from the
            // list. For example, "Weekly" passes only if the property holds "weekly" with no
            // surrounding spaces.
            throw new UserInputException(
                    "Invalid filter type. Supported types are " + String.join(",", supportedFilterDateTypes));
        }

        // The two role checks are independent. Role id "4" overwrites createdBy with the caller's
        // user id, and role id "3" overwrites assignedTo with the caller's doctor id, replacing
        // whatever the client sent in those fields.
        if (getRoleId().equals("4")) {
            request.setCreatedBy(getUserId());
        }

        if (getRoleId().equals("3")) {
            request.setAssignedTo(getDoctorId());

        }
        // fetch report
        return reportSqlRepository.prescriptionDailyStatusCountReport(request, getVendorId());
    }

    /**
     * Parses dateAfter and dateBefore in "dd-MMM-yyyy, HH:mm" into millisecond bounds for the
     * activity timings. It then collects activity timings, Rx working time, call time and order
     * counts, each as a map keyed by doctor id, and merges them. The doctor list for the merge
     * comes from request.getVendorId(), while the availability filter uses the context vendor id.
     */
    public DoctorPerformanceResponse getDoctorPerformanceDetails(DoctorPerformanceReportRequest request)
            throws SystemException {
        long startCheckTime = DateTimeUtility.milliSecsFromDateString(request.getDateAfter(), "dd-MMM-yyyy, HH:mm");
        long endCheckTime = DateTimeUtility.milliSecsFromDateString(request.getDateBefore(), "dd-MMM-yyyy, HH:mm");

        DoctorAnalyticsFilter filter = new DoctorAnalyticsFilter();
        // A failing vendor lookup is only logged, and the availability query then runs with no
        // vendor id on the filter.
        try {
            filter.setVendorId(this.getVendorId());
        } catch (Exception e) {
            log.error("No Vendor found, continuing with default filter");
        }
        filter.setCreationDateAfter(request.getDateAfter());
        filter.setCreationDateBefore(request.getDateBefore());
        final List<DoctorActiveStatusVO> activeStatusOfDoctors = this.orderAnalyticsRepository
                .getAvailableDoctorDetails(filter);

        // Converts availability status rows into per-doctor lists of activity timings, using the
        // parsed bounds.
        final Map<String, List<DoctorActivityTiming>> doctorsTimings = this.doctorActivityProcessor
                .getDoctorTimings(activeStatusOfDoctors, startCheckTime, endCheckTime);

        // Prescription audit history per doctor becomes a list of Rx working-time entries, while
        // call audit history below is reduced to one total per doctor.
        Map<String, List<PrescriptionAuditHistory>> orderHistoryMap = this.reportSqlRepository
                .getDoctorPrescriptionAuditByDoctor(request);
        final Map<String, List<DoctorActivityTiming>> doctorsRxTimings = this.doctorRxTimingProcessor
                .loadDoctorRxWorkingTime(orderHistoryMap);

        Map<String, List<CallAudit>> callHistoryMap = this.reportSqlRepository.getDoctorCallAuditHistoryByDoctor(request);
        final Map<String, Long> doctorsCallTimings = this.doctorCallTimingProcessor.loadDoctorCallTiming(callHistoryMap);

        // This map of order counts is the one returned; the merge adds and fills entries in place.
        final Map<String, DoctorPerformance> performances = this.reportSqlRepository
                .getPrescriptionCountReportByDoctor(request);

        return mergeDoctorPerformanceTimingAndOrderCounts(request.getVendorId(), performances, doctorsTimings,
                doctorsRxTimings, doctorsCallTimings);

    }

    /**
     * Walks every doctor of the vendor and fills name, id and time totals into that doctor's entry
     * in performances. Doctors with no order counts get a new blank entry, so every vendor doctor
     * appears in the result. Entries for ids outside the vendor's doctor list are returned as the
     * repository produced them. All totals are milliseconds, and the readable durations are
     * formatted from whole seconds.
     */
    private DoctorPerformanceResponse mergeDoctorPerformanceTimingAndOrderCounts(String vendorId,
            Map<String, DoctorPerformance> performances, Map<String, List<DoctorActivityTiming>> doctorsTimings,
            Map<String, List<DoctorActivityTiming>> doctorsRxTimings, Map<String, Long> doctorsCallTimings) {
        final List<DoctorDetails> doctors = this.doctorComponent.getAllDoctorsByVendorId(vendorId);
        DoctorPerformanceResponse performanceResponse = new DoctorPerformanceResponse();
        for (DoctorDetails doctor : doctors) {
            // computeIfAbsent changes the repository's map directly, which is why setting that
            // same map on the response at the end includes the added doctors.
            DoctorPerformance performance = performances.computeIfAbsent(doctor.getDoctorId(),
                    k -> new DoctorPerformance());
            performance.setDoctorName(doctor.getFullName());
            performance.setDoctorId(doctor.getDoctorId());
            List<DoctorActivityTiming> timings = doctorsTimings.get(doctor.getDoctorId());
            List<DoctorActivityTiming> rxTimings = doctorsRxTimings.get(doctor.getDoctorId());
            // Login, break, available and call times are set only when the doctor has activity
            // timings. A doctor with call timings but no activity timings gets no call time.
            if (!CollectionUtils.isEmpty(timings)) {
                // Login time is the sum of AVAILABLE entries, break time the sum of BREAK entries,
                // and available time their difference; other activity values are ignored. For
                // example, 28,800,000 ms available and 3,600,000 ms break give 25,200,000 ms
                // available time.
                long totalTimeLoggedIn = timings.stream().filter(act -> "AVAILABLE".equals(act.getActivity()))
                        .mapToLong(DoctorActivityTiming::getTotalTime).sum();
                long totalBreakTime = timings.stream().filter(act -> "BREAK".equals(act.getActivity()))
                        .mapToLong(DoctorActivityTiming::getTotalTime).sum();
                long totalAvailableTime = totalTimeLoggedIn - totalBreakTime;
                // A doctor absent from the call totals map gets 0 ms call time.
                long callTiming = null != doctorsCallTimings.get(doctor.getDoctorId())
                        ? doctorsCallTimings.get(doctor.getDoctorId())
                        : 0L;
                performance.setTotalLoginTimeMillis(totalTimeLoggedIn);
                performance.setBreakTimeMillis(totalBreakTime);
                performance.setTotalAvailableTimeMillis(totalAvailableTime);
                performance.setCallTimeMillis(callTiming);
                // Integer division by 1000 drops sub-second remainders before formatting, so 1,999
                // ms is shown as 1 second.
                performance.setTotalLoginTime(DateTimeUtility.getDurationFromSecs(totalTimeLoggedIn / 1000));
                performance.setBreakTime(DateTimeUtility.getDurationFromSecs(totalBreakTime / 1000));
                performance.setTotalAvailableTime(DateTimeUtility.getDurationFromSecs(totalAvailableTime / 1000));
                performance.setCallTime(DateTimeUtility.getDurationFromSecs(callTiming / 1000));
            }

            // Productive time sums every Rx entry regardless of activity. Idle time is available
            // time minus productive time and is computed only when available time is set. For
            // example, 25,200,000 − 18,000,000 gives 7,200,000 ms. Nothing clamps the result, so
            // it goes negative when Rx time exceeds available time.
            if (!CollectionUtils.isEmpty(rxTimings)) {
                Long totalRxTime = rxTimings.stream().mapToLong(DoctorActivityTiming::getTotalTime).sum();
                performance.setProductiveTimeMillis(totalRxTime);
                performance.setProductiveTime(DateTimeUtility.getDurationFromSecs(totalRxTime / 1000));
                if (null != performance.getTotalAvailableTimeMillis()) {
                    long idleTimeMs = performance.getTotalAvailableTimeMillis() - totalRxTime;
                    performance.setIdleTimeMillis(idleTimeMs);
                    performance.setIdleTime(DateTimeUtility.getDurationFromSecs(idleTimeMs / 1000));
                }
            }

        }
        performanceResponse.setPerformances(performances);
        return performanceResponse;
    }

    /**
     * The header starts with the fixed audit columns and then appends one column per distinct
     * rating parameter key found across all rows. Each row maps parameter keys to values. The
     * appended columns follow HashSet iteration order, not sorted order.
     */
    public PrescriptionCallAuditRatingExportReport fetchPrescriptionCallAuditRatingReport(
            PrescriptionCallAuditRatingReportRequest request) {

        List<PrescriptionCallRatingDetails> reportObjects = this.reportSqlRepository
                .fetchCallAuditWithDynamicFilters(request);
        PrescriptionCallAuditRatingExportReport report = new PrescriptionCallAuditRatingExportReport();
        // Copying into a new list keeps the appended parameter keys out of the shared constant
        // collection.
        report.setFields(new ArrayList<>(OnerxConstants.orderCallAuditExportFields));

        // The union over all rows lets every row and the header share one parameter column set,
        // even when individual audits rated different parameters.
        Set<String> allParameterKeys = new HashSet<>();
        for (PrescriptionCallRatingDetails entity : reportObjects) {
            allParameterKeys.addAll(entity.getParameters().keySet());
        }
        report.getFields().addAll(new ArrayList<>(allParameterKeys));

        for (PrescriptionCallRatingDetails callDetails : reportObjects) {
            PrescriptionCallAuditRatingReport reportRow = new PrescriptionCallAuditRatingReport();
            reportRow.setPrescriptionId(callDetails.getPrescriptionId());
            reportRow.setOrderId(callDetails.getOrderId());
            // Reports validity as the negation of invalidForAudit. A null flag stays null, so an
            // unknown state is shown as neither valid nor invalid.
            reportRow.setOrderValidForAudit(
                    null != callDetails.getInvalidForAudit() ? !callDetails.getInvalidForAudit() : null);
            reportRow.setOrderInvalidType(callDetails.getOrderInvalidType());
            reportRow.setVendorId(callDetails.getVendorId());
            reportRow.setOrderApplicable(callDetails.getOrderApplicable());
            reportRow.setCallQuality(callDetails.getCallQuality());
            reportRow.setDecisionAndAction(callDetails.getDecisionAndAction());
            reportRow.setOrderStatus(callDetails.getOrderStatus());
            reportRow.setDoctorId(callDetails.getDoctorId());
            reportRow.setDoctorName(callDetails.getDoctorName());
            reportRow.setMedicines(callDetails.getMedicines());
            reportRow.setAuditedBy(callDetails.getAuditedBy());
            reportRow.setAuditedById(callDetails.getAuditedById());
            reportRow.setTotalPoints(callDetails.getTotalPoints());
            reportRow.setRemarks(callDetails.getRemarks());
            reportRow.setImprovement(callDetails.getImprovement());
            reportRow.setFacialSnapshotAudit(callDetails.getFacialSnapshotAudit());
            reportRow.setMatchPercentage(callDetails.getMatchPercentage());
            reportRow.setEvidenceReason(callDetails.getEvidenceReason());
            reportRow.setComplianceTotalApplicable(callDetails.getComplianceTotalApplicable());
            reportRow.setComplianceTotalDone(callDetails.getComplianceTotalDone());
            reportRow.setComplianceScorePct(callDetails.getComplianceScorePct());
            // Order and audit dates are formatted as "dd-MMM-yyyy HH:mm:ss" only when their millis
            // are present; otherwise the cell stays unset.
            if (null != callDetails.getPrescriptionCreateTimeMillis()) {
                reportRow.setOrderDate(DateTimeUtility.milliSecsToDateStringFormat(
                        callDetails.getPrescriptionCreateTimeMillis(), "dd-MMM-yyyy HH:mm:ss"));
            }

            if (null != callDetails.getCreateTimeMillis()) {
                reportRow.setAuditedDate(DateTimeUtility.milliSecsToDateStringFormat(callDetails.getCreateTimeMillis(),
                        "dd-MMM-yyyy HH:mm:ss"));
            }
            // Every key in the union gets an entry, null when this row lacks it, so each row lines
            // up with the header columns.
            Map<String, BigDecimal> paramValues = new HashMap<>();
            for (String key : allParameterKeys) {
                paramValues.put(key, callDetails.getParameters().getOrDefault(key, null));
            }
            reportRow.setParameterColumns(paramValues);
            report.getRows().add(reportRow);
        }
        return report;
    }

    /**
     * Exports the call audit report to a workbook titled with the request's creation date range.
     * When no rows match, the title becomes "No orders found." and a single blank row is added so
     * the sheet still has a data row. Any converter failure is logged and rethrown as
     * SystemException.
     */
    public Workbook exportPrescriptionCallAuditRating(PrescriptionCallAuditRatingReportRequest request)
            throws SystemException {
        PrescriptionCallAuditRatingExportReport report = this.fetchPrescriptionCallAuditRatingReport(request);
        String sheetName = "Order Call Audit Ratings";
        List<PrescriptionCallAuditRatingReport> masterList = report.getRows();
        String title = masterList.isEmpty() ? "No orders found."
                : "Order Call Audit Ratings (" + request.getCreationDateAfter() + "-"
                        + request.getCreationDateBefore() + ")";
        // masterList is the list returned by report.getRows(), so the placeholder row reaches the
        // converter through the report.
        if (masterList.isEmpty()) {
            masterList.add(new PrescriptionCallAuditRatingReport());
        }

        try {
            Workbook wb = ObjectToExcelConverter.writeReportForOrderAuditToExcelXlsx(report, null,
                    "Order Call Audit Ratings", title, false, null);
            return wb;
        } catch (Exception e) {
            log.error("Error while generating excel for Order Call Audit Ratings.", e);
            throw new SystemException("Error while generating excel for Order Call Audit Ratings.");
        }
    }

    /**
     * Requires an ordered date and forces the vendor id to the caller's vendor. It then pages
     * through the zero-call orders with limit and offset, writing a header row and then one sheet
     * row per order. The page size defaults to 5000 unless the onetime cache supplies a value.
     */
    public Workbook exportZeroCallOrders(ZeroCallOrderRequest request)
            throws UserInputException, SystemException, ForbiddenAccessException {
        Workbook workbook = new XSSFWorkbook();

        if (StringUtils.isBlank(request.getOrderedDate())) {
            throw new UserInputException("Provide a valid ordered date");
        }

        request.setVendorId(this.getVendorId());
        log.info("Prescription Export Requested by: {}, VendorId:{}, payload {}", this.getUserId(), this.getVendorId(),
                request);
        int limit = 5000;
        List<OneTime> list = onerxCacheManager.getOnetimes(OnetimeEnum.ZERO_CALL_RX_EXPORT_PAGE_SIZE.getName())
                .getOnetimes();
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(list)) {
            // Only the first onetime entry is used. A non-numeric value throws
            // NumberFormatException here, before the try block, so it is not turned into
            // SystemException.
            limit = Integer.parseInt(list.get(0).getValue());
        }
        try {
            Sheet sheet = workbook.createSheet("Zero Call Audit");
            List<String> columns = ObjectToExcelConverter.setupFieldsForClass(ZeroCallOrderSearch.class);
            ObjectToExcelConverter.addHeaderColumnsToSheet(sheet, columns);
            // Row 0 holds the headers, so data starts at row 1. The offset grows by one page size
            // per query.
            int offset = 0;
            int currentRow = 1;
            boolean hasMoreData = true;
            do {
                request.setLimit(limit);
                request.setOffset(offset);
                DataTableResponse<List<ZeroCallOrderSearch>> searchData = reportSqlRepository
                        .fetchZeroCallOrders(request);
                if (org.apache.commons.collections.CollectionUtils.isNotEmpty(searchData.getData())) {
                    for (ZeroCallOrderSearch data : searchData.getData()) {
                        ObjectToExcelConverter.addDataToRow(sheet, columns, data, currentRow,
                                ZeroCallOrderSearch.class);
                        currentRow++;
                    }
                }
                offset += limit;
                // Paging stops on an empty page or one shorter than the limit. With a limit of
                // 5000, 12,000 rows take three queries (5000, 5000, 2000). Exactly 10,000 rows
                // also take three, the last one returning nothing.
                hasMoreData = !searchData.getData().isEmpty() && searchData.getData().size() == limit;
            } while (hasMoreData);
        } catch (Exception e) {
            log.error(e);
            throw new SystemException("Error while exporting Zero Call Order");
        }
        return workbook;
    }

    /**
     * Combines doctor details, working dates, all-time order totals, per-day and per-hour
     * averages, and a call rating summary. The mapper writes the rating summary straight onto the
     * response. The first and last working day, and the total working days, are set only when the
     * needed dates exist.
     */
    public DoctorQualityResponse getDoctorAllTimeReport(DoctorQualityRequests request)
            throws UserInputException, ForbiddenAccessException {
        DoctorQualityResponse response = new DoctorQualityResponse();
        DoctorDetails details = this.doctorComponent.getDoctorDetails(request.getDoctorId(), request.getVendorId());
        response.setDoctorId(details.getDoctorId());
        response.setDoctorDetails(details);

        if (details.getJoiningDateMillis() != null)
            response.setFirstWorkingDay(DateTimeUtility.milliSecsToDateString(details.getJoiningDateMillis()));

        if (details.getLastWorkingDayMillis() != null)
            response.setLastWorkingDay(DateTimeUtility.milliSecsToDateString(details.getLastWorkingDayMillis()));

        if (details.getJoiningDateMillis() != null && details.getLastWorkingDayMillis() != null) {
            response.setTotalWorkingDays(DateTimeUtility.getDaysDifferenceFromMS(details.getJoiningDateMillis(),
                    details.getLastWorkingDayMillis()));

        }

        List<Object[]> result = this.doctorPerformanceAnalyticsRepository.getDoctorPerformances(request.getDoctorId());
        DoctorPerformanceSummary summary = this.doctorPerformanceMapper.getPerformanceSummaryFromObjects(result);
        response.setTotalOrdersHandled(summary.getTotalAssigned());
        response.setTotalOrdersApproved(summary.getTotalApproved());
        response.setTotalOrdersRejected(summary.getTotalRejected());
        response.setTotalOrdersCancelled(summary.getTotalCancelled());

        // Total login time is cut to whole days and whole hours by integer division. Each average
        // is set only when its divisor and the assigned count are positive, which avoids division
        // by zero. For example, 50 orders over 1 whole day and 25 whole hours give 50.0 per day
        // and 2.0 per hour. A login under one hour leaves both averages unset.
        long totalDays = summary.getTotalLoginMs() / DateTimeUtility.MS_IN_ONE_DAY;
        long totalHours = summary.getTotalLoginMs() / DateTimeUtility.MS_IN_ONE_HOUR;

        if (totalDays > 0 && summary.getTotalAssigned() > 0)
            response.setAvgOrdersHandledPerDay((double) summary.getTotalAssigned() / totalDays);
        if (totalHours > 0 && summary.getTotalAssigned() > 0)
            response.setAvgOrdersHandledPerHour((double) summary.getTotalAssigned() / totalHours);

        List<Object[]> auditResult = this.prescriptionCallRatingRepository
                .fetchDoctorPrescriptionAuditSummary(request.getDoctorId());
        this.doctorPerformanceMapper.updateCallRatingSummary(auditResult, response);

        return response;

    }

    /**
     * Returns one page of doctor summaries for the vendor. The count query ignores paging, and no
     * other filter applies here, so the same total fills both recordsTotal and recordsFiltered.
     */
    public DataTableResponse<List<DoctorQualityResponse>> getAllDoctorSummaryReport(DoctorQualityRequests request) {
        DataTableResponse<List<DoctorQualityResponse>> response = new DataTableResponse<>();
        List<Object[]> result = this.doctorPerformanceAnalyticsRepository.getDoctorSummaries(request.getVendorId(),
                request.getLimit(), request.getOffset());
        Long total = this.doctorPerformanceAnalyticsRepository.getDoctorSummariesCount(request.getVendorId());
        List<DoctorQualityResponse> summaries = this.doctorPerformanceMapper
                .getDoctorsPerformanceSummaryFromObjects(result);
        response.setData(summaries);
        response.setRecordsTotal(total);
        response.setRecordsFiltered(total);
        return response;

    }

    /**
     * A blank creation date defaults to today in "dd-MMM-yyyy". The search window starts at that
     * day's midnight and ends exactly one day later, and the computed bounds are stored on the
     * filter before querying.
     */
    public DataTableResponse<List<SFTPHistoryDetails>> getSftpHistory(SFTPHistoryRequest filter) {
        if (StringUtils.isBlank(filter.getCreationDate())) {
            filter.setCreationDate(DateTimeUtility.formattedStringFromDate(new Date(), "dd-MMM-yyyy"));
        }
        filter.setCreationDateStart(DateTimeUtility.getMidnight(filter.getCreationDate(), "dd-MMM-yyyy"));
        filter.setCreationDateEnd(filter.getCreationDateStart().plus(Period.ofDays(1)));
        return this.reportSqlRepository.fetchSftpHistory(filter);
    }

    /**
     * Defaults {@code auditDateAfter}/{@code auditDateBefore} (today when both are
     * missing, otherwise from the other bound), rejects an inverted range and
     * clamps the range to {@code maxDaysAllowed} days.
     */
    public void normaliseTranscriptionAuditDateRange(final TranscriptionAuditReportRequest request,
            final int maxDaysAllowed) throws UserInputException {
        // When both bounds are blank, the range runs from today's midnight to now and the method
        // returns without further checks. When only one bound is given, the other is set
        // maxDaysAllowed days away. For example, a start at 10:00 with a maximum of 7 gets an end
        // at 10:00 seven days later.
        final String format = "dd-MMM-yyyy, HH:mm";
        if (StringUtils.isBlank(request.getAuditDateAfter()) && StringUtils.isBlank(request.getAuditDateBefore())) {
            final Date now = new Date();
            request.setAuditDateAfter(DateTimeUtility.formattedStringFromDate(DateTimeUtility.getMidnight(now), format));
            request.setAuditDateBefore(DateTimeUtility.formattedStringFromDate(now, format));
            return;
        }
        if (StringUtils.isBlank(request.getAuditDateBefore())) {
            final Date after = parseAuditDate(request.getAuditDateAfter(), format);
            request.setAuditDateBefore(
                    DateTimeUtility.formattedStringFromDate(DateTimeUtility.addDaysToDate(after, maxDaysAllowed), format));
        }
        if (StringUtils.isBlank(request.getAuditDateAfter())) {
            final Date before = parseAuditDate(request.getAuditDateBefore(), format);
            request.setAuditDateAfter(DateTimeUtility
                    .formattedStringFromDate(DateTimeUtility.addDaysToDate(before, -1 * maxDaysAllowed), format));
        }
        // Both bounds are re-parsed after defaulting so that supplied and filled values pass the
        // same checks; unparseable text fails through parseAuditDate.
        final Date after = parseAuditDate(request.getAuditDateAfter(), format);
        final Date before = parseAuditDate(request.getAuditDateBefore(), format);
        // Equal bounds are accepted; only a start strictly after the end is rejected.
        if (after.after(before)) {
            throw new UserInputException("To date can not be earlier than From date");
        }
        // A range wider than allowed keeps its end and moves the start to maxDaysAllowed days
        // before it. For example, a 30-day span with a maximum of 7 becomes the last 7 days ending
        // at the given end.
        if (DateTimeUtility.getDaysDifferenceFromMS(after.getTime(), before.getTime()) > maxDaysAllowed) {
            request.setAuditDateAfter(DateTimeUtility
                    .formattedStringFromDate(DateTimeUtility.addDaysToDate(before, -1 * maxDaysAllowed), format));
        }
    }

    /**
     * Turns a null parse result into a UserInputException that names the rejected text and the
     * expected format, so callers never receive a null Date.
     */
    private Date parseAuditDate(final String value, final String format) throws UserInputException {
        final Date date = DateTimeUtility.dateFromDateString(value, format);
        if (date == null) {
            throw new UserInputException("Invalid date '" + value + "', expected " + format);
        }
        return date;
    }

}
