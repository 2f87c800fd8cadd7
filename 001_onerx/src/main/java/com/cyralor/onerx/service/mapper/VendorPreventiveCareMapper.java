/*
 * Produces preventive care details by a Spring BeanUtils copy of every same-named property of the
 * entity; nothing is converted or defaulted.
 */
package com.cyralor.onerx.service.mapper;

import com.cyralor.onerx.model.vendor.VendorPreventiveCareDetails;
import com.cyralor.onerx.service.entity.VendorPreventiveCareEntity;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * Maps a vendor's preventive care measure from its entity.
 */
@Component(VendorPreventiveCareMapper.BEAN_NAME)
public class VendorPreventiveCareMapper {

    public static final String BEAN_NAME = "vendorPreventiveCareMapper";

    public VendorPreventiveCareDetails toVendorPreventiveCareDetails(final VendorPreventiveCareEntity entity) {
        VendorPreventiveCareDetails details = new VendorPreventiveCareDetails();
        // The copy is shallow, so mutable property values are shared with the entity.
        BeanUtils.copyProperties(entity, details);
        return details;
    }
}
