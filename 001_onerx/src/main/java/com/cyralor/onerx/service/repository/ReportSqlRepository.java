/*
 * Builds each report read from a fixed base statement that ends inside its WHERE clause, appends
 * optional "and ..." conditions, fills a named-parameter map, and hands both to the inherited rows
 * helper or to count. Each method then maps the positional Object[] columns into report models.
 * The three doctor performance reads share one window built by windowParams and return maps keyed
 * by doctor id in query order. The zero-call and SFTP reads run a count over the same from/where
 * text before fetching one limit/offset page. appendVendor is the only place where vendor scoping
 * is added.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.prescription.PrescriptionAuditHistory;
import com.cyralor.onerx.model.report.DoctorPerformance;
import com.cyralor.onerx.model.report.DoctorPerformanceReportRequest;
import com.cyralor.onerx.model.report.PrescriptionCallAuditRatingReportRequest;
import com.cyralor.onerx.model.report.PrescriptionStatusReportEntity;
import com.cyralor.onerx.model.report.PrescriptionStatusReportRequest;
import com.cyralor.onerx.model.report.SFTPHistoryDetails;
import com.cyralor.onerx.model.report.SFTPHistoryRequest;
import com.cyralor.onerx.model.report.ZeroCallOrderRequest;
import com.cyralor.onerx.model.report.ZeroCallOrderSearch;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.service.entity.order.PrescriptionCallRatingEntity;
import com.cyralor.onerx.service.pojo.prescription.PrescriptionCallRatingDetails;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Native reads of the reports: prescription status counts, the doctor performance sources, the
 * order call audit export, zero-call orders and the SFTP transfer history.
 *
 * <p>Report windows given as "dd-MMM-yyyy, HH:mm" include both bounds, and a blank bound is open.
 * A blank vendor id or "ROOT" (the platform admin) reads every vendor. Values are always bound as
 * named parameters; only fixed SQL fragments are appended.
 */
@Repository(ReportSqlRepository.BEAN_NAME)
public class ReportSqlRepository extends BaseSqlRepository {

    /**
     * Static so that the static parametersOf can log unreadable rating parameters as well as the
     * instance methods.
     */
    private static final Logger log = LogManager.getLogger(ReportSqlRepository.class);

    public static final String BEAN_NAME = "reportSqlRepository";

    /**
     * Matched exactly and case-sensitively in appendVendor: "ROOT" lifts the vendor filter, while
     * "root" or " ROOT" is treated as an ordinary vendor id and filters to it.
     */
    private static final String ROOT_VENDOR = "ROOT";

    /**
     * Ends inside its WHERE clause with a trailing space, as every base fragment here does, so
     * "and ..." filters and the group by and order by text can be appended directly; both time
     * bounds are inclusive.
     */
    private static final String STATUS_COUNT_SQL =
            "select pmd.status, count(*) from prescription_master_details pmd "
          + "where pmd.create_time_millis >= :fromMillis and pmd.create_time_millis <= :toMillis ";

    /**
     * The inner join lets the vendor filter use pmd.vendor_id and leaves out history rows without
     * a prescription. The left join keeps rows whose doctor row is missing, for which concat_ws
     * gives an empty string. The column order matches the row[0] to row[5] reads in
     * getDoctorPrescriptionAuditByDoctor.
     */
    private static final String ASSIGNMENT_HISTORY_SQL =
            "select pmah.id, pmah.doctor_id, concat_ws(' ', d.first_name, d.last_name), "
          + "pmah.assignment_time_millis, pmah.update_time_millis, pmah.assigned "
          + "from prescription_master_audit_history pmah "
          + "inner join prescription_master_details pmd on pmd.id = pmah.prescription_id "
          + "left join doctors d on d.id = pmah.doctor_id "
          + "where pmah.doctor_id is not null "
          + "and pmah.assignment_time_millis >= :fromMillis and pmah.assignment_time_millis <= :toMillis ";

