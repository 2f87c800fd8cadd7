/*
 * Holds the text of the native SQL and JPQL statements that the service layer runs, as string
 * constants with no logic of their own. Most listing queries come paired with a count query that
 * repeats the same tables and predicates, so a page of rows and its total stay consistent only
 * while both are edited together. Many statements end in an open WHERE clause, often with the
 * always-true "id is not null", so filters can be appended as " and ..." fragments; keep each
 * trailing space. Parameters appear in three styles: numbered (?1), plain positional (?) and named
 * (:vendorId). Each constant must be bound in the style it uses.
 */
package com.cyralor.onerx.service.pojo;

/**
 * Uninstantiated holder of query constants; numbered parameters bind by number, not by where they
 * appear, so ?2 may occur before ?1 in the text.
 */
public class NativeSql {

    /**
     * The text holds no wildcards, so the bound value must carry its own, e.g. "para%" for a
     * prefix match; the count query beside it reuses the same predicate so its total matches the
     * row list.
     */
    public static final String ADVISE_AUTOSUGGEST_QUERY = "select ds.* from advises ds where ds.advise like ?1";
    public static final String ADVISE_AUTOSUGGEST_COUNT_QUERY = "select count(*) from advises ds where ds.advise like ?1";
    public static final String DIAGNOSIS_AUTOSUGGEST_QUERY = "select ds.* from diagnosis ds where ds.diagnosis_name like ?1";
    public static final String DIAGNOSIS_AUTOSUGGEST_COUNT_QUERY = "select count(*) from diagnosis ds where ds.diagnosis_name like ?1";
    public static final String SYMPTOM_AUTOSUGGEST_QUERY = "select ds.* from symptoms ds where ds.symptom_name like ?1";
    public static final String SYMPTOM_AUTOSUGGEST_COUNT_QUERY = "select count(*) from symptoms ds where ds.symptom_name like ?1";
    public static final String TEST_AUTOSUGGEST_QUERY = "select ds.* from tests ds where ds.test_name like ?1";
    public static final String TEST_AUTOSUGGEST_COUNT_QUERY = "select count(*) from tests ds where ds.test_name like ?1";
    /**
     * Matches on search_name rather than a display column, so the bound pattern must be built in
     * whatever form that column stores.
     */
    public static final String MEDICINE_AUTOSUGGEST_QUERY = "select ms.* from medicines ms where ms.search_name like ?1";
    public static final String MEDICINE_AUTOSUGGEST_COUNT_QUERY = "select count(*) from medicines ms where ms.search_name like ?1";

    /**
     * Returns each medicine name once across all of one vendor's prescriptions; parameters are ?1
     * pattern, ?2 vendor, ?3 page size and ?4 offset.
     */
    public static final String ORDERED_MEDICINE_AUTOSUGGEST_QUERY = "select distinct pmd.medicine_name from prescription_master_details pd, prescription_medicine_details pmd where pd.id = pmd.prescription_id " +
            "and pd.vendor_id = ?2 and pmd.medicine_name like ?1 limit ?3 offset ?4";
    /**
     * The doctor is joined by the bound ?2 rather than by the prescription's own doctor, and
     * concat_ws skips null name parts. The medicine join yields one row per medicine, repeating
     * both names; a prescription with no medicines gives one row with a null medicine name.
     */
    public static final String GET_CONSULTATION_CONTEXT_BY_PRESCRIPTION_ID = "select concat_ws(' ', d.first_name, d.last_name), concat_ws(' ', p.first_name, p.last_name), pmd.medicine_name from prescription_master_details pd " +
            "left join doctors d on d.id = ?2 left join patients p on p.id = pd.patient_id left join prescription_medicine_details pmd " +
            "on pmd.prescription_id = pd.id where pd.id = ?1";
    public static final String GET_PATIENT_DOCUMENT_QUERY= "select pd.id,pd.patient_id, pd.prescription_id, pd.appointment_id , pd.is_url , pd.document_type , pd.description , pd.create_time_millis , pd.document_group_id " +
            " , GROUP_CONCAT(pd.file_name separator '@_@') as file_name  " +
            "from patient_document pd " +
            "where pd.patient_id = ?1 " +
            "group by pd.document_group_id ";

    /**
     * Counts distinct document groups rather than rows, because the listing query returns one row
     * per group.
     */
    public static final String GET_PATIENT_DOCUMENT_COUNT_QUERY= "select COUNT(DISTINCT pd.document_group_id) from patient_document pd where pd.patient_id = ?1";

    /**
     * Returns the newest vitals first, capped at ?2 rows; the count query ignores that cap and
     * gives the patient's full total.
     */
    public static final String FETCH_PATIENT_VITALS_QUERY= "select pv.* from patient_vitals pv where pv.patient_id = ?1 order by pv.create_time_millis desc limit ?2";
    public static final String FETCH_PATIENT_VITALS_COUNT_QUERY= "select count(*) from patient_vitals pv where pv.patient_id = ?1";
    /**
     * Same ordering and cap as the patient-wide vitals query, further narrowed to one appointment;
     * the cap moves to ?3.
     */
    public static final String FETCH_PATIENT_VITALS_APPOINTMENT_QUERY= "select pv.* from patient_vitals pv where pv.patient_id = ?1 and pv.appointment_id=?2 order by pv.create_time_millis desc limit ?3";
    public static final String FETCH_PATIENT_VITALS_APPOINTMENT_COUNT_QUERY= "select count(*) from patient_vitals pv where pv.patient_id = ?1 and pv.appointment_id=?2";
    /**
     * Inner joins to patients and family_details drop any appointment lacking either row; the
     * single plain "?" is the doctor, and further conditions are appended after the trailing
     * space.
     */
    public static final String APPOINTMENT_SEARCH_QUERY= "SELECT  appointment.id, appointment.patient_id, appointment.doctor_id, appointment.vendor_id, appointment.vendor_appointment_id, appointment.group_id, appointment.appointment_time_millis, patient.remote_Patient_Id, patient.first_Name, patient.last_Name, patient.email, patient.phone, patient.dob_Millis, patient.gender, family.family_short_Name, family.ext_family_id " +
            "FROM appointments appointment, patients patient, family_details family " +
            "WHERE appointment.patient_id = patient.id " +
            "AND appointment.group_id = family.id " +
            "AND appointment.doctor_Id  = ? ";

