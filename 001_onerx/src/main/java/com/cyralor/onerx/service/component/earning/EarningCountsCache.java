package com.cyralor.onerx.service.component.earning;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.earning.EarningDayRows;
import com.cyralor.onerx.model.earning.EarningHourRow;
import com.cyralor.onerx.service.repository.earning.EarningSourceSqlRepository;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Resource;
import javax.cache.Cache;
import javax.cache.CacheManager;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** The approved-hour rows for a month, cached as one item per day. Missing days load from the database under one local lock per
 *  month, so parallel reads of the same month load those days only once. */
@Log4j2
@Component(EarningCountsCache.BEAN_NAME)
public class EarningCountsCache {
    
    public static final String BEAN_NAME = "earningCountsCache";
    
    @Resource(name = "earningSourceSqlRepository")
    private EarningSourceSqlRepository earningSourceSqlRepository;
    
    @Autowired
    private CacheManager onerxCacheManager;
    
    /** one local lock object per month. */
    private final ConcurrentMap<YearMonth, Object> loaders = new ConcurrentHashMap<>();
    
    private Cache<LocalDate, EarningDayRows> days() {
        // The cache is looked up by name on every call rather than held in a field; its entries
        // are keyed by IST calendar day.
        return onerxCacheManager.getCache("EARNING_HOURS_CACHE", LocalDate.class, EarningDayRows.class);
    }
    
    /** a month's approved-hour rows; the days not already cached load from the database in one scan. Takes a lock on that
     *  month: the first read loads, the others wait and find the days there. */
    public List<EarningHourRow> hoursOf(final YearMonth month) {
        // load only the days that are missing, under the lock ...
        final Map<LocalDate, List<EarningHourRow>> loaded = loadMissing(month);
        
        // ... then merge the loaded days with the cached ones
        final Cache<LocalDate, EarningDayRows> days = days();
        final List<EarningHourRow> hours = new ArrayList<>();
        // Walks the whole month, but only days up to today are ever loaded. Later days have no
        // cache entry and add nothing.
        for (LocalDate day = month.atDay(1); !day.isAfter(month.atEndOfMonth()); day = day.plusDays(1)) {
            // A day in the freshly loaded map is taken from there rather than read back from the
            // cache.
            if (loaded.containsKey(day)) {
                hours.addAll(loaded.get(day));
            } else {
                // Days outside the loaded map are read after the lock is released.
                final EarningDayRows cached = days.get(day);
                if (null != cached) {
                    hours.addAll(cached.getRows());
                }
            }
        }
        return hours;
    }
    
    /** fills in the missing days of one month under the month's lock; returns what was loaded, by day - the caller takes its
     *  numbers from there. One query covers the span from the first to the last missing day. */
    private Map<LocalDate, List<EarningHourRow>> loadMissing(final YearMonth month) {
        // All readers of one month share one monitor. A second reader blocks until the first has
        // cached the days, then finds nothing missing.
        synchronized (monitorFor(month)) {
            final List<LocalDate> missing = missingDays(month);
            // The query spans the first to the last missing day. Cached days in between are loaded
            // again and overwritten: with the 2nd and the 5th missing, the 2nd through the 5th
            // reload.
            return missing.isEmpty() ? Collections.emptyMap() : load(missing.get(0), missing.get(missing.size() - 1));
        }
    }
    
    private Object monitorFor(final YearMonth month) {
        // A quick read first, so an existing month takes no put attempt.
        final Object existing = loaders.get(month);
        if (null != existing) {
            return existing;
        }
        final Object created = new Object();
        // putIfAbsent settles a race: every thread ends up with whichever object was stored first.
        // Entries are never removed.
        final Object raced = loaders.putIfAbsent(month, created);
        return null == raced ? created : raced;
    }
    
    /** the first-through-today days of {@code month} that are not in the cache. */
    private List<LocalDate> missingDays(final YearMonth month) {
        final LocalDate today = LocalDate.now(DateTimeUtility.IST);
        final Cache<LocalDate, EarningDayRows> days = days();
        final List<LocalDate> missing = new ArrayList<>();
        // Stops at today in IST. A future month has no missing days and loads nothing.
        for (LocalDate day = month.atDay(1); !day.isAfter(month.atEndOfMonth()) && !day.isAfter(today); day = day.plusDays(1)) {
            if (!days.containsKey(day)) {
                missing.add(day);
            }
        }
        return missing;
    }
    
    /** one scan for the whole range, split by day, and every day - empty included - cached. Only called under the range's
     *  month lock. */
    private Map<LocalDate, List<EarningHourRow>> load(final LocalDate from, final LocalDate to) {
        final long startMillis = DateTimeUtility.istStartOfDayMillis(from);
        // The end is exclusive: the start of the day after `to`. For from = the 1st and to = the
        // 3rd, the range is [start of the 1st, start of the 4th).
        final long endMillis = DateTimeUtility.istStartOfDayMillis(to) + DateTimeUtility.MS_IN_ONE_DAY;
        final List<EarningHourRow> rows = earningSourceSqlRepository.approvedHours(startMillis, endMillis, DateTimeUtility.IST_OFFSET_MILLIS);
        
        final Map<LocalDate, List<EarningHourRow>> byDay = new LinkedHashMap<>();
        for (final EarningHourRow row : rows) {
            if (!byDay.containsKey(row.getDate())) {
                byDay.put(row.getDate(), new ArrayList<>());
            }
            byDay.get(row.getDate()).add(row);
        }
        final Cache<LocalDate, EarningDayRows> days = days();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            // A day with no rows is cached as an empty list. Otherwise it would count as missing
            // again and trigger another query on every read.
            if (!byDay.containsKey(day)) {
                byDay.put(day, Collections.emptyList());
            }
            days.put(day, new EarningDayRows(byDay.get(day)));
        }
        
        log.debug("Earning hours loaded. (from={}, to={}, rows={})", from, to, rows.size());
        return byDay;
    }
}