    /** DATETIME call times are read as "yyyy-MM-dd HH:mm:ss" text, as CallAudit carries them. */
    private static final String CALL_HISTORY_SQL =
            "select ca.id, ca.vendor_id, ca.prescription_id, ca.pharmacy_order_id, ca.doctor_id, ca.call_uuid, "
          + "ca.caller_id, ca.calling_partner, ca.status, ca.failure_reason, ca.init_time_millis, "
          + "ca.update_time_millis, date_format(ca.call_start_time, '%Y-%m-%d %H:%i:%s'), "
          + "date_format(ca.call_end_time, '%Y-%m-%d %H:%i:%s'), ca.duration, ca.disconnected_by "
          + "from call_audit ca "
          + "where ca.doctor_id is not null "
          + "and ca.init_time_millis >= :fromMillis and ca.init_time_millis <= :toMillis ";

    /** Prescriptions assigned to each doctor in the window, each counted once. */
    private static final String ASSIGNED_COUNT_SQL =
            "select pmah.doctor_id, count(distinct pmah.prescription_id) "
          + "from prescription_master_audit_history pmah "
          + "inner join prescription_master_details pmd on pmd.id = pmah.prescription_id "
          + "where pmah.doctor_id is not null "
          + "and pmah.assignment_time_millis >= :fromMillis and pmah.assignment_time_millis <= :toMillis ";

    /** Approved by approval time, rejected by last update time, both within the window. */
    private static final String DECISION_COUNT_SQL =
            "select pmd.doctor_id, "
          + "sum(case when pmd.status = 'Approved' and pmd.approval_time_millis >= :fromMillis "
          + "and pmd.approval_time_millis <= :toMillis then 1 else 0 end), "
          + "sum(case when pmd.status = 'Rejected' and pmd.update_time_millis >= :fromMillis "
          + "and pmd.update_time_millis <= :toMillis then 1 else 0 end) "
          + "from prescription_master_details pmd "
          + "where pmd.doctor_id is not null and pmd.status in ('Approved', 'Rejected') "
          + "and ((pmd.approval_time_millis >= :fromMillis and pmd.approval_time_millis <= :toMillis) "
          + "or (pmd.update_time_millis >= :fromMillis and pmd.update_time_millis <= :toMillis)) ";

    /**
     * Every rating of the prescriptions created in the window, with the compliance of the
     * prescription's latest transcription.
     */
    private static final String CALL_RATING_SQL =
            "select pmd.vendor_id, pcr.prescription_id, pmd.vendor_prx_ref_id, pmd.status, pmd.create_time_millis, "
          + "pmd.doctor_id, concat_ws(' ', d.first_name, d.last_name), "
          + "(select group_concat(pm.medicine_name) from prescription_medicine_details pm "
          + "where pm.prescription_id = pmd.id), "
          + "pcr.order_applicable, pcr.invalid_for_audit, pcr.order_invalid_type, pcr.call_quality, "
          + "pcr.decision_and_action, pcr.facial_snapshot_audit, pcr.match_percentage, pcr.evidence_reason, "
          + "pcr.parameters, pcr.total_points, pcr.remarks, pcr.improvement, "
          + "pt.compliance_total_applicable, pt.compliance_total_done, pt.compliance_score_pct, "
          + "pcr.audited_by, u.name, pcr.create_time_millis as rating_time_millis "
          + "from prescription_call_rating pcr "
          + "inner join prescription_master_details pmd on pmd.id = pcr.prescription_id "
          + "left join doctors d on d.id = pmd.doctor_id "
          + "left join users u on u.id = pcr.audited_by "
          + "left join prescription_transcription pt on pt.id = "
          + "(select max(pt2.id) from prescription_transcription pt2 where pt2.prescription_id = pmd.id) "
          + "where pmd.create_time_millis >= :fromMillis and pmd.create_time_millis <= :toMillis ";

    /** Orders of the day whose prescription had no connected call (no call with a duration). */
    private static final String ZERO_CALL_FROM =
            "from orders o "
          + "inner join prescription_master_details pmd on pmd.vendor_prx_ref_id = o.pharmacy_order_id "
          + "and pmd.vendor_id = o.vendor_id "
          + "where o.order_time_millis >= :fromMillis and o.order_time_millis < :toMillis "
          + "and not exists (select 1 from call_audit ca where ca.prescription_id = pmd.id and ca.duration > 0) ";

