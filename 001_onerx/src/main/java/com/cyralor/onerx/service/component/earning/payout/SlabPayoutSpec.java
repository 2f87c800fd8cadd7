package com.cyralor.onerx.service.component.earning.payout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Tiered rate : the approved scans of a clock hour are paid by the band that
 * covers their position, each band opening exactly where the previous one
 * closed. The final band closes at {@code Integer.MAX_VALUE}, the rest band of
 * the string form, so every positive count sits inside some band. Bands are
 * held in opening order.
 */
public final class SlabPayoutSpec implements PayoutSpec {

    private final List<Band> bands;

    public SlabPayoutSpec(final List<Band> bands) {
        // A copied, unmodifiable list. Band order and the final rest band are not checked here;
        // PayoutSpecParser enforces them before building.
        this.bands = Collections.unmodifiableList(new ArrayList<>(bands));
    }

    /** Bands in opening order, the last one closing at {@code Integer.MAX_VALUE}. */
    public List<Band> getBands() {
        return bands;
    }

    /**
     * Each band pays for the scans between the previous bound and its own bound, and the video
     * count plays no part. Under SLAB:10=8,20=11,*=12, 25 scans pay 10 x 8 + 10 x 11 + 5 x 12 =
     * 250.
     */
    @Override
    public BigDecimal payForHour(final int approvedCount, final int videoCount) {
        BigDecimal total = BigDecimal.ZERO;
        int consumed = 0;
        for (final Band band : bands) {
            // Stops once every scan has been priced. A zero or negative count pays nothing.
            if (approvedCount <= consumed) {
                break;
            }
            // Caps the band at the hour's count, so 15 scans fill only 5 of the second band.
            final int filledTo = Math.min(approvedCount, band.getUpTo());
            total = total.add(band.getRate().multiply(BigDecimal.valueOf(filledTo - consumed)));
            consumed = filledTo;
        }
        return total;
    }

    @Override
    public String describe() {
        final StringBuilder words = new StringBuilder("Slab: ");
        // Prints SLAB:10=8,20=11,*=12 as "Slab: 1-10 8, 11-20 11, 21+ 12". The rest band does not
        // move the start forward.
        int from = 1;
        for (int i = 0; i < bands.size(); i++) {
            final Band band = bands.get(i);
            if (i > 0) {
                words.append(", ");
            }
            if (Integer.MAX_VALUE == band.getUpTo()) {
                words.append(from).append('+');
            } else {
                words.append(from).append('-').append(band.getUpTo());
                from = band.getUpTo() + 1;
            }
            words.append(' ').append(plain(band.getRate()));
        }
        return words.toString();
    }

    @Override
    public String toSpecString() {
        final StringBuilder spec = new StringBuilder(PayoutSpecParser.KIND_SLAB).append(':');
        for (int i = 0; i < bands.size(); i++) {
            final Band band = bands.get(i);
            if (i > 0) {
                spec.append(',');
            }
            // A bound of Integer.MAX_VALUE is written back as the rest band.
            spec.append(Integer.MAX_VALUE == band.getUpTo() ? PayoutSpecParser.BAND_REST : String.valueOf(band.getUpTo()))
                    .append('=').append(plain(band.getRate()));
        }
        return spec.toString();
    }

    private static String plain(final BigDecimal rate) {
        return rate.stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SlabPayoutSpec)) {
            return false;
        }
        // Compared by the canonical string, so rates of 8 and 8.00 match. hashCode uses the same
        // string, so it agrees with this.
        return toSpecString().equals(((SlabPayoutSpec) other).toSpecString());
    }

    @Override
    public int hashCode() {
        return toSpecString().hashCode();
    }

    @Override
    public String toString() {
        return toSpecString();
    }

    /** One tier of a slab spec : scans up to {@code upTo} per hour pay {@code rate} each. */
    public static final class Band {

        /** The band covers scans from one more than the previous band's bound. */
        private final int upTo;

        /** Rupees each approved scan inside the band is worth. */
        private final BigDecimal rate;

        public Band(final int upTo, final BigDecimal rate) {
            this.upTo = upTo;
            this.rate = rate;
        }

        public int getUpTo() {
            return upTo;
        }

        public BigDecimal getRate() {
            return rate;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Band)) {
                return false;
            }
            final Band that = (Band) other;
            return upTo == that.upTo && 0 == rate.compareTo(that.rate);
        }

        @Override
        public int hashCode() {
            // Trailing zeros are stripped so that bands equal under compareTo, such as rates 8 and
            // 8.00, hash the same.
            return Objects.hash(upTo, rate.stripTrailingZeros());
        }
    }
}
