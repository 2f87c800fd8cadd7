package com.cyralor.onerx.service.component.earning.payout;

import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.service.entity.earning.VendorPayoutRateEntity;
import com.cyralor.onerx.service.repository.earning.VendorPayoutRateRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Finds the payout rate in force for vendors in a month: the stored rate whose
 * effective-from month is the latest at or before the requested month. A vendor
 * with no rate in or before that month resolves to no spec.
 */
@Component(PayoutRateResolver.BEAN_NAME)
public class PayoutRateResolver {

    private static final Logger log = LogManager.getLogger(PayoutRateResolver.class);

    /** Spring bean name of this resolver, for lookup by callers. */
    public static final String BEAN_NAME = "payoutRateResolver";

    @Resource(name = "vendorPayoutRateRepository")
    private VendorPayoutRateRepository vendorPayoutRateRepository;

    /**
     * The rate in force for a vendor in a month: the rate taking effect latest
     * at or before the requested month, never a month beyond it.
     *
     * @param yearMonthKey month key compared against the rate's effective-from month
     * @return the parsed rate in force, or null when the vendor or month is blank
     *         or no rate is in force
     * @throws UserInputException when a stored rate string cannot be read back
     */
    public PayoutSpec historySpec(final String vendorId, final String yearMonthKey) throws UserInputException {
        // Blank input returns null before any repository read.
        if (StringUtils.isBlank(vendorId) || StringUtils.isBlank(yearMonthKey)) {
            return null;
        }
        // Ordered by effective-from month descending and limited to the first row, this gives the
        // latest rate taking effect in or before the requested month.
        final VendorPayoutRateEntity rate = vendorPayoutRateRepository
                .findFirstByVendorIdAndEffectiveFromMonthLessThanEqualOrderByEffectiveFromMonthDesc(vendorId,
                        yearMonthKey);
        // A stored string that no longer parses throws instead of resolving to no rate.
        return null == rate ? null : PayoutSpecParser.parse(rate.getRateSpec());
    }

    /**
     * Resolves the rate in force for many vendors in one read. Only the first
     * row returned for a vendor is kept; later rows for the same vendor are
     * ignored. Vendors without a rate in force have no entry.
     *
     * @param vendorIds    vendors to resolve
     * @param yearMonthKey month key compared against the rates' effective-from month
     * @return per vendor, the rate parsed from its stored string
     * @throws UserInputException when a stored rate string cannot be read back
     */
    public Map<String, PayoutSpec> historySpecs(final Collection<String> vendorIds, final String yearMonthKey)
            throws UserInputException {
        final Map<String, PayoutSpec> specByVendorId = new HashMap<>();
        // Empty or blank input gives an empty map, never null.
        if (null == vendorIds || vendorIds.isEmpty() || StringUtils.isBlank(yearMonthKey)) {
            return specByVendorId;
        }
        // Which rate counts as in force depends on the order ratesInForce returns rows. This loop
        // keeps only the first row per vendor.
        for (final VendorPayoutRateEntity rate : vendorPayoutRateRepository.ratesInForce(vendorIds, yearMonthKey)) {
            // Later rows for a vendor already resolved are never parsed. An unreadable string in
            // one of them therefore does not throw.
            if (!specByVendorId.containsKey(rate.getVendorId())) {
                specByVendorId.put(rate.getVendorId(), PayoutSpecParser.parse(rate.getRateSpec()));
            }
        }
        return specByVendorId;
    }

}