    /**
     * Placed ahead of ZERO_CALL_FROM for the page query only. The summed duration uses coalesce,
     * so an order whose prescription has no call rows reports 0 rather than null. Positions 0 to 5
     * are read in fetchZeroCallOrders.
     */
    private static final String ZERO_CALL_COLUMNS =
            "select o.vendor_id, o.pharmacy_order_id, pmd.id, pmd.status, o.order_time_millis, "
          + "(select coalesce(sum(ca.duration), 0) from call_audit ca where ca.prescription_id = pmd.id) ";

    /** The SFTP transfer log; the table is written by the SFTP transfer job. */
    private static final String SFTP_FROM =
            "from sftp_history s "
          + "where s.created_time_millis >= :fromMillis and s.created_time_millis < :toMillis ";

    /**
     * Prefixed to SFTP_FROM for the page query, while the count reuses SFTP_FROM alone; positions
     * 0 to 5 map to SFTPHistoryDetails in fetchSftpHistory.
     */
    private static final String SFTP_COLUMNS =
            "select s.id, s.vendor_id, s.file_name, s.status, s.message, s.created_time_millis ";

    /**
     * Prescriptions created in the request's window (epoch millis, both included) counted by
     * status, narrowed to the creator and assigned doctor when the request names them.
     */
    public PrescriptionStatusReportEntity prescriptionDailyStatusCountReport(
            final PrescriptionStatusReportRequest request, final String vendorId) {
        // The bounds are taken from the request as epoch millis with no default, unlike the doctor
        // and rating reads, and STATUS_COUNT_SQL treats both as inclusive.
        final Map<String, Object> params = new HashMap<>();
        params.put("fromMillis", request.getStartTimeMillis());
        params.put("toMillis", request.getEndTimeMillis());
        final StringBuilder sql = new StringBuilder(STATUS_COUNT_SQL);
        // appendVendor and the two optional filters all add and-conditions to the WHERE clause, so
        // they must all be appended before the group by that closes the statement.
        appendVendor(sql, params, "pmd.vendor_id", vendorId);
        // A null, empty or whitespace-only createdBy leaves every creator in; any other value must
        // equal create_by exactly.
        if (StringUtils.isNotBlank(request.getCreatedBy())) {
            sql.append("and pmd.create_by = :createdBy ");
            params.put("createdBy", request.getCreatedBy());
        }
        // This narrows by the prescription's current doctor_id, not by its assignment history.
        if (StringUtils.isNotBlank(request.getAssignedTo())) {
            sql.append("and pmd.doctor_id = :assignedTo ");
            params.put("assignedTo", request.getAssignedTo());
        }
        sql.append("group by pmd.status order by pmd.status");

        // A LinkedHashMap keeps the order of the SQL's order by, so callers see the statuses
        // sorted as the database sorts them.
        final Map<String, Long> statusCounts = new LinkedHashMap<>();
        long total = 0L;
        // For example, rows (null, 2), ("Approved", 5) and ("Rejected", 1) give a total of 8 and
        // statusCounts {Approved=5, Rejected=1}.
        for (Object[] row : rows(sql.toString(), params)) {
            final long count = longOf(row[1]);
            total += count;
            // A prescription without a status counts in the total only.
            if (null != row[0]) {
                statusCounts.put(textOf(row[0]), count);
            }
        }
        return PrescriptionStatusReportEntity.builder().statusCounts(statusCounts).totalCount(total).build();
    }

