/*
 * Builds the list of report links by reading PatientDocumentEntity rows with JPQL, either by
 * prescription alone or also by the vendor's patients with the same phone. Each file name is
 * turned into a link by toUrl. The vendor's feature property gates the whole read, and duplicate
 * links collapse in a LinkedHashSet.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.entity.PatientDocumentEntity;
import com.cyralor.onerx.service.repository.S3Repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Links to a patient's diagnosis reports (the patient documents) for the order webhook, for
 * vendors with the diagnostics report feature enabled.
 */
@Component(PatientDiagnosisReportComponent.BEAN_NAME)
public class PatientDiagnosisReportComponent {

    private static final Logger log = LogManager.getLogger(PatientDiagnosisReportComponent.class);

    public static final String BEAN_NAME = "patientDiagnosisReportComponent";

    private static final String BY_PRESCRIPTION =
            "select d from PatientDocumentEntity d where d.prescriptionId = :prescriptionId";

    /**
     * Also matches documents of any of the vendor's patients with the given phone, so reports
     * filed under another patient record with that number are included.
     */
    private static final String BY_PRESCRIPTION_OR_PHONE = BY_PRESCRIPTION
            + " or d.patientId in (select p.id from PatientEntity p where p.vendorId = :vendorId and p.phone = :phone)";

    @Resource(name = CommonUtilityComponent.BEAN_NAME)
    private CommonUtilityComponent commonUtilityComponent;

    @Resource(name = S3Repository.BEAN_NAME)
    private S3Repository s3Repository;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The report links of the prescription and of the vendor's patients with the phone, oldest
     * first and each once: a stored link as it is, a stored file as a presigned link (skipped when
     * the file is missing). Empty when the vendor has the feature off or on any failure.
     */
    public List<String> getReportUrlsForPrescription(final String vendorId, final String prescriptionId,
            final String orderId, final String patientPhone) {
        // The feature flag defaults to false, so a vendor without the property gets no links and
        // no query runs.
        if (StringUtils.isBlank(prescriptionId) || !commonUtilityComponent.getVendorBooleanPropertyOrDefault(vendorId,
                OnerxConstants.ENABLE_DIAGNOSTICS_REPORT_FEATURE, false)) {
            return Collections.emptyList();
        }
        try {
            // The phone branch needs both phone and vendor because the query binds both; otherwise
            // only the prescription is matched.
            final boolean byPhone = StringUtils.isNotBlank(patientPhone) && StringUtils.isNotBlank(vendorId);
            // Ordering by create time and then id keeps the order stable when two documents share
            // a time.
            final TypedQuery<PatientDocumentEntity> query = entityManager.createQuery(
                    (byPhone ? BY_PRESCRIPTION_OR_PHONE : BY_PRESCRIPTION) + " order by d.createTimeMillis, d.id",
                    PatientDocumentEntity.class).setParameter("prescriptionId", prescriptionId);
            if (byPhone) {
                query.setParameter("vendorId", vendorId).setParameter("phone", patientPhone);
            }
            // The set keeps the first position of a link seen twice, for example the same file
            // found under the prescription and under the phone.
            final Set<String> urls = new LinkedHashSet<>();
            for (final PatientDocumentEntity document : query.getResultList()) {
                final String url = toUrl(document.getFileName());
                if (StringUtils.isNotBlank(url)) {
                    urls.add(url);
                }
            }
            return new ArrayList<>(urls);
        } catch (Exception e) {
            // Any failure, presigning included, is logged and gives an empty list rather than
            // reaching the caller.
            log.error("Could not read diagnosis reports of prescription {} (order {})", prescriptionId, orderId, e);
            return Collections.emptyList();
        }
    }

    private String toUrl(final String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return null;
        }
        final String name = fileName.trim();
        if (StringUtils.startsWithAny(name.toLowerCase(Locale.ROOT), "http://", "https://")) {
            return name;
        }
        // Any other name is treated as a storage key and signed by S3Repository; a blank result is
        // dropped by the caller.
        return s3Repository.generateGetPresignedUrl(name);
    }
}
