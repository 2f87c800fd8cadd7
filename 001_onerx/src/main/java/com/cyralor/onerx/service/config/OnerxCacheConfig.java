/*
 * Builds the application's in-memory caches and exposes them to Spring. buildCacheManager creates
 * a native Ehcache manager with a statistics service and defines each named cache as a heap store
 * bounded by entry count, with a lifetime set by a property. It then passes that manager's runtime
 * configuration to the JSR-107 Ehcache provider and returns a standard javax.cache manager.
 * buildJCacheCacheManager wraps that bean for Spring's cache abstraction. Some caches share a pair
 * of size and lifetime settings, so changing one property affects all of them.
 */
package com.cyralor.onerx.service.config;

import com.cyralor.onerx.auth.model.AuthorizationData;
import com.cyralor.onerx.model.earning.EarningDayRows;
import com.cyralor.onerx.model.user.Role;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.pojo.OneTimeList;
import com.cyralor.onerx.service.pojo.VendorClickToCallConfigurations;
import com.cyralor.onerx.service.pojo.VendorOneTimeList;
import com.cyralor.onerx.service.pojo.Webhook;
import com.cyralor.onerx.service.util.EarningDayExpiry;

import java.time.Duration;
import java.time.LocalDate;

import javax.cache.CacheManager;
import javax.cache.Caching;