    /**
     * Must keep the same joins as the appointment search so the page count matches its rows.
     */
    public static final String APPOINTMENT_SEARCH_COUNT_QUERY= "SELECT count(*) as rownum FROM appointments appointment, patients patient, family_details family WHERE appointment.patient_Id = patient.id " +
            "AND appointment.group_Id = family.id " +
            "AND appointment.doctor_Id  = ? ";


    /**
     * Picks the newest valid prescription for a patient and doctor; at most one row comes back,
     * and an empty result means none is valid.
     */
    public static final String GET_LAST_ACTIVE_PRESCRIPTION = "select prescription.* from prescription_master_details prescription where prescription.patient_id = ?1 and prescription.doctor_id = ?2 and is_valid=true order by create_time_millis desc limit 1";
    public static final String GET_LAST_ACTIVE_PRESCRIPTION_COUNT = "select count(*) from prescription_master_details prescription where prescription.patient_id = ?1 and prescription.doctor_id = ?2 and is_valid=true order by create_time_millis desc limit 1";
    /**
     * Same selection as the patient-and-doctor variant but keyed on the appointment instead of the
     * doctor.
     */
    public static final String GET_LAST_ACTIVE_PRESCRIPTION_FOR_APPOINTMENT = "select prescription.* from prescription_master_details prescription where prescription.patient_id = ?1 and prescription.appointment_id = ?2 and is_valid=true order by create_time_millis desc limit 1";
    public static final String GET_LAST_ACTIVE_PRESCRIPTION_FOR_APPOINTMENT_COUNT = "select count(*) from prescription_master_details prescription where prescription.patient_id = ?1 and prescription.appointment_id = ?2 and is_valid=true order by create_time_millis desc limit 1";
    public static final String GET_PRESCRIPTION_DETAILS_LIST_QUERY = "select pd.* from prescription_master_details pd where pd.patient_id = ?1 and pd.doctor_id = ?2 ";
    public static final String GET_PRESCRIPTION_DETAILS_LIST_COUNT_QUERY="select COUNT(*) from prescription_master_details pd where pd.patient_id = ?1 and pd.doctor_id = ?2 ";
    /**
     * Selects the alias itself and uses camelCase properties, so this is JPQL. An item applies
     * when the patient's age fits between minAge and maxAge; ?3 is compared with maxAge and ?4
     * with minAge, so both are normally bound to the same age.
     */
    public static final String PREVENTIVE_CARE_BY_GENDER_AND_AGE_QUERY="SELECT vpc FROM vendor_preventive_care vpc WHERE vpc.vendorId = ?1 AND vpc.gender = ?2 AND vpc.maxAge >= ?3 AND vpc.minAge <= ?4 order by vpc.category ASC, vpc.name ASC";
    /**
     * Despite the name, narrows by patient and prescription; no appointment column is used.
     */
    public static final String GET_ALL_PREVENTIVE_CARE_FOR_PRESCRIPTION_APPOINTMENT = "Select ppc.* from patient_preventive_care ppc where patient_id = ?1 and prescription_id= ?2";
    public static final String GET_ALL_PREVENTIVE_CARE_FOR_PRESCRIPTION_APPOINTMENT_COUNT = "Select count(*) from patient_preventive_care ppc where patient_id = ?1 and prescription_id= ?2";

    public static final String DELETE_PREVENTIVE_CARE_FOR_PATIENT_BY_ID = "delete from patient_preventive_care ppc where id = ?1";

    /**
     * The always-true "id is not null" lets every optional filter be appended as " and ...".
     */
    public static final String PATIENT_SEARCH_QUERY= "SELECT * FROM patients patient WHERE id is not null ";
    public static final String PATIENT_SEARCH_COUNT_QUERY= "SELECT count(*) as rownum FROM patients patient WHERE id is not null ";
    /**
     * Five plain positional parameters in order: vendor, phone, email, first name, last name.
     * Names are upper-cased before matching, so the name patterns must be upper-case to match
     * case-insensitively, while phone and email are compared as stored.
     */
    public static final String PATIENT_AUTOSUGGEST_SEARCH_QUERY= "SELECT * FROM patients WHERE vendor_id = ? and (phone like ? or email like ? or upper(first_name) like ? or upper(last_name) like ?) ";

    /**
     * Millisecond timestamps are divided by 1000 and rendered as day, abbreviated month,
     * four-digit year and time. The inner join to the grouped medicine subquery drops
     * prescriptions with no medicine rows, and medicines arrive as one comma-joined string; the
     * left joins keep prescriptions lacking a patient, creator or doctor.
     */
    public static final String PRESCRIPTION_SEARCH_QUERY= "select p.first_name, p.last_name, p.email, p.phone, p.dob_millis," +
            "p.gender, p.remote_patient_id, " +
            "DATE_FORMAT(FROM_UNIXTIME(pmd.create_time_millis /1000), '%d-%b-%Y %T') as created_date, " +
            "DATE_FORMAT(FROM_UNIXTIME(pmd.approval_time_millis /1000), '%d-%b-%Y %T') as approved_date, " +
            "u.name as created_by, concat(d.first_name ,' ', d.last_name) as assigned_doctor, " +
            "t.medicines, " +
            "pmd.* from " +
            "prescription_master_details pmd join " +
            "(select prescription_id , GROUP_CONCAT(pm.medicine_name) as medicines from  prescription_medicine_details pm group by prescription_id)as t " +
            "on pmd.id = t.prescription_id " +
            "left join patients p on pmd.patient_id  = p.id " +
            "left join users u on pmd.create_by  = u.id " +
            "left join doctors d on pmd.doctor_id  = d.id " +
            "where pmd.id is not null ";
    /**
     * Repeats the search query's joins, including the inner join that drops prescriptions without
     * medicines, so totals match the listed rows.
     */
    public static final String PRESCRIPTION_SEARCH_COUNT_QUERY= "select count(*) as rownum from prescription_master_details pmd join " +
            "(select prescription_id , GROUP_CONCAT(pm.medicine_name) as medicines from  prescription_medicine_details pm group by prescription_id)as t " +
            "on pmd.id = t.prescription_id " +
            "left join patients p on pmd.patient_id  = p.id left join users u on pmd.create_by  = u.id left join doctors d on pmd.doctor_id  = d.id " +
            "where pmd.id is not null ";

