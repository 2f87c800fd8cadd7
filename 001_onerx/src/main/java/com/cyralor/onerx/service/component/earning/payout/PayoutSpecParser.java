package com.cyralor.onerx.service.component.earning.payout;

import com.cyralor.onerx.common.exception.model.UserInputException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the string form of a payout rate spec. A spec is a short string: the
 * kind name, a colon, then the detail.
 * <ul>
 *   <li>{@code FIXED:audio=30} : paid per audio scan ;</li>
 *   <li>{@code FIXED:video=40} : paid per video scan ;</li>
 *   <li>{@code FIXED:audio=30,video=40} : paid per mode, one rate per mode ;</li>
 *   <li>{@code SLAB:10=8,20=11,*=12} : each band is the count of scans up to which it pays ;</li>
 *   <li>{@code SLAB:10=8,*=12} : first 10 scans pay 8, the rest 12 ;</li>
 *   <li>{@code SLAB:*=9} : every scan the same.</li>
 * </ul>
 * A garbled or ambiguous spec throws a {@link UserInputException} naming the
 * spec and the accepted forms.
 */
public final class PayoutSpecParser {

    public static final String KIND_FIXED = "FIXED";

    public static final String KIND_SLAB = "SLAB";

    /** Mode naming a FIXED pair, mode=rate rupees. */
    public static final String MODE_AUDIO = "audio";

    /** Mode naming a FIXED pair, mode=rate rupees. */
    public static final String MODE_VIDEO = "video";

    /** Band name of the unbounded rest band, which must be the last band. */
    public static final String BAND_REST = "*";

    /** Separates the pairs inside a FIXED rate or the bands inside a SLAB rate. */
    private static final String PAIR_SEPARATOR = ",";

    /** Separates the rate kind from the detail after it. */
    private static final char KIND_SEPARATOR = ':';

    /** Separates a name, the band or mode, from the rupee amount after it. */
    private static final char VALUE_SEPARATOR = '=';

    private PayoutSpecParser() {

    }

    /**
     * Reads a spec string into its spec.
     *
     * @param spec the rate as held, {@code FIXED:...} or {@code SLAB:...}
     * @throws UserInputException when the string is blank, not one of the two
     *                            forms, or malformed inside its form
     */
    public static PayoutSpec parse(final String spec) throws UserInputException {
        if (StringUtils.isBlank(spec)) {
            throw new UserInputException("Payout rate is required");
        }
        final String trimmed = spec.trim();
        final int kindAt = trimmed.indexOf(KIND_SEPARATOR);
        // Refused when there is no colon, nothing before it, or nothing after it. The input has
        // already been trimmed, so "FIXED: " counts as nothing after the colon.
        if (kindAt < 1 || kindAt == trimmed.length() - 1) {
            throw new UserInputException(refusal(spec));
        }
        // The kind is matched case-sensitively, so "fixed:audio=30" is refused.
        final String kind = trimmed.substring(0, kindAt).trim();
        final String body = trimmed.substring(kindAt + 1).trim();
        if (KIND_FIXED.equals(kind)) {
            return parseFixed(body, spec);
        }
        if (KIND_SLAB.equals(kind)) {
            return parseSlab(body, spec);
        }
        throw new UserInputException(refusal(spec));
    }

    private static PayoutSpec parseFixed(final String body, final String whole) throws UserInputException {
        BigDecimal audioRate = null;
        BigDecimal videoRate = null;
        // A limit of -1 keeps empty trailing pieces. "audio=30," then fails on its empty last pair
        // instead of the pair being dropped.
        final String[] pairs = body.split(PAIR_SEPARATOR, -1);
        for (final String pair : pairs) {
            final String mode = nameOf(pair, whole);
            final BigDecimal rate = rateOf(pair, whole);
            if (MODE_AUDIO.equals(mode)) {
                // Naming a mode twice, as in "FIXED:audio=30,audio=40", is refused rather than one
                // rate winning.
                audioRate = firstOnly(audioRate, rate, whole);
            } else if (MODE_VIDEO.equals(mode)) {
                videoRate = firstOnly(videoRate, rate, whole);
            } else {
                throw new UserInputException(refusal(whole));
            }
        }
        if (null == audioRate && null == videoRate) {
            throw new UserInputException(refusal(whole));
        }
        if (null != audioRate && null != videoRate) {
            return FixedPayoutSpec.both(audioRate, videoRate);
        }
        return null != audioRate ? FixedPayoutSpec.audioOnly(audioRate) : FixedPayoutSpec.videoOnly(videoRate);
    }

