/*
 * Serves vendors, one-time lookup lists, webhooks, click-to-call setups, vendor properties and
 * revoked token ids from named JCache caches, almost all through readThrough. On a hit readThrough
 * returns the cached value. On a miss it runs a loader against a repository or a JdbcTemplate
 * query and stores any non-null result under the same String key. Null is never stored, so an
 * absent row is read again on every call, and a row added later shows at once. Keys that join a
 * vendor and a name are split at UNIQUE_SPLITTER before querying. Writers remove entries by cache
 * name through clearCacheByKey or clearCacheByKeys, which accept only the names registered in
 * STRING_KEYED_CACHES. The revoked-token cache is written directly and falls back to the database
 * on a miss.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.auth.model.AuthorizationData;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.VendorOneTime;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.entity.VendorClickToCallConfigurationEntity;
import com.cyralor.onerx.service.entity.VendorPropertiesEntity;
import com.cyralor.onerx.service.entity.WebhookConfigurationEntity;
import com.cyralor.onerx.service.mapper.VendorMapper;
import com.cyralor.onerx.service.pojo.OneTimeList;
import com.cyralor.onerx.service.pojo.VendorClickToCallConfigurationDetails;
import com.cyralor.onerx.service.pojo.VendorClickToCallConfigurations;
import com.cyralor.onerx.service.pojo.VendorOneTimeList;
import com.cyralor.onerx.service.pojo.Webhook;
import com.cyralor.onerx.service.repository.BlackListTokenRepository;
import com.cyralor.onerx.service.repository.VendorClickToCallConfigurationRepository;
import com.cyralor.onerx.service.repository.VendorPropertiesRepository;
import com.cyralor.onerx.service.repository.VendorRepository;
import com.cyralor.onerx.service.repository.WebhookRepository;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Resource;
import javax.cache.Cache;
import javax.cache.CacheManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Read-through access to the caches OnerxCacheConfig builds: a miss loads the value from the database and keeps it
 * for the cache's time to live. Writers of the underlying rows clear the keys they change (clearCacheByKey).
 */
@Component("1rxCacheManager")
public class OnerxCacheManager {

    private static final Logger log = LogManager.getLogger(OnerxCacheManager.class);

    /**
     * Name of the AuthorizationData cache; unlike the other cache names it is not taken from
     * OnerxConstants.
     */
    private static final String AUTHORIZATION_CACHE = "AUTHORIZATION_CACHE";

    /** The String-keyed caches that may be cleared by name, with their value types (as OnerxCacheConfig builds them). */
    private static final Map<String, Class<?>> STRING_KEYED_CACHES = new HashMap<>();

    static {
        // Each value type must be the one the cache was configured with, because a typed JCache
        // lookup with other types fails; a cache left out of this map cannot be cleared by name.
        STRING_KEYED_CACHES.put(AUTHORIZATION_CACHE, AuthorizationData.class);
        STRING_KEYED_CACHES.put(OnerxConstants.VENDOR_ID_CACHE, VendorDetails.class);
        STRING_KEYED_CACHES.put(OnerxConstants.VENDOR_APIKEY_CACHE, VendorDetails.class);
        STRING_KEYED_CACHES.put(OnerxConstants.ONETIME_CACHE, OneTimeList.class);
        STRING_KEYED_CACHES.put(OnerxConstants.VENDOR_ONETIME_CACHE, VendorOneTimeList.class);
        STRING_KEYED_CACHES.put(OnerxConstants.WEBHOOK_CACHE, Webhook.class);
        STRING_KEYED_CACHES.put(OnerxConstants.CALL_CONFIG_CACHE, VendorClickToCallConfigurations.class);
        STRING_KEYED_CACHES.put(OnerxConstants.VENDOR_PROPERTIES_CACHE, String.class);
        STRING_KEYED_CACHES.put(OnerxConstants.BLACKLIST_CACHE, Long.class);
        STRING_KEYED_CACHES.put(OnerxConstants.CHEMIST_NAME_CACHE, String.class);
    }

