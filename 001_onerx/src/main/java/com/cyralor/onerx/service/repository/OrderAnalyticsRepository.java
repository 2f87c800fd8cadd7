/*
 * Native reads over the doctor availability audit for reports. The single method builds a select
 * over aud_doctor_status joined to doctors and adds an optional vendor clause and a fixed
 * ordering. It runs the select through the inherited rows() with named parameters and maps each
 * row's four columns by position into a DoctorActiveStatusVO. The filter supplies its date bounds
 * as text, and millisOrDefault turns them into epoch millis.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.model.doctor.DoctorActiveStatusVO;
import com.cyralor.onerx.model.prescription.DoctorAnalyticsFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * Native reads for the order and doctor analytics reports over the doctor availability audit
 * (aud_doctor_status).
 */
@Repository(OrderAnalyticsRepository.BEAN_NAME)
public class OrderAnalyticsRepository extends BaseSqlRepository {

    public static final String BEAN_NAME = "orderAnalyticsRepository";

    /**
     * The select's column order fixes r[0] to r[3] in the mapping below. The trailing space lets
     * the appended clauses join cleanly. The inner join drops audit rows whose doctor id has no
     * row in doctors.
     */
    private static final String AVAILABILITY_SQL =
            "select aud.doctor_id, aud.action, aud.status_action, aud.timeMIllis "
          + "from aud_doctor_status aud inner join doctors d on d.id = aud.doctor_id "
          + "where aud.timeMIllis >= :fromMillis and aud.timeMIllis <= :toMillis ";

    /**
     * The availability changes of the doctors within the filter's window (bounds included, a
     * blank bound is open), oldest first per doctor. A blank vendor id reads every vendor's
     * doctors.
     */
    public List<DoctorActiveStatusVO> getAvailableDoctorDetails(final DoctorAnalyticsFilter filter) {
        final Map<String, Object> params = new HashMap<>();
        params.put("fromMillis", millisOrDefault(filter.getCreationDateAfter(), 0L));
        // Example: with both bounds blank, the window is 0 to Long.MAX_VALUE, so the time
        // condition keeps every audit row.
        params.put("toMillis", millisOrDefault(filter.getCreationDateBefore(), Long.MAX_VALUE));
        String sql = AVAILABILITY_SQL;
        if (StringUtils.isNotBlank(filter.getVendorId())) {
            // Only fixed clause text is appended; the vendor value itself is bound as a parameter.
            sql += "and d.vendor_id = :vendorId ";
            params.put("vendorId", filter.getVendorId());
        }
        // The ordering must come last, after any optional filter, to keep the SQL valid.
        sql += "order by aud.doctor_id, aud.timeMIllis";
        // timeMIllis goes through longOf, so any numeric type the driver returns for it is
        // accepted.
        return rows(sql, params).stream()
                .map(r -> DoctorActiveStatusVO.builder()
                        .doctorId(textOf(r[0]))
                        .action(textOf(r[1]))
                        .statusAction(textOf(r[2]))
                        .timeMillis(longOf(r[3]))
                        .build())
                .collect(Collectors.toList());
    }
}