    /**
     * Three plain positional parameters: vendor, then the first- and last-name patterns, both
     * compared against upper-cased names.
     */
    public static final String DOCTOR_AUTOSUGGEST_QUERY= "SELECT * FROM doctors WHERE vendor_id = ? and (upper(first_name) like ? or upper(last_name) like ?) ";
    /**
     * Parameters are vendor, name pattern, email pattern and mobile pattern; name and email are
     * upper-cased, mobile is not.
     */
    public static final String USER_AUTOSUGGEST_QUERY= "SELECT * FROM users WHERE vendor_id = ? and (upper(name) like ? or upper(email) like ? or mobile like ?) ";

    /**
     * Upper-casing the status makes "Draft", "DRAFT" and "draft" all qualify; returns the oldest
     * such prescription for the vendor and doctor.
     */
    public static final String GET_NEXT_DRAFT_OR_HOLD_RX_ID = "select prescription.id from prescription_master_details prescription where prescription.vendor_id = ?1 and prescription.doctor_id = ?2 and upper(prescription.status) in ('DRAFT', 'HOLD') ORDER BY prescription.create_time_millis ASC limit 1";
    /**
     * Returns the next draft or held prescription created strictly after the reference ?3. A
     * prescription created at the same millisecond as the reference is skipped, and if ?3 matches
     * no row the subquery yields null, so nothing is returned.
     */
    public static final String GET_NEXT_DRAFT_OR_HOLD_RX_ID_WITH_REFERENCE_RX = "select prescription.id from prescription_master_details prescription where prescription.vendor_id = ?1 and prescription.doctor_id = ?2 and upper(prescription.status) in ('DRAFT', 'HOLD') and prescription.create_time_millis > (select create_time_millis from prescription_master_details where id = ?3) ORDER BY prescription.create_time_millis ASC limit 1";
    /**
     * Inner joins drop doctors with no prescription config row or no vendor; the signature comes
     * from the config row.
     */
    public static final String DOCTOR_SEARCH_QUERY= "select v.name as vendor_name, d.*, dpc.signature from doctors d, doctor_prescription_config dpc, vendors v where d.id = dpc.doctor_id  and d.vendor_id  = v.id ";
    /**
     * Keeps doctors not on leave on :searchDate. If either leave bound is null, the IS NOT NULL
     * test is false, the whole AND is false and NOT makes it true, so the doctor stays available;
     * the date is checked inclusively at both ends.
     */
    public static final String AVAILABLE_DOCTOR_SEARCH_QUERY= "SELECT * FROM doctors d " +
            " WHERE " +
            "d.vendor_id = :vendorId " +
            "and not (" +
            "   :searchDate BETWEEN d.leave_from and d.leave_to  " +
            "  AND d.leave_from IS NOT NULL " +
            "   AND d.leave_to IS NOT NULL) order by d.id limit :limit offset :offset";
    /**
     * Same leave test without paging, giving the total behind the paged list.
     */
    public static final String COUNT_AVAILABLE_DOCTOR_SEARCH_QUERY= "SELECT count(*) FROM doctors d " +
            "WHERE d.vendor_id = :vendorId " +
            "and NOT (" +
            "   :searchDate BETWEEN d.leave_from and d.leave_to  " +
            "   AND d.leave_from IS NOT NULL " +
            "   AND d.leave_to IS NOT NULL)";

    /**
     * Keeps the doctor search's inner joins so the count matches its rows.
     */
    public static final String DOCTOR_SEARCH_COUNT_QUERY= "select count(*) as rownum from doctors d, doctor_prescription_config dpc, vendors v where d.id = dpc.doctor_id  and d.vendor_id  = v.id ";

    /**
     * ?3 is the update timestamp even though it appears first in the text; clears every
     * notification of the prescription for the whole vendor.
     */
    public static final String CLEAR_ALL_NOTIFICATIONS_BY_RXID = "update notifications set status = 'CLEARED', update_time_millis = ?3 where prescription_id = ?1 and vendor_id = ?2";
    /**
     * Narrows the clear to one user's notifications for the prescription, with ?3 again the
     * timestamp.
     */
    public static final String CLEAR_NOTIFICATIONS_BY_RXID_AND_USERID = "update notifications set status = 'CLEARED', update_time_millis = ?3 where prescription_id = ?1 and user_id = ?2";
    /**
     * Links notifications to prescriptions through the vendor reference id and returns the
     * prescription's creation time alongside each notification; appended filters begin with "
     * and".
     */
    public static final String NOTIFICATION_SEARCH_QUERY= "select pmd.create_time_millis, n.* from notifications n, prescription_master_details pmd where n.vendor_prescription_refrence_id = pmd.vendor_prx_ref_id ";
    public static final String NOTIFICATION_SEARCH_COUNT_QUERY= "select count(*) as rownum  from notifications n left join prescription_master_details pmd on n.vendor_prescription_refrence_id = pmd.vendor_prx_ref_id where n.id is not null ";

