/*
 * Builds patient details from a stored patient by copying same-named properties. It then overrides
 * the id, the date of birth and the age fields, and formats the dates as text.
 */
package com.cyralor.onerx.service.mapper;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.service.entity.PatientEntity;

import java.util.Date;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * Maps a stored patient to the patient details shown on prescriptions and in webhooks.
 */
@Component(PatientMapper.BEAN_NAME)
public class PatientMapper {

    public static final String BEAN_NAME = "patientMapper";

    /**
     * The vendor's patient id becomes externalPatientId and the date of birth is given in millis
     * and as "dd-MMM-yyyy". With a date of birth, the age in years is counted from it, since the
     * date of birth wins over a stored age. The stored months are kept, as a date of birth derived
     * from an age carries whole years only; without them the months come from the date of birth.
     */
    public PatientDetails toPatientDetails(final PatientEntity entity) {
        PatientDetails details = new PatientDetails();
        // The bulk copy runs first so that the explicit setters below replace whatever it copied,
        // including a stored age in years.
        BeanUtils.copyProperties(entity, details);
        details.setExternalPatientId(entity.getRemotePatientId());
        details.setDob(entity.getDobMillis());
        if (null != entity.getDobMillis()) {
            details.setDobInText(DateTimeUtility.milliSecsToDateStringFormat(entity.getDobMillis(),
                    DateTimeUtility.MYRX_DATE_FORMAT));
            details.setAgeYear(DateTimeUtility.getYearsBetweenDates(new Date(entity.getDobMillis())));
            // The bulk copy already brought any stored months over, so this only fills a missing
            // value.
            if (null == details.getAgeMonth()) {
                details.setAgeMonth(DateTimeUtility.getMonthsBetweenDates(new Date(entity.getDobMillis())));
            }
        }
        // The create time is formatted to the minute with a fixed pattern, while the date of birth
        // uses DateTimeUtility.MYRX_DATE_FORMAT.
        details.setCreateTimeMillisInText(DateTimeUtility.milliSecsToDateStringFormat(entity.getCreateTimeMillis(),
                "dd-MMM-yyyy HH:mm"));
        return details;
    }
}
