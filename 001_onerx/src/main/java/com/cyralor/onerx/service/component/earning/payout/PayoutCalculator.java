package com.cyralor.onerx.service.component.earning.payout;

import com.cyralor.onerx.model.earning.EarningHour;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;

/**
 * Prices earning hours against a payout rate spec. Each hour is priced by the
 * spec from its approved and video counts, and the sum is rounded half up to
 * {@link #MONEY_SCALE} decimal places.
 */
public final class PayoutCalculator {

    /** Decimal places a payout total is rounded to. */
    public static final int MONEY_SCALE = 2;

    private PayoutCalculator() {

    }

    /**
     * Prices {@code hours} under {@code spec}. Each hour's approved scans are
     * split into audio and video and each group paid at its own mode's rate.
     * A null spec is a vendor still without a rate: there are no rupees to add.
     */
    public static BigDecimal priceHours(final Collection<EarningHour> hours, final PayoutSpec spec) {
        // Returns null rather than zero, so a vendor without a rate stays distinguishable from one
        // that earned nothing. addOrNull carries that null forward.
        if (null == spec) {
            return null;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (final EarningHour hour : hours) {
            total = total.add(spec.payForHour(hour.getApprovedCount(), hour.getVideoCount()));
        }
        // Rounding happens once, on the sum. Three hours of 0.005 each total 0.015, which rounds
        // to 0.02. Rounding each hour would give 0.01 three times, or 0.03.
        return total.setScale(MONEY_SCALE, RoundingMode.HALF_UP);
    }

    /** Sum of approved scans across {@code hours}. */
    public static int approvedOf(final Collection<EarningHour> hours) {
        int total = 0;
        for (final EarningHour hour : hours) {
            total += hour.getApprovedCount();
        }
        return total;
    }

    /** Sum of approved video scans across {@code hours}. */
    public static int videoOf(final Collection<EarningHour> hours) {
        int total = 0;
        for (final EarningHour hour : hours) {
            total += hour.getVideoCount();
        }
        return total;
    }

    /** Adds a payout delta onto a running total, a null delta leaving it as is. */
    public static BigDecimal addOrNull(final BigDecimal running, final BigDecimal next) {
        if (null == next) {
            return running;
        }
        // Returns null only when both are null. A null running total starts from next itself.
        return null == running ? next : running.add(next);
    }
}
