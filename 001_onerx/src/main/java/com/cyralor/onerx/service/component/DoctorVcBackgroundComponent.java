/*
 * Reads the vendor's background file name from OnerxCacheManager and turns it into a public URL
 * through FileStorageComponent under the banners folder. Any failure along the way gives null
 * instead of an exception.
 */
package com.cyralor.onerx.service.component;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * The background image a doctor's video consultation shows: the vendor's uploaded one (in "/banners/").
 */
@Component(DoctorVcBackgroundComponent.BEAN_NAME)
public class DoctorVcBackgroundComponent {

    private static final Logger log = LogManager.getLogger(DoctorVcBackgroundComponent.class);

    public static final String BEAN_NAME = "doctorVcBackgroundComponent";

    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    @Resource(name = FileStorageComponent.BEAN_NAME)
    private FileStorageComponent fileStorageComponent;

    /** The URL of the vendor's background image for the prescription's call; null when it has none. */
    public String getBackgroundImage(final String vendorId, final String prescriptionId) {
        try {
            // prescriptionId only appears in the error log; the image depends on the vendor alone.
            final String fileName = onerxCacheManager.getVendor(vendorId).getVcBackgroundImage();
            // A stored value that already is an http(s) URL comes back unchanged from getFileUrl.
            return StringUtils.isBlank(fileName) ? null : fileStorageComponent.getFileUrl(fileName, "/banners/");
        } catch (final Exception e) {
            log.error("No video background for vendor {} (rx {})", vendorId, prescriptionId, e);
            return null;
        }
    }
}
