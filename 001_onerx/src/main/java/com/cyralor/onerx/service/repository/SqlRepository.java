/*
 * Runs read-only SELECT queries for searches, counts and lookups over appointments, patients,
 * prescriptions, doctors, users, notifications, orders, medicines, audits and vendors, building
 * each SQL string by hand and binding values through PreparedStatement. Most searches follow one
 * pattern: a create...Query method appends optional AND clauses with ? placeholders, and a
 * matching set...Params method binds values in the same order and returns the next free index.
 * LIMIT and OFFSET are bound after the filters, and a count query reuses both helpers so the total
 * reflects the same filters. Connections come from the inherited getConnection and are released in
 * finally blocks; count helpers that take a Connection borrow the caller's and leave it open.
 * Database failures are logged and swallowed, so callers get empty or partly filled results
 * instead of exceptions. Sort directions and vendor sort columns are picked from fixed literals
 * rather than copied from the request.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.appointment.AppointmentSearchResponseEntity;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.doctor.DoctorActivityAuditResponseEntity;
import com.cyralor.onerx.model.doctor.DoctorSearchResponseEntity;
import com.cyralor.onerx.model.doctor.SearchActivityRequest;
import com.cyralor.onerx.model.notifications.NotificationDetails;
import com.cyralor.onerx.model.notifications.SearchNotificationRequest;
import com.cyralor.onerx.model.order.PrescriptionCallRating;
import com.cyralor.onerx.model.order.SearchOrderResponseEntity;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.prescription.PrescriptionAuditHistory;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.model.prescription.PrescriptionOrderExportPrelim;
import com.cyralor.onerx.model.prescription.PrescriptionSearchResponseEntity;
import com.cyralor.onerx.model.prescription.SkuOrderHistory;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.cyralor.onerx.model.search.OrderSearchRequest;
import com.cyralor.onerx.model.search.SearchAppointmentRequest;
import com.cyralor.onerx.model.search.SearchDoctorRequest;
import com.cyralor.onerx.model.search.SearchMedicineRequest;
import com.cyralor.onerx.model.search.SearchMedicineResponse;
import com.cyralor.onerx.model.search.SearchPatientRequest;
import com.cyralor.onerx.model.search.SearchPrescriptionRequest;
import com.cyralor.onerx.model.search.SearchUserRequest;
import com.cyralor.onerx.model.user.UserDetails;
import com.cyralor.onerx.model.vendor.VendorSearchRequest;
import com.cyralor.onerx.model.vendor.VendorSearchResponseEntity;
import com.cyralor.onerx.service.pojo.prescription.ScheduledPrescriptionDetail;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * Registered under the fixed BEAN_NAME so other beans can look it up by that name; getConnection
 * and the close overloads used by every query come from BaseSqlRepository.
 */
@Repository(value = SqlRepository.BEAN_NAME)
public class SqlRepository extends BaseSqlRepository {
    private static final Logger log = LogManager.getLogger(SqlRepository.class);
    /**
     * Used through setQueryTimeout only by fetchOrdersForExportByFilters, whose query fans out
     * over several one-to-many joins and has no LIMIT; no other query here sets a statement
     * timeout.
     */
    private static final int EXPORT_QUERY_TIMEOUT_SECONDS = 45;

    public static final String BEAN_NAME = "sqlRepository";
    /**
     * SQL LIKE wildcard placed around or after search text; for example a first name "Ann" is
     * bound as "%ann%" so it matches anywhere in the lowercased column.
     */
    public static final String per = "%";
    public static final String SPACE = " ";

    /**
     * Vendor id of the shared pool, "onerx" when the property is absent; a prescription search for
     * this id widens to every vendor whose has_dedicated_doctor_pool is false.
     */
    @Value(value = "${onerx.lequid.pool.vendor.id:onerx}")
    private String masterPoolId;

    /**
     * Passed to OneRxUtil.getOnerxVcUrlFromRxId to rebuild the video consultation link returned by
     * searchPrescription; the placeholder gives no default value.
     */
    @Value(value = "${onerx.basepath}")
    private String onerxBasePath;

    // capability name -> vendors table column
    private static final Map<String, String> VENDOR_CAPABILITY_COLUMNS;
    // request sort key -> vendors table column
    private static final Map<String, String> VENDOR_SORT_COLUMNS;
    /**
     * Fallback used by getVendorSortClause when sortBy is null or is not a key of
     * VENDOR_SORT_COLUMNS.
     */
    private static final String DEFAULT_VENDOR_SORT_COLUMN = "v.name";
    /**
     * Request values for capability, chemist and webhook filters are compared as exact strings
     * against these two; "1" means required and "0" means absent.
     */
    private static final String VENDOR_FLAG_YES = "1";
    private static final String VENDOR_FLAG_NO = "0";

    static {
        // LinkedHashMap keeps insertion order, so capability filter clauses and the capability
        // list in each vendor response always come out in this sequence; the unmodifiable wrapper
        // stops the shared static map from changing after class load.
        Map<String, String> capabilities = new LinkedHashMap<>();
        capabilities.put("FULL_FLEDGE_CONSULTATION", "full_fledge_consultation");
        capabilities.put("DEDICATED_DOCTOR_POOL", "has_dedicated_doctor_pool");
        capabilities.put("SIP_CALLING", "sip_calling_enabled");
        capabilities.put("ASYNC_DOCTOR_ASSIGNMENT", "use_async_doctor_assignment");
        capabilities.put("OWN_C2C_PARTNER", "vendors_own_c2c_partner_enabled");
        capabilities.put("ALLOW_RX_REASSIGN", "allow_rx_reassign");
        capabilities.put("ALLOW_ADD_NEW_MEDICINE", "allow_add_new_medicine");
        VENDOR_CAPABILITY_COLUMNS = Collections.unmodifiableMap(capabilities);

        // Maps sortBy keys from requests to qualified vendors columns; a lookup that misses
        // returns null and getVendorSortClause then uses DEFAULT_VENDOR_SORT_COLUMN.
        Map<String, String> sortColumns = new HashMap<>();
        sortColumns.put("id", "v.id");
        sortColumns.put("name", "v.name");
        sortColumns.put("createdDate", "v.created_time_millis");
        sortColumns.put("status", "v.is_active");
        VENDOR_SORT_COLUMNS = Collections.unmodifiableMap(sortColumns);
    }