    /**
     * DISTINCT applies to whole stored lists, not single ids, so lists "1,2" and "2,3" yield
     * "1,2,2,3"; the reader must remove repeats after splitting on commas.
     */
    public static final String GET_ALL_NOTIFICATION_USERID_BY_RX_ID= "select GROUP_CONCAT(DISTINCT notified_user_ids) as notified_user_ids from notifications where vendor_id = ?2 and prescription_id = ?1 and notified_user_ids is not null";
    public static final String GET_ALL_NEW_NOTIFICATION_BY_RXID_VENDORID= "select * from notifications where vendor_id = ?2 and prescription_id = ?1 and status ='NEW'";
    /**
     * FIND_IN_SET treats notified_user_ids as a comma list, so user 12 matches "5,12,30". Only NEW
     * notifications created at or after ?1 qualify, oldest first.
     */
    public static final String FIND_OUTSTANDING_NOTIFICATIONS_FOR_DOCTOR= "select * from notifications where status = 'NEW' and create_time_millis >= ?1 and FIND_IN_SET(?2, notified_user_ids) order by create_time_millis asc";

    /**
     * Returns the call_audit row id, not a caller number, of the most recently updated call for
     * the prescription.
     */
    public static final String GET_LATEST_CALLER_ID_BY_RXID= "select id from call_audit where prescription_id = ?1 order by update_time_millis desc limit 1 offset 0";
    /**
     * Skips calls whose caller_id is null, so an older call can supply the value when the newest
     * has none.
     */
    public static final String GET_LATEST_DIALLED_FROM_BY_RXID= "select caller_id from call_audit where prescription_id = ?1 and caller_id is not null order by update_time_millis desc limit 1";
    /**
     * Active means status true and block_order false; the single plain "?" is the vendor, and the
     * trailing space allows appended conditions.
     */
    public static final String FIND_ALL_ACTIVE_DOCTORS_BY_VENDOR_ID= "select * from doctors where vendor_id = ? and status = true and block_order = false ";
    public static final String GET_ALL_NEW_NOTIFICATION_BY_USERID= "select count(*) from notifications where user_id = ?1 and status ='NEW'";
    /**
     * ?2 is the update timestamp; clears all of the user's notifications regardless of
     * prescription or status.
     */
    public static final String CLEAR_ALL_NOTIFICATIONS_BY_USER_ID = "update notifications set status = 'CLEARED', update_time_millis = ?2 where user_id = ?1";

    /**
     * Rows with a null role_name are excluded too, since a "!=" test against null is never true.
     */
    public static final String USER_SEARCH_QUERY= "select * from users where role_name !='ONE_RX_DOCTOR' ";
    public static final String USER_SEARCH_COUNT_QUERY= "select count(*) as rownum from users where role_name !='ONE_RX_DOCTOR'  ";

    /**
     * Finds prescriptions holding fewer medicine rows than the medicines array in the linked
     * order's JSON request. For example, an order listing 4 medicines whose prescription has 3
     * rows is returned, while one with 4 rows is not; the inner subquery's vendor is fixed in the
     * text, while the outer "?" is bound separately.
     */
    public static final String ORDER_PRESCRIPTION_MAP= "select * from ( " +
            "select pmd.prescription_id,pm.vendor_prx_ref_id , t.pharmacy_order_id,  count(*) as mcount, t.ocount " +
            "from prescription_master_details  pm, prescription_medicine_details pmd, " +
            "(select pharmacy_order_id , JSON_LENGTH(order_request->'$.medicines') as ocount " +
            "from orders o where vendor_id ='wellness_forever') t " +
            "where pm.id = pmd.prescription_id and pm.vendor_prx_ref_id  = t.pharmacy_order_id " +
            "and vendor_id = ? " +
            "group by  pmd.prescription_id" +
            ") k where k.mcount < k.ocount";


     /**
      * Durations are computed as (later minus earlier) divided by 1000, giving seconds with a
      * fraction: a creation at 1,000,000 ms and a first assignment at 1,090,500 ms give 90.5. Any
      * null timestamp makes its duration null, and Rx_Rejected_At simply reflects the last update
      * time.
      */
     public static final String ORDER_ANALYTICS_COMMON_QUERY=" select  " +
                "`pmd`.`vendor_id` AS `vendor_id`, " +
                "`pmd`.vendor_prx_ref_id AS `pharmacy_order_id`,  " +
                "`pmd`.`create_time_millis` AS `order_time_millis`," +
                "`pmd`.`id` AS `rx_id`,  " +
                "`pmd`.`create_time_millis` AS `create_time_millis`, " +
                "`pmd`.`assignment_time_millis` AS `assignment_time_millis`,  " +

                "`pmd`.`first_assignment_time_millis` AS `first_assigned`, " +
                "`pmd`.`assignment_time_millis` AS `last_assigned`, " +
                "`pmd`.`approval_time_millis` AS `approval_time_millis`,  " +
                "`pmd`.`update_time_millis` AS `update_time_millis`,  " +
                "`pmd`.`finishing_time_millis` AS `finishing_time_millis`,  " +

                "from_unixtime((`pmd`.`create_time_millis` / 1000)) AS `Order_Received_At`,  " +
                "from_unixtime((`pmd`.`create_time_millis` / 1000)) AS `Initial_Rx_Created_At`,  " +
                "from_unixtime((`pmd`.`first_assignment_time_millis` / 1000)) AS `Rx_Assigned_At`,  " +
                "from_unixtime((`pmd`.`approval_time_millis` / 1000)) AS `Rx_Approved_At`,  " +
                "from_unixtime((`pmd`.`update_time_millis` / 1000)) AS `Rx_Rejected_At`,  " +
                "from_unixtime((`pmd`.`finishing_time_millis` / 1000)) AS `Rx_finished_At`,  " +


                "((`pmd`.`create_time_millis` - `pmd`.`create_time_millis`) / 1000) AS `Initial_Rx_creation_time`,  " +
                "((`pmd`.`first_assignment_time_millis` - `pmd`.`create_time_millis`) / 1000) AS `rx_create_assign_time`,  " +
                "((`pmd`.`approval_time_millis` - `pmd`.`assignment_time_millis`) / 1000) AS `rx_assign_approve_time`,  " +
                "((`pmd`.`update_time_millis` - `pmd`.`assignment_time_millis`) / 1000) AS `rx_assign_update_time`,  " +
                "((`pmd`.`approval_time_millis` - `pmd`.`create_time_millis`) / 1000) AS `rx_order_approve_time`,  " +
                "((`pmd`.`finishing_time_millis` - `pmd`.`create_time_millis`) / 1000) AS `rx_order_complete_time`,  " +
                "((`pmd`.`finishing_time_millis` - `pmd`.`assignment_time_millis`) / 1000) AS `rx_assign_complete_time`,  " +
                "((`pmd`.`update_time_millis` - `pmd`.`create_time_millis`) / 1000) AS `rx_order_update_time`,  " +

