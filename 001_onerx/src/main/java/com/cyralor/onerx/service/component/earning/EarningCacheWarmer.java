package com.cyralor.onerx.service.component.earning;

import com.cyralor.onerx.auth.util.DateTimeUtility;

import java.time.LocalDate;
import java.time.YearMonth;

import javax.annotation.Resource;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/** Warms the hour cache at start-up so the first read is hot, not cold. The months load one after another, the current month
 *  first; a failure is only logged and not thrown - that month then loads on its first read. */
@Log4j2
@Component(EarningCacheWarmer.BEAN_NAME)
public class EarningCacheWarmer implements ApplicationListener<ApplicationReadyEvent> {
    
    public static final String BEAN_NAME = "earningCacheWarmer";
    
    private static final int MAX_MONTHS = 6;
    
    @Resource(name = EarningCountsCache.BEAN_NAME)
    private EarningCountsCache earningCountsCache;
    
    @Value("${earning.cache.warm.on-startup:true}")
    private boolean warmOnStartup;
    
    @Value("${earning.cache.warm.months:2}")
    private int warmMonths;
    
    /** {@inheritDoc} Reads are correct before the warm ends: a read against a cold cache runs the load itself once. */
    @Override
    @Async
    public void onApplicationEvent(final ApplicationReadyEvent event) {
        if (!warmOnStartup) {
            log.info("Earning cache warm-up is off.");
            return;
        }
        
        // Clamped to 1..MAX_MONTHS: 0 or a negative value warms one month, and 10 warms six.
        final int months = Math.min(Math.max(warmMonths, 1), MAX_MONTHS);
        final long startedAt = System.currentTimeMillis();
        
        // back = 0 is the current IST month. With warmMonths = 2 in March, March loads first, then
        // February.
        for (int back = 0; back < months; back++) {
            // Each month loads through the same path as a live read, so it takes that month's
            // lock. A reader arriving mid-warm waits for the load and then finds the days cached.
            final YearMonth month = YearMonth.from(LocalDate.now(DateTimeUtility.IST)).minusMonths(back);
            try {
                final int hours = earningCountsCache.hoursOf(month).size();
                log.info("Earning cache warmed. (month={}, hours={})", month, hours);
            } catch (final RuntimeException e) {
                log.warn("Earning cache warm-up failed for {}. It will load on first read.", month, e);
            }
        }
        
        log.info("Earning cache warm-up done. (months={}, millis={})", months, System.currentTimeMillis() - startedAt);
    }
}