    /** The assignment history entries of the window, keyed by doctor id, oldest first. */
    public Map<String, List<PrescriptionAuditHistory>> getDoctorPrescriptionAuditByDoctor(
            final DoctorPerformanceReportRequest request) {
        // windowParams turns a missing dateAfter into 0 and a missing dateBefore into
        // Long.MAX_VALUE, so a request with neither covers every assignment.
        final Map<String, Object> params = windowParams(request);
        final StringBuilder sql = new StringBuilder(ASSIGNMENT_HISTORY_SQL);
        appendVendor(sql, params, "pmd.vendor_id", request.getVendorId());
        // Sorting by doctor first keeps each doctor's rows together. Assignment time, then id,
        // gives a fixed oldest-first order within each list, even for entries with equal times.
        sql.append("order by pmah.doctor_id, pmah.assignment_time_millis, pmah.id");

        // Keys follow the doctor id order of the query; the SQL excludes null doctor ids, so no
        // null key is ever added.
        final Map<String, List<PrescriptionAuditHistory>> byDoctor = new LinkedHashMap<>();
        for (Object[] row : rows(sql.toString(), params)) {
            final PrescriptionAuditHistory history = new PrescriptionAuditHistory();
            history.setId(longOf(row[0]));
            history.setDoctorId(textOf(row[1]));
            // trimToNull turns the empty string that concat_ws returns for a missing doctor row
            // into null.
            history.setDoctorName(StringUtils.trimToNull(textOf(row[2])));
            history.setAssignmentTimeMillis(longOf(row[3]));
            history.setUpdatedTimeMillis(longOf(row[4]));
            history.setAssigned(boolOf(row[5]));
            // computeIfAbsent creates a doctor's list the first time that doctor appears and
            // appends later rows to it, so the query order is kept.
            byDoctor.computeIfAbsent(history.getDoctorId(), k -> new ArrayList<>()).add(history);
        }
        return byDoctor;
    }

    /** The calls placed in the window, keyed by doctor id, oldest first. */
    public Map<String, List<CallAudit>> getDoctorCallAuditHistoryByDoctor(final DoctorPerformanceReportRequest request) {
        final Map<String, Object> params = windowParams(request);
        // CALL_HISTORY_SQL filters on init_time_millis, so a call belongs to the window in which
        // it was started, whatever its start or end DATETIME; calls without a doctor are excluded.
        final StringBuilder sql = new StringBuilder(CALL_HISTORY_SQL);
        // Calls are scoped by their own vendor_id column rather than through a prescription join,
        // so a call whose prescription row is missing is still included.
        appendVendor(sql, params, "ca.vendor_id", request.getVendorId());
        sql.append("order by ca.doctor_id, ca.init_time_millis");

        final Map<String, List<CallAudit>> byDoctor = new LinkedHashMap<>();
        for (Object[] row : rows(sql.toString(), params)) {
            final CallAudit call = CallAudit.builder()
                    .id(textOf(row[0]))
                    .vendorId(textOf(row[1]))
                    .prescriptionId(textOf(row[2]))
                    .pharmacyOrderId(textOf(row[3]))
                    .doctorId(textOf(row[4]))
                    .callUuid(textOf(row[5]))
                    .callerId(textOf(row[6]))
                    .callingPartner(textOf(row[7]))
                    .status(textOf(row[8]))
                    .failureReason(textOf(row[9]))
                    .initTimeMillis(longOf(row[10]))
                    .updateTimeMillis(longOf(row[11]))
                    .callStartTime(textOf(row[12]))
                    .callEndTime(textOf(row[13]))
                    .duration(intOf(row[14]))
                    .disconnectedBy(textOf(row[15]))
                    .build();
            // Rows arrive grouped by doctor id, so each list fills in init-time order, and the SQL
            // guarantees the key is never null.
            byDoctor.computeIfAbsent(call.getDoctorId(), k -> new ArrayList<>()).add(call);
        }
        return byDoctor;
    }