                "`pmd`.`on_hold_count` AS `Hold_Count`," +
                "`pmd`.`status` AS `status`, " +
                "`pmd`.`is_scheduled`,  " +
                "`pmd`.`hold_or_rejection_reason` AS `hold_or_rejection_reason`," +
                "`pmd`.`reject_reason_language` AS `reject_reason_language`," +
                "`pmd`.`reject_patient_reason` AS `reject_patient_reason`, " +
                "`pmd`.`patient_id` AS `patient_id`, " +
                "`pmd`.`doctor_id` AS `doctor_id` " +
                "from `prescription_master_details` `pmd` where pmd.id is not null ";

    /**
     * A select-list fragment with no SELECT or FROM; its aliases o, p, d, pmd and pcr are the ones
     * defined by ORDER_SEARCH_COMMON_QUERY. TIMESTAMPDIFF returns whole seconds, so a 90,500 ms
     * gap yields 90 here but 90.5 in the analytics query.
     */
    public static final String ORDER_SEARCH_COLUMNS_QUERY = " CONCAT(p.first_name, ' ', p.last_name) AS patient, " +
            " CONCAT(d.first_name, ' ', d.last_name) AS doctor, " +
            " o.pharmacy_order_id, o.order_time_millis, pmd.id AS rx_id, pmd.total_call_count as call_count, pmd.vendor_id, pcr.total_points AS call_rating_points, " +
            " `pmd`.`first_assignment_time_millis` as `first_assigned`, `pmd`.`assignment_time_millis` as `last_assigned`, " +
            " pmd.status, pmd.hold_or_rejection_reason, pmd.reject_reason_language, pmd.reject_patient_reason, pmd.patient_id, pmd.doctor_id, " +
            " pmd.create_time_millis, pmd.approval_time_millis, pmd.update_time_millis, pmd.finishing_time_millis, pmd.on_hold_count, " +
            " 0 AS `Initial_Rx_creation_time`, " +
            " FROM_UNIXTIME(pmd.create_time_millis / 1000) AS Order_Received_At, " +
            " FROM_UNIXTIME(pmd.create_time_millis / 1000) AS Initial_Rx_Created_At, " +
            " FROM_UNIXTIME(pmd.first_assignment_time_millis / 1000) AS Rx_Assigned_At, " +
            " FROM_UNIXTIME(pmd.assignment_time_millis / 1000) AS last_Rx_Assigned_At, " +
            " FROM_UNIXTIME(pmd.approval_time_millis / 1000) AS Rx_Approved_At, " +
            " FROM_UNIXTIME(pmd.update_time_millis / 1000) AS Rx_Rejected_At, " +
            " FROM_UNIXTIME(pmd.finishing_time_millis / 1000) AS Rx_finished_At, " +
            " TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.create_time_millis / 1000), FROM_UNIXTIME(pmd.first_assignment_time_millis / 1000)) AS rx_create_assign_time, " +
            " TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.assignment_time_millis / 1000), FROM_UNIXTIME(pmd.approval_time_millis / 1000)) AS rx_assign_approve_time, " +
            " TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.assignment_time_millis / 1000), FROM_UNIXTIME(pmd.update_time_millis / 1000)) AS rx_assign_update_time, " +
            " TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.create_time_millis / 1000), FROM_UNIXTIME(pmd.approval_time_millis / 1000)) AS rx_order_approve_time, " +
            " TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.create_time_millis / 1000), FROM_UNIXTIME(pmd.finishing_time_millis / 1000)) AS rx_order_complete_time, " +
            " TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.assignment_time_millis / 1000), FROM_UNIXTIME(pmd.finishing_time_millis / 1000)) AS rx_assign_complete_time, " +
            " TIMESTAMPDIFF(SECOND, FROM_UNIXTIME(pmd.create_time_millis / 1000), FROM_UNIXTIME(pmd.update_time_millis / 1000)) AS rx_order_update_time ";

    /**
     * A FROM-clause fragment that refers to hours_cte, so a WITH clause defining it must precede
     * it. The derived table's parenthesis is left open after "is not null", so whatever is
     * appended must add its filters and then close it with an alias and join condition.
     */
    public static final String ORDER_RECONCILED_COMMON_QUERY = " hours_cte h " +
            "LEFT JOIN " +
            "(SELECT `aor`.rx_id,`aor`.`status` AS `status`,`aor`.`total_calls` AS `total_call_count`,`aor`.`order_time_millis` AS `order_time_millis`" +
            "from `analytics_order_reconciled` `aor` where `aor`.`rx_id` is not null ";

    /**
     * Inner joins drop orders with no matching prescription or patient, while the left joins keep
     * prescriptions with no doctor or call rating.
     */
    public static final String ORDER_SEARCH_COMMON_QUERY = "FROM orders o " +
            " INNER JOIN prescription_master_details pmd ON o.pharmacy_order_id = pmd.vendor_prx_ref_id " +
            " LEFT JOIN doctors d ON pmd.doctor_id = d.id " +
            " INNER JOIN patients p ON pmd.patient_id = p.id " +
            " LEFT JOIN prescription_call_rating pcr ON pcr.prescription_id = pmd.id ";

