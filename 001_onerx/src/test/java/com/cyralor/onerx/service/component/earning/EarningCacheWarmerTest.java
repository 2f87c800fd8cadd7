/*
 * Waits for the earning cache to hold an entry keyed by the first day of last month, without
 * calling any endpoint. That entry shows the warm-up ran after start.
 */
package com.cyralor.onerx.service.component.earning;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;

import javax.cache.Cache;
import javax.cache.CacheManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.cyralor.onerx.model.earning.EarningDayRows;
import com.cyralor.onerx.service.support.ApiTestBase;

/** EarningCacheWarmer: once the application is ready, last month's days are in the earning cache unasked. */
class EarningCacheWarmerTest extends ApiTestBase {

    @Autowired
    private CacheManager onerxCacheManager;

    @Test
    void lastMonthIsCachedWhenTheApplicationIsReady() throws InterruptedException {
        // The cache name and the key and value types must match the cache's configuration, or the
        // JCache lookup fails.
        final Cache<LocalDate, EarningDayRows> days =
                onerxCacheManager.getCache("EARNING_HOURS_CACHE", LocalDate.class, EarningDayRows.class);
        // The month is taken in Asia/Kolkata: a run in March uses the first of February as the
        // key.
        final LocalDate lastMonth = YearMonth.now(ZoneId.of("Asia/Kolkata")).minusMonths(1).atDay(1);
        for (int i = 0; i < 50 && !days.containsKey(lastMonth); i++) {
            Thread.sleep(100); // the warm-up runs asynchronously
        }
        assertThat(days.containsKey(lastMonth)).isTrue();
    }
}
