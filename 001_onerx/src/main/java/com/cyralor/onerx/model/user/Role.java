package com.cyralor.onerx.model.user;

/**
 * A role, as the role cache that OnerxCacheConfig builds holds it. No caller reads its members yet.
 */
public class Role {
}