    /**
     * Each left join multiplies rows per prescription: 2 assignment history rows, 3 medicines and
     * 2 calls give 12 rows, so the reader must regroup by the respective ids. Doctor names follow
     * each history row's doctor, and labels such as first_name, id and status repeat, so only
     * column position tells them apart.
     */
    public static final String ORDER_EXPORT_NEW_QUERY = "SELECT " +
            "p.first_name, p.last_name, p.id, " +
            "d.first_name, d.last_name, " +
            "pmd.vendor_prx_ref_id AS pharmacy_order_id, pmd.order_time_millis, pmd.id AS rx_id, pmd.vendor_prx_ref_id, " +
            "pmd.total_call_count AS call_count, pcr.total_points AS call_rating_points, pmd.status, pmd.hold_or_rejection_reason, " +
            "pmd.on_hold_count, pmd.reject_reason_language, pmd.reject_patient_reason,  " +
            "pmd.first_assignment_time_millis AS first_assigned, pmd.assignment_time_millis AS last_assigned, " +
            "pmd.create_time_millis, pmd.approval_time_millis, pmd.update_time_millis,  " +
            "pmd.finishing_time_millis, " +
            "pmah.id, pmah.doctor_id, pmah.assignment_time_millis, pmah.update_time_millis, pmah.assigned, " +
            "pmdd.id as medicine_id, pmdd.medicine_name, pmdd.salt_composition, " +
            "ca.id, ca.doctor_id, ca.update_time_millis, " +
            "ca.init_time_millis, ca.call_start_time, ca.call_end_time, ca.duration, ca.status, ca.disconnected_by  " +
            "FROM prescription_master_details pmd  " +
            "INNER JOIN patients p ON pmd.patient_id = p.id  " +
            "LEFT JOIN prescription_call_rating pcr ON pcr.prescription_id = pmd.id  " +
            "LEFT JOIN call_audit ca ON ca.pharmacy_order_id = pmd.vendor_prx_ref_id " +
            "AND ca.vendor_id = pmd.vendor_id  " +
            "LEFT JOIN prescription_master_audit_history pmah ON pmah.prescription_id = pmd.id  " +
            "LEFT JOIN prescription_medicine_details pmdd ON pmdd.prescription_id = pmd.id  " +
            "LEFT JOIN doctors d ON pmah.doctor_id = d.id ";

        /**
         * Returns a count, not doctor rows: entries with action 'A' for vendor ?2, excluding
         * doctor ?1.
         */
        public static final String GET_ALL_ACTIVE_DOCTORS_BY_VENDOR_WITH_EXCLUDE_CURRENT_LOGIN_DOCTOR = "select count(*) as rownum from doctor_active_status where vendor_id = ?2 and doctor_id <> ?1 and action = 'A' ";
        /**
         * Applies no action filter, so it returns every doctor with a status row for the vendor.
         */
        public static final String GET_ALL_ACTIVE_DOCTORS_BY_VENDOR_ID = "select doctor_id from doctor_active_status where vendor_id = ?1";
        /**
         * Pairs each status audit row with the doctor's name and contact details; appended filters
         * start with " and".
         */
        public static final String AUDIT_DOCTOR_ACTIVITY_QUERY = "select aud.*, concat(d.first_name, ' ', d.last_name) as name, d.email, d.phone from doctors d, aud_doctor_status aud where d.id = aud.doctor_id ";
        public static final String AUDIT_DOCTOR_ACTIVITY_COUNT_QUERY = "select count(*) as rownum from doctors d, aud_doctor_status aud where d.id = aud.doctor_id ";
        /**
         * Plain positional parameters are vendor then doctor. Only assigned drafts or holds
         * qualify that were neither held after cancellation nor created in non-working hours,
         * oldest first.
         */
        public static final String ASSIGNED_RX_TO_DOCTOR = "select id from prescription_master_details pmd where pmd.vendor_id = ? and pmd.doctor_id = ? and pmd.status in ('Draft', 'Hold') and pmd.hold_after_cancellation = false and pmd.created_in_non_working_hour = false and assigned = true order by create_time_millis asc";
        /**
         * Returns the text 'true' or 'false' rather than a boolean, and always exactly one row, so
         * the result is read as a string.
         */
        public static final String IS_FILE_UPLOAD_SUCCESS_QUERY= "select CASE WHEN EXISTS (select 1 from webhook_audit_history where vendor_id = ?1 and prescription_id = ?2 and event_name = 'RX_UPLOAD' and status = 'Success') THEN 'true' ELSE 'false' END";

    /**
     * Returns at most the two latest periods by start_time in which the doctor had assignments and
     * logged-in time.
     */
    public static final String FETCH_LATEST_DOCTOR_PERFORMANCE_ANALYTICS =
            "select * from analytics_doctor_performance " +
                    "WHERE doctor_id = :doctorId and assigned_orders >0 and login_time_ms > 0 order by start_time desc limit 2  ";

    /**
     * SUM over no rows yields null, so COALESCE turns a doctor with no analytics rows into zeros
     * across all five totals.
     */
    public static final String FETCH_DOCTOR_DETAILED_PERFORMANCE =
            "SELECT COALESCE(sum(assigned_orders), 0) as total_assigned, " +
                    "COALESCE(sum(approved_orders), 0) as total_approved, " +
                    "COALESCE(sum(rejected_orders), 0) as total_rejected, " +
                    "COALESCE(sum(cancelled_orders), 0) as total_cancelled, " +
                    "COALESCE(sum(login_time_ms), 0) as total_login_ms " +
                    "FROM analytics_doctor_performance adp WHERE doctor_id = :doctorId";

    /**
     * The inner join drops doctors without a statistics row, and null statistics become 0; :limit
     * and :offset page the result.
     */
    public static final String FETCH_DOCTOR_SUMMARY = "select ds.doctor_id, " +
            "COALESCE(total_Orders_Handled, 0) as total_assigned, " +
            "COALESCE(total_Orders_Approved, 0) as total_approved, " +
            "COALESCE(total_Orders_Rejected, 0) as total_rejected, " +
            "COALESCE(total_Orders_Cancelled, 0) as total_cancelled, " +
            "COALESCE(orders_Audited, 0) as orders_Audited, " +
            "COALESCE(avg_Audit_Score, 0) as avg_Audit_Score, " +
            "COALESCE(login_time_millis, 0) as total_login_ms, " +
            "d.first_name , d.last_name, d.status , d.joining_date_ms , d.last_working_day_ms, d.employment_type  " +
            "from doctor_statistics ds inner join doctors d on d.id = ds.doctor_id " +
            " where d.vendor_id= :vendorId limit :limit offset :offset";