    /**
     * Order counts per doctor over the window, keyed by doctor id: assigned (from the assignment
     * history), approved and rejected. A count the doctor has none of is 0.
     */
    public Map<String, DoctorPerformance> getPrescriptionCountReportByDoctor(
            final DoctorPerformanceReportRequest request) {
        // Filled by the assigned-count query first and the decision query second, with one entry
        // per doctor id in the order each doctor is first seen.
        final Map<String, DoctorPerformance> byDoctor = new LinkedHashMap<>();

        // Each query gets its own parameter map and SQL builder, so the vendor clause and its
        // parameter are appended once to each statement.
        final Map<String, Object> assignedParams = windowParams(request);
        // ASSIGNED_COUNT_SQL counts distinct prescription ids per doctor, so a prescription
        // assigned to the same doctor three times within the window adds 1, not 3.
        final StringBuilder assignedSql = new StringBuilder(ASSIGNED_COUNT_SQL);
        appendVendor(assignedSql, assignedParams, "pmd.vendor_id", request.getVendorId());
        assignedSql.append("group by pmah.doctor_id");
        for (Object[] row : rows(assignedSql.toString(), assignedParams)) {
            performanceOf(byDoctor, textOf(row[0])).setAssignedOrders(longOf(row[1]));
        }

        final Map<String, Object> decisionParams = windowParams(request);
        // DECISION_COUNT_SQL first keeps Approved or Rejected prescriptions whose approval or
        // update time falls in the window, and then each sum checks its own timestamp. For
        // example, an Approved prescription approved before the window but updated inside it
        // passes the filter yet adds 0 to both sums, so its doctor still gets an entry showing 0
        // approved and 0 rejected.
        final StringBuilder decisionSql = new StringBuilder(DECISION_COUNT_SQL);
        appendVendor(decisionSql, decisionParams, "pmd.vendor_id", request.getVendorId());
        decisionSql.append("group by pmd.doctor_id");
        // A doctor found only here keeps the assigned count of 0 set by performanceOf, and one
        // found only in the first query keeps approved and rejected at 0.
        for (Object[] row : rows(decisionSql.toString(), decisionParams)) {
            final DoctorPerformance performance = performanceOf(byDoctor, textOf(row[0]));
            // The null checks turn an absent sum into 0, so each count is always set to a number.
            performance.setApprovedOrders(null == row[1] ? 0L : longOf(row[1]));
            performance.setRejectedOrders(null == row[2] ? 0L : longOf(row[2]));
        }
        return byDoctor;
    }

    /**
     * The call ratings of the prescriptions created in the request's window, oldest prescription
     * first.
     */
    public List<PrescriptionCallRatingDetails> fetchCallAuditWithDynamicFilters(
            final PrescriptionCallAuditRatingReportRequest request) {
        // A missing creationDateAfter or creationDateBefore opens that side of the window through
        // the 0 and Long.MAX_VALUE defaults. Both bounds apply inclusively to the prescription's
        // create time, not to the rating's.
        final Map<String, Object> params = new HashMap<>();
        params.put("fromMillis", millisOrDefault(request.getCreationDateAfter(), 0L));
        params.put("toMillis", millisOrDefault(request.getCreationDateBefore(), Long.MAX_VALUE));
        // CALL_RATING_SQL yields one row per rating, so a prescription rated twice appears twice.
        // Medicines come back as one group_concat string. Compliance comes from the transcription
        // with the highest id, or is null when the prescription has none.
        final StringBuilder sql = new StringBuilder(CALL_RATING_SQL);
        appendVendor(sql, params, "pmd.vendor_id", request.getVendorId());
        // pcr.id breaks ties between ratings of prescriptions created in the same millisecond,
        // including several ratings of one prescription.
        sql.append("order by pmd.create_time_millis, pcr.id");

        // One converter serves every row of the export; parametersOf wraps each call so that a bad
        // JSON value affects only its own row.
        final PrescriptionCallRatingEntity.ParametersConverter converter =
                new PrescriptionCallRatingEntity.ParametersConverter();
        final List<PrescriptionCallRatingDetails> details = new ArrayList<>();
        for (Object[] row : rows(sql.toString(), params)) {
            // Columns are read by position, so any change to the select list of CALL_RATING_SQL
            // must shift these indexes with it. row[1] is also passed to parametersOf, but only to
            // name the prescription in its warning.
            details.add(PrescriptionCallRatingDetails.builder()
                    .vendorId(textOf(row[0]))
                    .prescriptionId(textOf(row[1]))
                    .orderId(textOf(row[2]))
                    .orderStatus(textOf(row[3]))
                    .prescriptionCreateTimeMillis(longOf(row[4]))
                    .doctorId(textOf(row[5]))
                    .doctorName(StringUtils.trimToNull(textOf(row[6])))
                    .medicines(textOf(row[7]))
                    .orderApplicable(boolOf(row[8]))
                    .invalidForAudit(boolOf(row[9]))
                    .orderInvalidType(textOf(row[10]))
                    .callQuality(textOf(row[11]))
                    .decisionAndAction(textOf(row[12]))
                    .facialSnapshotAudit(textOf(row[13]))
                    .matchPercentage(decimalOf(row[14]))
                    .evidenceReason(textOf(row[15]))
                    .parameters(parametersOf(converter, textOf(row[1]), textOf(row[16])))
                    .totalPoints(decimalOf(row[17]))
                    .remarks(textOf(row[18]))
                    .improvement(textOf(row[19]))
                    .complianceTotalApplicable(intOf(row[20]))
                    .complianceTotalDone(intOf(row[21]))
                    .complianceScorePct(decimalOf(row[22]))
                    .auditedById(textOf(row[23]))
                    .auditedBy(textOf(row[24]))
                    .createTimeMillis(longOf(row[25]))
                    .build());
        }
        return details;
    }

