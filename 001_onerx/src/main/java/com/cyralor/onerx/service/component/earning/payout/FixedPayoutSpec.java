package com.cyralor.onerx.service.component.earning.payout;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Mode rate : which mode a scan's prescription carries decides the pay. One
 * vendor may be paid per mode (audio {@code audioRate}, video
 * {@code videoRate}); a vendor paid one rate for both modes leaves one side
 * null and pays that rate for every scan. The rate holds the full rupee amount
 * per scan. Several scans in one clock hour are each paid their own mode's
 * rate: an hour splits into audio and video scans and each group is priced at
 * its own rate. With only one rate set, an hour pays that rate for each scan.
 */
public final class FixedPayoutSpec implements PayoutSpec {

    /** Pay per audio scan. Null when the vendor is rated one rate for all scans. */
    private final BigDecimal audioRate;

    /** Pay per video scan. Null when the vendor is rated one rate for all scans. */
    private final BigDecimal videoRate;

    /**
     * Built only through the three factories below. Specs read by PayoutSpecParser always have at
     * least one rate set.
     */
    private FixedPayoutSpec(final BigDecimal audioRate, final BigDecimal videoRate) {
        this.audioRate = audioRate;
        this.videoRate = videoRate;
    }

    /** A vendor paid for audio scans only. */
    public static FixedPayoutSpec audioOnly(final BigDecimal rate) {
        return new FixedPayoutSpec(rate, null);
    }

    /** A vendor paid for video scans only. */
    public static FixedPayoutSpec videoOnly(final BigDecimal rate) {
        return new FixedPayoutSpec(null, rate);
    }

    /** A vendor paid per mode : one rate for audio scans, one for video scans. */
    public static FixedPayoutSpec both(final BigDecimal audioRate, final BigDecimal videoRate) {
        return new FixedPayoutSpec(audioRate, videoRate);
    }

    /** Audio rate, null when the vendor is paid one rate for both modes. */
    public BigDecimal getAudioRate() {
        return audioRate;
    }

    /** Video rate, null when the vendor is paid one rate for both modes. */
    public BigDecimal getVideoRate() {
        return videoRate;
    }

    @Override
    public BigDecimal payForHour(final int approvedCount, final int videoCount) {
        // A zero or negative count pays nothing, and neither rate is read.
        if (approvedCount <= 0) {
            return BigDecimal.ZERO;
        }
        // With both rates set, the audio scans are whatever is left after the video scans. For
        // example, 5 approved with 2 video at audio 30 and video 40 pays 3 x 30 + 2 x 40 = 170.
        if (null != audioRate && null != videoRate) {
            final int audioCount = approvedCount - videoCount;
            return audioRate.multiply(BigDecimal.valueOf(audioCount))
                    .add(videoRate.multiply(BigDecimal.valueOf(videoCount)));
        }
        // With one rate set, the video count plays no part, and every approved scan pays that
        // rate. For example, 5 scans at 30 pays 150.
        final BigDecimal onlyRate = null != audioRate ? audioRate : videoRate;
        return onlyRate.multiply(BigDecimal.valueOf(approvedCount));
    }

    @Override
    public String describe() {
        if (null != audioRate && null != videoRate) {
            return "Audio " + plain(audioRate) + ", Video " + plain(videoRate);
        }
        return null != audioRate ? "Audio " + plain(audioRate) : "Video " + plain(videoRate);
    }

    @Override
    public String toSpecString() {
        // Audio is written before video, with a comma only between them. The result is a form
        // PayoutSpecParser.parse reads back.
        final StringBuilder spec = new StringBuilder(PayoutSpecParser.KIND_FIXED).append(':');
        if (null != audioRate) {
            spec.append(PayoutSpecParser.MODE_AUDIO).append('=').append(plain(audioRate));
        }
        if (null != videoRate) {
            if (null != audioRate) {
                spec.append(',');
            }
            spec.append(PayoutSpecParser.MODE_VIDEO).append('=').append(plain(videoRate));
        }
        return spec.toString();
    }

    private static String plain(final BigDecimal rate) {
        // stripTrailingZeros turns 30.00 into 3E+1. toPlainString then prints that as 30, never in
        // exponent form.
        return rate.stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FixedPayoutSpec)) {
            return false;
        }
        final FixedPayoutSpec that = (FixedPayoutSpec) other;
        // Rates are compared by value, so 30 and 30.00 count as the same rate. A null rate matches
        // only another null.
        return sameRate(audioRate, that.audioRate) && sameRate(videoRate, that.videoRate);
    }

    private static boolean sameRate(final BigDecimal left, final BigDecimal right) {
        if (null != left && null != right) {
            return 0 == left.compareTo(right);
        }
        return null == left && null == right;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are stripped so that rates equal under compareTo, such as 30 and 30.00,
        // hash the same.
        return Objects.hash(null == audioRate ? null : audioRate.stripTrailingZeros(),
                null == videoRate ? null : videoRate.stripTrailingZeros());
    }

    @Override
    public String toString() {
        return toSpecString();
    }
}