    /**
     * Wraps the same join in a derived table so the total matches the paged summary.
     */
    public static final String FETCH_DOCTOR_SUMMARY_COUNT = " select count(*) AS 'total_count' from (" +
            "select ds.doctor_id  from doctor_statistics ds inner join doctors d on d.id = ds.doctor_id " +
            " where d.vendor_id= :vendorId ) as total_adp";

    /**
     * A prescription assigned to the doctor more than once joins several history rows, so grouping
     * by rating id counts each rating once. Ratings of 6 and 8 give count 2 and average 7; with no
     * ratings the count is 0 and the average falls back to -1.
     */
    public static final String FETCH_DOCTOR_PRESCRIPTION_AUDIT_SUMMARY =
            "with rating as (select pcr.id, pcr.total_points from prescription_call_rating pcr inner join " +
                    "prescription_master_audit_history pmah on pmah.prescription_id = pcr.prescription_id " +
                    "where pmah.doctor_id= :doctorId group by pcr.id ) select COALESCE(count(*),0), COALESCE(avg(total_points), -1) as avg_points from rating";

    /**
     * Reads the page count from the first approved POST payload recorded for the order, returned
     * as a JSON value.
     */
    public static final String GET_RX_PAGE_COUNT =
            "select JSON_EXTRACT(payload, '$.prescriptionPages') as pageCount " +
                    "from webhook_audit_history " +
                    "where vendor_id = ?1 and pharmacy_order_id = ?2 and http_method = 'POST' and JSON_EXTRACT(payload, '$.status') ='APPROVED' limit 1";

    /**
     * Returns the documentLinks element of the order request as JSON text, one row per matching
     * order.
     */
    public static final String GET_DOCUMENT_LINKS =
            "select JSON_EXTRACT(order_request, '$.documentLinks') as documentLinks from orders " +
                    " where vendor_id = ?1 and pharmacy_order_id = ?2";
    /**
     * Keyset paging over (order_time_millis, id): after a chunk ending at time 1000 and id 42, the
     * next chunk starts with time 1000 and ids above 42, then later times. The cursor must be set
     * from the last row of each chunk, and the start and end bounds are both exclusive.
     */
    public static final String ORDER_RECONCILE_REQUEST_ORDERS = "SELECT o.id, o.order_time_millis, o.pharmacy_order_id " +
            "FROM orders o " +
            "WHERE o.vendor_id= :vendorId and o.order_time_millis > :startTime " +
            "AND o.order_time_millis < :endTime " +
            "AND (o.order_time_millis > :cursorTime OR (o.order_time_millis = :cursorTime AND o.id > :cursorId)) " +
            " ORDER BY o.order_time_millis ASC, o.id ASC LIMIT :chunkSize";

    /**
     * UNIX_TIMESTAMP gives seconds with any fraction, so multiplying by 1000 and flooring yields
     * whole milliseconds; the status match ignores case.
     */
    public static final String GET_CALL_AUDIT_COMPLETED_TIME = "select FLOOR(UNIX_TIMESTAMP(call_end_time) * 1000) as  call_end_time from call_audit " +
            "where vendor_id = ?1 and prescription_id= ?2 and lower(status) ='completed' order by update_time_millis desc limit 1;";
    /**
     * The left join gives one row per medicine, and a prescription without medicines still appears
     * once with null medicine columns; filters are appended with " and".
     */
    public static final String MEDICINE_WISE_PRSC_SEARCH = "select pmd.id as prescription_id, pmed.medicine_name as medicine_name, " +
            "pmed.salt_composition as composition, pmed.quantity, " +
            " FROM_UNIXTIME(pmd.create_time_millis / 1000) as order_date, pmd.vendor_prx_ref_id as order_id " +
            "from prescription_master_details pmd " +
            "left join prescription_medicine_details pmed on pmd.id = pmed.prescription_id " +
            "where pmd.id is not null ";

    /**
     * Counts the same joined rows as the medicine-wise search, so totals count medicine lines
     * rather than prescriptions.
     */
    public static final String MEDICINE_WISE_PRSC_COUNT = "select count(*) " +
            "from prescription_master_details pmd " +
            "left join prescription_medicine_details pmed on pmd.id = pmed.prescription_id " +
            "where pmd.id is not null ";

    /**
     * Plain positional parameters are vendor, phone, then a day count: 30 keeps orders created in
     * the last 30 days, since NOW() minus the interval is turned into milliseconds. Rejected and
     * canceled prescriptions are excluded, and appended filters start with " and".
     */
    public static final String SEARCH_LAST_SKU_CATEGORY = "SELECT md.medicine_name, md.salt_composition, " +
            "lower(md.search_salt_composition) as search_composition_text, " +
            "CONCAT(p.first_name, ' ', p.last_name) AS patient_name, pmd.status," +
            "DATE_FORMAT(FROM_UNIXTIME(pmd.create_time_millis /1000), '%d-%b-%Y %T') as ordered_date " +
            "FROM prescription_medicine_details md " +
            "JOIN prescription_master_details pmd ON md.prescription_id = pmd.id " +
            "JOIN patients p ON pmd.patient_id = p.id " +
            "WHERE pmd.vendor_id = ? " +
            "AND p.phone = ? and pmd.status not in ('Rejected', 'Canceled') " +
            "AND pmd.create_time_millis > UNIX_TIMESTAMP(NOW() - INTERVAL ? DAY) * 1000 ";
    /**
     * JPQL over the entity name, returning only ids.
     */
    public static final String FIND_ALL_VENDOR_ID =
            "SELECT v.id FROM VendorEntity v";

    public static final String FIND_ALL_DOCTOR_ID =
            "SELECT d.id FROM DoctorEntity d";

