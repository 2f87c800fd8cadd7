/*
 * Reads vendor and service settings from OnerxCacheManager and turns missing, blank or unreadable
 * values into defaults instead of errors. Every typed vendor getter goes through the
 * three-argument string lookup, which builds the cache key, trims the value and swallows cache
 * exceptions, and then parses the string it gets. SIP calling also consults DoctorRepository, and
 * the working-hours check compares the current IST time with the vendor's window.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.constant.OnetimeEnum;
import com.cyralor.onerx.service.repository.DoctorRepository;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Vendor settings read with defaults: the vendor properties (VENDOR_PROPERTIES_CACHE, keyed vendorId + "@_@" +
 * name), the vendor's flags and working hours, and the service-wide switches kept in one-time lists.
 */
@Component(CommonUtilityComponent.BEAN_NAME)
public class CommonUtilityComponent {

    private static final Logger log = LogManager.getLogger(CommonUtilityComponent.class);

    public static final String BEAN_NAME = "commonUtilityComponent";

    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    @Resource(name = DoctorRepository.BEAN_NAME)
    private DoctorRepository doctorRepository;

    /** The vendor's value of the property (a name starting with "@_@"), or null when it is not set. */
    public String getVendorStringPropertyOrDefault(final String vendorId, final String propertyKey) {
        return getVendorStringPropertyOrDefault(vendorId, propertyKey, null);
    }

    /** The vendor's value of the property, or the default when the vendor is blank or has not set it. */
    public String getVendorStringPropertyOrDefault(final String vendorId, final String propertyKey,
            final String defaultValue) {
        if (StringUtils.isBlank(vendorId) || StringUtils.isBlank(propertyKey)) {
            return defaultValue;
        }
        // The splitter is added only when the name lacks it, so "maxDays" and UNIQUE_SPLITTER +
        // "maxDays" both read vendorId + UNIQUE_SPLITTER + "maxDays".
        final String key = vendorId + (propertyKey.startsWith(OnerxConstants.UNIQUE_SPLITTER) ? ""
                : OnerxConstants.UNIQUE_SPLITTER) + propertyKey;
        try {
            final String value = onerxCacheManager.getVendorProperty(key);
            // A whitespace-only value counts as unset; a set value comes back trimmed.
            return StringUtils.isBlank(value) ? defaultValue : value.trim();
        } catch (final Exception e) {
            // Any failure of the cache read is logged and degrades to the default rather than
            // reaching the caller.
            log.error("Could not read vendor property {}", key, e);
            return defaultValue;
        }
    }

    /** "true"/"false" (also yes/no, on/off); the default when unset or not a boolean. */
    public boolean getVendorBooleanPropertyOrDefault(final String vendorId, final String propertyKey,
            final boolean defaultValue) {
        // The one-argument lookup defaults to null and toBooleanObject(null) is null, so unset and
        // unparseable values both reach defaultValue.
        final Boolean value = BooleanUtils.toBooleanObject(getVendorStringPropertyOrDefault(vendorId, propertyKey));
        return value == null ? defaultValue : value;
    }

    /** The default when unset or not a whole number. */
    public int getVendorIntegerPropertyOrDefault(final String vendorId, final String propertyKey,
            final int defaultValue) {
        // toInt gives the default for null or for text such as "7.5" or "7 days".
        return NumberUtils.toInt(getVendorStringPropertyOrDefault(vendorId, propertyKey), defaultValue);
    }