    /**
     * One page (request limit and offset) of the orders placed on the request's ordered date
     * ("dd-MMM-yyyy", midnight to midnight in the server zone) that got no connected call, oldest
     * first, with the count of all of them.
     */
    public DataTableResponse<List<ZeroCallOrderSearch>> fetchZeroCallOrders(final ZeroCallOrderRequest request) {
        final Instant dayStart = DateTimeUtility.getMidnight(request.getOrderedDate(), DateTimeUtility.MYRX_DATE_FORMAT);
        final Map<String, Object> params = new HashMap<>();
        params.put("fromMillis", dayStart.toEpochMilli());
        // The window is half-open: toMillis is dayStart plus exactly 86,400,000 ms, and
        // ZERO_CALL_FROM compares it with <, so an order placed at the next midnight belongs to
        // the next day.
        params.put("toMillis", dayStart.plus(1, ChronoUnit.DAYS).toEpochMilli());
        // The count and the page are both built from this same from/where text and parameters, so
        // recordsTotal counts exactly the rows the pages are cut from.
        final StringBuilder from = new StringBuilder(ZERO_CALL_FROM);
        appendVendor(from, params, "o.vendor_id", request.getVendorId());

        final DataTableResponse<List<ZeroCallOrderSearch>> response = new DataTableResponse<>();
        // count gives 0 for an empty result or a null value, so recordsTotal is always set.
        response.setRecordsTotal(count("select count(*) " + from, params));

        // The copy keeps limit and offset out of the map already used for the count, whose SQL
        // names neither.
        final Map<String, Object> pageParams = new HashMap<>(params);
        pageParams.put("limit", request.getLimit());
        pageParams.put("offset", request.getOffset());
        final List<ZeroCallOrderSearch> data = new ArrayList<>();
        // Ordering by order time, then order id, gives a total order, so consecutive limit/offset
        // pages neither repeat nor skip orders with equal times, as long as the data does not
        // change between requests.
        for (Object[] row : rows(ZERO_CALL_COLUMNS + from
                + "order by o.order_time_millis, o.id limit :limit offset :offset", pageParams)) {
            data.add(ZeroCallOrderSearch.builder()
                    .vendorId(textOf(row[0]))
                    .orderId(textOf(row[1]))
                    .prescriptionId(textOf(row[2]))
                    .status(textOf(row[3]))
                    .orderTimeMillis(longOf(row[4]))
                    .callDuration(longOf(row[5]))
                    .build());
        }
        response.setData(data);
        return response;
    }

    /**
     * One page (filter limit and offset) of the SFTP transfers recorded in the filter's window
     * [creationDateStart, creationDateEnd), newest first. A failed read is logged and answered
     * with an empty page carrying an error.
     */
    public DataTableResponse<List<SFTPHistoryDetails>> fetchSftpHistory(final SFTPHistoryRequest filter) {
        // The data list is attached before the try, so the response carries a non-null list even
        // when the read fails.
        final DataTableResponse<List<SFTPHistoryDetails>> response = new DataTableResponse<>();
        final List<SFTPHistoryDetails> data = new ArrayList<>();
        response.setData(data);
        final Map<String, Object> params = new HashMap<>();
        // Unlike the text windows of the other reports, these bounds arrive as Instants and are
        // used without defaults.
        params.put("fromMillis", filter.getCreationDateStart().toEpochMilli());
        params.put("toMillis", filter.getCreationDateEnd().toEpochMilli());
        final StringBuilder from = new StringBuilder(SFTP_FROM);
        appendVendor(from, params, "s.vendor_id", filter.getVendorId());
        // Only the two reads are guarded: any exception from the count or the page query, not only
        // a data-access failure, is logged and turned into the error message.
        try {
            response.setRecordsTotal(count("select count(*) " + from, params));
            final Map<String, Object> pageParams = new HashMap<>(params);
            pageParams.put("limit", filter.getLimit());
            pageParams.put("offset", filter.getOffset());
            // Newest first, with s.id ascending as the tie-break, so pages stay stable among
            // transfers logged in the same millisecond.
            for (Object[] row : rows(SFTP_COLUMNS + from
                    + "order by s.created_time_millis desc, s.id limit :limit offset :offset", pageParams)) {
                data.add(SFTPHistoryDetails.builder()
                        .id(textOf(row[0]))
                        .vendorId(textOf(row[1]))
                        .fileName(textOf(row[2]))
                        .status(textOf(row[3]))
                        .message(textOf(row[4]))
                        .createdTimeMillis(longOf(row[5]))
                        .build());
            }
        } catch (final Exception e) {
            log.error("fetchSftpHistory: failed to read the SFTP history", e);
            // The message is fixed; the exception's details go only to the log.
            response.setError("Failed to load SFTP history");
        }
        return response;
    }