    /**
     * Selects unassigned scheduled drafts whose window contains the bound instant, so both "?" are
     * usually the same time. With a window of 1000 to 2000, a time of 1000 is excluded and 2000 is
     * included, since the start test is strict and the end test is not.
     */
    public static final String GET_ALL_SCHEDULED_PRESCRIPTIONS = "SELECT pmd.id, pmd.vendor_prx_ref_id, pmd.vendor_id, " +
            "concat (p.first_name, ' ' , p.last_name) as patient_name " +
            "FROM prescription_master_details pmd, patients p " +
            "WHERE pmd.patient_id = p.id AND pmd.doctor_id is null AND pmd.status = 'Draft' " +
            "AND pmd.is_scheduled = true " +
            "AND pmd.schedule_start_time_millis < ? AND pmd.schedule_end_time_millis >= ? " +
            "ORDER BY pmd.create_time_millis ASC";

    /**
     * The cutoff is strict, so rows created exactly at ?1 are kept.
     */
    public static final String DELETE_NOTIFICATIONS_OLDER_THAN = "delete from notifications where create_time_millis < ?1";
    /**
     * Same strict cutoff, applied to the triggered time.
     */
    public static final String DELETE_WEBHOOK_AUDIT_HISTORY_OLDER_THAN = "delete from webhook_audit_history where triggered_time_millis < ?1";

    /**
     * The EXISTS subqueries give 1 or 0 flags without multiplying rows. The text ends before any
     * WHERE, so the first appended filter must begin with WHERE rather than " and".
     */
    public static final String VENDOR_SEARCH_QUERY = "select v.id, v.name, v.is_active, v.created_time_millis, " +
            "v.full_fledge_consultation, v.has_dedicated_doctor_pool, v.sip_calling_enabled, v.use_async_doctor_assignment, " +
            "v.vendors_own_c2c_partner_enabled, v.allow_rx_reassign, v.allow_add_new_medicine, " +
            "exists(select 1 from chemists c where c.vendor_id = v.id) as is_chemist, " +
            "exists(select 1 from webhook_configurations w where w.vendor_id = v.id) as has_webhook " +
            "from vendors v ";

    /**
     * Also has no WHERE, so it takes the same appended filters as the vendor search.
     */
    public static final String VENDOR_SEARCH_COUNT_QUERY = "select count(*) as rownum from vendors v ";

    /**
     * Doctors without bank details are omitted, so the result can be shorter than the id list, and
     * ids that are not found simply return no row.
     */
    public static final String FIND_DOCTOR_BANK_DETAILS_BY_IDS = "select d.id, d.bank_details from doctors d where d.id in (:doctorIds) and d.bank_details is not null";

    /**
     * JPQL returning every rate already effective at the month key, newest first within each
     * vendor, so the first row per vendor is the one in force. With rates effective from months M1
     * and M3 and a key M2 between them, only M1 qualifies.
     */
    public static final String FIND_VENDOR_PAYOUT_RATES_IN_FORCE = "select r from VendorPayoutRateEntity r"
            + " where r.vendorId in :vendorIds and r.effectiveFromMonth <= :yearMonthKey"
            + " order by r.vendorId asc, r.effectiveFromMonth desc";

    /**
     * Buckets are whole hours in local time: an approval at 7,200,000 ms with an offset of
     * 19,800,000 gives 27,000,000 / 3,600,000 = 7.5, floored to 7. The range is half-open, a null
     * is_valid counts as valid, and video_count counts the two video prescription types.
     */
    public static final String APPROVED_HOURS = "select pmd.vendor_id as vendor_id, pmd.doctor_id as doctor_id, "
            + "floor((pmd.approval_time_millis + :zoneOffsetMillis) / 3600000) as bucket, "
            + "count(*) as approved_count, "
            + "sum(case when pmd.prx_type in ('POST_ORDER_VC', 'PRE_ORDER_VC') then 1 else 0 end)   as video_count "
            + "from prescription_master_details pmd "
            + "where pmd.status = 'Approved' "
            + "and pmd.approval_time_millis >= :startMillis and pmd.approval_time_millis < :endMillis "
            + "and (pmd.is_valid is null or pmd.is_valid = true) "
            + "and pmd.vendor_id is not null and pmd.doctor_id is not null "
            + "group by pmd.vendor_id, pmd.doctor_id, bucket";

    /**
     * Serves as an existence check: one row of 1 if any valid approval with a doctor occurred at
     * or after :sinceMillis, otherwise no rows.
     */
    public static final String HAS_APPROVED_SINCE = "select 1 from prescription_master_details pmd "
            + "where pmd.vendor_id = :vendorId "
            + "and pmd.status = 'Approved' "
            + "and pmd.approval_time_millis >= :sinceMillis "
            + "and (pmd.is_valid is null or pmd.is_valid = true) "
            + "and pmd.doctor_id is not null "
            + "limit 1";

    /**
     * Same hourly bucketing and filters as APPROVED_HOURS, restricted to one vendor and grouped
     * only by doctor and hour.
     */
    public static final String APPROVED_HOURS_FOR_VENDOR = "select pmd.doctor_id as doctor_id, "
            + "floor((pmd.approval_time_millis + :zoneOffsetMillis) / 3600000) as bucket, "
            + "count(*) as approved_count, "
            + "sum(case when pmd.prx_type in ('POST_ORDER_VC', 'PRE_ORDER_VC') then 1 else 0 end)   as video_count "
            + "from prescription_master_details pmd "
            + "where pmd.vendor_id = :vendorId "
            + "and pmd.status = 'Approved' "
            + "and pmd.approval_time_millis >= :startMillis and pmd.approval_time_millis < :endMillis "
            + "and (pmd.is_valid is null or pmd.is_valid = true) "
            + "and pmd.doctor_id is not null "
            + "group by pmd.doctor_id, bucket";

    /**
     * Returns one row per doctor found in :doctorIds; ids with no matching doctor produce no row.
     */
    public static final String IDENTITIES = "select d.id, d.first_name, d.last_name, d.onboard_doctor_id, d.email, d.phone "
            + "from doctors d where d.id in (:doctorIds)";

}