    /** The entries of a one-time list, in the order they were added. */
    private static final String ONETIME_SQL = "SELECT name, value FROM onetimes WHERE list_name = ? ORDER BY id";
    /**
     * Rows of one vendor's own version of a list, in insertion order like ONETIME_SQL.
     */
    private static final String VENDOR_ONETIME_SQL =
            "SELECT name, value FROM vendor_onetimes WHERE vendor_id = ? AND list_name = ? ORDER BY id";

    /**
     * The JCache manager that holds every cache named here; all reads and clears go through it.
     */
    @Resource(name = "onerxCacheManager")
    private CacheManager cacheManager;

    @Resource(name = "vendorRepository")
    private VendorRepository vendorRepository;

    /**
     * Injected as a lazy proxy, so the mapper is resolved only when a vendor is first loaded.
     */
    @Lazy
    @Resource(name = "vendorMapper")
    private VendorMapper vendorMapper;

    @Resource(name = "webhookRepository")
    private WebhookRepository webhookRepository;

    @Resource(name = "vendorClickToCallConfigurationRepository")
    private VendorClickToCallConfigurationRepository vendorClickToCallConfigurationRepository;

    @Resource(name = "vendorPropertiesRepository")
    private VendorPropertiesRepository vendorPropertiesRepository;

    @Resource(name = "blackListTokenRepository")
    private BlackListTokenRepository blackListTokenRepository;

    /**
     * Runs the plain SQL for the one-time lists, which are read as rows without entities.
     */
    @Resource
    private JdbcTemplate jdbcTemplate;

    /** The vendor by id; refused when there is no such vendor. Inactive vendors are returned: callers check. */
    public VendorDetails getVendor(final String vendorId) throws ForbiddenAccessException {
        // A blank id is refused before any cache or database read, with the same exception type as
        // an unknown vendor.
        if (StringUtils.isBlank(vendorId)) {
            throw new ForbiddenAccessException("No vendor given.");
        }
        // On a miss the entity is mapped to VendorDetails; an unknown id loads null, which is not
        // stored, so a vendor created later is found on the next call.
        final VendorDetails vendor = readThrough(OnerxConstants.VENDOR_ID_CACHE, VendorDetails.class, vendorId,
                () -> vendorRepository.findById(vendorId).map(vendorMapper::toVendorDetails).orElse(null));
        if (vendor == null) {
            throw new ForbiddenAccessException("No vendor present for vendorId: " + vendorId);
        }
        return vendor;
    }

    /** The entries of the named one-time list (an OnetimeEnum name); an empty list when none are configured. */
    public OneTimeList getOnetimes(final String name) {
        // Even an empty result makes a non-null OneTimeList, so a list with no rows is cached as
        // empty until it is cleared.
        return readThrough(OnerxConstants.ONETIME_CACHE, OneTimeList.class, name, () -> new OneTimeList(new ArrayList<>(
                jdbcTemplate.query(ONETIME_SQL, (rs, i) -> new OneTime(rs.getString("name"), rs.getString("value")),
                        name))));
    }

