/*
 * Converts vitals in both directions with Spring BeanUtils, which matches properties by name, so a
 * property renamed on either side silently stops being copied.
 */
package com.cyralor.onerx.service.mapper;

import com.cyralor.onerx.model.patient.vital.PatientVitalDetails;
import com.cyralor.onerx.service.entity.PatientVitalsEntity;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * Maps a patient's vitals between the entity and the details model, whose property names match.
 */
@Component(VitalMapper.BEAN_NAME)
public class VitalMapper {

    public static final String BEAN_NAME = "vitalMapper";

    /**
     * A prescription without vitals maps to null.
     */
    public PatientVitalDetails toVitalDetails(final PatientVitalsEntity entity) {
        // A null entity gives null, not an empty details object.
        if (null == entity) {
            return null;
        }
        PatientVitalDetails details = new PatientVitalDetails();
        // The copy is shallow, so mutable values end up shared between the entity and the details.
        BeanUtils.copyProperties(entity, details);
        return details;
    }

    /**
     * Writes the request's vitals onto the entity, keeping the entity's id, patient, appointment,
     * prescription and create time. Null request values clear stored ones; a null request changes
     * nothing.
     */
    public void updateVitalEntity(final PatientVitalDetails details, final PatientVitalsEntity entity) {
        if (null == details) {
            return;
        }
        // Every same-named property except id is copied, null values included.
        BeanUtils.copyProperties(details, entity, "id");
    }
}
