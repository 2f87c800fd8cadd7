/*
 * Converts between month keys and YearMonth. parse accepts a loosely written key and validates it,
 * and keyOf writes the zero-padded form. firstDay and lastDay go through parse, so they reject the
 * same keys with the same messages.
 */
package com.cyralor.onerx.service.util;

import com.cyralor.onerx.common.exception.model.UserInputException;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Rules of the earning month key: an IST calendar month written {@code yyyy-MM}, e.g. "2026-01".
 * Keys are stored in that zero-padded form (7 characters), so they sort and compare as text.
 */
public final class EarningMonth {

    /** Accepted input: a 4-digit year, a dash and a 1- or 2-digit month, with spaces around. */
    private static final Pattern KEY = Pattern.compile("(\\d{4})-(\\d{1,2})");

    private EarningMonth() {
    }

    /**
     * Reads a month key. "2026-1" and " 2026-01 " are accepted and read as January 2026; keyOf
     * writes them back in the stored form.
     *
     * @throws UserInputException when the key is blank, not of that form, or the month is not 1 to 12
     */
    public static YearMonth parse(final String yearMonthKey) throws UserInputException {
        if (StringUtils.isBlank(yearMonthKey)) {
            throw new UserInputException("Month is required, as yyyy-MM (e.g. 2026-01)");
        }
        // Spaces around the key are accepted only because of this trim; the pattern itself allows
        // none, and matches() requires the whole trimmed text to fit.
        Matcher matcher = KEY.matcher(yearMonthKey.trim());
        if (!matcher.matches()) {
            throw new UserInputException("Invalid month '" + yearMonthKey + "', expected yyyy-MM (e.g. 2026-01)");
        }
        try {
            // The pattern lets "2026-13" and "2026-0" through. YearMonth.of rejects those months
            // with DateTimeException, which becomes the same UserInputException.
            return YearMonth.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
        } catch (DateTimeException e) {
            throw new UserInputException("Invalid month '" + yearMonthKey + "', expected yyyy-MM (e.g. 2026-01)");
        }
    }

    /** The stored key of a month, e.g. "2026-01". */
    public static String keyOf(final YearMonth month) {
        // Zero padding makes keys sort as text: "2026-09" sorts before "2026-10", whereas "2026-9"
        // would sort after it.
        return String.format("%04d-%02d", month.getYear(), month.getMonthValue());
    }

    /** The key of the month a day falls in; the day should already be an IST date. */
    public static String keyOf(final LocalDate day) {
        // YearMonth.from keeps only year and month, so any time-zone handling must happen before
        // the date is passed in.
        return keyOf(YearMonth.from(day));
    }

    /** The first day of the month the key names. */
    public static LocalDate firstDay(final String yearMonthKey) throws UserInputException {
        return parse(yearMonthKey).atDay(1);
    }

    /** The last day of the month the key names, e.g. 29 February in a leap year. */
    public static LocalDate lastDay(final String yearMonthKey) throws UserInputException {
        // atEndOfMonth follows the month length, so "2025-02" gives 28 February.
        return parse(yearMonthKey).atEndOfMonth();
    }
}
