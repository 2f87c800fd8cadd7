/*
 * Static helpers that convert between epoch milliseconds, java.util.Date, java.sql types,
 * java.time values and formatted strings, and that do calendar arithmetic and build readable
 * durations. Nothing is shared between calls but constants, and each call builds its own formatter
 * or Calendar. Zones differ by method: getMidnight, milliSecsFromStartLocalDate and the year and
 * month counts use the JVM default zone, while getStartOfTodayInMillis, convertAgeInYearsToMillis,
 * timeToMillis and the ist helpers pin Asia/Kolkata, so the same day can map to different instants
 * on a server not set to IST. Parse failures are either logged and turned into null or 0, or
 * thrown to the caller, depending on the method.
 */
package com.cyralor.onerx.auth.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateTimeUtility {
    private static final Logger log = LogManager.getLogger(DateTimeUtility.class);

    private static final String ASIA_KOLKATA = "Asia/Kolkata";
    public  static final ZoneId IST = ZoneId.of(ASIA_KOLKATA);

    public static final String MYRX_DATE_FORMAT = "dd-MMM-yyyy";
    public static final String MYRX_DATE_TIME_FORMAT = "dd-MMM-yyyy, HH:mm";
    /**
     * Under SimpleDateFormat the characters after the comma are not pattern letters, so "00:00" is
     * written as literal text whatever the time of day.
     */
    public static final String MYRX_DATE_TIME_FORMAT_MID_NIGHT = "dd-MMM-yyyy, 00:00";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    public static final String DD_MMM_YYYY_HH_MM_SS = "dd-MMM-yyyy HH:mm:ss";

    public static final String DD_MM_YYYY_HH_MM_A = "dd-MM-yyyy hh:mm a";
    public static final String MYRX_ONLY_TIME_FORMAT = "hh:mm a";

    /**
     * 24 × 3600 × 1000 = 86,400,000; this is fixed-length arithmetic that ignores daylight-saving
     * shifts.
     */
    public static final Long MS_IN_ONE_DAY = 86400000L;
    public static final Long MS_IN_ONE_HOUR = 3600000L;

    /**
     * Asia/Kolkata has a standard offset of +05:30, so this is 19,800 s × 1000 = 19,800,000 ms.
     */
    public static final long IST_OFFSET_MILLIS =
            IST.getRules().getStandardOffset(Instant.EPOCH).getTotalSeconds() * 1000L;

    private DateTimeUtility() {
    }

    public static String formattedStringFromDate(final Date date, final String format) {
        if (date != null) {
            // A new SimpleDateFormat is created per call because instances of that class are not
            // thread-safe; formatting uses the JVM default zone and locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
            simpleDateFormat.applyPattern(format);
            return simpleDateFormat.format(date);
        }
        return null;
    }

    /**
     * Returns null and logs when parsing fails; DateFormat.parse reads from the start of the
     * string and can stop before trailing text without failing.
     */
    public static Date dateFromDateString(final String dateStr, final String formatStr) {
        DateFormat format = new SimpleDateFormat(formatStr);
        try {
            return format.parse(dateStr);
        } catch (final ParseException e) {
            log.error("Error Parsing Date {} with format {}", dateStr, formatStr, e);
        }
        return null;
    }

    /**
     * Unlike dateFromDateString, a bad string throws DateTimeParseException, and the pattern must
     * supply a time as well as a date or LocalDateTime cannot be built.
     */
    public static LocalDateTime localDateTimeFromDateString(final String dateStr, final String formatStr) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatStr);
        return LocalDateTime.parse(dateStr, formatter);
    }

    /**
     * A null date throws NullPointerException here because getTime is called on it directly.
     */
    public static java.sql.Date getSqldateFromDate(final Date date) {
        return new java.sql.Date(date.getTime());
    }

    public static java.sql.Date getSqldateFromStringDate(final String dateStr, final String formatStr) {
        Date date = dateFromDateString(dateStr, formatStr);
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    public static Timestamp sqlTimestampFromDateStr(final String dateStr, final String formatStr) {
        Date date = dateFromDateString(dateStr, formatStr);
        return date == null ? null : new Timestamp(date.getTime());
    }

    /**
     * Parse failures return 0L, which callers cannot tell apart from the epoch itself.
     */
    public static Long milliSecsFromDateString(final String dateStr, final String formatStr) {
        DateFormat format = new SimpleDateFormat(formatStr);
        try {
            Date date = format.parse(dateStr);
            return date.getTime();
        } catch (final ParseException e) {
            log.error("Error Parsing Date {} with format {}", dateStr, formatStr, e);
        }
        return 0L;
    }

    /**
     * Midnight is taken in the JVM default zone, not IST, so the result depends on server
     * settings.
     */
    public static Long milliSecsFromStartLocalDate(final String localDateStr, final String formatStr) {
        LocalDate date = LocalDate.parse(localDateStr,
                DateTimeFormatter.ofPattern(formatStr));
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Both null and 0 yield null, so an instant exactly at the epoch is treated as absent.
     */
    public static String milliSecsToDateString(final Long milliSecs) {
        if (milliSecs != null && milliSecs != 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
            simpleDateFormat.applyPattern(MYRX_DATE_FORMAT);
            return simpleDateFormat.format(new Date(milliSecs));
        }
        return null;
    }

    /**
     * Works on a copy in a default-zone Calendar, so the caller's Date is not changed.
     */
    public static Date getMidnight(final Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Parse errors propagate as DateTimeParseException; midnight is resolved in the JVM default
     * zone.
     */
    public static Instant getMidnight(final String dateString, final String format) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        LocalDate localDate = LocalDate.parse(dateString, formatter);
        LocalDateTime midnightDateTime = localDate.atStartOfDay();
        return midnightDateTime.atZone(ZoneId.systemDefault()).toInstant();
    }

    public static Instant getMidnight(final LocalDate localDate) {
        LocalDateTime midnightDateTime = localDate.atStartOfDay();
        return midnightDateTime.atZone(ZoneId.systemDefault()).toInstant();
    }

    public static String milliSecsToDateStringFormat(final Long milliSecs, final String format) {
        if (milliSecs != null && milliSecs != 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
            simpleDateFormat.applyPattern(format);
            return simpleDateFormat.format(new Date(milliSecs));
        }
        return null;
    }

    /**
     * Period.getYears gives completed years only, e.g. a date 3 years 11 months ago returns 3; a
     * date in the future gives a negative value.
     */
    public static int getYearsBetweenDates(final Date date) {
        LocalDate checkDate = date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        LocalDate currentDate = LocalDate.now();
        if (checkDate != null) {
            return Period.between(checkDate, currentDate).getYears();
        }
        return 0;
    }

    /**
     * getMonths returns just the month part of the period, from 0 to 11, not the total; a date 1
     * year 2 months ago returns 2.
     */
    public static int getMonthsBetweenDates(final Date date) {
        LocalDate checkDate = date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        LocalDate currentDate = LocalDate.now();
        if (checkDate != null) {
            return Period.between(checkDate, currentDate).getMonths();
        }
        return 0;
    }

    /**
     * Calendar.add carries into larger fields, so adding 1 day to the last day of a month moves
     * into the next month; negative values subtract.
     */
    public static Date addDaysToDate(final Date date, final int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        Date newDate = new Date();
        newDate.setTime(calendar.getTime()
                .getTime());
        return newDate;
    }

    /**
     * Each day is exactly 86,400,000 ms on an Instant, so no daylight-saving adjustment is made.
     */
    public static Long addDaysToMilliseconds(final Long ms, final Integer days) {
        return Instant.ofEpochMilli(ms).plus(days, ChronoUnit.DAYS).toEpochMilli();
    }

    public static Date addMinutesToDate(final Date date, final int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes);
        Date newDate = new Date();
        newDate.setTime(calendar.getTime()
                .getTime());
        return newDate;
    }

    public static Date addHoursToDate(final Date date, final int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR, hours);
        Date newDate = new Date();
        newDate.setTime(calendar.getTime()
                .getTime());
        return newDate;
    }

    /**
     * Calendar clamps the day of month, so adding one month to the 31st lands on the last day of a
     * shorter following month.
     */
    public static Date addMonthsToDate(final Date date, final int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        Date newDate = new Date();
        newDate.setTime(calendar.getTime()
                .getTime());
        return newDate;
    }

    public static Date addYearsToDate(final Date date, final int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        Date newDate = new Date();
        newDate.setTime(calendar.getTime()
                .getTime());
        return newDate;
    }

    /**
     * Returns IST midnight of today's default-zone date minus the given years; null or 0 years
     * returns null.
     */
    public static Long convertAgeInYearsToMillis(final Integer years) {
        if (years != null && years != 0) {
            LocalDate dob = LocalDate.now()
                    .minusYears(years);
            ZoneId zoneId = ZoneId.of(ASIA_KOLKATA);
            return dob.atStartOfDay(zoneId)
                    .toInstant()
                    .toEpochMilli();
        }

        return null;
    }

    /**
     * Gives a negative count when endDate is earlier, and any parse or other failure is logged and
     * returns 0.
     */
    public static Integer getTimeDifferenceInSeconds(final String startDate, final String endDate, final String format) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            Date startDateTime = dateFormat.parse(startDate);
            Date endDateTime = dateFormat.parse(endDate);

            Long difference = (endDateTime.getTime() - startDateTime.getTime()) / 1000L;
            return difference.intValue();
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            return 0;
        }
    }

    /**
     * Integer division truncates toward zero: 1.5 days of millis returns 1, and -1.5 days returns
     * -1; either null returns 0.
     */
    public static Long getDaysDifferenceFromMS(final Long startMS, final Long endMS) {
        if (null != startMS && null != endMS) {
            return (endMS - startMS) / MS_IN_ONE_DAY;
        }
        return 0L;
    }

    /**
     * TimeUnit.convert keeps only whole days, e.g. 47 hours returns 1.
     */
    public static Long getTimeDifferenceInDays(final String startDate, final String endDate, final String format) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            Date startDateTime = dateFormat.parse(startDate);
            Date endDateTime = dateFormat.parse(endDate);

            long difference = endDateTime.getTime() - startDateTime.getTime();
            return TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            return 0L;
        }
    }

    /**
     * Both the calendar date and midnight are taken in Asia/Kolkata.
     */
    public static long getStartOfTodayInMillis() {
        ZoneId zoneId = ZoneId.of(ASIA_KOLKATA);

        LocalDate today = LocalDate.now(zoneId);
        LocalDateTime startOfDay = today.atStartOfDay();

        long startOfDayMillis = startOfDay.atZone(zoneId)
                .toInstant()
                .toEpochMilli();
        return startOfDayMillis;
    }

    /**
     * Expects ISO local time such as "09:30" or "09:30:15"; a bad value throws
     * DateTimeParseException. "09:30" adds 34,200,000 ms to today's IST midnight, and sub-second
     * parts are dropped by toSecondOfDay.
     */
    public static Long timeToMillis(String time) {
        if (StringUtils.isBlank(time)) {
            return null;
        }
        LocalTime localTime = LocalTime.parse(time);
        long milliseconds = localTime.toSecondOfDay() * 1000L;
        return getStartOfTodayInMillis() + milliseconds;
    }

    /**
     * The input is read as UTC and written back in the same pattern, e.g. a time of 10:00:00
     * becomes 15:30:00; if parsing fails the original string is returned unchanged.
     */
    public static String convertGmtTimeToIst(final String gmtDateTimeStr) {
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime gmtDateTime = LocalDateTime.parse(gmtDateTimeStr, formatter);

            ZonedDateTime gmtZonedDateTime = gmtDateTime.atZone(ZoneOffset.UTC);

            ZonedDateTime istZonedDateTime = gmtZonedDateTime.withZoneSameInstant(ZoneId.of(ASIA_KOLKATA));

            return istZonedDateTime.format(formatter);
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
            return gmtDateTimeStr;
        }
    }

    /**
     * Splits seconds into days, hours, minutes and remaining seconds, skipping zero units except
     * seconds: 90061 gives "1 d 1 h 1 m 1 s" and 3600 gives "1 h 0 s"; null or non-positive input
     * gives "0 s".
     */
    public static String getDurationFromSecs(Long secs) {
        if (secs != null && secs > 0) {
            long seconds = secs;
            long days = seconds / 24 / 60 / 60;
            seconds -= days * 60 * 60 * 24;

            long hrs = seconds / 60 / 60;
            seconds -= hrs * 60 * 60;

            long mins = seconds / 60;
            seconds -= mins * 60;

            StringBuilder sb = new StringBuilder();
            if (days > 0) {
                sb.append(days).append(" d ");
            }
            if (hrs > 0) {
                sb.append(hrs).append(" h ");
            }
            if (mins > 0) {
                sb.append(mins).append(" m ");
            }

            sb.append(seconds).append(" s");
            return sb.toString().trim();
        }
        return "0 s";
    }

    /* ---------- millis → IST LocalDate ---------- */
    public static LocalDate istLocalDate(long millis) {
        // The time of day is dropped after moving into IST, so an instant at 20:00 UTC gives the
        // next calendar day.
        return Instant.ofEpochMilli(millis).atZone(IST).toLocalDate();
    }

    /* ---------- IST LocalDate → millis @00:00:00 ---------- */
    public static long istStartOfDayMillis(LocalDate day) {
        // Inverse of istLocalDate for the start of the day: passing its result here yields IST
        // midnight of that day.
        return day.atStartOfDay(IST).toInstant().toEpochMilli();
    }

}
