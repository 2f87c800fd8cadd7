/*
 * Looks up patients and family groups by id through their repositories. Names fall back to the
 * PATIENT_NAME_NOT_AVAILABLE constant instead of failing. Details are given only for the patient's
 * own vendor and are mapped by PatientMapper. Family details carry just the two family ids.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.patient.group.FamilyPatientDetails;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.entity.FamilyDetailEntity;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.mapper.PatientMapper;
import com.cyralor.onerx.service.repository.FamilyGroupRepository;
import com.cyralor.onerx.service.repository.PatientRepository;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * Reads the vendors' patients and their family groups for prescriptions, orders and video calls.
 */
@Component(PatientComponent.BEAN_NAME)
public class PatientComponent {

    private static final Logger log = LogManager.getLogger(PatientComponent.class);

    public static final String BEAN_NAME = "patientComponent";

    @Resource(name = PatientRepository.BEAN_NAME)
    private PatientRepository patientRepository;

    @Resource(name = FamilyGroupRepository.BEAN_NAME)
    private FamilyGroupRepository familyGroupRepository;

    @Resource(name = PatientMapper.BEAN_NAME)
    private PatientMapper patientMapper;

    /** First and last name of the patient, or "Not-Available" when the patient or the name is missing. */
    public String getPatientName(final String patientId) {
        // A blank id gets the placeholder without a database read.
        if (StringUtils.isBlank(patientId)) {
            return OnerxConstants.PATIENT_NAME_NOT_AVAILABLE;
        }
        try {
            // Trimmed non-blank parts are joined by one space: first " A " and last null give "A";
            // a patient whose name parts are all blank also gets the placeholder.
            return patientRepository.findById(patientId)
                    .map(p -> Stream.of(p.getFirstName(), p.getLastName()).filter(StringUtils::isNotBlank)
                            .map(String::trim).collect(Collectors.joining(" ")))
                    .filter(StringUtils::isNotBlank).orElse(OnerxConstants.PATIENT_NAME_NOT_AVAILABLE);
        } catch (final DataAccessException e) {
            // A database failure is logged and answered with the placeholder, so a missing name
            // never stops the caller.
            log.error("Could not read the name of patient {}", patientId, e);
            return OnerxConstants.PATIENT_NAME_NOT_AVAILABLE;
        }
    }

    /**
     * The patient as shown on prescriptions. A patient of another vendor than the given one is refused; with no
     * vendor given the patient is read whatever its vendor.
     */
    public PatientDetails getPatientDetails(final String patientId, final String vendorId)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // A blank id is reported as bad input, separately from not-found and from database
        // failures.
        if (StringUtils.isBlank(patientId)) {
            throw new UserInputException("No patient given.");
        }
        final PatientEntity entity;
        try {
            entity = patientRepository.findById(patientId).orElse(null);
        } catch (final DataAccessException e) {
            // Database failures become SystemException with the cause kept.
            throw new SystemException("Could not read patient " + patientId, e);
        }
        if (entity == null) {
            throw new ResourceNotFoundException("Patient " + patientId + " not found.");
        }
        // The vendor ids must match exactly, case included; a blank vendor skips the check.
        if (StringUtils.isNotBlank(vendorId) && !StringUtils.equals(vendorId, entity.getVendorId())) {
            throw new ForbiddenAccessException("Patient " + patientId + " does not belong to vendor " + vendorId);
        }
        return patientMapper.toPatientDetails(entity);
    }

    /** 1Rx's and the vendor's id of the patient's family; null when the family is not known. */
    public FamilyPatientDetails getFamilyPatientDetails(final String groupId, final String vendorId) {
        // A blank group id means no family, not an error.
        if (StringUtils.isBlank(groupId)) {
            return null;
        }
        // The family is read by id alone; vendorId appears only in the log line.
        final FamilyDetailEntity family = familyGroupRepository.findById(groupId).orElse(null);
        if (family == null) {
            log.info("Family {} of vendor {} not found", groupId, vendorId);
            return null;
        }
        // Only the internal and external family ids are filled; the other fields stay unset.
        final FamilyPatientDetails details = new FamilyPatientDetails();
        details.setFamilyId(family.getId());
        details.setExternalFamilyId(family.getExternalFamilyId());
        return details;
    }
}