    /** Adds "and column = :vendorId" unless the vendor id is blank or ROOT. */
    private static void appendVendor(final StringBuilder sql, final Map<String, Object> params, final String column,
            final String vendorId) {
        // The column is always one of the fixed names passed in by this class, and the vendor id
        // goes in only as the :vendorId parameter. Because the added text starts with "and", the
        // SQL must already end inside a WHERE clause with a trailing space. For example, "V1"
        // appends "and pmd.vendor_id = :vendorId " and binds vendorId to V1, while null, "" or
        // "ROOT" append nothing.
        if (StringUtils.isNotBlank(vendorId) && !ROOT_VENDOR.equals(vendorId)) {
            sql.append("and ").append(column).append(" = :vendorId ");
            params.put("vendorId", vendorId);
        }
    }

    /**
     * Shared by the three doctor performance reads so they use the same window. It returns a fresh
     * map on each call because appendVendor may add vendorId to it.
     */
    private static Map<String, Object> windowParams(final DoctorPerformanceReportRequest request) {
        final Map<String, Object> params = new HashMap<>();
        params.put("fromMillis", millisOrDefault(request.getDateAfter(), 0L));
        params.put("toMillis", millisOrDefault(request.getDateBefore(), Long.MAX_VALUE));
        return params;
    }

    /**
     * Creates an entry with every count at 0, so a doctor present in only one of the two count
     * queries still reports numbers, not nulls, for the counts from the other.
     */
    private static DoctorPerformance performanceOf(final Map<String, DoctorPerformance> byDoctor,
            final String doctorId) {
        return byDoctor.computeIfAbsent(doctorId, id -> {
            final DoctorPerformance performance = new DoctorPerformance();
            performance.setDoctorId(id);
            performance.setAssignedOrders(0L);
            performance.setApprovedOrders(0L);
            performance.setRejectedOrders(0L);
            return performance;
        });
    }

    /**
     * Reads the first column of the first row of a single-value query such as "select count(*)
     * ..."; an empty result or a null value gives 0.
     */
    private long count(final String sql, final Map<String, Object> params) {
        final List<Object[]> result = rows(sql, params);
        return result.isEmpty() || null == result.get(0)[0] ? 0L : longOf(result.get(0)[0]);
    }

    /** The stored JSON object of parameter points; empty when absent or unreadable. */
    private static Map<String, BigDecimal> parametersOf(final PrescriptionCallRatingEntity.ParametersConverter converter,
            final String prescriptionId, final String json) {
        try {
            // A null result from the converter becomes an empty LinkedHashMap, so the built
            // details never carry null parameters.
            final Map<String, BigDecimal> parameters = converter.convertToEntityAttribute(json);
            return null == parameters ? new LinkedHashMap<>() : parameters;
        } catch (final IllegalArgumentException e) {
            // Only IllegalArgumentException is caught, so one malformed value is logged with its
            // prescription id and skipped without failing the whole export; other exceptions still
            // propagate.
            log.warn("Unreadable rating parameters of prescription {}", prescriptionId, e);
            return new LinkedHashMap<>();
        }
    }
}
