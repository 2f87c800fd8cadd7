/*
 * Sends a WhatsApp message to a patient once a prescription for a chemist's onerx-ffc order is
 * finalised. onPrescriptionFinalised first maps the status to approved or cancelled. It then loads
 * the prescription, the chemist named by its pharmacy id and the patient, and stops at the first
 * gap. The chemist's display name comes from the cached vendor. The template name comes from a
 * vendor property read through CommonUtilityComponent. Everything after the status check runs
 * inside one catch of Exception, so no checked or runtime exception reaches the caller.
 */
package com.cyralor.onerx.service.chemist.component;

import com.cyralor.onerx.service.chemist.entity.ChemistEntity;
import com.cyralor.onerx.service.chemist.repository.ChemistRepository;
import com.cyralor.onerx.service.component.CommonUtilityComponent;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.notification.Msg91Repository;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Tells the patient of a chemist's consultation how it ended, over WhatsApp in the chemist's
 * name: the prescription link once approved, the reason once rejected or cancelled. The template
 * names are properties of the order's vendor (onerx-ffc); unset, nothing is sent.
 */
@Component(ChemistNotificationComponent.BEAN_NAME)
public class ChemistNotificationComponent {

    private static final Logger log = LogManager.getLogger(ChemistNotificationComponent.class);

    public static final String BEAN_NAME = "chemistNotificationComponent";

    /**
     * Vendor property keys passed to getVendorStringPropertyOrDefault for the prescription's
     * vendor. They are package-private, so code in the same package can refer to them.
     */
    static final String PRESCRIPTION_TEMPLATE = "@_@chemist.prescription.whatsapp.template";
    static final String CANCELLED_TEMPLATE = "@_@chemist.consultation.cancelled.whatsapp.template";

    /** Same link as the order webhook's rxDownloadUrl. */
    @Value("${onerx.api.rx.download.base.url:}")
    private String prescriptionUrlBase;

    @Resource(name = PrescriptionRepository.BEAN_NAME)
    private PrescriptionRepository prescriptionRepository;

    @Resource(name = ChemistRepository.BEAN_NAME)
    private ChemistRepository chemistRepository;

    @Resource(name = PatientRepository.BEAN_NAME)
    private PatientRepository patientRepository;

    @Resource(name = Msg91Repository.BEAN_NAME)
    private Msg91Repository msg91Repository;

    @Resource(name = CommonUtilityComponent.BEAN_NAME)
    private CommonUtilityComponent commonUtilityComponent;

    /**
     * Injected by the bean name "1rxCacheManager"; it supplies the vendor whose name labels the
     * message.
     */
    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    /**
     * Only onerx-ffc prescriptions whose pharmacy is a known chemist and whose patient has a phone
     * are notified; other statuses send nothing. Best-effort: failures are only logged.
     */
    public void onPrescriptionFinalised(final String prescriptionId, final String doctorId, final String status,
            final String reason) {
        // Compared case-insensitively against the shared constants, so any letter case counts.
        final boolean approved = OnerxConstants.APPROVED.equalsIgnoreCase(status);
        // REJECTED, CANCELED and the literal "CANCELLED" all take the cancellation path, so both
        // spellings of cancel are accepted.
        final boolean cancelled = OnerxConstants.REJECTED.equalsIgnoreCase(status)
                || OnerxConstants.CANCELED.equalsIgnoreCase(status) || "CANCELLED".equalsIgnoreCase(status);
        // Any other status returns here, before the try block and without touching a repository.
        if (!approved && !cancelled) {
            return;
        }
        try {
            // A blank id skips the lookup and an unknown id gives null; both cases end at the
            // check below.
            final PrescriptionEntity prescription = StringUtils.isBlank(prescriptionId) ? null
                    : prescriptionRepository.findById(prescriptionId).orElse(null);
            // Only onerx-ffc prescriptions with a pharmacy id go on, and that pharmacy id is then
            // used as the chemist's primary key.
            if (prescription == null || !OnerxConstants.ONERX_FFC.equals(prescription.getVendorId())
                    || StringUtils.isBlank(prescription.getPharmacyId())) {
                return;
            }
            // An unknown pharmacy id gives a null chemist here rather than an exception.
            final ChemistEntity chemist = chemistRepository.findById(prescription.getPharmacyId()).orElse(null);
            final PatientEntity patient = StringUtils.isBlank(prescription.getPatientId()) ? null
                    : patientRepository.findById(prescription.getPatientId()).orElse(null);
            // Unlike the earlier silent returns, a missing chemist, patient or phone is logged at
            // info.
            if (chemist == null || patient == null || StringUtils.isBlank(patient.getPhone())) {
                log.info("Chemist notification of rx {} skipped: chemist or patient phone not found.", prescriptionId);
                return;
            }
            // Missing name parts become empty and the joined result is trimmed. A first name with
            // a null last name gives just the first name, with no trailing space, and two nulls
            // give "".
            final String patientName = StringUtils.trimToEmpty(
                    StringUtils.defaultString(patient.getFirstName()) + " " + StringUtils.defaultString(patient.getLastName()));
            final String chemistName = chemistName(chemist);
            if (approved) {
                // The link is the base, then the id, then "/download". With base B and id p1 it is
                // B + "p1/download". When the base property is unset it defaults to empty, leaving
                // just "p1/download".
                msg91Repository.sendWhatsappForChemistPrescription(patientName,
                        prescriptionUrlBase + prescriptionId + "/download", patient.getPhone(), chemistName,
                        commonUtilityComponent.getVendorStringPropertyOrDefault(prescription.getVendorId(),
                                PRESCRIPTION_TEMPLATE));
            } else {
                // A null reason is sent as "". The argument order differs from the approved call:
                // here the chemist name and reason come before the phone.
                msg91Repository.sendWhatsappForChemistConsultationCancelled(patientName, chemistName,
                        StringUtils.defaultString(reason), patient.getPhone(),
                        commonUtilityComponent.getVendorStringPropertyOrDefault(prescription.getVendorId(),
                                CANCELLED_TEMPLATE));
            }
            // Reached only when the send call returned without throwing.
            log.info("Chemist {} patient notified of rx {} {} by doctor {}", chemist.getId(), prescriptionId, status,
                    doctorId);
        } catch (Exception e) {
            // Any failure in the repositories, cache, property lookup or send is logged with its
            // stack trace and swallowed.
            log.error("Chemist notification of rx {} ({}) failed", prescriptionId, status, e);
        }
    }

    /** The name of the chemist's vendor; the chemist id when the vendor has none or is unknown. */
    private String chemistName(final ChemistEntity chemist) {
        // Returns the vendor's name when it is non-blank, otherwise the chemist id. Any exception
        // from the cache lookup, including a NullPointerException from a null vendor, also falls
        // back to the chemist id.
        try {
            return StringUtils.defaultIfBlank(onerxCacheManager.getVendor(chemist.getVendorId()).getName(),
                    chemist.getId());
        } catch (Exception e) {
            return chemist.getId();
        }
    }
}