    /**
     * A vendor's own one-time list by its key vendorId + "@_@" + list name (VendorOnetimeEnum.getCacheKey); a vendor
     * without its own entries gets the default list of that name.
     */
    public VendorOneTimeList getVendorOneTimes(final String key) {
        // The key splits at the first separator: "V7@_@dosage" gives vendor "V7" and list
        // "dosage". The whole key, not its parts, is the cache key.
        final String vendorId = StringUtils.substringBefore(key, OnerxConstants.UNIQUE_SPLITTER);
        final String listName = StringUtils.substringAfter(key, OnerxConstants.UNIQUE_SPLITTER);
        return readThrough(OnerxConstants.VENDOR_ONETIME_CACHE, VendorOneTimeList.class, key, () -> {
            final List<VendorOneTime> own = jdbcTemplate.query(VENDOR_ONETIME_SQL,
                    (rs, i) -> new VendorOneTime(rs.getString("name"), rs.getString("value")), vendorId, listName);
            // A vendor with any rows of its own gets only those; the defaults are not merged in.
            if (!own.isEmpty()) {
                return new VendorOneTimeList(new ArrayList<>(own));
            }
            final List<VendorOneTime> defaults = new ArrayList<>();
            // Defaults come through getOnetimes, so they read and fill ONETIME_CACHE; the copy is
            // also stored under the vendor key, so clearing only the default list leaves the
            // vendor's copy in place.
            getOnetimes(listName).getOnetimes()
                    .forEach(o -> defaults.add(new VendorOneTime(o.getName(), o.getValue())));
            return new VendorOneTimeList(defaults);
        });
    }

    /**
     * The vendor's webhook setup, or ResourceNotFoundException when it has no webhook row; such a
     * miss reads the database on every call.
     */
    public Webhook getWebhookByVendorId(final String vendorId) throws ResourceNotFoundException {
        final Webhook webhook = readThrough(OnerxConstants.WEBHOOK_CACHE, Webhook.class, vendorId,
                () -> webhookRepository.findByVendorId(vendorId).map(OnerxCacheManager::toWebhook).orElse(null));
        if (webhook == null) {
            throw new ResourceNotFoundException("Webhook details not found for vendor " + vendorId);
        }
        return webhook;
    }

    /** The vendor's click-to-call setups, primary first. */
    public VendorClickToCallConfigurations getVendorClickToCallConfigurations(final String vendorId)
            throws ResourceNotFoundException {
        // An empty result becomes null in toCallConfigs, which readThrough does not store and
        // which is turned into ResourceNotFoundException here.
        final VendorClickToCallConfigurations configs = readThrough(OnerxConstants.CALL_CONFIG_CACHE,
                VendorClickToCallConfigurations.class, vendorId, () -> toCallConfigs(
                        vendorClickToCallConfigurationRepository.findAllByVendorId(vendorId,
                                Sort.by(Sort.Direction.DESC, "primary"))));
        if (configs == null) {
            throw new ResourceNotFoundException("Call configuration not found for vendor " + vendorId);
        }
        return configs;
    }

    /** A vendor property by its key vendorId + "@_@" + property name, or null when the vendor has not set it. */
    public String getVendorProperty(final String key) {
        // A key without the separator cannot name a property, so null is returned without any
        // cache or database read.
        if (StringUtils.isBlank(key) || !key.contains(OnerxConstants.UNIQUE_SPLITTER)) {
            return null;
        }
        final String vendorId = StringUtils.substringBefore(key, OnerxConstants.UNIQUE_SPLITTER);
        final String propertyName = StringUtils.substringAfter(key, OnerxConstants.UNIQUE_SPLITTER);
        // Reads all of the vendor's properties and keeps the first non-null value whose name
        // matches exactly; an unset property loads null and is read again on the next call.
        return readThrough(OnerxConstants.VENDOR_PROPERTIES_CACHE, String.class, key, () -> vendorPropertiesRepository
                .findByVendorId(vendorId).stream().filter(p -> propertyName.equals(p.getPropertyName()))
                .map(VendorPropertiesEntity::getPropertyValue).filter(v -> v != null).findFirst().orElse(null));
    }

    /**
     * Removes one key from a named cache. A null key returns at once without checking the name,
     * while an unregistered name throws ResourceNotFoundException.
     */
    public void clearCacheByKey(final String cacheName, final String key) throws ResourceNotFoundException {
        if (key != null) {
            stringKeyedCache(cacheName).remove(key);
        }
    }

