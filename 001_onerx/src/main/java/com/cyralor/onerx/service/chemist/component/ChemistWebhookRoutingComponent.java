/*
 * Decides which vendor's webhook settings an order's webhooks use. resolveWebhookVendorId returns
 * the given vendor unchanged unless it is onerx-ffc. For onerx-ffc, it finds the prescription,
 * follows its pharmacy id to a chemist and that chemist's vendor id, and then probes the cache for
 * that vendor's webhook. The chemist's vendor wins only when every step succeeds; any miss falls
 * back to the original vendor.
 */
package com.cyralor.onerx.service.chemist.component;

import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.service.chemist.entity.ChemistEntity;
import com.cyralor.onerx.service.chemist.repository.ChemistRepository;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.repository.PrescriptionRepository;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Picks the vendor whose webhook configuration an order's webhooks use: the order's vendor, or for
 * an onerx-ffc order fulfilled by a chemist, that chemist's vendor when it has a webhook
 * configuration.
 */
@Component(ChemistWebhookRoutingComponent.BEAN_NAME)
public class ChemistWebhookRoutingComponent {

    private static final Logger log = LogManager.getLogger(ChemistWebhookRoutingComponent.class);

    public static final String BEAN_NAME = "chemistWebhookRoutingComponent";

    @Resource(name = PrescriptionRepository.BEAN_NAME)
    private PrescriptionRepository prescriptionRepository;

    @Resource(name = ChemistRepository.BEAN_NAME)
    private ChemistRepository chemistRepository;

    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    /**
     * The prescription is found by id, else by the order id within the vendor. Any miss (no
     * prescription, no pharmacy, no chemist, no chemist webhook) keeps the order's vendor.
     */
    public String resolveWebhookVendorId(final String vendorId, final String prescriptionId, final String orderId) {
        // Vendors other than onerx-ffc return at once, without any repository or cache access.
        if (!OnerxConstants.ONERX_FFC.equals(vendorId)) {
            return vendorId;
        }
        // A non-blank prescription id takes precedence. orderId is consulted only when
        // prescriptionId is blank, so an unknown prescription id does not fall back to the order
        // id.
        final PrescriptionEntity prescription = StringUtils.isNotBlank(prescriptionId)
                ? prescriptionRepository.findById(prescriptionId).orElse(null)
                : StringUtils.isNotBlank(orderId)
                        ? prescriptionRepository.findByVendorPrescriptionRefrenceIdAndVendorId(orderId, vendorId)
                                .orElse(null)
                        : null;
        if (prescription == null || StringUtils.isBlank(prescription.getPharmacyId())) {
            return vendorId;
        }
        // Looks the chemist up by the pharmacy id; a missing chemist and a blank chemist vendor id
        // both become null.
        final String chemistVendorId = chemistRepository.findById(prescription.getPharmacyId())
                .map(ChemistEntity::getVendorId).filter(StringUtils::isNotBlank).orElse(null);
        if (chemistVendorId == null) {
            return vendorId;
        }
        try {
            // Called only for its exception: a ResourceNotFoundException means that vendor has no
            // webhook. Other exceptions are not caught and propagate to the caller.
            onerxCacheManager.getWebhookByVendorId(chemistVendorId);
        } catch (ResourceNotFoundException e) {
            return vendorId;
        }
        // Logs the prescription's own id, because the prescription may have been found through the
        // order id.
        log.info("Webhooks of order {} (rx {}) routed to chemist vendor {}", orderId, prescription.getId(),
                chemistVendorId);
        return chemistVendorId;
    }
}