    private static PayoutSpec parseSlab(final String body, final String whole) throws UserInputException {
        // A limit of -1 keeps empty pieces, so a trailing or doubled comma is refused.
        final String[] pairs = body.split(PAIR_SEPARATOR, -1);
        final List<SlabPayoutSpec.Band> bands = new ArrayList<>(pairs.length);
        // Bounds must rise strictly from here. "SLAB:10=8,10=9" and "SLAB:20=8,10=9" are both
        // refused.
        int previousUpTo = 0;
        for (int i = 0; i < pairs.length; i++) {
            final String name = nameOf(pairs[i], whole);
            final BigDecimal rate = rateOf(pairs[i], whole);
            final boolean isRest = BAND_REST.equals(name);
            // The rest band is accepted only as the last pair, so "SLAB:*=9,10=8" is refused.
            if (isRest && i != pairs.length - 1) {
                throw new UserInputException(refusal(whole));
            }
            // The rest band becomes Integer.MAX_VALUE, which is how SlabPayoutSpec recognises it
            // when printing.
            final int upTo = isRest ? Integer.MAX_VALUE : positiveInt(name, whole);
            if (upTo <= previousUpTo) {
                throw new UserInputException(refusal(whole));
            }
            bands.add(new SlabPayoutSpec.Band(upTo, rate));
            previousUpTo = upTo;
        }
        // The last band must be the rest band, so every count falls inside some band. "SLAB:10=8"
        // is refused.
        if (bands.isEmpty() || Integer.MAX_VALUE != bands.get(bands.size() - 1).getUpTo()) {
            throw new UserInputException(refusal(whole));
        }
        return new SlabPayoutSpec(bands);
    }

    /** The text before the equal sign of a pair. */
    private static String nameOf(final String pair, final String whole) throws UserInputException {
        final int at = pair.indexOf(VALUE_SEPARATOR);
        // Refused when there is no equal sign, or when the pair starts with one, as in "=5".
        if (at < 1) {
            throw new UserInputException(refusal(whole));
        }
        return pair.substring(0, at).trim();
    }

    /** The rupee amount after the equal sign of a pair, at least zero. */
    private static BigDecimal rateOf(final String pair, final String whole) throws UserInputException {
        final int at = pair.indexOf(VALUE_SEPARATOR);
        // Refused when nothing follows the equal sign, as in "audio=".
        if (at < 1 || at == pair.length() - 1) {
            throw new UserInputException(refusal(whole));
        }
        final BigDecimal rate;
        try {
            // The BigDecimal constructor also accepts forms such as "3E1" and "+30". It keeps the
            // written scale, so 30.00 stays 30.00 until printed.
            rate = new BigDecimal(pair.substring(at + 1).trim());
        } catch (final NumberFormatException e) {
            throw new UserInputException(refusal(whole));
        }
        // Zero is accepted as a rate. Only negative rates are refused.
        if (rate.signum() < 0) {
            throw new UserInputException(refusal(whole));
        }
        return rate;
    }

    /** A band bound above zero, parsed as an integer count of scans. */
    private static int positiveInt(final String value, final String whole) throws UserInputException {
        final int parsed;
        try {
            // Decimals such as "10.5" and values beyond the int range fail here and are refused.
            parsed = Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            throw new UserInputException(refusal(whole));
        }
        if (parsed <= 0) {
            throw new UserInputException(refusal(whole));
        }
        return parsed;
    }

    /** A FIXED spec naming one mode twice is ambiguous, rather than picked. */
    private static BigDecimal firstOnly(final BigDecimal existing, final BigDecimal rate, final String whole)
            throws UserInputException {
        if (null != existing) {
            throw new UserInputException(refusal(whole));
        }
        return rate;
    }

    private static String refusal(final String spec) {
        // The message echoes the spec exactly as given, untrimmed.
        return "Payout rate could not be read: " + spec
                + ". Expected FIXED:audio=30, FIXED:video=40, FIXED:audio=30,video=40 or SLAB:10=8,20=11,*=12";
    }
}