    public void clearCacheByKeys(final String cacheName, final Collection<String> keys)
            throws ResourceNotFoundException {
        // The name is checked before the keys, so an unknown cache throws even when keys is null;
        // null entries in the collection are skipped.
        final Cache<String, ?> cache = stringKeyedCache(cacheName);
        if (keys != null) {
            keys.stream().filter(k -> k != null).forEach(cache::remove);
        }
    }

    /** Marks a token id as revoked until its expiry (epoch seconds); the database holds it too (BlackListEntity). */
    public void addJtiToBlacklistCache(final String jti, final Long expiry) {
        if (jti != null) {
            // A missing expiry is stored as 0 because JCache refuses null values; isJtiBlacklisted
            // only tests whether the key is present.
            blacklist().put(jti, expiry == null ? 0L : expiry);
        }
    }

    /** Whether the token id was revoked: the cache first, then the database (the cache keeps only recent ones). */
    public boolean isJtiBlacklisted(final String jti) {
        if (jti == null) {
            return false;
        }
        final Cache<String, Long> cache = blacklist();
        // Presence alone marks the token as revoked; the stored expiry is not compared with the
        // current time here.
        if (cache.containsKey(jti)) {
            return true;
        }
        // A database hit is copied into the cache so the next check is answered there. A token
        // found in neither place is not stored, so each check of a token that is not revoked reads
        // the database.
        return blackListTokenRepository.findById(jti).map(entity -> {
            cache.put(jti, entity.getExpiry() == null ? 0L : entity.getExpiry());
            return true;
        }).orElse(false);
    }

    private Cache<String, Long> blacklist() {
        // Looked up on every call rather than held in a field, with the String and Long types the
        // cache was built with.
        return cacheManager.getCache(OnerxConstants.BLACKLIST_CACHE, String.class, Long.class);
    }

    /**
     * A null key skips the cache in both directions but still runs the loader and returns its
     * result.
     */
    private <V> V readThrough(final String cacheName, final Class<V> type, final String key, final Supplier<V> loader) {
        final Cache<String, V> cache = cacheManager.getCache(cacheName, String.class, type);
        final V cached = key == null ? null : cache.get(key);
        if (cached != null) {
            return cached;
        }
        final V loaded = loader.get();
        if (loaded != null && key != null) {
            cache.put(key, loaded);
        }
        return loaded;
    }

    private Cache<String, ?> stringKeyedCache(final String cacheName) throws ResourceNotFoundException {
        final Class<?> type = STRING_KEYED_CACHES.get(cacheName);
        // JCache returns null for a cache that does not exist; that case and an unregistered name
        // both end in the same logged ResourceNotFoundException.
        final Cache<String, ?> cache = type == null ? null : cacheManager.getCache(cacheName, String.class, type);
        if (cache == null) {
            log.error("No cache named {}", cacheName);
            throw new ResourceNotFoundException("No cache named " + cacheName);
        }
        return cache;
    }

    private static Webhook toWebhook(final WebhookConfigurationEntity entity) {
        final Webhook webhook = new Webhook();
        // All matching properties are copied except authHeaders, which the entity keeps as one
        // string and which OneRxUtil.stringToMap turns into the Webhook's map.
        BeanUtils.copyProperties(entity, webhook, "authHeaders");
        webhook.setAuthHeaders(OneRxUtil.stringToMap(entity.getAuthHeaders()));
        return webhook;
    }

    /** Null when the vendor has no setup, so that none is cached and a setup added later is seen at once. */
    private static VendorClickToCallConfigurations toCallConfigs(
            final List<VendorClickToCallConfigurationEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return null;
        }
        final List<VendorClickToCallConfigurationDetails> details = new ArrayList<>();
        for (final VendorClickToCallConfigurationEntity entity : entities) {
            final VendorClickToCallConfigurationDetails detail = new VendorClickToCallConfigurationDetails();
            // Copies each entity's same-named properties into a new details object, keeping the
            // repository's primary-first order.
            BeanUtils.copyProperties(entity, detail);
            details.add(detail);
        }
        return new VendorClickToCallConfigurations(details);
    }
}
