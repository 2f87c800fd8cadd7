/*
 * Converts vendors between their entity, the details model and the add and update requests, mostly
 * through Spring BeanUtils property copies with named exclusions. The details model gets its two
 * search endpoint configs parsed from JSON text by the injected ObjectMapper. A new vendor is
 * built in steps: the add request sets its identity and creation time, a reference vendor supplies
 * the remaining settings, and later update requests overwrite them. BeanUtils copies references,
 * so copied objects are shared, not duplicated.
 */
package com.cyralor.onerx.service.mapper;

import com.cyralor.onerx.model.vendor.AddVendorRequest;
import com.cyralor.onerx.model.vendor.UpdateVendorRequest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.model.vendor.VendorMedicineSearchEndpointConfig;
import com.cyralor.onerx.model.vendor.VendorProcedureSearchEndpointConfig;
import com.cyralor.onerx.service.entity.VendorEntity;
import com.cyralor.onerx.service.entity.VendorPropertiesEntity;
import com.cyralor.onerx.service.pojo.VendorAuthServerConfig;
import com.cyralor.onerx.service.pojo.VendorProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maps vendors between their entity, the vendor details model and the add/update requests.
 */
@Component(VendorMapper.BEAN_NAME)
public class VendorMapper {

    private static final Logger log = LogManager.getLogger(VendorMapper.class);

    public static final String BEAN_NAME = "vendorMapper";

    /**
     * What a vendor copied from a reference vendor keeps of its own: its identity, its credentials
     * and auth server, and its image files (sharing one stored file would let either vendor
     * overwrite or delete the other's).
     */
    private static final String[] REFERENCE_EXCLUDED = {"id", "name", "active", "createdTimeMillis", "onerxApiKey",
        "vendorAuthServerConfig", "logo", "logoPrescription", "vcBackgroundImage"};

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * The search endpoint configs are read from their JSON columns; an unreadable one is logged and
     * left null. The auth server config carries the vendor's id.
     */
    public VendorDetails toVendorDetails(final VendorEntity entity) {
        VendorDetails details = new VendorDetails();
        // The auth server config is left out of the copy and rebuilt below from only the vendor id
        // and the stored auth URL.
        BeanUtils.copyProperties(entity, details, "vendorAuthServerConfig");
        details.setVendorMedicineSearchEndpointConfig(
                fromJson(entity.getMedicineSearchEndPointConfig(), VendorMedicineSearchEndpointConfig.class, entity.getId()));
        details.setVendorProcedureSearchEndpointConfig(
                fromJson(entity.getProcedureSearchEndPointConfig(), VendorProcedureSearchEndpointConfig.class, entity.getId()));
        if (null != entity.getVendorAuthServerConfig()) {
            details.setVendorAuthServerConfig(
                    new VendorAuthServerConfig(entity.getId(), entity.getVendorAuthServerConfig().getAuthUrl()));
        }
        return details;
    }

    public VendorProperties propertiesEntityToVO(final VendorPropertiesEntity entity) {
        return new VendorProperties(entity.getPropertyName(), entity.getPropertyValue());
    }

    /**
     * A new vendor starts active, stamped with the current time; its other settings come from a
     * reference vendor or a later update.
     */
    public void vendorAddRequestToVendorEntity(final AddVendorRequest request, final VendorEntity entity) {
        // Only these four fields are set; every other field keeps whatever the passed entity
        // already holds.
        entity.setId(request.getId());
        entity.setName(request.getName());
        entity.setActive(true);
        entity.setCreatedTimeMillis(System.currentTimeMillis());
    }

    /**
     * Copies every non-identity setting of the reference vendor onto the new one.
     */
    public void referenceVendorDetailsToNewVendor(final VendorEntity reference, final VendorEntity entity) {
        // Every property not in REFERENCE_EXCLUDED is copied, so a property added to VendorEntity
        // is taken from the reference unless it is listed there. Mutable values are copied by
        // reference.
        BeanUtils.copyProperties(reference, entity, REFERENCE_EXCLUDED);
    }

    /**
     * Writes the request's settings onto the entity. The create time is kept once set (a vendor
     * created here takes the request's time, or now); a null hold or block time keeps the stored one.
     */
    public void vendorUpdateRequestToVendorEntity(final UpdateVendorRequest request, final VendorEntity entity) {
        // These three are left out of the bulk copy so that the checks below decide them, instead
        // of the request overwriting them outright.
        BeanUtils.copyProperties(request, entity, "createdTimeMillis", "maxHoldTimeMillis", "maxBlockTimeMillis");
        // For example, a stored time of 0 with a request time of 0 becomes the current time, and a
        // stored positive time is never changed.
        if (entity.getCreatedTimeMillis() <= 0L) {
            entity.setCreatedTimeMillis(request.getCreatedTimeMillis() > 0L ? request.getCreatedTimeMillis()
                    : System.currentTimeMillis());
        }
        if (null != request.getMaxHoldTimeMillis()) {
            entity.setMaxHoldTimeMillis(request.getMaxHoldTimeMillis());
        }
        if (null != request.getMaxBlockTimeMillis()) {
            entity.setMaxBlockTimeMillis(request.getMaxBlockTimeMillis());
        }
    }

    /**
     * A blank column returns null without logging; only content that fails to parse is logged. The
     * exception is swallowed so that one bad config does not fail the whole mapping.
     */
    private <T> T fromJson(final String json, final Class<T> type, final String vendorId) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return objectMapper.readValue(json, type);
        } catch (Exception e) {
            log.error("Unreadable {} stored for vendor {}", type.getSimpleName(), vendorId, e);
            return null;
        }
    }
}