import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.core.statistics.DefaultStatisticsService;
import org.ehcache.jsr107.EhcacheCachingProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OnerxCacheConfig {

	/**
	 * The maximum number of entries in AUTHORIZATION_CACHE; the default is 1000.
	 */
	@Value("${authorization.data.cache.maxkeycount:1000}")
	private int authorizationCacheMaxKeyCount;

	/**
	 * Entries live 900 s (15 min) by default after they are written.
	 */
	@Value("${authorization.data.cache.ttlseconds:900}")
	private int authorizationCacheTtlSeconds;

	@Value("${webhook.cache.maxkeycount:100}")
	private int webhookCacheMaxKeyCount;

	@Value("${webhook.cache.ttlseconds:900}")
	private int webhookCacheTtlSeconds;
	
	@Value("${vendor.cache.maxkeycount:100}")
	private int vendorCacheMaxKeyCount;
	
	@Value("${vendor.cache.ttlseconds:900}")
	private int vendorCacheTtlSeconds;
	
	@Value("${call.config.cache.maxkeycount:100}")
	private int callConfigCacheKeyCount;
	
	@Value("${call.config.cache.ttlseconds:900}")
	private int callConfigTtlSeconds;
	
	@Value("${role.cache.maxkeycount:100}")
	private int roleCacheMaxKeyCount;

	/**
	 * The default of 2592000 s keeps roles for 30 days.
	 */
	@Value("${role.cache.ttlseconds:2592000}")
	private int roleCacheTtlSeconds;

	/**
	 * The same count also bounds VENDOR_PROPERTIES_CACHE and BLACKLIST_CACHE.
	 */
	@Value("${onetime.cache.maxkeycount:100}")
	private int onetimeCacheMaxKeyCount;

	@Value("${vendor.onetime.cache.maxkeycount:300}")
	private int vendorOnetimeCacheMaxKeyCount;

	/**
	 * 86400 s is one day. This TTL is also shared by VENDOR_PROPERTIES_CACHE and BLACKLIST_CACHE.
	 */
	@Value("${onetime.cache.ttlseconds:86400}")
	private int onetimeCacheTtlSeconds;

	@Value("${vendor.onetime.cache.ttlseconds:86400}")
	private int vendorOnetimeCacheTtlSeconds;

	@Value("${chemist.name.cache.maxkeycount:2000}")
	private int chemistNameCacheMaxKeyCount;

	@Value("${chemist.name.cache.ttlseconds:86400}")
	private int chemistNameCacheTtlSeconds;

	/**
	 * Each entry holds one day's rows, so this is the number of days kept. A value of 0 or below
	 * is raised to 1 when the heap is sized, so 0 gives a 1-entry cache.
	 */
	@Value("${earning.cache.max-days:90}")
	private int earningCacheMaxDays;

	/**
	 * Passed in seconds to EarningDayExpiry as the lifetime for a day that has not finished.
	 */
	@Value("${earning.cache.today.seconds:900}")
	private long earningCacheTodaySeconds;

	/**
	 * Passed in seconds to EarningDayExpiry as the lifetime for a finished day.
	 */
	@Value("${earning.cache.finished-day.seconds:604800}")
	private long earningCacheFinishedDaySeconds;
	
	@Bean(name = "onerxCacheManager")
	public CacheManager buildCacheManager() {
		// The statistics service is attached to the manager so hit and miss counts are collected
		// for each cache.
		DefaultStatisticsService service = new DefaultStatisticsService();
		// build() without an argument leaves the manager uninitialized.
		org.ehcache.CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
				.using(service)
				.build();
		// Ehcache refuses createCache on a manager that is not initialized, so this call must come
		// before any cache is defined.
		cacheManager.init();
		
		// heap(n) counts entries, not bytes, and evicts once n is exceeded. A time-to-live runs
		// from the write or update and is not extended by reads.
		cacheManager.createCache("AUTHORIZATION_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, AuthorizationData.class,
						ResourcePoolsBuilder.heap(authorizationCacheMaxKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(authorizationCacheTtlSeconds)))
						.build());

		// VENDOR_ID_CACHE and VENDOR_APIKEY_CACHE share the vendor settings, but each has its own
		// capacity of that many entries.
		cacheManager.createCache("VENDOR_ID_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, VendorDetails.class,
						ResourcePoolsBuilder.heap(vendorCacheMaxKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(vendorCacheTtlSeconds)))
						.build());

		cacheManager.createCache("VENDOR_APIKEY_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, VendorDetails.class,
						ResourcePoolsBuilder.heap(vendorCacheMaxKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(vendorCacheTtlSeconds)))
						.build());
		
		cacheManager.createCache("ONETIME_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, OneTimeList.class,
						ResourcePoolsBuilder.heap(onetimeCacheMaxKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(onetimeCacheTtlSeconds)))
						.build());
		
		cacheManager.createCache("VENDOR_ONETIME_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, VendorOneTimeList.class,
						ResourcePoolsBuilder.heap(vendorOnetimeCacheMaxKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(vendorOnetimeCacheTtlSeconds)))
						.build());

		cacheManager.createCache("WEBHOOK_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Webhook.class,
						ResourcePoolsBuilder.heap(webhookCacheMaxKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(webhookCacheTtlSeconds)))
						.build());
		
		cacheManager.createCache("ROLE_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Role.class,
						ResourcePoolsBuilder.heap(roleCacheMaxKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(roleCacheTtlSeconds)))
						.build());
		
		cacheManager.createCache("CALL_CONFIG_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, VendorClickToCallConfigurations.class,
						ResourcePoolsBuilder.heap(callConfigCacheKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(callConfigTtlSeconds)))
						.build());
		
		// Sized and timed by the onetime settings, not by settings of its own.
		cacheManager.createCache("VENDOR_PROPERTIES_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, String.class,
						ResourcePoolsBuilder.heap(onetimeCacheMaxKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(onetimeCacheTtlSeconds)))
						.build());
		
		// Also reuses the onetime size and TTL.
		cacheManager.createCache("BLACKLIST_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Long.class,
						ResourcePoolsBuilder.heap(onetimeCacheMaxKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(onetimeCacheTtlSeconds)))
						.build());
		// Defaults are 2000 entries kept for one day.
		cacheManager.createCache("CHEMIST_NAME_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, String.class,
						ResourcePoolsBuilder.heap(chemistNameCacheMaxKeyCount))
						.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(chemistNameCacheTtlSeconds)))
						.build());

		// Per-day cache whose TTL depends on whether the day has finished (see EarningDayExpiry):
		// by default recent days expire after 15 min, finished days after 7 days.
		cacheManager.createCache("EARNING_HOURS_CACHE",
				CacheConfigurationBuilder.newCacheConfigurationBuilder(LocalDate.class, EarningDayRows.class,
						ResourcePoolsBuilder.heap(Math.max(earningCacheMaxDays, 1)))
						.withExpiry(new EarningDayExpiry(earningCacheTodaySeconds, earningCacheFinishedDaySeconds))
						.build());

		// The provider is looked up by class name. The cast exposes Ehcache's overload that
		// accepts a native configuration.
		EhcacheCachingProvider provider = (EhcacheCachingProvider) Caching.getCachingProvider("org.ehcache.jsr107.EhcacheCachingProvider");
		// The JSR-107 manager is created from the native manager's runtime configuration under the
		// provider's default URI, so it holds every cache defined above under the same names.
		return provider.getCacheManager(provider.getDefaultURI(), cacheManager.getRuntimeConfiguration());
	}
	
	/**
	 * Adapts the JSR-107 manager to Spring's cache abstraction, so Spring caching can use these
	 * caches by name.
	 */
	@Bean(name = "onerxJCacheCacheManager")
	public JCacheCacheManager buildJCacheCacheManager(
			@Autowired @Qualifier("onerxCacheManager") final CacheManager cacheManager) {
		JCacheCacheManager jcacheManager = new JCacheCacheManager(cacheManager);
		return jcacheManager;
	}
}
