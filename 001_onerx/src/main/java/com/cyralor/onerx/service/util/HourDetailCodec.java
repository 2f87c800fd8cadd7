/*
 * Writes and reads the compact text of a payout row's hours. encode joins each EarningHour's four
 * values without checking them. decode splits the text back into items and fields and checks each
 * value's range; one bad item makes the whole result null rather than a partial list.
 */
package com.cyralor.onerx.service.util;

import com.cyralor.onerx.model.earning.EarningHour;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The text form of the hours behind a paid payout row (its hour_detail column): one
 * {@code day:hour:approved:video} item per hour, items joined by ';', in the given order. For
 * example "3:14:5:1;3:15:2:0" is 5 approvals (1 by video) at 14:00 on the 3rd and 2 at 15:00.
 */
public final class HourDetailCodec {

    private static final Logger log = LogManager.getLogger(HourDetailCodec.class);

    private static final String ITEM_SEPARATOR = ";";

    private static final String FIELD_SEPARATOR = ":";

    private HourDetailCodec() {
    }

    /** No hours encode to null, the column's empty value. */
    public static String encode(final List<EarningHour> hours) {
        if (null == hours || hours.isEmpty()) {
            return null;
        }
        // The initial capacity guesses about 10 characters per item; it only avoids resizing.
        StringBuilder text = new StringBuilder(hours.size() * 10);
        for (EarningHour hour : hours) {
            // A separator goes before every item except the first, so there is never a trailing
            // ';'.
            if (text.length() > 0) {
                text.append(ITEM_SEPARATOR);
            }
            text.append(hour.getDayOfMonth()).append(FIELD_SEPARATOR).append(hour.getHourOfDay())
                    .append(FIELD_SEPARATOR).append(hour.getApprovedCount())
                    .append(FIELD_SEPARATOR).append(hour.getVideoCount());
        }
        return text.toString();
    }

    /**
     * Returns null for blank text, and for text that is not in the encoded form (logged): the hours
     * are detail only, the row's own counts and payout stand.
     */
    public static List<EarningHour> decode(final String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // split drops trailing empty strings, so "3:14:5:1;" reads as one item. An empty item
        // elsewhere, as in "3:14:5:1;;3:15:2:0", reaches decodeItem and fails.
        String[] items = text.trim().split(ITEM_SEPARATOR);
        List<EarningHour> hours = new ArrayList<>(items.length);
        for (String item : items) {
            EarningHour hour = decodeItem(item);
            if (null == hour) {
                log.warn("Unreadable hour detail item '{}'; the hours are left out.", item);
                return null;
            }
            hours.add(hour);
        }
        return hours;
    }

    private static EarningHour decodeItem(final String item) {
        // Limit -1 keeps trailing empty fields, so "3:14:5:" has four fields and then fails on
        // parsing the empty one.
        String[] fields = item.trim().split(FIELD_SEPARATOR, -1);
        if (fields.length != 4) {
            return null;
        }
        try {
            EarningHour hour = EarningHour.builder().dayOfMonth(Integer.parseInt(fields[0].trim()))
                    .hourOfDay(Integer.parseInt(fields[1].trim())).approvedCount(Integer.parseInt(fields[2].trim()))
                    .videoCount(Integer.parseInt(fields[3].trim())).build();
            // The day is checked as 1 to 31 without regard to the month's length, so day 31 passes
            // even for February. A count of 0 is accepted.
            boolean valid = hour.getDayOfMonth() >= 1 && hour.getDayOfMonth() <= 31 && hour.getHourOfDay() >= 0
                    && hour.getHourOfDay() <= 23 && hour.getApprovedCount() >= 0 && hour.getVideoCount() >= 0;
            return valid ? hour : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
