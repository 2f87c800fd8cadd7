package com.cyralor.onerx.service.component.earning.payout;

import java.math.BigDecimal;

/**
 * The parsed form of a vendor's payout rate spec. A rate is either a fixed pay
 * per approved scan by mode or a per-hour slab, where the approved scans of a
 * clock hour are paid by the band that covers their position. Given an hour's
 * approved count a spec yields the rupees that hour is worth. Each variant has
 * a short string form, led by its kind name.
 */
public interface PayoutSpec {

    /**
     * Rupees one clock hour's counted scans are worth.
     *
     * @param approvedCount counted scans in the hour
     * @param videoCount    of those, the scans carrying a video prescription
     * @return the hour's rupee value, exactly
     */
    BigDecimal payForHour(int approvedCount, int videoCount);

    /** Human readable rate, as a vendor or admin reads it on a screen. */
    String describe();

    /** Canonical single string form of the rate. */
    String toSpecString();

}
