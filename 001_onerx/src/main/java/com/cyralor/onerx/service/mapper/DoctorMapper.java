/*
 * Translates doctor requests into DoctorEntity objects and entities into DoctorDetails responses.
 * Same-named properties are copied by Spring BeanUtils, and date strings are converted explicitly
 * to epoch milliseconds. Creation attaches an empty prescription config linked back to the doctor.
 * Updates keep identity, creation and config fields intact and reset dates the request leaves
 * blank.
 */
package com.cyralor.onerx.service.mapper;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.doctor.CreateDoctorRequest;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.doctor.DoctorPrescriptionConfigDetails;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.entity.DoctorPrescriptionConfigEntity;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * Maps doctor details to doctor entities and vice versa
 *
 */
@Component(DoctorMapper.BEAN_NAME)
public class DoctorMapper {

    public static final String BEAN_NAME = "doctorMapper";

    /**
     * Creating doctor entity from create doctor request
     */
    public DoctorEntity toDoctorEntity(final CreateDoctorRequest createRequest) {
        DoctorEntity entity = new DoctorEntity();
        // BeanUtils copies only properties that match in name and type, so the String dates are
        // converted separately below.
        BeanUtils.copyProperties(createRequest, entity);
        // Each new doctor gets an empty config, and the back-reference is set so both sides of the
        // relation point at each other.
        entity.setPrescriptionConfig(new DoctorPrescriptionConfigEntity());
        entity.getPrescriptionConfig().setDoctor(entity);
        // Dates use the "dd-MMM-yyyy" pattern, with a two-digit day, a three-letter month and a
        // four-digit year; a blank value leaves the millis unset.
        if (StringUtils.isNotBlank(createRequest.getJoiningDate())) {
            entity.setJoiningDateMillis(DateTimeUtility.milliSecsFromDateString(createRequest.getJoiningDate(), "dd-MMM-yyyy"));
        }
        if (StringUtils.isNotBlank(createRequest.getLastWorkingDay())) {
            entity.setLastWorkingDayMillis(DateTimeUtility.milliSecsFromDateString(createRequest.getLastWorkingDay(), "dd-MMM-yyyy"));
        }
        return entity;
    }

    /**
     * Updating doctor entity from create doctor request
     */
    public void updateDoctorEntity(final CreateDoctorRequest updateRequest, final DoctorEntity entity) {
        // The named properties are skipped so an update cannot overwrite identity, remote id,
        // creator, creation time or the existing config.
        BeanUtils.copyProperties(updateRequest, entity, "id", "remoteDoctorId", "createBy", "createdTimeMillis", "prescriptionConfig");
        if (StringUtils.isNotBlank(updateRequest.getJoiningDate())) {
            entity.setJoiningDateMillis(DateTimeUtility.milliSecsFromDateString(updateRequest.getJoiningDate(), "dd-MMM-yyyy"));
        } else {
            entity.setJoiningDateMillis(null);
        }
        if (StringUtils.isNotBlank(updateRequest.getLastWorkingDay())) {
            entity.setLastWorkingDayMillis(DateTimeUtility.milliSecsFromDateString(updateRequest.getLastWorkingDay(), "dd-MMM-yyyy"));
        } else {
            entity.setLastWorkingDayMillis(null);
        }
    }

    /**
     * Mapping doctor prescription config details from the configuration entity
     */
    public DoctorPrescriptionConfigDetails toPrescriptionConfigDetails(final DoctorPrescriptionConfigEntity entity) {
        DoctorPrescriptionConfigDetails details = new DoctorPrescriptionConfigDetails();
        BeanUtils.copyProperties(entity, details);
        return details;
    }

    /**
     * Mapping doctor details from the doctor entity
     */
    public DoctorDetails toDoctorDetails(final DoctorEntity entity) {
        DoctorDetails details = new DoctorDetails();
        BeanUtils.copyProperties(entity, details);
        // The entity id is mapped to doctorId and profilePic to profilePicUrl because the names
        // differ between the two types.
        details.setDoctorId(entity.getId());
        details.setProfilePicUrl(entity.getProfilePic());
        // The config is mapped only when present, so details for a doctor without one carry no
        // config.
        if (null != entity.getPrescriptionConfig()) {
            details.setPrescriptionConfig(toPrescriptionConfigDetails(entity.getPrescriptionConfig()));
        }
        return details;
    }
}
