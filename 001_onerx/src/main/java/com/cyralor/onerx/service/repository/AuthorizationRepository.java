/*
 * Decides whether the caller of a valid token may still act by checking its user row through
 * UserRepository and its vendor through OnerxCacheManager, and remembers only positive answers in
 * a JCache cache. isAuthorized is the single entry point. It refuses a caller that has neither id
 * and returns true on a cache hit. Otherwise it runs the user check and then the vendor check, and
 * caches a pass. A refusal is never cached, so a refused caller is checked against the stores
 * again on every call.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.auth.model.AuthenticatedUser;
import com.cyralor.onerx.auth.model.AuthorizationData;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.entity.UserEntity;

import java.util.Optional;

import javax.annotation.Resource;
import javax.cache.Cache;
import javax.cache.CacheManager;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Whether the caller of a valid token may still act: its user is still there and active, and its vendor (other than
 * ROOT) is still there and active. A caller found fit is kept in AUTHORIZATION_CACHE, so a deactivation takes effect
 * within that cache's time to live (authorization.data.cache.ttlseconds).
 */
@Repository(AuthorizationRepository.BEAN_NAME)
public class AuthorizationRepository {

    public static final String BEAN_NAME = "authorizationRepository";

    private static final Logger log = LogManager.getLogger(AuthorizationRepository.class);

    /**
     * Name of the JCache cache looked up through cacheManager, typed String to AuthorizationData;
     * its keys come from cacheKey.
     */
    private static final String AUTHORIZATION_CACHE = "AUTHORIZATION_CACHE";
    private static final String ROOT_VENDOR = "ROOT";

    @Resource(name = "onerxCacheManager")
    private CacheManager cacheManager;

    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    @Resource(name = "userRepository")
    private UserRepository userRepository;

    public boolean isAuthorized(final AuthenticatedUser user) {
        // Only a caller with both ids blank is refused here; a caller with a vendor id but a blank
        // user id goes on and is judged by its vendor alone.
        if (user == null || (StringUtils.isBlank(user.getUserId()) && StringUtils.isBlank(user.getVendorId()))) {
            return false;
        }
        final String key = cacheKey(user);
        // Presence of the key is the whole answer; the stored AuthorizationData is never read.
        if (cache().containsKey(key)) {
            return true;
        }
        // The && short-circuits, so the vendor lookup runs only when the user check has passed.
        final boolean authorized = userIsActive(user) && vendorIsActive(user.getVendorId());
        if (authorized) {
            // Only a pass is stored, so the refusal branch above always reaches the database or
            // vendor lookup again.
            cache().put(key, new AuthorizationData());
        }
        return authorized;
    }

    private boolean userIsActive(final AuthenticatedUser user) {
        if (StringUtils.isBlank(user.getUserId())) {
            // A vendor-level token with no user id skips the user row entirely.
            return true;
        }
        final Optional<UserEntity> entity = userRepository.findById(user.getUserId());
        // BooleanUtils.isFalse is true only for Boolean.FALSE, so a user whose status is null
        // passes this check.
        if (!entity.isPresent() || BooleanUtils.isFalse(entity.get().getStatus())) {
            log.info("Refused a token of a missing or deactivated user {}", user.getUserId());
            return false;
        }
        // The stored user's vendor must also equal the token's vendor. A user now under another
        // vendor is refused here without a log line.
        return StringUtils.equals(entity.get().getVendorId(), user.getVendorId());
    }

    private boolean vendorIsActive(final String vendorId) {
        if (ROOT_VENDOR.equals(vendorId)) {
            return true;
        }
        try {
            return onerxCacheManager.getVendor(vendorId).isActive();
        } catch (final ForbiddenAccessException e) {
            log.info("Refused a token of a missing vendor {}", vendorId);
            return false;
        }
    }

    private static String cacheKey(final AuthenticatedUser user) {
        // Example: user id "u1" gives "user:u1", and a blank user id with vendor "v9" gives
        // "vendor:v9". The prefixes keep a user id and a vendor id with the same text from sharing
        // one entry.
        return StringUtils.isNotBlank(user.getUserId()) ? "user:" + user.getUserId() : "vendor:" + user.getVendorId();
    }

    private Cache<String, AuthorizationData> cache() {
        return cacheManager.getCache(AUTHORIZATION_CACHE, String.class, AuthorizationData.class);
    }
}