    /** A comma-separated property as its trimmed, non-blank items; empty when unset. */
    public List<String> getVendorStringPropertyListValueOrDefault(final String vendorId, final String propertyKey) {
        final String value = getVendorStringPropertyOrDefault(vendorId, propertyKey);
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }
        // "a, b,,c" gives [a, b, c]: items are trimmed and empty ones between commas dropped.
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }

    /** How many days of medicine a prescription may be written for. */
    public int getMaxDaysRxWritingAllowed(final String vendorId) {
        return getVendorIntegerPropertyOrDefault(vendorId, OnerxConstants.MAX_DAYS_RX_WRITING_ALLOWED,
                OnerxConstants.DEFAULT_MAX_DAYS_RX_WRITING_ALLOWED);
    }

    /** How many times a patient may ask to be called later before the order is cancelled. */
    public int getCallMeLaterLimit(final String vendorId) {
        return getVendorIntegerPropertyOrDefault(vendorId, OnerxConstants.CALL_ME_LATER_LIMIT,
                OnerxConstants.DEFAULT_CALL_ME_LATER_LIMIT);
    }

    /** The stored file name of the vendor's logo; null when none or the vendor is unknown. */
    public String getVendorLogoFileName(final String vendorId) {
        if (StringUtils.isBlank(vendorId)) {
            return null;
        }
        try {
            return onerxCacheManager.getVendor(vendorId).getLogo();
        } catch (final Exception e) {
            log.error("Could not read the logo of vendor {}", vendorId, e);
            return null;
        }
    }

    /**
     * SIP calling needs the vendor's switch on and, for a doctor, the doctor's own switch too; with no doctor only
     * the vendor's switch counts. An unknown vendor or doctor gives false.
     */
    public boolean sipCallingEnabled(final String vendorId, final String doctorId) {
        try {
            // The vendor switch is checked first, so the doctor is looked up only when the vendor
            // allows SIP.
            if (StringUtils.isBlank(vendorId) || !onerxCacheManager.getVendor(vendorId).isSipCallingEnabled()) {
                return false;
            }
        } catch (final Exception e) {
            log.error("Could not read the SIP setting of vendor {}", vendorId, e);
            return false;
        }
        if (StringUtils.isBlank(doctorId)) {
            return true;
        }
        // isTrue counts a null flag as false, so only an explicit true enables the doctor.
        return doctorRepository.findById(doctorId).map(d -> BooleanUtils.isTrue(d.getSipEnabled())).orElse(false);
    }

    /** Whether doctors who are not active may still accept prescriptions: a "true" value in its one-time list. */
    public boolean allowRxAcceptanceForOfflineStatus() {
        try {
            final List<OneTime> values = onerxCacheManager
                    .getOnetimes(OnetimeEnum.ALLOW_OFFLINE_RX_ACCEPTANCE.getName()).getOnetimes();
            // One true entry is enough; null entries, blanks and values such as "no" are ignored,
            // and a null list gives false.
            return values != null && values.stream().anyMatch(v -> v != null
                    && BooleanUtils.isTrue(BooleanUtils.toBooleanObject(StringUtils.trim(v.getValue()))));
        } catch (final Exception e) {
            log.error("Could not read the offline acceptance switch", e);
            return false;
        }
    }

    /**
     * Whether now (IST) is within the vendor's doctor working hours, "HH:mm" from and to, both ends included. A
     * window whose end is before its start runs past midnight. Without a readable window every time is within it.
     */
    public boolean checkIfOrderWithinWorkingHour(final VendorDetails vendor) {
        // Missing either end means no restriction, so orders are accepted at any hour.
        if (vendor == null || StringUtils.isAnyBlank(vendor.getDrWorkingHourFrom(), vendor.getDrWorkingHourTo())) {
            return true;
        }
        final LocalTime from;
        final LocalTime to;
        try {
            from = LocalTime.parse(vendor.getDrWorkingHourFrom().trim());
            to = LocalTime.parse(vendor.getDrWorkingHourTo().trim());
        } catch (final DateTimeParseException e) {
            log.error("Unreadable working hours {} - {} of vendor {}", vendor.getDrWorkingHourFrom(),
                    vendor.getDrWorkingHourTo(), vendor.getId());
            // An unparseable window is logged and also lets every time through instead of blocking
            // orders.
            return true;
        }
        final LocalTime now = LocalTime.now(DateTimeUtility.IST);
        // Same-day window, e.g. 09:00 to 18:00: now must be on or after from and on or before to;
        // equal ends admit only that exact instant.
        if (!to.isBefore(from)) {
            return !now.isBefore(from) && !now.isAfter(to);
        }
        // Overnight window, e.g. 22:00 to 06:00: 23:30 passes the first test and 05:00 the second,
        // while 12:00 fails both.
        return !now.isBefore(from) || !now.isAfter(to);
    }
}
