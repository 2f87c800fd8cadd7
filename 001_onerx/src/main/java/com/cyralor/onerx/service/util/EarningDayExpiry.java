/*
 * Ehcache expiry policy that picks one of two fixed TTLs by comparing the cached day with the
 * current IST date, both on creation and on update.
 */
package com.cyralor.onerx.service.util;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.earning.EarningDayRows;

import java.time.Duration;
import java.time.LocalDate;
import java.util.function.Supplier;

import org.ehcache.expiry.ExpiryPolicy;

/**
 * Time-to-live of a cached earning day, keyed by its IST date: a finished day (before today in
 * IST) changes rarely and is kept long, while today's hours are still growing and are kept short.
 */
public class EarningDayExpiry implements ExpiryPolicy<LocalDate, EarningDayRows> {

    private final Duration today;

    private final Duration finishedDay;

    /**
     * @param todaySeconds       time to live of today's (or a later) day
     * @param finishedDaySeconds time to live of a day that has finished
     */
    public EarningDayExpiry(final long todaySeconds, final long finishedDaySeconds) {
        // Negative settings are clamped to zero. Ehcache treats a zero expiry as already expired,
        // so a non-positive setting means entries for that kind of day are not kept.
        this.today = Duration.ofSeconds(Math.max(todaySeconds, 0L));
        this.finishedDay = Duration.ofSeconds(Math.max(finishedDaySeconds, 0L));
    }

    @Override
    public Duration getExpiryForCreation(final LocalDate day, final EarningDayRows rows) {
        return ttlOf(day);
    }

    /** Reading a day does not extend its life. */
    @Override
    public Duration getExpiryForAccess(final LocalDate day, final Supplier<? extends EarningDayRows> rows) {
        return null;
    }

    /** A reloaded day is timed afresh: a day cached as today and reloaded once finished gets the long TTL. */
    @Override
    public Duration getExpiryForUpdate(final LocalDate day, final Supplier<? extends EarningDayRows> oldRows,
            final EarningDayRows newRows) {
        return ttlOf(day);
    }

    private Duration ttlOf(final LocalDate day) {
        // A null day gets today's TTL. At 00:30 IST on the 5th, the 4th is before today and gets
        // finishedDay, while the 5th and any later day get today.
        return null != day && day.isBefore(LocalDate.now(DateTimeUtility.IST)) ? finishedDay : today;
    }
}