    /**
     * Returns one page of a doctor's appointments joined with patient and family rows, plus a
     * total from getAppointmentCount; the doctor id is always placeholder 1, the optional filters
     * follow, and LIMIT then OFFSET come last.
     */
    public DataTableResponse<List<AppointmentSearchResponseEntity>> searchAppointments(final SearchAppointmentRequest appointmentRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();
        // Implicit inner joins: an appointment with no matching patients or family_details row
        // appears in neither the page nor the count.
        sb.append("SELECT  ").
                append("appointment.id, appointment.patient_id, appointment.doctor_id, appointment.vendor_id, appointment.vendor_appointment_id, appointment.group_id, appointment.appointment_time_millis, ").
                append("patient.remote_Patient_Id, patient.first_Name, patient.last_Name, patient.email, patient.phone, patient.dob_Millis, patient.gender, ").
                append("family.family_short_Name, family.ext_family_id ").
                append("FROM appointments appointment, patients patient, family_details family ").
                append("WHERE appointment.patient_id = patient.id AND appointment.group_id = family.id AND appointment.doctor_Id  = ? ");

        DataTableResponse<List<AppointmentSearchResponseEntity>> result = new DataTableResponse<>();
        List<AppointmentSearchResponseEntity> data = new ArrayList<AppointmentSearchResponseEntity>();

        result.setData(data);
        // Filter clauses must go after the fixed WHERE and before ORDER BY;
        // setAppointmentSqlQueryParams binds them in the same order starting at index 2.
        createAppointmentSearchQuery(appointmentRequest, sb);
        // Only the literals DESC or ASC reach the SQL; any other orderBy, including null, sorts
        // ascending.
        sb.append("ORDER BY appointment.appointment_time_millis ").append("DESC".equalsIgnoreCase(appointmentRequest.getOrderBy()) ? "DESC" : "ASC").append(" ");
        sb.append("LIMIT ? OFFSET ? ");
        try {
            connection = getConnection();

            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            // Index 1 belongs to the doctor_Id placeholder; with patientId and firstName set the
            // helper binds indexes 2 and 3 and returns 4, so LIMIT lands on 4 and OFFSET on 5.
            stmt.setString(parameterIndex++, appointmentRequest.getDoctorId());
            parameterIndex = setAppointmentSqlQueryParams(appointmentRequest, stmt, parameterIndex);
            stmt.setInt(parameterIndex++, appointmentRequest.getLimit());
            stmt.setInt(parameterIndex++, appointmentRequest.getOffset());

            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                AppointmentSearchResponseEntity entity = AppointmentSearchResponseEntity.builder()
                        .id(resultSet.getString("appointment.id"))
                        .patientId(resultSet.getString("appointment.patient_id"))
                        .doctorId(resultSet.getString("appointment.doctor_id"))
                        .vendorId(resultSet.getString("appointment.vendor_id"))
                        .vendorAppointmentId(resultSet.getString("vendor_appointment_id"))
                        .groupId(resultSet.getString("appointment.group_id"))
                        .appointmentTimeMillis(resultSet.getLong("appointment.appointment_time_millis"))

                        .remotePatientId(resultSet.getString("patient.remote_Patient_Id"))
                        .firstName(resultSet.getString("patient.first_Name"))
                        .lastName(resultSet.getString("patient.last_Name"))
                        .email(resultSet.getString("patient.email"))
                        .mobile(resultSet.getString("patient.phone"))
                        .dobMillis(resultSet.getLong("patient.dob_Millis"))
                        .gender(resultSet.getString("patient.gender"))

                        .shortName(resultSet.getString("family.family_short_name"))
                        .externalFamilyId(resultSet.getString("family.ext_family_id"))
                        .build();
                // Display strings are added next to the raw epoch-millisecond values, which stay
                // on the entity.
                entity.setAppointmentTimeInString(OneRxUtil.timeToString(entity.getAppointmentTimeMillis(), "dd-MMM-yyyy HH:mm"));
                entity.setDobInString(OneRxUtil.timeToString(entity.getDobMillis(), "dd-MMM-yyyy"));

                data.add(entity);
            }
            result.setData(data);
            // The count runs on the still-open connection before the finally block closes it;
            // recordsFiltered copies recordsTotal because the count already applies every filter.
            result.setRecordsTotal(getAppointmentCount(connection, appointmentRequest));
            result.setRecordsFiltered(result.getRecordsTotal());

        } catch (final Exception e) {
            // A failure in the page query or the count is only logged; data was attached to result
            // earlier, so any rows already read are still returned.
            log.error("getAdviseCount: SQLException: ", e);

        } finally {
            close(resultSet);
            close(stmt);
            close(connection);
        }
        return result;
    }

    /**
     * Builds the same FROM and WHERE as searchAppointments without ORDER BY or LIMIT, so it counts
     * every matching row; it closes only its own statement and result set and returns 0 when the
     * query fails or yields no row.
     */
    private long getAppointmentCount(final Connection connection, final SearchAppointmentRequest appointmentRequest) {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) as rownum ").append(
                "FROM appointments appointment, patients patient, family_details family ").
                append("WHERE appointment.patient_Id = patient.id AND appointment.group_Id = family.id " +
                        "AND appointment.doctor_Id  = ? ");

        // The same clause builder and binder as the page query keep placeholder count and order
        // identical between the two statements.
        createAppointmentSearchQuery(appointmentRequest, sb);
        try {
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            stmt.setString(parameterIndex++, appointmentRequest.getDoctorId());
            parameterIndex = setAppointmentSqlQueryParams(appointmentRequest, stmt, parameterIndex);

            resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                // getInt is widened to the long return type; totals above the int range would not
                // fit this read.
                return resultSet.getInt("rownum");
            }
        } catch (final Exception e) {
            log.error("get appointment count: SQLException: ", e);

        } finally {
            close(resultSet);
            close(stmt);
        }
        return 0l;

    }

    /**
     * Appends one clause per non-blank field; the field order here must match
     * setAppointmentSqlQueryParams or values bind to the wrong placeholders.
     */
    private void createAppointmentSearchQuery(final SearchAppointmentRequest appointmentRequest, final StringBuilder sb) {
        final boolean patientId = StringUtils.isNotBlank(appointmentRequest.getPatientId());
        final boolean vendorAppointmentId = StringUtils.isNotBlank(appointmentRequest.getVendorAppointmentId());
        final boolean groupId = StringUtils.isNotBlank(appointmentRequest.getGroupId());
        final boolean remotePatientId = StringUtils.isNotBlank(appointmentRequest.getRemotePatientId());
        final boolean firstName = StringUtils.isNotBlank(appointmentRequest.getFirstName());
        final boolean lastName = StringUtils.isNotBlank(appointmentRequest.getLastName());
        final boolean email = StringUtils.isNotBlank(appointmentRequest.getEmail());
        final boolean mobile = StringUtils.isNotBlank(appointmentRequest.getMobile());

        final boolean shortName = StringUtils.isNotBlank(appointmentRequest.getShortName());
        final boolean externalFamilyId = StringUtils.isNotBlank(appointmentRequest.getExternalFamilyId());
        if (patientId) {
            sb.append("AND appointment.patient_id = ? ");
        }
        if (vendorAppointmentId) {
            sb.append("AND appointment.vendor_appointment_id = ? ");
        }
        if (groupId) {
            sb.append("AND appointment.group_id = ? ");
        }
        if (remotePatientId) {
            sb.append("AND patient.remote_patient_id = ? ");
        }

        // Name and family short-name clauses compare a lowercased column with LIKE against the
        // lowercased %value% bound later, giving case-insensitive substring matching; email uses
        // lowercased equality and phone exact equality.
        if (firstName) {
            sb.append("AND lower(patient.first_name) like ? ");
        }
        if (lastName) {
            sb.append("AND lower(patient.last_name) like ? ");
        }
        if (email) {
            sb.append("AND lower(patient.email) = ? ");
        }
        if (mobile) {
            sb.append("AND patient.phone = ? ");
        }
        if (shortName) {
            sb.append("AND lower(family.family_short_name) like ? ");
        }
        if (externalFamilyId) {
            sb.append("AND family.ext_family_id = ? ");
        }
    }

    /**
     * Re-runs the same isNotBlank tests as createAppointmentSearchQuery so the number of values
     * bound equals the number of placeholders appended; returns the index after the last value.
     */
    private int setAppointmentSqlQueryParams(final SearchAppointmentRequest appointmentRequest, final PreparedStatement stmt,
                                             int parameterIndex) throws SQLException {
        final boolean patientId = StringUtils.isNotBlank(appointmentRequest.getPatientId());
        final boolean vendorAppointmentId = StringUtils.isNotBlank(appointmentRequest.getVendorAppointmentId());
        final boolean groupId = StringUtils.isNotBlank(appointmentRequest.getGroupId());
        final boolean remotePatientId = StringUtils.isNotBlank(appointmentRequest.getRemotePatientId());

        final boolean firstName = StringUtils.isNotBlank(appointmentRequest.getFirstName());
        final boolean lastName = StringUtils.isNotBlank(appointmentRequest.getLastName());
        final boolean email = StringUtils.isNotBlank(appointmentRequest.getEmail());
        final boolean mobile = StringUtils.isNotBlank(appointmentRequest.getMobile());
        final boolean shortName = StringUtils.isNotBlank(appointmentRequest.getShortName());
        final boolean externalFamilyId = StringUtils.isNotBlank(appointmentRequest.getExternalFamilyId());
        if (patientId) {
            stmt.setString(parameterIndex++, appointmentRequest.getPatientId());
        }
        if (vendorAppointmentId) {
            stmt.setString(parameterIndex++, appointmentRequest.getVendorAppointmentId());
        }
        if (groupId) {
            stmt.setString(parameterIndex++, appointmentRequest.getGroupId());
        }
        if (remotePatientId) {
            stmt.setString(parameterIndex++, appointmentRequest.getRemotePatientId());
        }

        if (firstName) {
            // Example: firstName "Ann" binds "%ann%", which matches lower(first_name) values such
            // as "joanne".
            stmt.setString(parameterIndex++, per + appointmentRequest.getFirstName().toLowerCase() + per);
        }
        if (lastName) {
            stmt.setString(parameterIndex++, per + appointmentRequest.getLastName().toLowerCase() + per);
        }
        if (email) {
            stmt.setString(parameterIndex++, appointmentRequest.getEmail().toLowerCase());
        }
        if (mobile) {
            stmt.setString(parameterIndex++, appointmentRequest.getMobile());
        }
        if (shortName) {
            stmt.setString(parameterIndex++, per + appointmentRequest.getShortName().toLowerCase() + per);
        }
        if (externalFamilyId) {
            stmt.setString(parameterIndex++, appointmentRequest.getExternalFamilyId());
        }
        return parameterIndex;
    }

    /**
     * Same page-plus-count pattern over the patients table alone.
     */
    public DataTableResponse<List<PatientDetails>> searchPatient(final SearchPatientRequest searchPatientRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();

        DataTableResponse<List<PatientDetails>> result = new DataTableResponse<>();
        List<PatientDetails> data = new ArrayList<PatientDetails>();

        result.setData(data);
        // "id is not null" is always true for stored rows and gives every optional clause a WHERE
        // to attach to with its leading AND.
        sb.append("SELECT * FROM patients patient WHERE id is not null ");
        createPatientSearchQuery(searchPatientRequest, sb);
        // Sorted by creation time with the direction limited to DESC or ASC; LIMIT and OFFSET
        // placeholders come after all filter placeholders.
        sb.append("ORDER BY create_time_millis ").append("DESC".equalsIgnoreCase(searchPatientRequest.getOrderBy()) ? "DESC" : "ASC").append(" LIMIT ? OFFSET ? ");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            // Filters start at index 1 because the base WHERE has no placeholder.
            parameterIndex = setPatientSqlQueryParams(searchPatientRequest, stmt, parameterIndex);
            stmt.setInt(parameterIndex++, searchPatientRequest.getLimit());
            stmt.setInt(parameterIndex++, searchPatientRequest.getOffset());

            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                PatientDetails entity = PatientDetails.builder()
                        .id(resultSet.getString("id"))
                        .vendorId(resultSet.getString("vendor_id"))
                        .groupId(resultSet.getString("group_id"))
                        .createTimeMillis(resultSet.getLong("create_time_millis"))
                        .firstName(resultSet.getString("first_Name"))
                        .lastName(resultSet.getString("last_Name"))
                        .email(resultSet.getString("email"))
                        .phone(resultSet.getString("phone"))
                        .dob(resultSet.getLong("dob_Millis"))
                        .gender(resultSet.getString("patient.gender"))
                        .externalPatientId(resultSet.getString("remote_patient_id"))
                        .build();
                entity.setCreateTimeMillisInText(OneRxUtil.timeToString(entity.getCreateTimeMillis(), "dd-MMM-yyyy HH:mm"));
                if (entity.getDob() != null) {
                    entity.setDob(entity.getDob());
                }
                // The birth date is formatted with day precision only, while creation time above
                // keeps hours and minutes.
                entity.setDobInText(OneRxUtil.timeToString(entity.getDob(), "dd-MMM-yyyy"));
                data.add(entity);
            }
            result.setData(data);
            // Total comes from getPatientCount on this same connection, which stays open until the
            // finally block.
            result.setRecordsTotal(getPatientCount(connection, searchPatientRequest));
            result.setRecordsFiltered(result.getRecordsTotal());

        } catch (final Exception e) {
            log.error("getAdviseCount: SQLException: ", e);

        } finally {
            close(resultSet);
            close(stmt);
            close(connection);
        }
        return result;
    }

    /**
     * Counts with the identical WHERE text and bindings as searchPatient; returns 0 when the query
     * fails or yields no row.
     */
    private Long getPatientCount(final Connection connection, final SearchPatientRequest searchPatientRequest) {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(*) as rownum ").append("FROM patients patient WHERE id is not null ");
        createPatientSearchQuery(searchPatientRequest, sb);
        try {
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setPatientSqlQueryParams(searchPatientRequest, stmt, parameterIndex);

            resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                return resultSet.getLong("rownum");
            }
        } catch (final Exception e) {
            log.error("get appointment count: SQLException: ", e);

        } finally {
            close(resultSet);
            close(stmt);
        }
        return 0L;

    }

    /**
     * Binding order is patientId, vendorId, groupId, remotePatientId, firstName, lastName, email,
     * mobile, the order createPatientSearchQuery appends clauses; vendorId is tested inline rather
     * than through a local flag but keeps its second slot in both methods.
     */
    private int setPatientSqlQueryParams(final SearchPatientRequest searchPatientRequest, final PreparedStatement stmt,
                                         int parameterIndex) throws SQLException {
        final boolean patientId = StringUtils.isNotBlank(searchPatientRequest.getPatientId());
        final boolean groupId = StringUtils.isNotBlank(searchPatientRequest.getGroupId());
        final boolean remotePatientId = StringUtils.isNotBlank(searchPatientRequest.getRemotePatientId());
        final boolean firstName = StringUtils.isNotBlank(searchPatientRequest.getFirstName());
        final boolean lastName = StringUtils.isNotBlank(searchPatientRequest.getLastName());
        final boolean email = StringUtils.isNotBlank(searchPatientRequest.getEmail());
        final boolean mobile = StringUtils.isNotBlank(searchPatientRequest.getMobile());

        if (patientId) {
            stmt.setString(parameterIndex++, searchPatientRequest.getPatientId());
        }
        if (StringUtils.isNotBlank(searchPatientRequest.getVendorId())) {
            stmt.setString(parameterIndex++, searchPatientRequest.getVendorId());
        }
        if (groupId) {
            stmt.setString(parameterIndex++, searchPatientRequest.getGroupId());
        }
        if (remotePatientId) {
            stmt.setString(parameterIndex++, searchPatientRequest.getRemotePatientId());
        }
        if (firstName) {
            stmt.setString(parameterIndex++, per + searchPatientRequest.getFirstName().toLowerCase() + per);
        }
        if (lastName) {
            stmt.setString(parameterIndex++, per + searchPatientRequest.getLastName().toLowerCase() + per);
        }
        if (email) {
            stmt.setString(parameterIndex++, searchPatientRequest.getEmail().toLowerCase());
        }
        if (mobile) {
            stmt.setString(parameterIndex++, searchPatientRequest.getMobile());
        }
        return parameterIndex;
    }

    /**
     * Unqualified column names resolve to the patients table, the only table in both the page and
     * count queries.
     */
    private void createPatientSearchQuery(final SearchPatientRequest searchPatientRequest, final StringBuilder sb) {
        final boolean patientId = StringUtils.isNotBlank(searchPatientRequest.getPatientId());
        final boolean groupId = StringUtils.isNotBlank(searchPatientRequest.getGroupId());
        final boolean remotePatientId = StringUtils.isNotBlank(searchPatientRequest.getRemotePatientId());
        final boolean firstName = StringUtils.isNotBlank(searchPatientRequest.getFirstName());
        final boolean lastName = StringUtils.isNotBlank(searchPatientRequest.getLastName());
        final boolean email = StringUtils.isNotBlank(searchPatientRequest.getEmail());
        final boolean mobile = StringUtils.isNotBlank(searchPatientRequest.getMobile());

        if (patientId) {
            sb.append("AND id = ? ");
        }
        if (StringUtils.isNotBlank(searchPatientRequest.getVendorId())) {
            sb.append("AND vendor_id = ? ");
        }
        if (groupId) {
            sb.append("AND group_id = ? ");
        }
        if (remotePatientId) {
            sb.append("AND remote_patient_id = ? ");
        }
        if (firstName) {
            sb.append("AND lower(first_name) like ? ");
        }
        if (lastName) {
            sb.append("AND lower(last_name) like ? ");
        }
        if (email) {
            sb.append("AND lower(email) = ? ");
        }
        if (mobile) {
            sb.append("AND patient.phone = ? ");
        }
    }

    /**
     * Autocomplete for patients of one vendor: the text is matched as a prefix against phone,
     * email, first name and last name, results sorted by first name and paged by limit and offset.
     */
    public List<AutoSuggest> patientAutoSuggestSearch(final DataTableSearchRequest dataTableSearchRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();

        List<AutoSuggest> data = new ArrayList<>();
        sb.append("SELECT * FROM patients WHERE vendor_id = ? and ").
                append("(phone like ? or email like ? or upper(first_name) like ? or upper(last_name) like ?) ");
        sb.append("ORDER BY first_name ASC ").append("LIMIT ? OFFSET ? ");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            stmt.setString(parameterIndex++, dataTableSearchRequest.getVendorId());
            // Only a trailing % is added, so every match is a prefix match; phone gets the text as
            // typed, while the other three values are uppercased, e.g. "ab" binds "ab%" then "AB%"
            // three times.
            stmt.setString(parameterIndex++, dataTableSearchRequest.getSearchText() + per);
            stmt.setString(parameterIndex++, dataTableSearchRequest.getSearchText().toUpperCase() + per);
            stmt.setString(parameterIndex++, dataTableSearchRequest.getSearchText().toUpperCase() + per);
            stmt.setString(parameterIndex++, dataTableSearchRequest.getSearchText().toUpperCase() + per);
            stmt.setInt(parameterIndex++, dataTableSearchRequest.getLimit());
            stmt.setInt(parameterIndex++, dataTableSearchRequest.getOffset());

            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                final String email = resultSet.getString("email");
                final String phone = resultSet.getString("phone");
                final String fname = resultSet.getString("first_Name");
                final String lname = resultSet.getString("last_Name");
                final String id = resultSet.getString("id");
                // Each suggestion pairs the comma-joined label from getDisplayName with the
                // patient id.
                data.add(new AutoSuggest(getDisplayName(email, phone, fname, lname), id));
            }

        } catch (final Exception e) {
            log.error("getAdviseCount: SQLException: ", e);

        } finally {
            close(resultSet);
            close(stmt);
            close(connection);
        }
        return data;
    }

    /**
     * Appends the non-blank parts in the order first name, last name, phone, email, writing ", "
     * before every part except the first name. Example ("e@x", "555", "First", "Last") gives
     * "First, Last, 555, e@x"; with first name and phone blank, ("e@x", null, null, "Last") gives
     * ", Last, e@x".
     */
    public String getDisplayName(final String email, final String phone, final String firstName, final String lastName) {
        final StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(firstName)) {
            sb.append(firstName);
        }
        if (StringUtils.isNotBlank(lastName)) {
            sb.append(", ").append(lastName);
        }
        if (StringUtils.isNotBlank(phone)) {
            sb.append(", ").append(phone);
        }
        if (StringUtils.isNotBlank(email)) {
            sb.append(", ").append(email);
        }
        return sb.toString();
    }

    /**
     * Prescription search joined to patients and doctors; when isExport is true it also joins
     * analytics_order_reconciled for the medicines column and skips the count query, otherwise it
     * returns one page plus a total.
     */
    public DataTableResponse<List<PrescriptionSearchResponseEntity>> searchPrescription(final SearchPrescriptionRequest searchPrescriptionRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        DataTableResponse<List<PrescriptionSearchResponseEntity>> result = new DataTableResponse<>();
        List<PrescriptionSearchResponseEntity> data = new ArrayList<>();
        result.setData(data);

        // DATE_FORMAT(FROM_UNIXTIME(millis / 1000), '%d-%b-%Y %T') turns the stored epoch
        // milliseconds into text on the database side, giving day, abbreviated month, year and
        // hh:mm:ss; the raw millisecond columns are selected as well.
        sb.append("select p.first_name, p.last_name, p.email, p.phone, p.dob_millis,p.age_year, p.age_month,")
                .append("p.gender, p.remote_patient_id, pmd.vendor_id, ")
                .append(" pmd.is_scheduled, pmd.schedule_start_time_millis, pmd.schedule_end_time_millis, ")
                .append("DATE_FORMAT(FROM_UNIXTIME(pmd.create_time_millis /1000), '%d-%b-%Y %T') as created_date, ")
                .append("DATE_FORMAT(FROM_UNIXTIME(pmd.approval_time_millis /1000), '%d-%b-%Y %T') as approved_date, ")
                .append("DATE_FORMAT(FROM_UNIXTIME(pmd.update_time_millis /1000), '%d-%b-%Y %T') as updated_date, ")
                .append("DATE_FORMAT(FROM_UNIXTIME(pmd.assignment_time_millis /1000), '%d-%b-%Y %T') as assignment_date, ")
                .append("pmd.create_by, concat(d.first_name ,' ', d.last_name) as assigned_doctor, pmd.assigned, ");

        // The medicines column here and the join below are gated by the same isExport test,
        // because the aor alias exists only when the join is present.
        if (searchPrescriptionRequest.isExport()) {
            sb.append("aor.medicines, ");
        }
        sb.append("pmd.doctor_id, pmd.group_id, pmd.id, pmd.patient_id, pmd.status, pmd.hold_or_rejection_reason, pmd.vendor_prx_ref_id, pmd.prx_type, pmd.video_consultation_url, ")
                .append("pmd.hold_after_cancellation, pmd.on_hold_count, pmd.video_consultation_url, pmd.created_in_non_working_hour, ")
                .append("pmd.create_time_millis, pmd.approval_time_millis, pmd.assignment_time_millis, pmd.update_time_millis, pmd.rx_validation_end_time_millis, pmd.validation_status " +
                        " from prescription_master_details pmd ");
        if (searchPrescriptionRequest.isExport()) {
            sb.append(" left join analytics_order_reconciled aor on  pmd.id = aor.rx_id ");
        }
        sb.append("left join patients p on pmd.patient_id  = p.id ")
                .append("left join doctors d on pmd.doctor_id  = d.id ");

        // The builder returns fragments that each begin with AND (or "and" for pharmacy), so the
        // first one is stripped before WHERE is added.
        final StringBuilder whereFilter = createPrescriptionSearchQuery(searchPrescriptionRequest);
        final String trimmedWhereFilter = whereFilter.toString().trim();
        // Example: "AND pmd.status = ? AND pmd.doctor_id = ? " trims and loses its first three
        // characters, giving " where  pmd.status = ? AND pmd.doctor_id = ?"; an empty builder
        // trims to length 0 and no WHERE is added.
        sb.append(trimmedWhereFilter.length() >= "AND".length() ? " where " + trimmedWhereFilter.substring("AND".length()) : "");
        // Only the two literal directions are written, so the request's orderBy never reaches the
        // SQL text.
        if ("DESC".equalsIgnoreCase(searchPrescriptionRequest.getOrderBy())) {
            sb.append(" ORDER BY pmd.create_time_millis DESC ");
        } else {
            sb.append(" ORDER BY pmd.create_time_millis ASC ");
        }

        sb.append(" LIMIT ? OFFSET ? ");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            // Prescription filters take indexes from 1; LIMIT and OFFSET follow the last filter
            // value.
            parameterIndex = setPrescriptionSqlQueryParams(searchPrescriptionRequest, stmt, parameterIndex);
            stmt.setInt(parameterIndex++, searchPrescriptionRequest.getLimit());
            stmt.setInt(parameterIndex++, searchPrescriptionRequest.getOffset());

            rs = stmt.executeQuery();
            // Date.getYear returns the year minus 1900 for both dates, so the offset cancels in
            // the subtraction below; the age counts calendar years only and does not look at
            // whether the birthday has passed this year.
            final Date currentDate = new Date();
            final int currentYear = currentDate.getYear();

            while (rs.next()) {
                PrescriptionSearchResponseEntity entity = PrescriptionSearchResponseEntity.builder()
                        .firstName(rs.getString("first_name"))
                        .lastName(rs.getString("last_name"))
                        .vendorId(rs.getString("vendor_id"))
                        .createdBy(rs.getString("create_by"))
                        .createdDateString(rs.getString("created_date"))
                        .doctorId(rs.getString("pmd.doctor_id"))
                        .assignedDoctor(rs.getString("assigned_doctor"))
                        .email(rs.getString("p.email"))
                        .groupId(rs.getString("pmd.group_id"))
                        .id(rs.getString("pmd.id"))
                        .ageMonth(rs.getInt("p.age_month"))
                        .ageYear(rs.getInt("p.age_year"))
                        .mobile(rs.getString("p.phone"))
                        .patientId(rs.getString("pmd.patient_id"))
                        .remotePatientId(rs.getString("p.remote_patient_id"))
                        .status(rs.getString("pmd.status"))
                        .holdOrRejectionReason(rs.getString("pmd.hold_or_rejection_reason"))
                        .gender(rs.getString("p.gender"))
                        .vendorPrescriptionRefrenceId(rs.getString("pmd.vendor_prx_ref_id"))
                        .createTimeMillis(rs.getLong("pmd.create_time_millis"))
                        .approvedTimeMillis(rs.getLong("pmd.approval_time_millis"))
                        .approvedDateString(rs.getString("approved_date"))
                        .assignmentTimeString(rs.getString("assignment_date"))
                        .assignmentTimeMillis(rs.getLong("pmd.assignment_time_millis"))
                        .updateTimeMillis(rs.getLong("pmd.update_time_millis"))
                        .updateTimeString(rs.getString("updated_date"))
                        .type(rs.getString("prx_type"))
                        .roomName(OneRxUtil.getRoomNameFromDailyUrl(rs.getString("video_consultation_url")))
                        .rxValidationEndTimeMillis(rs.getLong("pmd.rx_validation_end_time_millis"))
                        .validationStatus(rs.getString("pmd.validation_status"))
                        .scheduled(rs.getBoolean("pmd.is_scheduled"))
                        .scheduleEndTimeMillis(rs.getLong("pmd.schedule_end_time_millis"))
                        .scheduleStartTimeMillis(rs.getLong("pmd.schedule_start_time_millis"))
                        .holdAfterCancellation(rs.getBoolean("pmd.hold_after_cancellation"))
                        .holdCount(rs.getInt("pmd.on_hold_count"))
                        .createdInNonWorkingHour(rs.getBoolean("pmd.created_in_non_working_hour"))
                        .assigned(rs.getBoolean("pmd.assigned"))
                        .build();
                // The stored URL only decides whether a link exists (and feeds roomName above);
                // the link returned is rebuilt from onerxBasePath and the prescription id.
                String vcUrl = rs.getString("pmd.video_consultation_url");
                if (StringUtils.isNotBlank(vcUrl)) {
                    final String URL = OneRxUtil.getOnerxVcUrlFromRxId(onerxBasePath, entity.getId());
                    entity.setVideoConsultationUrl(URL);
                }

                // getLong returns 0 for SQL NULL, including when the left join finds no patient,
                // so the zero test is what skips rows without a birth date.
                Long dobMilis = rs.getLong("p.dob_millis");
                if (dobMilis != null && dobMilis != 0L) {
                    final Date dob = new Date(dobMilis);
                    entity.setAge(currentYear - dob.getYear());
                }
                // Reading "medicines" is gated by the same isExport flag that added the column;
                // outside export mode the label does not exist in the result set.
                if (searchPrescriptionRequest.isExport()) {
                    entity.setMedicines(rs.getString("medicines"));
                }

                data.add(entity);
            }
            result.setData(data);
            // Export responses skip the count, so recordsTotal is not set here and recordsFiltered
            // copies whatever value it holds.
            if (!searchPrescriptionRequest.isExport()) {
                result.setRecordsTotal(getPrescriptionCount(connection, searchPrescriptionRequest));
            }
            result.setRecordsFiltered(result.getRecordsTotal());
        } catch (final Exception e) {
            log.error("getSearch: SQLException: ", e);

        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return result;
    }

    /**
     * Uses the patient and doctor joins that filters may reference but not the export-only
     * analytics join; filter text and bindings come from the same two helpers as the page query.
     */
    private Long getPrescriptionCount(final Connection connection, final SearchPrescriptionRequest searchPrescriptionRequest) {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) as rownum from prescription_master_details pmd ").
                append("left join patients p on pmd.patient_id  = p.id ").
                append("left join doctors d on pmd.doctor_id  = d.id ");

        final StringBuilder whereFilter = createPrescriptionSearchQuery(searchPrescriptionRequest);
        final String trimmedWhereFilter = whereFilter.toString().trim();
        // Same strip-the-first-AND step as searchPrescription, so both statements carry identical
        // WHERE text.
        sb.append(trimmedWhereFilter.length() >= "AND".length() ? " where " + trimmedWhereFilter.substring("AND".length()) : "");

        try {
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setPrescriptionSqlQueryParams(searchPrescriptionRequest, stmt, parameterIndex);
            resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                return resultSet.getLong("rownum");
            }
        } catch (final Exception e) {
            log.error("get appointment count: SQLException: ", e);
        } finally {
            close(resultSet);
            close(stmt);
        }
        return 0L;
    }

    /**
     * Binds vendor, the vendorIds list, pharmacy, prescription id, patient fields, status, vendor
     * reference, creation day (two values), creator, doctor, creation range, approval day (two
     * values), type, then assignment, approval and update ranges, clause for clause with
     * createPrescriptionSearchQuery; placeholder-free clauses such as assigned, showUnassignedRx
     * and showScheduledRx have no binding.
     */
    private int setPrescriptionSqlQueryParams(final SearchPrescriptionRequest searchPrescriptionRequest, final PreparedStatement stmt,
                                              int parameterIndex) throws SQLException {
        final boolean patientId = StringUtils.isNotBlank(searchPrescriptionRequest.getPatientId());
        final boolean groupId = StringUtils.isNotBlank(searchPrescriptionRequest.getGroupId());
        final boolean remotePatientId = StringUtils.isNotBlank(searchPrescriptionRequest.getRemotePatientId());
        final boolean firstName = StringUtils.isNotBlank(searchPrescriptionRequest.getFirstName());
        final boolean lastName = StringUtils.isNotBlank(searchPrescriptionRequest.getLastName());
        final boolean email = StringUtils.isNotBlank(searchPrescriptionRequest.getEmail());
        final boolean mobile = StringUtils.isNotBlank(searchPrescriptionRequest.getMobile());
        final boolean status = StringUtils.isNotBlank(searchPrescriptionRequest.getStatus());
        final boolean vendorPrescriptionRefrenceId = StringUtils.isNotBlank(searchPrescriptionRequest.getVendorPrescriptionRefrenceId());
        final boolean creationdate = StringUtils.isNotBlank(searchPrescriptionRequest.getCreationDate());
        final boolean pid = StringUtils.isNotBlank(searchPrescriptionRequest.getPrescriptionId());
        final boolean pharmacyId = StringUtils.isNotBlank(searchPrescriptionRequest.getPharmacyId());
        final boolean createBy = StringUtils.isNotBlank(searchPrescriptionRequest.getCreatedBy());
        // The doctor filter is turned off when showUnassignedRx is true, because the builder then
        // emits "doctor_id is null"; both helpers compute this flag with the same expression so
        // the placeholder counts agree.
        final boolean doctorId = StringUtils.isNotBlank(searchPrescriptionRequest.getDoctorId())
                && BooleanUtils.isNotTrue(searchPrescriptionRequest.getShowUnassignedRx());

        final boolean gte = searchPrescriptionRequest.getDateRangeFilter() != null && searchPrescriptionRequest.getDateRangeFilter().getGte() != null;
        final boolean lte = searchPrescriptionRequest.getDateRangeFilter() != null && searchPrescriptionRequest.getDateRangeFilter().getLte() != null;

        final boolean approvalDate = StringUtils.isNotBlank(searchPrescriptionRequest.getApprovalDate());
        if (StringUtils.isNotBlank(searchPrescriptionRequest.getVendorId())) {
            // In the master-pool case the single placeholder is the "OR pmd.vendor_id = ?" branch;
            // both branches bind the same string because masterPoolId equals the request's vendor
            // id there.
            if (StringUtils.equals(masterPoolId, searchPrescriptionRequest.getVendorId())) {
                stmt.setString(parameterIndex++, masterPoolId);
            } else {
                stmt.setString(parameterIndex++, searchPrescriptionRequest.getVendorId());
            }
        }

        // One value per list element, matching the "?, ?, ..." list the builder emitted; both
        // loops walk the same list, so it must not change between building and binding.
        if (CollectionUtils.isNotEmpty(searchPrescriptionRequest.getVendorIds())) {
            for (final String vendorId : searchPrescriptionRequest.getVendorIds()) {
                stmt.setString(parameterIndex++, vendorId);
            }

        }
        if (pharmacyId) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getPharmacyId());
        }

        if (pid) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getPrescriptionId());
        }
        if (patientId) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getPatientId());
        }
        if (groupId) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getGroupId());
        }
        if (remotePatientId) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getRemotePatientId());
        }
        if (firstName) {
            // Name values are trimmed as well as lowercased here, unlike the patient and
            // appointment searches, e.g. " Ann " binds "%ann%".
            stmt.setString(parameterIndex++, per + searchPrescriptionRequest.getFirstName().trim().toLowerCase() + per);
        }
        if (lastName) {
            stmt.setString(parameterIndex++, per + searchPrescriptionRequest.getLastName().trim().toLowerCase() + per);
        }
        if (email) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getEmail().trim().toLowerCase());
        }
        if (mobile) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getMobile().trim());
        }
        if (status) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getStatus());
        }
        if (vendorPrescriptionRefrenceId) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getVendorPrescriptionRefrenceId().trim());
        }
        if (creationdate) {
            // The day string in dd-MMM-yyyy format becomes two bounds for BETWEEN: a start S and S
            // + MS_IN_ONE_DAY; BETWEEN includes both ends, so a row stamped exactly at the end
            // value also matches.
            final long startMillis = DateTimeUtility.milliSecsFromStartLocalDate(searchPrescriptionRequest.getCreationDate(), "dd-MMM-yyyy");
            final long endMillis = startMillis + DateTimeUtility.MS_IN_ONE_DAY;
            stmt.setLong(parameterIndex++, startMillis);
            stmt.setLong(parameterIndex++, endMillis);
        }

        if (createBy) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getCreatedBy());
        }

        if (doctorId) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getDoctorId());
        }

        // These bounds are raw epoch milliseconds taken from dateRangeFilter, unlike the day
        // strings above which are parsed.
        if (gte) {
            stmt.setLong(parameterIndex++, searchPrescriptionRequest.getDateRangeFilter().getGte());
        }
        if (lte) {
            stmt.setLong(parameterIndex++, searchPrescriptionRequest.getDateRangeFilter().getLte());
        }

        if (approvalDate) {
            final long startMillis = DateTimeUtility.milliSecsFromStartLocalDate(searchPrescriptionRequest.getApprovalDate(),
                    "dd-MMM-yyyy");
            final long endMillis = startMillis + DateTimeUtility.MS_IN_ONE_DAY;
            stmt.setLong(parameterIndex++, startMillis);
            stmt.setLong(parameterIndex++, endMillis);
        }

        // The type placeholder sits after the approval-day pair in both helpers, and before the
        // three optional range filters.
        if (StringUtils.isNotBlank(searchPrescriptionRequest.getType())) {
            stmt.setString(parameterIndex++, searchPrescriptionRequest.getType());
        }

        if (searchPrescriptionRequest.getAssignementDateRangeFilter() != null) {
            if (searchPrescriptionRequest.getAssignementDateRangeFilter().getGte() != null) {
                stmt.setLong(parameterIndex++, searchPrescriptionRequest.getAssignementDateRangeFilter().getGte());
            }
            if (searchPrescriptionRequest.getAssignementDateRangeFilter().getLte() != null) {
                stmt.setLong(parameterIndex++, searchPrescriptionRequest.getAssignementDateRangeFilter().getLte());
            }
        }

        if (searchPrescriptionRequest.getApprovedDateRangeFilter() != null) {
            if (searchPrescriptionRequest.getApprovedDateRangeFilter().getGte() != null) {
                stmt.setLong(parameterIndex++, searchPrescriptionRequest.getApprovedDateRangeFilter().getGte());
            }
            if (searchPrescriptionRequest.getApprovedDateRangeFilter().getLte() != null) {
                stmt.setLong(parameterIndex++, searchPrescriptionRequest.getApprovedDateRangeFilter().getLte());
            }
        }

        if (searchPrescriptionRequest.getUpdateDateRangeFilter() != null) {
            if (searchPrescriptionRequest.getUpdateDateRangeFilter().getGte() != null) {
                stmt.setLong(parameterIndex++, searchPrescriptionRequest.getUpdateDateRangeFilter().getGte());
            }
            if (searchPrescriptionRequest.getUpdateDateRangeFilter().getLte() != null) {
                stmt.setLong(parameterIndex++, searchPrescriptionRequest.getUpdateDateRangeFilter().getLte());
            }
        }
        return parameterIndex;
    }

    /**
     * Builds the WHERE body from AND-prefixed fragments in a fresh builder; callers strip the
     * leading AND. Clauses with a ? must appear in the order setPrescriptionSqlQueryParams binds,
     * while placeholder-free clauses can sit anywhere.
     */
    private StringBuilder createPrescriptionSearchQuery(final SearchPrescriptionRequest searchPrescriptionRequest) {
        final StringBuilder sb = new StringBuilder();
        final boolean patientId = StringUtils.isNotBlank(searchPrescriptionRequest.getPatientId());
        final boolean groupId = StringUtils.isNotBlank(searchPrescriptionRequest.getGroupId());
        final boolean remotePatientId = StringUtils.isNotBlank(searchPrescriptionRequest.getRemotePatientId());
        final boolean firstName = StringUtils.isNotBlank(searchPrescriptionRequest.getFirstName());
        final boolean lastName = StringUtils.isNotBlank(searchPrescriptionRequest.getLastName());
        final boolean email = StringUtils.isNotBlank(searchPrescriptionRequest.getEmail());
        final boolean mobile = StringUtils.isNotBlank(searchPrescriptionRequest.getMobile());
        final boolean status = StringUtils.isNotBlank(searchPrescriptionRequest.getStatus());
        final boolean vendorPrescriptionRefrenceId = StringUtils.isNotBlank(searchPrescriptionRequest.getVendorPrescriptionRefrenceId());
        final boolean creationdate = StringUtils.isNotBlank(searchPrescriptionRequest.getCreationDate());
        final boolean approvalDate = StringUtils.isNotBlank(searchPrescriptionRequest.getApprovalDate());
        final boolean pid = StringUtils.isNotBlank(searchPrescriptionRequest.getPrescriptionId());
        final boolean pharmacyId = StringUtils.isNotBlank(searchPrescriptionRequest.getPharmacyId());
        final boolean createBy = StringUtils.isNotBlank(searchPrescriptionRequest.getCreatedBy());
        final boolean doctorId = StringUtils.isNotBlank(searchPrescriptionRequest.getDoctorId())
                && BooleanUtils.isNotTrue(searchPrescriptionRequest.getShowUnassignedRx());
        final boolean gte = searchPrescriptionRequest.getDateRangeFilter() != null && searchPrescriptionRequest.getDateRangeFilter().getGte() != null;
        final boolean lte = searchPrescriptionRequest.getDateRangeFilter() != null && searchPrescriptionRequest.getDateRangeFilter().getLte() != null;

        if (StringUtils.isNotBlank(searchPrescriptionRequest.getVendorId())) {
            if (StringUtils.equals(masterPoolId, searchPrescriptionRequest.getVendorId())) {
                // Matches prescriptions of any vendor flagged without a dedicated doctor pool, or
                // of the pool vendor itself; the sub-select has no placeholder, so only one value
                // binds.
                sb.append("AND ( pmd.vendor_id in (select id from vendors vnds  where vnds.has_dedicated_doctor_pool is false) OR pmd.vendor_id = ? )");
            } else {
                sb.append("AND pmd.vendor_id = ? ");
            }
        }

        if (CollectionUtils.isNotEmpty(searchPrescriptionRequest.getVendorIds())) {
            // For three vendor ids this emits "AND pmd.vendor_id in ( ?, ?, ?)"; the first flag
            // ensures only the second and later placeholders get a leading comma.
            sb.append("AND pmd.vendor_id in ( ");
            boolean first = true;
            for (final String vendorId : searchPrescriptionRequest.getVendorIds()) {
                if (first) {
                    sb.append("?");
                    first = false;
                }else{
                    sb.append(", ?");
                }
            }
            sb.append(")");
        }
        if (pharmacyId) {
            // This fragment begins with two spaces and a lowercase "and"; when it is first,
            // trimming and dropping three characters still removes the keyword, because the
            // callers check only length and not case.
            sb.append("  and pmd.pharmacy_id = ? ");
        }
        if (pid) {
            sb.append("AND pmd.id = ? ");
        }
        if (patientId) {
            sb.append("AND p.id = ? ");
        }
        if (groupId) {
            sb.append("AND p.group_id = ? ");
        }
        if (remotePatientId) {
            sb.append("AND p.remote_patient_id = ? ");
        }
        if (firstName) {
            sb.append("AND lower(p.first_name) like ? ");
        }
        if (lastName) {
            sb.append("AND lower(p.last_name) like ? ");
        }
        if (email) {
            sb.append("AND lower(p.email) = ? ");
        }
        if (mobile) {
            sb.append("AND p.phone = ? ");
        }
        if (status) {
            sb.append("AND pmd.status = ? ");
        }
        if (vendorPrescriptionRefrenceId) {
            sb.append("AND pmd.vendor_prx_ref_id = ? ");
        }
        // BETWEEN takes the two values bound from the parsed creation day, start and start plus
        // one day.
        if (creationdate) {
            sb.append("AND pmd.create_time_millis BETWEEN ? AND ? ");
        }
        if (createBy) {
            sb.append("AND pmd.create_by = ? ");
        }

        if (doctorId) {
            sb.append("AND pmd.doctor_id = ? ");
        }

        if (gte) {
            sb.append("AND pmd.create_time_millis >= ? ");
        }
        if (lte) {
            sb.append("AND pmd.create_time_millis <= ? ");
        }

        if (approvalDate) {
            sb.append("AND pmd.approval_time_millis BETWEEN ? AND ? ");
        }

        if (StringUtils.isNotBlank(searchPrescriptionRequest.getType())) {
            sb.append("AND pmd.prx_type = ? ");
        }

        // Null assigned means no filter; true and false keep rows with or without a doctor id, and
        // neither adds a placeholder.
        if (searchPrescriptionRequest.getAssigned() != null) {
            if (searchPrescriptionRequest.getAssigned()) {
                sb.append("AND pmd.doctor_id is not null ");
            } else {
                sb.append("AND pmd.doctor_id is null ");
            }
        }

        if (searchPrescriptionRequest.getAssignementDateRangeFilter() != null) {
            if (searchPrescriptionRequest.getAssignementDateRangeFilter().getGte() != null) {
                sb.append("AND pmd.assignment_time_millis >= ? ");
            }
            if (searchPrescriptionRequest.getAssignementDateRangeFilter().getLte() != null) {
                sb.append("AND pmd.assignment_time_millis <= ? ");
            }
        }

        if (searchPrescriptionRequest.getApprovedDateRangeFilter() != null) {
            if (searchPrescriptionRequest.getApprovedDateRangeFilter().getGte() != null) {
                sb.append("AND pmd.approval_time_millis >= ? ");
            }
            if (searchPrescriptionRequest.getApprovedDateRangeFilter().getLte() != null) {
                sb.append("AND pmd.approval_time_millis <= ? ");
            }
        }

        if (searchPrescriptionRequest.getUpdateDateRangeFilter() != null) {
            if (searchPrescriptionRequest.getUpdateDateRangeFilter().getGte() != null) {
                sb.append("AND pmd.update_time_millis >= ? ");
            }
            if (searchPrescriptionRequest.getUpdateDateRangeFilter().getLte() != null) {
                sb.append("AND pmd.update_time_millis <= ? ");
            }
        }

        // Together with the disabled doctorId filter, showUnassignedRx=true restricts to rows with
        // no doctor even when a doctorId is supplied.
        if(BooleanUtils.isTrue(searchPrescriptionRequest.getShowUnassignedRx())) {
            sb.append("AND pmd.doctor_id is null ");
        }

        // A literal condition with no placeholder, so it needs no counterpart in the binder.
        if(BooleanUtils.isTrue(searchPrescriptionRequest.getShowScheduledRx())) {
            sb.append("AND pmd.is_scheduled = true ");
        }

        return sb;
    }

    /**
     * Doctor autocomplete for one vendor: both name columns are prefix-matched against the
     * uppercased text plus %, results sorted by first name and paged.
     */
    public List<AutoSuggest> doctorAutoSuggestSearch(final DataTableSearchRequest dataTableSearchRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();

        List<AutoSuggest> data = new ArrayList<>();
        sb.append("SELECT * FROM doctors WHERE vendor_id = ? and ").
                append("(upper(first_name) like ? or upper(last_name) like ?) ");
        sb.append("ORDER BY first_name ASC ").append("LIMIT ? OFFSET ? ");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            stmt.setString(parameterIndex++, dataTableSearchRequest.getVendorId());
            stmt.setString(parameterIndex++, dataTableSearchRequest.getSearchText().toUpperCase() + per);
            stmt.setString(parameterIndex++, dataTableSearchRequest.getSearchText().toUpperCase() + per);
            stmt.setInt(parameterIndex++, dataTableSearchRequest.getLimit());
            stmt.setInt(parameterIndex++, dataTableSearchRequest.getOffset());

            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                // Adding "Dr. " here means the label always starts with it; with null email and
                // phone getDisplayName yields e.g. "Dr. First, Last".
                final String fname = "Dr. " + resultSet.getString("first_Name");
                final String lname = resultSet.getString("last_Name");
                final String id = resultSet.getString("id");
                data.add(new AutoSuggest(getDisplayName(null, null, fname, lname), id));
            }
        } catch (final Exception e) {
            log.error("doctorAutoSuggestSearch: SQLException: ", e);
        } finally {
            close(resultSet);
            close(stmt);
            close(connection);
        }
        return data;
    }

    /**
     * User autocomplete for one vendor: the same uppercased text plus % is bound for name, email
     * and mobile, and the label is the stored name alone.
     */
    public List<AutoSuggest> userAutoSuggestSearch(final DataTableSearchRequest dataTableSearchRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();

        List<AutoSuggest> data = new ArrayList<>();
        sb.append("SELECT * FROM users WHERE vendor_id = ? and ").
                append("(upper(name) like ? or upper(email) like ? or mobile like ?) ");
        sb.append("ORDER BY name ASC ").append("LIMIT ? OFFSET ? ");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            stmt.setString(parameterIndex++, dataTableSearchRequest.getVendorId());
            stmt.setString(parameterIndex++, dataTableSearchRequest.getSearchText().toUpperCase() + per);
            stmt.setString(parameterIndex++, dataTableSearchRequest.getSearchText().toUpperCase() + per);
            stmt.setString(parameterIndex++, dataTableSearchRequest.getSearchText().toUpperCase() + per);
            stmt.setInt(parameterIndex++, dataTableSearchRequest.getLimit());
            stmt.setInt(parameterIndex++, dataTableSearchRequest.getOffset());

            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                final String name = resultSet.getString("name");
                final String id = resultSet.getString("id");
                data.add(new AutoSuggest(name, id));
            }
        } catch (final Exception e) {
            log.error("userAutoSuggestSearch: SQLException: ", e);
        } finally {
            close(resultSet);
            close(stmt);
            close(connection);
        }
        return data;
    }

    /**
     * Doctor search joined to prescription config and vendor; export mode drops LIMIT/OFFSET and
     * the count and returns every matching row.
     */
    public DataTableResponse<List<DoctorSearchResponseEntity>> searchDoctors(final SearchDoctorRequest searchDoctorRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        DataTableResponse<List<DoctorSearchResponseEntity>> result = new DataTableResponse<>();
        List<DoctorSearchResponseEntity> data = new ArrayList<DoctorSearchResponseEntity>();
        result.setData(data);
        // Implicit inner joins: a doctor without a doctor_prescription_config row or a matching
        // vendor never appears in the page or the count.
        sb.append("select v.name as vendor_name, d.*, dpc.signature from doctors d, doctor_prescription_config dpc, vendors v ").
                append("where d.id = dpc.doctor_id  and d.vendor_id  = v.id ");
        createDoctorSearchQuery(searchDoctorRequest, sb);
        // Direction limited to the two literals; doctors with the same first name have no further
        // tie-break.
        sb.append(" ORDER BY first_name ").append("DESC".equalsIgnoreCase(searchDoctorRequest.getOrderBy()) ? "DESC" : "ASC");
        // The LIMIT clause and its two bindings below share the isExport test; changing one
        // without the other breaks the placeholder count.
        if (!searchDoctorRequest.isExport()) {
            sb.append(" LIMIT ? OFFSET ? ");
        }
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setDoctorSqlQueryParams(searchDoctorRequest, stmt, parameterIndex);
            if (!searchDoctorRequest.isExport()) {
                stmt.setInt(parameterIndex++, searchDoctorRequest.getLimit());
                stmt.setInt(parameterIndex++, searchDoctorRequest.getOffset());
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // signatureUploaded is true when the signature column is non-blank, and
                // sipAgentRegistered only when both agent username and password are non-blank.
                final DoctorSearchResponseEntity entity = DoctorSearchResponseEntity.builder()
                        .firstName(rs.getString("first_name"))
                        .lastName(rs.getString("last_name"))
                        .vendorName(rs.getString("vendor_name"))
                        .vendorId(rs.getString("vendor_id"))
                        .speciality(rs.getString("speciality"))
                        .email(rs.getString("email"))
                        .phone(rs.getString("phone"))
                        .gender(rs.getString("gender"))
                        .createdTimeMillis(rs.getLong("create_time_millis"))
                        .id(rs.getString("id"))
                        .registrationNumber(rs.getString("registration_no"))
                        .hprId(rs.getString("hpr_id"))
                        .hprVerified(rs.getBoolean("hpr_verified"))
                        .profilePic(rs.getString("profile_pic"))
                        .education(rs.getString("education"))
                        .signatureUploaded(StringUtils.isNotBlank(rs.getString("signature")))
                        .signatureUrl(rs.getString("signature"))
                        .status(rs.getBoolean("status"))
                        .blockOrder(rs.getBoolean("block_order"))
                        .sipEnabled(rs.getBoolean("sip_enabled"))
                        .sipAgentRegistered(StringUtils.isNotBlank(rs.getString("agent_username")) && StringUtils.isNotBlank(rs.getString("agent_password")))
                        .address(rs.getString("address"))
                        .joiningDateMillis(rs.getLong("joining_date_ms"))
                        .lastWorkingDayMillis(rs.getLong("last_working_day_ms"))
                        .employmentType(rs.getString("employment_type"))
                        .build();

                data.add(entity);
            }
            result.setData(data);
            if (!searchDoctorRequest.isExport()) {
                // In export mode the count is skipped and recordsTotal is not set here.
                result.setRecordsTotal(getDoctorCount(connection, searchDoctorRequest));
            }
            result.setRecordsFiltered(result.getRecordsTotal());

        } catch (final Exception e) {
            log.error("searchDoctorRequest: SQLException: ", e);

        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return result;
    }

    /**
     * Counts over the same three-table join and filter clauses as searchDoctors; 0 on failure or
     * no row.
     */
    private Long getDoctorCount(final Connection connection, final SearchDoctorRequest searchDoctorRequest) {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) as rownum from doctors d, doctor_prescription_config dpc, ").
                append("vendors v where d.id = dpc.doctor_id  and d.vendor_id  = v.id ");

        createDoctorSearchQuery(searchDoctorRequest, sb);

        try {
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setDoctorSqlQueryParams(searchDoctorRequest, stmt, parameterIndex);
            resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                return resultSet.getLong("rownum");
            }
        } catch (final Exception e) {
            log.error("get doctor count: SQLException: ", e);
        } finally {
            close(resultSet);
            close(stmt);
        }
        return 0L;
    }

    /**
     * Binding order id, vendorId, firstName, lastName, email, phone, registrationNumber matches
     * createDoctorSearchQuery; the signature clause there has no placeholder, so it has no entry
     * here.
     */
    private int setDoctorSqlQueryParams(final SearchDoctorRequest searchDoctorRequest, final PreparedStatement stmt, int parameterIndex)
            throws SQLException {
        if (StringUtils.isNotBlank(searchDoctorRequest.getId())) {
            stmt.setString(parameterIndex++, searchDoctorRequest.getId());
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getVendorId())) {
            stmt.setString(parameterIndex++, searchDoctorRequest.getVendorId());
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getFirstName())) {
            stmt.setString(parameterIndex++, per + searchDoctorRequest.getFirstName().toLowerCase() + per);
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getLastName())) {
            stmt.setString(parameterIndex++, per + searchDoctorRequest.getLastName().toLowerCase() + per);
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getEmail())) {
            stmt.setString(parameterIndex++, searchDoctorRequest.getEmail().toLowerCase());
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getPhone())) {
            stmt.setString(parameterIndex++, searchDoctorRequest.getPhone());
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getRegistrationNumber())) {
            stmt.setString(parameterIndex++, searchDoctorRequest.getRegistrationNumber());
        }
        return parameterIndex;
    }

    private void createDoctorSearchQuery(final SearchDoctorRequest searchDoctorRequest, final StringBuilder sb) {
        if (StringUtils.isNotBlank(searchDoctorRequest.getId())) {
            sb.append("AND d.id = ? ");
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getVendorId())) {
            sb.append("AND d.vendor_id = ? ");
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getFirstName())) {
            sb.append("AND lower(d.first_name) like ? ");
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getLastName())) {
            sb.append("AND lower(d.last_name) like ? ");
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getEmail())) {
            sb.append("AND lower(d.email) = ? ");
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getPhone())) {
            sb.append("AND d.phone = ? ");
        }
        if (StringUtils.isNotBlank(searchDoctorRequest.getRegistrationNumber())) {
            sb.append("AND d.registration_no = ? ");
        }
        // Only "YES" or "NO", in any case, filter on signature presence; any other non-blank value
        // adds nothing.
        if (StringUtils.isNotBlank(searchDoctorRequest.getSignature())) {
            if (StringUtils.equalsIgnoreCase(searchDoctorRequest.getSignature(), "YES")) {
                sb.append("AND dpc.signature  is not null ");
            } else if (StringUtils.equalsIgnoreCase(searchDoctorRequest.getSignature(), "NO")) {
                sb.append("AND dpc.signature  is  null ");
            }
        }
    }

    /**
     * Notification search joined to prescriptions by vendor reference id and ordered by the
     * prescription's creation time; the total is counted only on request.
     */
    public DataTableResponse<List<NotificationDetails>> searchNotifications(final SearchNotificationRequest searchNotificationRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        DataTableResponse<List<NotificationDetails>> result = new DataTableResponse<>();
        List<NotificationDetails> data = new ArrayList<>();
        result.setData(data);
        // n.* and pmd both carry create_time_millis, so the builder below reads them through the
        // qualified labels "n.create_time_millis" and "pmd.create_time_millis" to keep them apart.
        sb.append("select pmd.create_time_millis, n.* ").
                append("from notifications n, prescription_master_details pmd ").
                append("where n.vendor_prescription_refrence_id = pmd.vendor_prx_ref_id ");
        createNotificationSearchQuery(searchNotificationRequest, sb);
        sb.append(" ORDER BY pmd.create_time_millis ").append("DESC".equalsIgnoreCase(searchNotificationRequest.getOrderBy()) ? "DESC" : "ASC");
        sb.append(" LIMIT ? OFFSET ? ");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setNotificationSqlQueryParams(searchNotificationRequest, stmt, parameterIndex);
            stmt.setInt(parameterIndex++, searchNotificationRequest.getLimit());
            stmt.setInt(parameterIndex++, searchNotificationRequest.getOffset());
            rs = stmt.executeQuery();
            while (rs.next()) {
                final NotificationDetails entity = NotificationDetails.builder()
                        .id(rs.getLong("id"))
                        .vendorId(rs.getString("vendor_id"))
                        .createTimeMillis(rs.getLong("n.create_time_millis"))
                        .updateTimeMillis(rs.getLong("update_time_millis"))
                        .status(rs.getString("status"))
                        .vendorPrescriptionRefrenceId(rs.getString("vendor_prescription_refrence_id"))
                        .userId(rs.getString("notified_user_ids"))
                        .prescriptionId(rs.getString("prescription_id"))
                        .name(rs.getString("notified_user_names"))
                        .message(rs.getString("message"))
                        .patientName(rs.getString("patient_name"))
                        .orderTimeMillis(rs.getLong("pmd.create_time_millis"))
                        .build();

                data.add(entity);
            }
            result.setData(data);
            // With countQueryEnabled false the total is just the size of this page, e.g. a full
            // page of 10 rows reports 10 even when more rows match.
            if (BooleanUtils.isTrue(searchNotificationRequest.getCountQueryEnabled())) {
                result.setRecordsTotal(getNotificationCount(connection, searchNotificationRequest));
                result.setRecordsFiltered(result.getRecordsTotal());
            } else {
                result.setRecordsTotal((long) data.size());
                result.setRecordsFiltered(result.getRecordsTotal());
            }
        } catch (final Exception e) {
            log.error("searchNotifications: SQLException: ", e);

        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return result;
    }

    /**
     * Count built on a left join with "n.id is not null" as its base condition, then the same
     * filters and bindings as searchNotifications.
     */
    private Long getNotificationCount(final Connection connection, final SearchNotificationRequest searchNotificationRequest) {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) as rownum ").append(
                " from notifications n left join prescription_master_details pmd on n.vendor_prescription_refrence_id = pmd.vendor_prx_ref_id where n.id is not null ");
        createNotificationSearchQuery(searchNotificationRequest, sb);

        try {
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setNotificationSqlQueryParams(searchNotificationRequest, stmt, parameterIndex);
            resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                return resultSet.getLong("rownum");
            }
        } catch (final Exception e) {
            log.error("get notification count: SQLException: ", e);

        } finally {
            close(resultSet);
            close(stmt);
        }
        return 0l;

    }

    /**
     * Binding order vendor, prescription id, vendor reference, status, range start, range end,
     * user id matches createNotificationSearchQuery; status is uppercased and skipped when it is
     * "ALL" in any case.
     */
    private int setNotificationSqlQueryParams(final SearchNotificationRequest searchNotificationRequest, final PreparedStatement stmt,
                                              int parameterIndex) throws SQLException {

        final boolean gte = searchNotificationRequest.getDateRangeFilter() != null && searchNotificationRequest.getDateRangeFilter().getGte() != null;
        final boolean lte = searchNotificationRequest.getDateRangeFilter() != null && searchNotificationRequest.getDateRangeFilter().getLte() != null;

        if (StringUtils.isNotBlank(searchNotificationRequest.getVendorId())) {
            stmt.setString(parameterIndex++, searchNotificationRequest.getVendorId());
        }
        if (StringUtils.isNotBlank(searchNotificationRequest.getPrescriptionId())) {
            stmt.setString(parameterIndex++, searchNotificationRequest.getPrescriptionId());
        }
        if (StringUtils.isNotBlank(searchNotificationRequest.getVendorPrescriptionRefrenceId())) {
            stmt.setString(parameterIndex++, searchNotificationRequest.getVendorPrescriptionRefrenceId());
        }
        if (StringUtils.isNotBlank(searchNotificationRequest.getStatus()) && !"ALL".equalsIgnoreCase(searchNotificationRequest.getStatus())) {
            stmt.setString(parameterIndex++, searchNotificationRequest.getStatus().toUpperCase());
        }
        if (gte) {
            stmt.setLong(parameterIndex++, searchNotificationRequest.getDateRangeFilter().getGte());
        }
        if (lte) {
            stmt.setLong(parameterIndex++, searchNotificationRequest.getDateRangeFilter().getLte());
        }
        // The user id fills the FIND_IN_SET placeholder, which matches it as one whole element of
        // the comma-separated notified_user_ids column.
        if (BooleanUtils.isTrue(searchNotificationRequest.getConcurrencyEnabled())) {
            // userId in string
            stmt.setString(parameterIndex++, searchNotificationRequest.getUserId());
        }

        return parameterIndex;
    }

    /**
     * Each clause below pairs with one binding in setNotificationSqlQueryParams, in the same
     * order.
     */
    private void createNotificationSearchQuery(final SearchNotificationRequest searchNotificationRequest, final StringBuilder sb) {
        final boolean gte = searchNotificationRequest.getDateRangeFilter() != null && searchNotificationRequest.getDateRangeFilter().getGte() != null;
        final boolean lte = searchNotificationRequest.getDateRangeFilter() != null && searchNotificationRequest.getDateRangeFilter().getLte() != null;

        if (StringUtils.isNotBlank(searchNotificationRequest.getVendorId())) {
            sb.append("AND n.vendor_id = ? ");
        }
        if (StringUtils.isNotBlank(searchNotificationRequest.getPrescriptionId())) {
            sb.append("AND n.prescription_id = ? ");
        }
        if (StringUtils.isNotBlank(searchNotificationRequest.getVendorPrescriptionRefrenceId())) {
            sb.append("AND n.vendor_prescription_refrence_id = ? ");
        }
        if (StringUtils.isNotBlank(searchNotificationRequest.getStatus()) && !"ALL".equalsIgnoreCase(searchNotificationRequest.getStatus())) {
            sb.append("AND n.status = ? ");
        }
        // The date range filters on the prescription's creation time, not the notification's own
        // timestamps.
        if (gte) {
            sb.append("AND pmd.create_time_millis >= ? ");
        }
        if (lte) {
            sb.append("AND pmd.create_time_millis <= ? ");
        }

        if (BooleanUtils.isTrue(searchNotificationRequest.getConcurrencyEnabled())) {
            sb.append("AND FIND_IN_SET(?, n.notified_user_ids) ");
        }
    }

    /**
     * Loads orders for export together with their call audits, assignment history and medicines.
     * The orders table is only joined when index order ids are requested.
     */
    public DataTableResponse<List<PrescriptionOrderExportPrelim>> fetchOrdersForExportByFilters(final OrderSearchRequest orderRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();


        DataTableResponse<List<PrescriptionOrderExportPrelim>> result = new DataTableResponse<>();
        List<PrescriptionOrderExportPrelim> data = new ArrayList<PrescriptionOrderExportPrelim>();
        result.setData(data);
        // Yields one row per combination of call audit, audit history entry and medicine for each
        // prescription; the loop below folds these back into one object per prescription. Doctor
        // names come through the audit history's doctor_id, so each audit entry carries its own
        // doctor.
        sb.append("SELECT p.first_name, p.last_name, p.id, ")
                .append("d.first_name, d.last_name, ")
                .append("pmd.vendor_prx_ref_id AS pharmacy_order_id, pmd.order_time_millis, ")
                .append("pmd.id AS rx_id, pmd.vendor_prx_ref_id, pmd.total_call_count AS call_count, pcr.total_points AS call_rating_points, ")
                .append("pmd.status, pmd.hold_or_rejection_reason, pmd.on_hold_count, pmd.reject_reason_language, pmd.reject_patient_reason, ")
                .append(" pmd.first_assignment_time_millis AS first_assigned, pmd.assignment_time_millis AS last_assigned, ")
                .append("pmd.create_time_millis, pmd.approval_time_millis, pmd.update_time_millis,  pmd.finishing_time_millis, ")
                .append("pmah.id, pmah.doctor_id, pmah.assignment_time_millis, pmah.update_time_millis, pmah.assigned, ")
                .append("pmdd.id as medicine_id, pmdd.medicine_name, pmdd.salt_composition, ")
                .append("ca.id, ca.doctor_id, ca.update_time_millis, ca.init_time_millis, ca.call_start_time, ca.call_end_time, ca.duration, ca.status, ca.disconnected_by  ")
                .append("FROM prescription_master_details pmd  ")
                .append("INNER JOIN patients p ON pmd.patient_id = p.id  ")
                .append("LEFT JOIN prescription_call_rating pcr ON pcr.prescription_id = pmd.id  ")
                .append("LEFT JOIN call_audit ca ON ca.pharmacy_order_id = pmd.vendor_prx_ref_id AND ca.vendor_id = pmd.vendor_id  ")
                .append("LEFT JOIN prescription_master_audit_history pmah ON pmah.prescription_id = pmd.id  ")
                .append("LEFT JOIN prescription_medicine_details pmdd ON pmdd.prescription_id = pmd.id  ")
                .append("LEFT JOIN doctors d ON pmah.doctor_id = d.id ");

        // The vendor filter emits two placeholders in the joined form and one otherwise, so the
        // binder below must receive the same ordersJoined value as the builder here.
        if(!CollectionUtils.isEmpty(orderRequest.getIndexOrderIds())){
            sb.append(" inner join orders o on o.pharmacy_order_id = pmd.vendor_prx_ref_id and o.vendor_id=pmd.vendor_id ");
            createOrderSearchFilterQuery(orderRequest,sb,true);
        }else{
            createOrderSearchFilterQuery(orderRequest,sb,false);
        }

        // No LIMIT: all matching rows come back, bounded only by the statement timeout set below.
        sb.append(" ORDER BY `pmd`.order_time_millis DESC ");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            stmt.setQueryTimeout(EXPORT_QUERY_TIMEOUT_SECONDS);
            int parameterIndex = 1;

            if(!CollectionUtils.isEmpty(orderRequest.getIndexOrderIds())){
                parameterIndex = setOrderSearchSqlQueryParams(orderRequest,stmt,parameterIndex,true);
            }else{
                parameterIndex = setOrderSearchSqlQueryParams(orderRequest,stmt,parameterIndex,false);
            }

            rs = stmt.executeQuery();
            // LinkedHashMap keyed by rx_id keeps the first-seen order, which follows the ORDER BY
            // on order time.
            final Map<String, PrescriptionOrderExportPrelim> orderData = new LinkedHashMap<>();
            while (rs.next()) {
                final String rxId = rs.getString("rx_id");
                final PrescriptionOrderExportPrelim order = orderData.computeIfAbsent(rxId, k -> new PrescriptionOrderExportPrelim());
                // The first row for a prescription fills the header fields and creates the three
                // child maps; later rows with the same rx_id skip this block and only add
                // children.
                if (StringUtils.isBlank(order.getPharmacyOrderId())) {
                    order.setPharmacyOrderId(rs.getString("pharmacy_order_id"));
                    order.setOrderTimeMills(rs.getLong("order_time_millis"));
                    final PrescriptionDetails prescription = new PrescriptionDetails();
                    prescription.setId(rs.getString("rx_id"));
                    prescription.setStatus(rs.getString("pmd.status"));
                    prescription.setOnHoldCount(rs.getInt("pmd.on_hold_count"));
                    prescription.setHoldOrRejectionReason(rs.getString("pmd.hold_or_rejection_reason"));
                    prescription.setRejectReasonLanguage(rs.getString("pmd.reject_reason_language"));
                    prescription.setRejectPatientReason(rs.getString("pmd.reject_patient_reason"));
                    prescription.setCreateTimeMillis(rs.getLong("pmd.create_time_millis"));
                    prescription.setAssignmentTimeMillis(rs.getLong("last_assigned"));
                    prescription.setFirstAssignmentTimeMillis(rs.getLong("first_assigned"));
                    prescription.setApprovedTimeMillis(rs.getLong("pmd.approval_time_millis"));
                    prescription.setUpdatedTimeMillis(rs.getLong("pmd.update_time_millis"));
                    prescription.setFinishedTimeMillis(rs.getLong("pmd.finishing_time_millis"));
                    prescription.setTotalCallCount(rs.getInt("call_count"));
                    prescription.setPatientId(rs.getString("p.id"));
                    prescription.setPatientName(rs.getString("p.first_name") + " " + rs.getString("p.last_name"));
                    order.setPrescriptionDetails(prescription);

                    final PrescriptionCallRating rating = new PrescriptionCallRating();
                    rating.setTotalPoints(rs.getBigDecimal("call_rating_points"));
                    order.setCallRating(rating);

                    order.setCallAudits(new HashMap<>());
                    order.setPrescriptionAudits(new HashMap<>());
                    order.setMedicineDetails(new HashMap<>());
                }

                // The other joins repeat each call audit across rows, so audits are deduplicated
                // by id; a null ca.id from the left join adds nothing.
                final String callAuditId = rs.getString("ca.id");
                if (StringUtils.isNotBlank(callAuditId) && !order.getCallAudits().containsKey(callAuditId)) {
                    final CallAudit callAudit = new CallAudit();
                    callAudit.setId(callAuditId);
                    callAudit.setDoctorId(rs.getString("ca.doctor_id"));
                    callAudit.setUpdateTimeMillis(rs.getLong("ca.update_time_millis"));
                    callAudit.setInitTimeMillis(rs.getLong("ca.init_time_millis"));
                    callAudit.setCallStartTime(rs.getString("ca.call_start_time"));
                    callAudit.setCallEndTime(rs.getString("ca.call_end_time"));
                    callAudit.setDuration(rs.getInt("ca.duration"));
                    callAudit.setStatus(rs.getString("ca.status"));
                    callAudit.setDisconnectedBy(rs.getString("ca.disconnected_by"));
                    order.getCallAudits().put(callAuditId, callAudit);
                }

                // getLong reads SQL NULL as 0, so a prescription with no audit history gets a
                // single entry under key 0; repeats of the same id are skipped by containsKey.
                final Long auditId = rs.getLong("pmah.id");
                if (!order.getPrescriptionAudits().containsKey(auditId)) {
                    final PrescriptionAuditHistory audit = new PrescriptionAuditHistory();
                    audit.setId(auditId);
                    audit.setDoctorId(rs.getString("pmah.doctor_id"));
                    audit.setDoctorName(rs.getString("d.first_name") + " " + rs.getString("d.last_name"));
                    audit.setAssignmentTimeMillis(rs.getLong("pmah.assignment_time_millis"));
                    audit.setUpdatedTimeMillis(rs.getLong("pmah.update_time_millis"));
                    audit.setAssigned(rs.getBoolean("pmah.assigned"));
                    order.getPrescriptionAudits().put(auditId, audit);
                }

                // Medicines are deduplicated the same way, with the same entry under key 0 when
                // the left join finds none.
                final Long medicineId = rs.getLong("medicine_id");
                if (!order.getMedicineDetails().containsKey(medicineId)) {
                    final PrescriptionMedicineDetails medicine = new PrescriptionMedicineDetails();
                    medicine.setId(medicineId);
                    medicine.setMedicineName(rs.getString("pmdd.medicine_name"));
                    medicine.setComposition(rs.getString("pmdd.salt_composition"));
                    order.getMedicineDetails().put(medicineId, medicine);
                }
            }

            // Rows are copied out in map order; no count is set, so recordsTotal stays unset for
            // exports.
            data.addAll(orderData.values());

        } catch (final Exception e) {
            log.error("get Orders Search: SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return result;
    }


    /**
     * Paginated order search.
     */
    public DataTableResponse<List<SearchOrderResponseEntity>> fetchPaginatedGroupedOrderByFilters(final OrderSearchRequest orderRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder("SELECT ");


        DataTableResponse<List<SearchOrderResponseEntity>> result = new DataTableResponse<>();
        List<SearchOrderResponseEntity> data = new ArrayList<SearchOrderResponseEntity>();
        result.setData(data);
        // Durations are seconds from TIMESTAMPDIFF, e.g. creation at T ms and first assignment at
        // T + 90000 ms give rx_create_assign_time 90; Initial_Rx_creation_time is the constant 0
        // and Rx_Rejected_At is read from update_time_millis.
        sb.append(" CONCAT(p.first_name, ' ', p.last_name) AS patient, ")
                .append(" CONCAT(d.first_name, ' ', d.last_name) AS doctor, ")
                .append(" o.pharmacy_order_id, o.order_time_millis, ")
                .append("pmd.id AS rx_id, pmd.total_call_count as call_count, pmd.vendor_id, pcr.total_points AS call_rating_points, ")
                .append(" `pmd`.`first_assignment_time_millis` as `first_assigned`, `pmd`.`assignment_time_millis` as `last_assigned`, ")
                .append(" pmd.status, pmd.hold_or_rejection_reason, pmd.reject_reason_language, pmd.reject_patient_reason, pmd.patient_id, pmd.doctor_id, ")
                .append(" pmd.create_time_millis, pmd.approval_time_millis, pmd.update_time_millis, pmd.finishing_time_millis, pmd.on_hold_count, ")
                .append(" 0 AS `Initial_Rx_creation_time`, ")
                .append(" FROM_UNIXTIME(pmd.create_time_millis / 1000) AS Order_Received_At, ")
                .append(" FROM_UNIXTIME(pmd.create_time_millis / 1000) AS Initial_Rx_Created_At, ")
                .append(" FROM_UNIXTIME(pmd.first_assignment_time_millis / 1000) AS Rx_Assigned_At, ")
                .append(" FROM_UNIXTIME(pmd.assignment_time_millis / 1000) AS last_Rx_Assigned_At, ")
                .append(" FROM_UNIXTIME(pmd.approval_time_millis / 1000) AS Rx_Approved_At, ")
                .append(" FROM_UNIXTIME(pmd.update_time_millis / 1000) AS Rx_Rejected_At, ")
                .append(" FROM_UNIXTIME(pmd.finishing_time_millis / 1000) AS Rx_finished_At, ")
                .append(" TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.create_time_millis / 1000), FROM_UNIXTIME(pmd.first_assignment_time_millis / 1000)) AS rx_create_assign_time, ")
                .append(" TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.assignment_time_millis / 1000), FROM_UNIXTIME(pmd.approval_time_millis / 1000)) AS rx_assign_approve_time, ")
                .append(" TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.assignment_time_millis / 1000), FROM_UNIXTIME(pmd.update_time_millis / 1000)) AS rx_assign_update_time, ")
                .append(" TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.create_time_millis / 1000), FROM_UNIXTIME(pmd.approval_time_millis / 1000)) AS rx_order_approve_time, ")
                .append(" TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.create_time_millis / 1000), FROM_UNIXTIME(pmd.finishing_time_millis / 1000)) AS rx_order_complete_time, ")
                .append(" TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.assignment_time_millis / 1000), FROM_UNIXTIME(pmd.finishing_time_millis / 1000)) AS rx_assign_complete_time, ")
                .append(" TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.create_time_millis / 1000), FROM_UNIXTIME(pmd.update_time_millis / 1000)) AS rx_order_update_time ");
        // Prescription and patient are inner joins and must exist; doctor and call rating are left
        // joins, so doctor name and rating may be null.
        sb.append("FROM orders o ")
                .append(" INNER JOIN prescription_master_details pmd ON o.pharmacy_order_id = pmd.vendor_prx_ref_id ")
                .append(" LEFT JOIN doctors d ON pmd.doctor_id = d.id ")
                .append(" INNER JOIN patients p ON pmd.patient_id = p.id ")
                .append(" LEFT JOIN prescription_call_rating pcr ON pcr.prescription_id = pmd.id ");

        // The two-argument overload uses ordersJoined=true, so a vendor filter checks both
        // o.vendor_id and pmd.vendor_id.
        createOrderSearchFilterQuery(orderRequest,sb);

        sb.append(" ORDER BY pmd.order_time_millis desc ");
        sb.append(" limit ? offset ?");

        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            // The matching two-argument binder also uses ordersJoined=true, keeping bindings
            // aligned with the clauses above; LIMIT and OFFSET follow.
            parameterIndex = setOrderSearchSqlQueryParams(orderRequest, stmt, parameterIndex);

            stmt.setInt(parameterIndex++, orderRequest.getLimit());
            stmt.setInt(parameterIndex++, orderRequest.getOffset());
            rs = stmt.executeQuery();
            loadSearchOrderResponse(rs,result);

            // The total comes from a separate call that opens its own connection while this one is
            // still held.
            final Long totalCount = fetchCountPaginatedGroupedOrderByFilters(orderRequest);
            result.setRecordsFiltered(totalCount);
            result.setRecordsTotal(totalCount);

        } catch (final Exception e) {
            log.error("get Orders Search: SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return result;
    }


    /**
     * Count query for the paginated order search.
     */
    public Long fetchCountPaginatedGroupedOrderByFilters(final OrderSearchRequest orderRequest) {
        // Same FROM, joins and filter clauses as fetchPaginatedGroupedOrderByFilters without ORDER
        // BY or LIMIT, on its own connection; returns 0 on failure or no row.
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder("SELECT count(*) as total_count ");

        sb.append("FROM orders o ")
                .append(" INNER JOIN prescription_master_details pmd ON o.pharmacy_order_id = pmd.vendor_prx_ref_id ")
                .append(" LEFT JOIN doctors d ON pmd.doctor_id = d.id ")
                .append(" INNER JOIN patients p ON pmd.patient_id = p.id ")
                .append(" LEFT JOIN prescription_call_rating pcr ON pcr.prescription_id = pmd.id ");

        createOrderSearchFilterQuery(orderRequest,sb);
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setOrderSearchSqlQueryParams(orderRequest, stmt, parameterIndex);
            rs = stmt.executeQuery();
            if(rs.next()){
                return rs.getLong("total_count");
            }
        } catch (final Exception e) {
            log.error("get Orders Count : SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return 0l;
    }


    /**
     * load data from result set to orders
     */
    private void loadSearchOrderResponse(final ResultSet rs, final DataTableResponse<List<SearchOrderResponseEntity>> result) throws SQLException {
        // Consumes the rest of the result set and appends to result's existing data list; the
        // labels "Patient" and "Doctor" find the aliases patient and doctor because JDBC column
        // labels are case-insensitive.
        while (rs.next()) {
            final SearchOrderResponseEntity entity = SearchOrderResponseEntity.builder()
                    .vendorId(rs.getString("vendor_id"))
                    .pharmacyOrderId(rs.getString("pharmacy_order_id"))
                    .rxId(rs.getString("rx_id"))
                    .status(rs.getString("status"))
                    .holdOrRejectionReason(rs.getString("hold_or_rejection_reason"))
                    .rejectReasonLanguage(rs.getString("reject_reason_language"))
                    .rejectPatientReason(rs.getString("reject_patient_reason"))
                    .patientId(rs.getString("patient_id"))
                    .patientName(rs.getString("Patient"))
                    .doctorId(rs.getString("doctor_id"))
                    .doctorName(rs.getString("Doctor"))
                    .orderTimeMillis(rs.getLong("order_time_millis"))
                    .rxCreationMillis(rs.getLong("create_time_millis"))
                    .rxAssignedTimeMillis(rs.getLong("first_assigned"))
                    .rxLastAssignedTimeMillis(rs.getLong("last_assigned"))
                    .approvalTimeMillis(rs.getLong("approval_time_millis"))
                    .updateTimeMillis(rs.getLong("update_time_millis"))
                    .finishTimeMillis(rs.getLong("finishing_time_millis"))
                    .orderReceivedAt(rs.getTimestamp("Order_Received_At"))
                    .rxAssignedAt(rs.getTimestamp("Rx_Assigned_At"))
                    .rxLastAssignedAt(rs.getTimestamp("last_Rx_Assigned_At"))
                    .rxApprovedAt(rs.getTimestamp("Rx_Approved_At"))
                    .rxRejectedAt(rs.getTimestamp("Rx_Rejected_At"))
                    .rxFinishedAt(rs.getTimestamp("Rx_finished_At"))
                    .rxCreatedTime(rs.getLong("Initial_Rx_creation_time"))
                    .createToAssignedTime(rs.getLong("rx_create_assign_time"))
                    .assignApproveTime(rs.getLong("rx_assign_approve_time"))
                    .orderCompleteTime(rs.getLong("rx_order_complete_time"))
                    .assignCompleteTime(rs.getLong("rx_assign_complete_time"))
                    .orderUpdateTime(rs.getLong("rx_order_update_time"))
                    .holdCount(rs.getInt("on_hold_count"))
                    .totalCalls(rs.getInt("call_count"))
                    .callRating(rs.getBigDecimal("call_rating_points"))
                    .build();
            result.getData().add(entity);
        }
    }

    /**
     * Filter clause for order queries that join the orders table.
     */
    private void createOrderSearchFilterQuery(final OrderSearchRequest orderRequest, final StringBuilder sb) {
        // Delegates with ordersJoined=true; both the paginated page query and its count reach the
        // filter builder through here.
        createOrderSearchFilterQuery(orderRequest, sb, true);
    }

    /**
     * Shared filter clause builder. When ordersJoined is true the query joins the orders table (alias o),
     * so order reference and vendor are filtered on the orders columns as well. When false, only the
     * prescription-side columns (pmd.vendor_prx_ref_id / pmd.vendor_id) are used, and indexOrderIds
     * is rejected since it needs the orders table.
     */
    void createOrderSearchFilterQuery(final OrderSearchRequest orderRequest, final StringBuilder sb,
                                             final boolean ordersJoined) {
        // Column that pharmacyOrderId and pharmacyOrderIds are compared against.
        final String orderRef = ordersJoined ? "o.pharmacy_order_id" : "pmd.vendor_prx_ref_id";

        if (ordersJoined) {
            // Opens the WHERE so every later fragment can begin with "and"; the unjoined form also
            // requires an order time, the column the export sorts on.
            sb.append(" where o.pharmacy_order_id is not null ");
        } else {
            sb.append(" where pmd.vendor_prx_ref_id is not null and pmd.order_time_millis is not null ");
        }

        if (StringUtils.isNotBlank(orderRequest.getPharmacyOrderId())) {
            sb.append(" and ").append(orderRef).append(" = ? ");
        }

        // Builds "in ( ?,?,?)" for three ids; prefix is empty before the first placeholder and ","
        // after it.
        if (!CollectionUtils.isEmpty(orderRequest.getPharmacyOrderIds())) {
            sb.append(" and ").append(orderRef).append(" in ( ");
            String prefix = "";
            for (final String status : orderRequest.getPharmacyOrderIds()) {
                sb.append(prefix);
                prefix = ",";
                sb.append("?");
            }
            sb.append(")");
        }

        // fetchOrdersForExportByFilters passes ordersJoined=true exactly when this list is
        // non-empty, so the throw is reached only when a caller passes false together with a
        // non-empty list.
        if (!CollectionUtils.isEmpty(orderRequest.getIndexOrderIds())) {
            if (!ordersJoined) {
                throw new IllegalArgumentException("indexOrderIds filter needs the orders table, which the export query does not join");
            }
            sb.append(" and o.id in ( ");
            String prefix = "";
            for (final Long orderId : orderRequest.getIndexOrderIds()) {
                sb.append(prefix);
                prefix = ",";
                sb.append("?");
            }
            sb.append(")");
        }

        if (StringUtils.isNotBlank(orderRequest.getVendorId())) {
            // The joined form writes two placeholders for one vendor id; the binder then sets the
            // same value twice.
            sb.append(ordersJoined ? " and o.vendor_id=? and pmd.vendor_id=? " : " and pmd.vendor_id=? ");
        }

        if (StringUtils.isNotBlank(orderRequest.getPharmacyId())) {
            sb.append("  and pmd.pharmacy_id = ? ");
        }
        if (StringUtils.isNotBlank(orderRequest.getDoctorId())) {
            sb.append("  and pmd.doctor_id = ? ");
        }
        if (StringUtils.isNotBlank(orderRequest.getDoctorName())) {
            // Names are compared as "first last" concatenations with LIKE, and the binder wraps
            // the value in %, giving a substring match.
            sb.append("  and concat(d.first_name, ' ', d.last_name)  like ? ");
        }
        if (StringUtils.isNotBlank(orderRequest.getPatientId())) {
            sb.append("  and pmd.patient_id = ? ");
        }
        if (StringUtils.isNotBlank(orderRequest.getPatientName())) {
            sb.append("  and concat(p.first_name, ' ', p.last_name) like ? ");
        }
        if (StringUtils.isNotBlank(orderRequest.getStatus())) {
            sb.append("  and pmd.status = ? ");
        }

        // The date strings are parsed only in the binder, which also stores the parsed millis on
        // the request.
        if (StringUtils.isNotBlank(orderRequest.getCreationDateAfter())) {
            sb.append("  and pmd.order_time_millis >= ? ");
        }
        if (StringUtils.isNotBlank(orderRequest.getCreationDateBefore())) {
            sb.append("  and pmd.order_time_millis <= ? ");
        }

        // Compares elapsed seconds: doctorAssignedSLA 300 keeps rows whose first assignment came
        // at least 300 s (300000 ms) after creation; null or a value of 0 or less adds nothing,
        // and the binder uses the same test.
        if (null != orderRequest.getDoctorAssignedSLA() && orderRequest.getDoctorAssignedSLA() > 0) {
            sb.append("  and ((`pmd`.`first_assignment_time_millis` - `pmd`.`create_time_millis`) / 1000) >= ? ");
        }

        if (null != orderRequest.getDoctorApprovedRejectTime() && orderRequest.getDoctorApprovedRejectTime() > 0) {
            sb.append("  and ((`pmd`.`finishing_time_millis` - `pmd`.`assignment_time_millis`) / 1000) >= ? ");
        }

        if (null != orderRequest.getOrderCompleteTime() && orderRequest.getOrderCompleteTime() > 0) {
            sb.append("  and ((`pmd`.`finishing_time_millis` - `pmd`.`create_time_millis`) / 1000) >= ? ");
        }

        // Three placeholders: a status, a reference time in milliseconds and a threshold in
        // milliseconds; the binder supplies all three.
        if (null != orderRequest.getInDraftSince() && orderRequest.getInDraftSince() > 0) {
            sb.append("  and (pmd.status= ? and (? - pmd.order_time_millis) >= ? ) ");
        }
        // true keeps only prescriptions that have a call rating row, false only those without;
        // null adds nothing and no value is bound.
        if (null != orderRequest.getCallAudited()) {
            if (orderRequest.getCallAudited()) {
                sb.append("  and pcr.id is not null ");
            } else {
                sb.append("  and pcr.id is null ");

            }
        }
    }

    private int setOrderSearchSqlQueryParams(final OrderSearchRequest orderRequest, final PreparedStatement stmt, int parameterIndex)
            throws SQLException {
        // Delegates with ordersJoined=true, the same default as the two-argument filter builder,
        // so paired calls stay aligned.
        return setOrderSearchSqlQueryParams(orderRequest, stmt, parameterIndex, true);
    }

    /**
     * Shared parameter binding. When ordersJoined is true the vendor id binds to both the
     * o.vendor_id and the pmd.vendor_id placeholders; when false it only binds once (pmd.vendor_id).
     * Must stay in the exact order placeholders are emitted by createOrderSearchFilterQuery.
     */
    private int setOrderSearchSqlQueryParams(final OrderSearchRequest orderRequest, final PreparedStatement stmt, int parameterIndex,
                                             final boolean ordersJoined)
            throws SQLException {
        // Binds in clause order: pharmacyOrderId, pharmacyOrderIds, indexOrderIds, vendor (twice
        // when joined), pharmacy, doctor, doctor name, patient, patient name, status, the two
        // dates, the three time thresholds, then the in-draft triple.
        if (StringUtils.isNotBlank(orderRequest.getPharmacyOrderId())) {
            stmt.setString(parameterIndex++, orderRequest.getPharmacyOrderId());
        }
        if (CollectionUtils.isNotEmpty(orderRequest.getPharmacyOrderIds())) {
            for (final String orderId : orderRequest.getPharmacyOrderIds()) {
                stmt.setString(parameterIndex++, orderId);
            }
        }
        if (CollectionUtils.isNotEmpty(orderRequest.getIndexOrderIds())) {
            for (final Long orderId : orderRequest.getIndexOrderIds()) {
                stmt.setLong(parameterIndex++, orderId);
            }
        }
        if (StringUtils.isNotBlank(orderRequest.getVendorId())) {
            if (ordersJoined) {
                stmt.setString(parameterIndex++, orderRequest.getVendorId());
            }
            stmt.setString(parameterIndex++, orderRequest.getVendorId());
        }
        if (StringUtils.isNotBlank(orderRequest.getPharmacyId())) {
            stmt.setString(parameterIndex++, orderRequest.getPharmacyId());
        }
        if (StringUtils.isNotBlank(orderRequest.getDoctorId())) {
            stmt.setString(parameterIndex++, orderRequest.getDoctorId());
        }
        if (StringUtils.isNotBlank(orderRequest.getDoctorName())) {
            stmt.setString(parameterIndex++, "%" + orderRequest.getDoctorName() + "%");
        }
        if (StringUtils.isNotBlank(orderRequest.getPatientId())) {
            stmt.setString(parameterIndex++, orderRequest.getPatientId());
        }
        if (StringUtils.isNotBlank(orderRequest.getPatientName())) {
            stmt.setString(parameterIndex++, "%" + orderRequest.getPatientName() + "%");
        }
        if (StringUtils.isNotBlank(orderRequest.getStatus())) {
            stmt.setString(parameterIndex++, orderRequest.getStatus());
        }
        if (StringUtils.isNotBlank(orderRequest.getCreationDateAfter())) {
            // Parsing sets afterTimeMillis and beforeTimeMillis on the request as a side effect;
            // the in-draft block below reads beforeTimeMillis, so these lines must run first. The
            // page and count each call the binder, so the request is parsed twice with the same
            // result.
            orderRequest.setAfterTimeMillis(DateTimeUtility.milliSecsFromDateString(orderRequest.getCreationDateAfter(), "dd-MMM-yyyy, HH:mm"));
            stmt.setLong(parameterIndex++, orderRequest.getAfterTimeMillis());

        }
        if (StringUtils.isNotBlank(orderRequest.getCreationDateBefore())) {
            orderRequest.setBeforeTimeMillis(DateTimeUtility.milliSecsFromDateString(orderRequest.getCreationDateBefore(), "dd-MMM-yyyy, HH:mm"));
            stmt.setLong(parameterIndex++, orderRequest.getBeforeTimeMillis());
        }
        if (null != orderRequest.getDoctorAssignedSLA() && orderRequest.getDoctorAssignedSLA() > 0) {
            stmt.setLong(parameterIndex++, orderRequest.getDoctorAssignedSLA());
        }
        if (null != orderRequest.getDoctorApprovedRejectTime() && orderRequest.getDoctorApprovedRejectTime() > 0) {
            stmt.setLong(parameterIndex++, orderRequest.getDoctorApprovedRejectTime());
        }
        if (null != orderRequest.getOrderCompleteTime() && orderRequest.getOrderCompleteTime() > 0) {
            stmt.setLong(parameterIndex++, orderRequest.getOrderCompleteTime());
        }

        // Binds the status again (the request's status when given, else "Draft"), then the
        // reference time and the threshold; inDraftSince 600 with no before date binds now and
        // 600000, keeping rows ordered at least 600000 ms before now.
        if (null != orderRequest.getInDraftSince() && orderRequest.getInDraftSince() > 0) {
            if (StringUtils.isNotBlank(orderRequest.getStatus())) {
                stmt.setString(parameterIndex++, orderRequest.getStatus());
            } else {
                stmt.setString(parameterIndex++, "Draft");
            }
            // limitSecs holds epoch milliseconds: the current time, or the parsed
            // creationDateBefore when that is set and positive.
            long limitSecs = System.currentTimeMillis();
            if (null != orderRequest.getBeforeTimeMillis() && orderRequest.getBeforeTimeMillis() > 0) {
                limitSecs = orderRequest.getBeforeTimeMillis();
            }
            stmt.setLong(parameterIndex++, limitSecs);
            stmt.setLong(parameterIndex++, orderRequest.getInDraftSince() * 1000l);
        }

        return parameterIndex;
    }

    /**
     * Clause order vendor, medicine name, composition must match setMedicineSqlQueryParams; the
     * name is an exact match on the trimmed column.
     */
    private void createMedicineSearchQuery(final SearchMedicineRequest searchMedicineRequest, final StringBuilder sb) {
        if (StringUtils.isNotBlank(searchMedicineRequest.getVendorId())) {
            sb.append(" AND pmd.vendor_id = ? ");
        }
        if (StringUtils.isNotBlank(searchMedicineRequest.getMedicineName())) {
            sb.append(" AND TRIM(pmed.medicine_name) = ? ");
        }
        if (StringUtils.isNotBlank(searchMedicineRequest.getComposition())) {
            sb.append(" AND pmed.search_salt_composition LIKE ? ");
        }
    }

    private int setMedicineSqlQueryParams(final SearchMedicineRequest searchMedicineRequest, final PreparedStatement stmt,
                                          int parameterIndex) throws SQLException {
        if (StringUtils.isNotBlank(searchMedicineRequest.getVendorId())) {
            stmt.setString(parameterIndex++, searchMedicineRequest.getVendorId());
        }
        if (StringUtils.isNotBlank(searchMedicineRequest.getMedicineName())) {
            stmt.setString(parameterIndex++, searchMedicineRequest.getMedicineName().trim());
        }
        if (StringUtils.isNotBlank(searchMedicineRequest.getComposition())) {
            // Spaces are removed and % added on both sides, e.g. "para cetamol" binds
            // "%paracetamol%" against search_salt_composition.
            stmt.setString(parameterIndex++, "%" + searchMedicineRequest.getComposition().trim().replaceAll(" ", "") + "%");
        }
        return parameterIndex;
    }

    /**
     * User search that excludes the ONE_RX_DOCTOR role, sorted by name with a limited direction,
     * paged, and totalled by getUserCount on the same connection.
     */
    public DataTableResponse<List<UserDetails>> searchUsers(final SearchUserRequest searchUserRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        DataTableResponse<List<UserDetails>> result = new DataTableResponse<>();
        List<UserDetails> data = new ArrayList<UserDetails>();
        result.setData(data);

        sb.append("select * from users where role_name !='ONE_RX_DOCTOR' ");
        createUserSearchQuery(searchUserRequest, sb);
        sb.append(" ORDER BY name ").append("DESC".equalsIgnoreCase(searchUserRequest.getOrderBy()) ? "DESC" : "ASC");
        sb.append(" LIMIT ? OFFSET ? ");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setUserSqlQueryParams(searchUserRequest, stmt, parameterIndex);
            stmt.setInt(parameterIndex++, searchUserRequest.getLimit());
            stmt.setInt(parameterIndex++, searchUserRequest.getOffset());
            rs = stmt.executeQuery();
            while (rs.next()) {
                final UserDetails entity = UserDetails.builder()
                        .id(rs.getString("id"))
                        .vendorId(rs.getString("vendor_id"))
                        .createdTimeMillis((rs.getLong("created_time_millis")))
                        .status(rs.getBoolean("status"))
                        .name(rs.getString("name"))
                        .roleName(rs.getString("role_name"))
                        .email(rs.getString("email"))
                        .mobile(rs.getString("mobile"))
                        .profilePic(rs.getString("profile_pic"))
                        .build();
                data.add(entity);
            }
            result.setData(data);
            result.setRecordsTotal(getUserCount(connection, searchUserRequest));
            result.setRecordsFiltered(result.getRecordsTotal());

        } catch (final Exception e) {
            log.error("searchNotifications: SQLException: ", e);

        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return result;
    }

    private Long getUserCount(final Connection connection, final SearchUserRequest searchUserRequest) {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        StringBuilder sb = new StringBuilder();
        // Same role exclusion and filter clauses as searchUsers, so the total matches the filtered
        // rows.
        sb.append("select count(*) as rownum from users where role_name !='ONE_RX_DOCTOR'  ");
        createUserSearchQuery(searchUserRequest, sb);

        try {
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setUserSqlQueryParams(searchUserRequest, stmt, parameterIndex);
            resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                return resultSet.getLong("rownum");
            }
        } catch (final Exception e) {
            log.error("get user count: SQLException: ", e);
        } finally {
            close(resultSet);
            close(stmt);
        }
        return 0L;
    }

    private int setUserSqlQueryParams(final SearchUserRequest searchUserRequest, final PreparedStatement stmt, int parameterIndex)
            throws SQLException {
        if (StringUtils.isNotBlank(searchUserRequest.getVendorId())) {
            stmt.setString(parameterIndex++, searchUserRequest.getVendorId());
        }
        if (StringUtils.isNotBlank(searchUserRequest.getName())) {
            // Only a trailing % is added, so names match by prefix: "adm" binds "adm%" against
            // lower(name).
            stmt.setString(parameterIndex++, searchUserRequest.getName().toLowerCase() + per);
        }
        if (StringUtils.isNotBlank(searchUserRequest.getEmail())) {
            stmt.setString(parameterIndex++, searchUserRequest.getEmail().toLowerCase());
        }
        if (StringUtils.isNotBlank(searchUserRequest.getMobile())) {
            stmt.setString(parameterIndex++, searchUserRequest.getMobile());
        }
        if (StringUtils.isNotBlank(searchUserRequest.getRoleName())) {
            stmt.setString(parameterIndex++, searchUserRequest.getRoleName());
        }

        return parameterIndex;
    }

    private void createUserSearchQuery(final SearchUserRequest searchUserRequest, final StringBuilder sb) {
        if (StringUtils.isNotBlank(searchUserRequest.getVendorId())) {
            sb.append("AND vendor_id = ? ");
        }
        if (StringUtils.isNotBlank(searchUserRequest.getName())) {
            sb.append("AND lower(name) like ? ");
        }
        if (StringUtils.isNotBlank(searchUserRequest.getEmail())) {
            sb.append("AND lower(email) = ? ");
        }
        if (StringUtils.isNotBlank(searchUserRequest.getMobile())) {
            sb.append("AND mobile = ? ");
        }
        if (StringUtils.isNotBlank(searchUserRequest.getRoleName())) {
            sb.append("AND role_name = ? ");
        }
    }

    /**
     * Returns prescription id to vendor reference for prescriptions with fewer medicine rows than
     * the linked order's order_request medicines array has entries. Grouping by prescription gives
     * one row each, with mcount its medicine rows and ocount the JSON_LENGTH of the array; 2 rows
     * against 3 entries is included, 3 against 3 is not.
     */
    public Map<String, String> getOrderedMedicineRxMap(final String vendorId) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Map<String, String> mapping = new HashMap<>();
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(""
                    + "select * from ( "
                    + "select pmd.prescription_id,pm.vendor_prx_ref_id , t.pharmacy_order_id, "
                    + " count(*) as mcount, t.ocount "
                    + "from prescription_master_details  pm, prescription_medicine_details pmd, "
                    + "(select pharmacy_order_id , JSON_LENGTH(order_request->'$.medicines') as ocount "
                    + "from orders o where vendor_id ='wellness_forever') t "
                    + "where pm.id = pmd.prescription_id and pm.vendor_prx_ref_id  = t.pharmacy_order_id and vendor_id = ? "
                    + "group by  pmd.prescription_id) k where k.mcount < k.ocount"
            );

            // The only placeholder is the outer vendor_id; the derived table t applies its own
            // literal vendor condition to orders.
            stmt.setString(1, vendorId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                final String rxId = rs.getString("prescription_id");
                final String orderId = rs.getString("vendor_prx_ref_id");
                mapping.put(rxId, orderId);
            }
        } catch (final Exception e) {
            log.error("get Orders Search: SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return mapping;
    }

    /**
     * Returns the given doctors' phone numbers with the literal "91" prepended by SQL CONCAT; a
     * null or empty set returns an empty list without touching the database. Unknown ids
     * contribute nothing, and the order is whatever the database returns.
     */
    public List<String> getDoctorContactNumber(final Set<String> doctorIds) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (CollectionUtils.isEmpty(doctorIds)) {
            return Collections.emptyList();
        }

        StringBuilder sb = new StringBuilder();

        List<String> data = new ArrayList<>();
        sb.append("select CONCAT('91', phone) as contact from doctors ca where id in (");
        // One "?," per id, then the last comma is removed: two ids give "in (?,?)". The empty-set
        // return above guarantees a comma exists to remove.
        for (final String docId : doctorIds) {
            sb.append("?,");
        }
        // Remove Last Comma
        sb.setLength(sb.length() - 1);
        sb.append(")");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            // The set is walked a second time to bind, so it must keep the same size and iteration
            // order between the two loops.
            for (final String docId : doctorIds) {
                stmt.setString(parameterIndex++, docId);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                final String contact = rs.getString("contact");
                data.add(contact);
            }
        } catch (final Exception e) {
            log.error("getDoctorContactNumber: SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return data;
    }

    /**
     * Same IN-list pattern as getDoctorContactNumber, returning "first last" names; null or empty
     * input returns an empty list before a connection is taken.
     */
    public List<String> getDoctorNameByIds(final Set<String> doctorIds) {
        if (CollectionUtils.isEmpty(doctorIds)) {
            return Collections.emptyList();
        }

        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();

        List<String> data = new ArrayList<>();
        sb.append("select concat(first_name, ' ', last_name)  as name from doctors ca where id in (");
        for (final String docId : doctorIds) {
            sb.append("?,");
        }
        // Remove Last Comma
        sb.setLength(sb.length() - 1);
        sb.append(")");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            for (final String docId : doctorIds) {
                stmt.setString(parameterIndex++, docId);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                final String name = rs.getString("name");
                data.add(name);
            }
        } catch (final Exception e) {
            log.error("getDoctorContactNumber: SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return data;
    }

    /**
     * Doctor status audit history, newest first and paged, with the total from
     * getDoctorActivityHistoryCount on a separate connection.
     */
    public DataTableResponse<List<DoctorActivityAuditResponseEntity>> searchDoctorActivityHistory(final SearchActivityRequest searchActivityRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        DataTableResponse<List<DoctorActivityAuditResponseEntity>> result = new DataTableResponse<>();
        List<DoctorActivityAuditResponseEntity> data = new ArrayList<DoctorActivityAuditResponseEntity>();
        result.setData(data);
        sb.append("select aud.*, concat(d.first_name, ' ', d.last_name) as name, d.email, d.phone").
                append(" from doctors d, aud_doctor_status aud where d.id = aud.doctor_id ");

        createActivityQuery(searchActivityRequest, sb);

        // The ORDER BY and paging placeholders follow the filter clauses, so LIMIT and OFFSET bind
        // after setActivityQueryParam returns.
        sb.append(" order by aud.timeMIllis desc limit ? offset ?");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setActivityQueryParam(searchActivityRequest, stmt, parameterIndex);
            stmt.setInt(parameterIndex++, searchActivityRequest.getLimit());
            stmt.setInt(parameterIndex++, searchActivityRequest.getOffset());
            rs = stmt.executeQuery();
            while (rs.next()) {
                final DoctorActivityAuditResponseEntity entity = DoctorActivityAuditResponseEntity.builder()
                        .action(rs.getString("action"))
                        .activityTimeMillis(rs.getLong("timeMillis"))
                        .breakEndTimeMillis(rs.getLong("break_end_time_millis"))
                        .breakStartTimeMillis(rs.getLong("break_start_time_millis"))
                        .breakReason(rs.getString("break_reason"))
                        .email(rs.getString("email"))
                        .name(rs.getString("name"))
                        .phone(rs.getString("phone"))
                        .build();

                // Rows recorded by a DELETE status action are reported as action "NA", the same
                // code the status filter accepts for them.
                if ("DELETE".equalsIgnoreCase(rs.getString("status_action"))) {
                    entity.setAction("NA");
                }

                data.add(entity);
            }
            result.setData(data);
            result.setRecordsTotal(getDoctorActivityHistoryCount(searchActivityRequest));
            result.setRecordsFiltered(result.getRecordsTotal());

        } catch (final Exception e) {
            log.error("searchDoctorActivityHistory: SQLException: ", e);

        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return result;
    }

    /**
     * Filter order is doctor id, doctor id list, vendor, time range, status; setActivityQueryParam
     * binds in the same order.
     */
    private void createActivityQuery(final SearchActivityRequest searchActivityRequest, final StringBuilder sb) {
        if (StringUtils.isNotBlank(searchActivityRequest.getDoctorId())) {
            sb.append("AND d.id = ? ");
        }

        if (CollectionUtils.isNotEmpty(searchActivityRequest.getDoctorIds())) {
            sb.append("AND d.id in ( ");
            boolean first = true;
            for (final String doctorId : searchActivityRequest.getDoctorIds()) {
                if (first) {
                    sb.append("?");
                    first = false;
                }else{
                    sb.append(", ?");
                }
            }
            sb.append(") ");
        }

        if (StringUtils.isNotBlank(searchActivityRequest.getVendorId())) {
            sb.append("and d.vendor_id = ? ");
        }

        // Both bounds are strict, so a row stamped exactly at gte or lte is excluded.
        if (searchActivityRequest.getDateRangeFilter() != null) {
            if (searchActivityRequest.getDateRangeFilter().getGte() != null) {
                sb.append("and aud.timeMIllis > ? ");
            }
            if (searchActivityRequest.getDateRangeFilter().getLte() != null) {
                sb.append("AND aud.timeMIllis < ? ");
            }
        }

        // "NA" matches removed "A" entries
        if (StringUtils.isNotBlank(searchActivityRequest.getStatus())) {
            if ("A".equalsIgnoreCase(searchActivityRequest.getStatus())) {
                sb.append("and aud.action = ? and aud.status_action = 'INSERT' ");
            } else if ("NA".equalsIgnoreCase(searchActivityRequest.getStatus())) {
                sb.append("and aud.action = ? and aud.status_action = 'DELETE' ");
            } else {
                sb.append("and aud.action = ? ");
            }
        }
    }

    /**
     * Mirrors createActivityQuery; the status value is translated before binding so the action
     * column is always compared with a stored action code.
     */
    private int setActivityQueryParam(final SearchActivityRequest searchActivityRequest, final PreparedStatement stmt, int parameterIndex)
            throws SQLException {
        if (StringUtils.isNotBlank(searchActivityRequest.getDoctorId())) {
            stmt.setString(parameterIndex++, searchActivityRequest.getDoctorId());
        }
        if (CollectionUtils.isNotEmpty(searchActivityRequest.getDoctorIds())) {
            for (final String doctorId : searchActivityRequest.getDoctorIds()) {
                stmt.setString(parameterIndex++, doctorId);
            }
        }

        if (StringUtils.isNotBlank(searchActivityRequest.getVendorId())) {
            stmt.setString(parameterIndex++, searchActivityRequest.getVendorId());
        }

        if (searchActivityRequest.getDateRangeFilter() != null) {
            if (searchActivityRequest.getDateRangeFilter().getGte() != null) {
                stmt.setLong(parameterIndex++, searchActivityRequest.getDateRangeFilter().getGte());
            }
            if (searchActivityRequest.getDateRangeFilter().getLte() != null) {
                stmt.setLong(parameterIndex++, searchActivityRequest.getDateRangeFilter().getLte());
            }
        }
        if (StringUtils.isNotBlank(searchActivityRequest.getStatus())) {
            // Status "NA", in any case, binds "A" and relies on the DELETE condition added by the
            // builder; "A" binds "A" with INSERT, and any other value is bound as given.
            stmt.setString(parameterIndex++, "NA".equalsIgnoreCase(searchActivityRequest.getStatus()) ? "A" : searchActivityRequest.getStatus());
        }

        return parameterIndex;
    }

    /**
     * Counts audit rows with the same filters on its own connection; returns 0 on no row or any
     * failure, and closes everything in the finally block.
     */
    public long getDoctorActivityHistoryCount(final SearchActivityRequest searchActivityRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();

        sb.append("select count(*) as rownum from doctors d, aud_doctor_status aud where d.id = aud.doctor_id ");
        createActivityQuery(searchActivityRequest, sb);
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            // Binding starts at index 1 and nothing follows the filters, so the returned index is
            // not needed.
            setActivityQueryParam(searchActivityRequest, stmt, 1);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong("rownum");
            }
            return 0L;
        } catch (final Exception e) {
            log.error("searchDoctorActivityHistory count: SQLException: ", e);
            return 0L;
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
    }

    /**
     * Ids of prescriptions assigned to the doctor for the vendor that are in Draft or Hold, not
     * held after cancellation and not created in non-working hours, oldest first.
     */
    public List<String> findAssignedPrescriptionsOfDoctor(final String doctorId, final String vendorId) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<String> data = new ArrayList<String>();
        try {
            connection = getConnection();
            stmt = connection.prepareStatement("select id from prescription_master_details pmd "
                    + "where pmd.vendor_id = ? and pmd.doctor_id = ? and pmd.status in ('Draft', 'Hold') "
                    + "and pmd.hold_after_cancellation = false and pmd.created_in_non_working_hour = false "
                    + "and assigned = true order by create_time_millis asc");
            int parameterIndex = 1;
            stmt.setString(parameterIndex++, vendorId);
            stmt.setString(parameterIndex++, doctorId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                data.add(rs.getString("id"));
            }
        } catch (final Exception e) {
            log.error("findAssignedPrescriptionsOfDoctor: SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return data;
    }

    /**
     * Unlike the other count helpers this one lets SQLException reach its caller, where
     * searchMedicine's catch logs it; statement and result set close through try-with-resources
     * while the connection stays open.
     */
    private long getMedicineCount(final Connection connection, final SearchMedicineRequest searchMedicineRequest) throws SQLException {
        final StringBuilder sb = new StringBuilder();
        sb.append("select count(*) ")
                .append("from prescription_master_details pmd left join prescription_medicine_details pmed on pmd.id = pmed.prescription_id ")
                .append("where pmd.id is not null ");
        createMedicineSearchQuery(searchMedicineRequest, sb);
        try (final PreparedStatement stmt = connection.prepareStatement(sb.toString())) {
            int parameterIndex = 1;
            parameterIndex = setMedicineSqlQueryParams(searchMedicineRequest, stmt, 1);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // The count is read by position as int and widened to the long return type.
                    return rs.getInt(1);
                }
            }
        }
        return 0L;
    }

    /**
     * The left join yields one row per medicine line, or one row with null medicine fields for a
     * prescription that has none.
     */
    public DataTableResponse<List<SearchMedicineResponse>> searchMedicine(final SearchMedicineRequest searchMedicineRequest) {
        log.debug(" searchMedicine() method called with request: {}", searchMedicineRequest);

        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        DataTableResponse<List<SearchMedicineResponse>> result = new DataTableResponse<>();
        List<SearchMedicineResponse> data = new ArrayList<SearchMedicineResponse>();
        result.setData(data);

        sb.append("select pmd.id as prescription_id, pmed.medicine_name as medicine_name, pmed.salt_composition as composition, pmed.quantity, ")
                .append(" FROM_UNIXTIME(pmd.create_time_millis / 1000) as order_date, pmd.vendor_prx_ref_id as order_id ")
                .append("from prescription_master_details pmd left join prescription_medicine_details pmed on pmd.id = pmed.prescription_id ")
                .append("where pmd.id is not null ");
        createMedicineSearchQuery(searchMedicineRequest, sb);
        // Sorts by the order_date alias; direction limited to DESC or ASC.
        sb.append(" ORDER BY order_date ").append("DESC".equalsIgnoreCase(searchMedicineRequest.getOrderBy()) ? "DESC" : "ASC");
        sb.append(" LIMIT ? OFFSET ? ");
        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            parameterIndex = setMedicineSqlQueryParams(searchMedicineRequest, stmt, parameterIndex);
            stmt.setInt(parameterIndex++, searchMedicineRequest.getLimit());
            stmt.setInt(parameterIndex++, searchMedicineRequest.getOffset());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // order_date is the FROM_UNIXTIME value read as a string and lowercased.
                final SearchMedicineResponse entity = SearchMedicineResponse.builder()
                        .prescriptionId(rs.getString("prescription_id"))
                        .medicineName(rs.getString("medicine_name"))
                        .composition(rs.getString("composition"))
                        .quantity(rs.getInt("quantity"))
                        .orderDate(rs.getString("order_date").toLowerCase())
                        .orderId(rs.getString("order_id"))
                        .build();
                data.add(entity);
            }
            result.setData(data);
            result.setRecordsTotal(getMedicineCount(connection, searchMedicineRequest));
            result.setRecordsFiltered(result.getRecordsTotal());

        } catch (final Exception e) {
            log.error("searchMedicine: SQLException: ", e);

        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return result;
    }

    /**
     * Finds medicine lines ordered by the same phone at one vendor within the last days days whose
     * compact composition contains any of the molecules, excluding Rejected and Canceled
     * prescriptions and, when given, the current prescription.
     */
    public List<SkuOrderHistory> getOrderedSkuSinceLastXDays(final int days, final String vendorId, final Set<String> molecules,
                                                             final String phone, final String currentRxId) {
        log.debug("inside getOrderedMedicinesSinceLastXDays() method");
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        List<SkuOrderHistory> data = new ArrayList<>();
        // The window starts at UNIX_TIMESTAMP(NOW() - INTERVAL days DAY) * 1000, compared with the
        // millisecond creation time; days 30 keeps prescriptions created in the last 30 days.
        sb.append("SELECT md.medicine_name, md.salt_composition, lower(md.search_salt_composition) as search_composition_text, CONCAT(p.first_name, ' ', p.last_name) AS patient_name, pmd.status,DATE_FORMAT(FROM_UNIXTIME(pmd.create_time_millis /1000), '%d-%b-%Y %T') as ordered_date ")
                .append("FROM prescription_medicine_details md ")
                .append("JOIN prescription_master_details pmd ON md.prescription_id = pmd.id ")
                .append("JOIN patients p ON pmd.patient_id = p.id ")
                .append("WHERE pmd.vendor_id = ? ")
                .append("AND p.phone = ? and pmd.status not in ('Rejected', 'Canceled') ")
                .append("AND pmd.create_time_millis > UNIX_TIMESTAMP(NOW() - INTERVAL ? DAY) * 1000 ");

        // The exclusion clause and its binding share this test, which places its placeholder
        // between days and the molecule values.
        if (StringUtils.isNotBlank(currentRxId)) {
            sb.append("AND pmd.id <> ? ");
        }

        sb.append("AND (");

        // One LIKE per molecule, OR-joined inside the parentheses: two molecules give "(
        // md.search_salt_composition LIKE ?  OR  md.search_salt_composition LIKE ? )". The set is
        // walked again to bind, so it must not change in between.
        final String whereClause = molecules.stream()
                .map(s -> " md.search_salt_composition LIKE ? ")
                .collect(Collectors.joining(" OR "));
        sb.append(whereClause);
        sb.append(") ");
        sb.append("order by md.search_salt_composition asc, pmd.create_time_millis  desc");

        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());

            int parameterIndex = 1;
            stmt.setString(parameterIndex++, vendorId);
            stmt.setString(parameterIndex++, phone);
            stmt.setInt(parameterIndex++, days);

            if (StringUtils.isNotBlank(currentRxId)) {
                stmt.setString(parameterIndex++, currentRxId);
            }

            for (final String m : molecules) {
                // Spaces are removed before wrapping in %, e.g. "a b" binds "%ab%", the same
                // compaction used by searchMedicine.
                stmt.setString(parameterIndex++, "%" + m.replaceAll(" ", "") + "%");
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                final SkuOrderHistory entity = SkuOrderHistory.builder()
                        .medicineName(rs.getString("medicine_name"))
                        .composition(rs.getString("salt_composition"))
                        .orderedDate(rs.getString("ordered_date"))
                        .name(rs.getString("patient_name"))
                        .prescriptionStatus(rs.getString("status"))
                        .searchCompositionText(rs.getString("search_composition_text"))
                        .build();
                data.add(entity);
            }
        } catch (final Exception e) {
            log.error("getOrderedMedicinesSinceLastXDays: SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return data;
    }

    /**
     * Only capabilities requested as "1" or "0" become WHERE constraints; any other value is
     * treated as no filter.
     */
    Map<String, Boolean> getVendorCapabilityFilters(final VendorSearchRequest vendorSearchRequest) {
        // Keys are vendors column names, true for "1" and false for "0"; a null or empty
        // capabilities map returns an empty map, and request keys missing from
        // VENDOR_CAPABILITY_COLUMNS are ignored. Example {SIP_CALLING=1, ALLOW_RX_REASSIGN=0,
        // OWN_C2C_PARTNER=x} gives {sip_calling_enabled=true, allow_rx_reassign=false}, in the
        // static map's order.
        Map<String, Boolean> filters = new LinkedHashMap<>();
        if (MapUtils.isEmpty(vendorSearchRequest.getCapabilities())) {
            return filters;
        }

        for (Map.Entry<String, String> capability : VENDOR_CAPABILITY_COLUMNS.entrySet()) {
            String requested = vendorSearchRequest.getCapabilities().get(capability.getKey());
            if (isVendorFlagRequested(requested) || VENDOR_FLAG_NO.equals(requested)) {
                filters.put(capability.getValue(), isVendorFlagRequested(requested));
            }
        }
        return filters;
    }

    /**
     * Collects " condition AND" fragments, then drops the final AND. Only id, name, both dates and
     * status carry placeholders; the capability, chemist and webhook clauses are literal, so
     * setVendorSqlQueryParams binds just those five, in this order.
     */
    void createVendorSearchQuery(final VendorSearchRequest vendorSearchRequest, final StringBuilder sb) {
        StringBuilder filter = new StringBuilder();
        if (StringUtils.isNotBlank(vendorSearchRequest.getId())) {
            filter.append(" v.id = ? AND");
        }
        if (StringUtils.isNotBlank(vendorSearchRequest.getName())) {
            filter.append(" v.name LIKE ? AND");
        }
        if (StringUtils.isNotBlank(vendorSearchRequest.getCreatedDateFrom())) {
            filter.append(" v.created_time_millis >= ? AND");
        }
        if (StringUtils.isNotBlank(vendorSearchRequest.getCreatedDateTo())) {
            filter.append(" v.created_time_millis < ? AND");
        }
        if (StringUtils.isNotBlank(vendorSearchRequest.getStatus())) {
            filter.append(" v.is_active = ? AND");
        }
        for (Map.Entry<String, Boolean> capability : getVendorCapabilityFilters(vendorSearchRequest).entrySet()) {
            if (capability.getValue()) {
                // The column name comes from VENDOR_CAPABILITY_COLUMNS values, never from the
                // request, so only known column names are concatenated.
                filter.append(" v.").append(capability.getKey()).append(" = 1 AND");
            } else {
                // IFNULL makes a NULL column count as 0, so "0" matches vendors with the
                // capability off or unset.
                filter.append(" IFNULL(v.").append(capability.getKey()).append(", 0) = 0 AND");
            }
        }
        // "1" becomes EXISTS and any other non-blank value NOT EXISTS, unlike capabilities, where
        // values other than "1" and "0" add nothing.
        if (StringUtils.isNotBlank(vendorSearchRequest.getChemist())) {
            filter.append(isVendorFlagRequested(vendorSearchRequest.getChemist()) ? " EXISTS" : " NOT EXISTS")
                    .append(" (select 1 from chemists c where c.vendor_id = v.id) AND");
        }
        if (StringUtils.isNotBlank(vendorSearchRequest.getWebhook())) {
            filter.append(isVendorFlagRequested(vendorSearchRequest.getWebhook()) ? " EXISTS" : " NOT EXISTS")
                    .append(" (select 1 from webhook_configurations w where w.vendor_id = v.id) AND");
        }

        // drop the trailing "AND"
        if (StringUtils.isNotBlank(filter)) {
            // Example: filter " v.id = ? AND v.is_active = ? AND" after "where" has its last three
            // characters removed, giving "where v.id = ? AND v.is_active = ? "; an empty filter
            // adds no WHERE at all.
            sb.append("where").append(filter);
            sb.setLength(sb.length() - 3);
        }
    }

    private boolean isVendorFlagRequested(final String value) {
        return StringUtils.equals(VENDOR_FLAG_YES, value);
    }

    /**
     * Name is lowercased and wrapped in %; both date strings are parsed with the "dd-MMM-yyyy"
     * pattern into epoch milliseconds.
     */
    int setVendorSqlQueryParams(final VendorSearchRequest vendorSearchRequest, final PreparedStatement stmt,
                                                int parameterIndex) throws SQLException {
        if (StringUtils.isNotBlank(vendorSearchRequest.getId())) {
            stmt.setString(parameterIndex++, vendorSearchRequest.getId());
        }
        if (StringUtils.isNotBlank(vendorSearchRequest.getName())) {
            stmt.setString(parameterIndex++, per + vendorSearchRequest.getName().toLowerCase() + per);
        }
        if (StringUtils.isNotBlank(vendorSearchRequest.getCreatedDateFrom())) {
            stmt.setLong(parameterIndex++, DateTimeUtility.milliSecsFromDateString(vendorSearchRequest.getCreatedDateFrom(), "dd-MMM-yyyy"));
        }
        if (StringUtils.isNotBlank(vendorSearchRequest.getCreatedDateTo())) {
            // One day is added to the To date and the clause uses <, so the whole To day is
            // included: a day starting at E binds E + MS_IN_ONE_DAY.
            stmt.setLong(parameterIndex++, DateTimeUtility.milliSecsFromDateString(vendorSearchRequest.getCreatedDateTo(), "dd-MMM-yyyy") + DateTimeUtility.MS_IN_ONE_DAY);
        }
        if (StringUtils.isNotBlank(vendorSearchRequest.getStatus())) {
            stmt.setString(parameterIndex++, vendorSearchRequest.getStatus());
        }
        return parameterIndex;
    }

    /**
     * Only whitelisted keys map to a sort column, so a request field can never inject SQL.
     */
    String getVendorSortClause(final VendorSearchRequest vendorSearchRequest) {
        // HashMap.get(null) returns null, so a missing sortBy also falls back to v.name; the
        // direction is DESC unless orderBy equals "ASC" ignoring case. Example sortBy
        // "createdDate" with null orderBy gives " ORDER BY v.created_time_millis DESC".
        String sortColumn = VENDOR_SORT_COLUMNS.get(vendorSearchRequest.getSortBy());
        String orderBy = StringUtils.equalsIgnoreCase("ASC", vendorSearchRequest.getOrderBy()) ? "ASC" : "DESC";
        return " ORDER BY " + (null == sortColumn ? DEFAULT_VENDOR_SORT_COLUMN : sortColumn) + " " + orderBy;
    }

    /**
     * Paged vendor search with a capability list per vendor and a total from getVendorCount on the
     * same connection.
     */
    public DataTableResponse<List<VendorSearchResponseEntity>> searchVendors(final VendorSearchRequest vendorSearchRequest) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();

        DataTableResponse<List<VendorSearchResponseEntity>> result = new DataTableResponse<>();
        List<VendorSearchResponseEntity> data = new ArrayList<>();
        result.setData(data);

        // This select list must include every column named in VENDOR_CAPABILITY_COLUMNS, since the
        // loop below reads each by name; is_chemist and has_webhook are computed per vendor with
        // EXISTS.
        sb.append("select v.id, v.name, v.is_active, v.created_time_millis, ")
                .append("v.full_fledge_consultation, v.has_dedicated_doctor_pool, v.sip_calling_enabled, v.use_async_doctor_assignment, ")
                .append("v.vendors_own_c2c_partner_enabled, v.allow_rx_reassign, v.allow_add_new_medicine, ")
                .append("exists(select 1 from chemists c where c.vendor_id = v.id) as is_chemist, ")
                .append("exists(select 1 from webhook_configurations w where w.vendor_id = v.id) as has_webhook ")
                .append("from vendors v ");

        // The filter, then the whitelisted sort clause, then the paging placeholders; bindings
        // follow the same order.
        createVendorSearchQuery(vendorSearchRequest, sb);
        sb.append(getVendorSortClause(vendorSearchRequest));
        sb.append(" LIMIT ? OFFSET ? ");

        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;

            parameterIndex = setVendorSqlQueryParams(vendorSearchRequest, stmt, parameterIndex);
            stmt.setInt(parameterIndex++, vendorSearchRequest.getLimit());
            stmt.setInt(parameterIndex++, vendorSearchRequest.getOffset());
            rs = stmt.executeQuery();

            while (rs.next()) {
                Long millis = rs.getLong("created_time_millis");
                String formattedDate = DateTimeUtility.milliSecsToDateStringFormat(millis, "dd-MMM-yyyy");

                List<String> capabilities = new ArrayList<>();
                // getBoolean returns false for SQL NULL, so a capability is listed only when its
                // column is set; list order follows the LinkedHashMap.
                for (Map.Entry<String, String> capability : VENDOR_CAPABILITY_COLUMNS.entrySet()) {
                    if (rs.getBoolean(capability.getValue())) {
                        capabilities.add(capability.getKey());
                    }
                }
                final VendorSearchResponseEntity entity = VendorSearchResponseEntity.builder()
                        .id(rs.getString("id"))
                        .name(rs.getString("name"))
                        .status(rs.getString("is_active"))
                        .createdDate(formattedDate)
                        .capabilities(capabilities)
                        .chemist(rs.getBoolean("is_chemist"))
                        .webhookConfigured(rs.getBoolean("has_webhook"))
                        .build();
                data.add(entity);
            }
            result.setData(data);
            result.setRecordsTotal(getVendorCount(connection, vendorSearchRequest));
            result.setRecordsFiltered(result.getRecordsTotal());
        } catch (final Exception e) {
            log.error("vendorSearchRequest: SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return result;
    }

    /**
     * Counts vendors with the same WHERE text and bindings as searchVendors, without sort or
     * paging; 0 on failure or no row.
     */
    private Long getVendorCount(final Connection connection, final VendorSearchRequest vendorSearchRequest) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) as rownum from vendors v ");

        createVendorSearchQuery(vendorSearchRequest, sb);

        try {
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;

            parameterIndex = setVendorSqlQueryParams(vendorSearchRequest, stmt, parameterIndex);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong("rownum");
            }
        } catch (final Exception e) {
            log.error("getVendorCount SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
        }
        return 0l;
    }

    /**
     * Scheduled Draft prescriptions with no doctor whose schedule window overlaps
     * [startTimeMillis, endTimeMillis], oldest first.
     */
    public List<ScheduledPrescriptionDetail> getAllScheduledPrescriptions(final long startTimeMillis, final long endTimeMillis) {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();

        List<ScheduledPrescriptionDetail> data = new ArrayList<>();
        sb.append("SELECT pmd.id, pmd.vendor_prx_ref_id, pmd.vendor_id, concat (p.first_name, ' ' , p.last_name) as patient_name ")
                .append("FROM prescription_master_details pmd, patients p ")
                .append("WHERE pmd.patient_id = p.id AND pmd.doctor_id is null AND pmd.status = 'Draft' ")
                .append("AND pmd.is_scheduled = true AND pmd.schedule_start_time_millis < ? AND pmd.schedule_end_time_millis >= ? ")
                .append("ORDER BY pmd.create_time_millis ASC");

        try {
            connection = getConnection();
            stmt = connection.prepareStatement(sb.toString());
            int parameterIndex = 1;
            // The end time binds first, for schedule_start_time_millis < ?, then the start time,
            // for schedule_end_time_millis >= ?. With a window of 1000 to 2000, a schedule 1500 to
            // 3000 matches, 2000 to 3000 does not (2000 is not below 2000), and 500 to 1000 does
            // (1000 >= 1000).
            stmt.setLong(parameterIndex++, endTimeMillis);
            stmt.setLong(parameterIndex++, startTimeMillis);

            rs = stmt.executeQuery();
            while (rs.next()) {
                final ScheduledPrescriptionDetail entity = ScheduledPrescriptionDetail.builder()
                        .prescriptionId(rs.getString("pmd.id"))
                        .pharmacyOrderId(rs.getString("pmd.vendor_prx_ref_id"))
                        .patientName(rs.getString("patient_name"))
                        .vendorId(rs.getString("pmd.vendor_id"))
                        .build();

                data.add(entity);
            }
        } catch (final Exception e) {
            log.error("getAllScheduledPrescriptions: SQLException: ", e);
        } finally {
            close(rs);
            close(stmt);
            close(connection);
        }
        return data;
    }

}
