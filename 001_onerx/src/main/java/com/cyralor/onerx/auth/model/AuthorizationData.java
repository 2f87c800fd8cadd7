package com.cyralor.onerx.auth.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Value type of the AUTHORIZATION_CACHE (OnerxCacheConfig). No first-commit code reads or builds
 * its members yet.
 */
@Data
@NoArgsConstructor
public class AuthorizationData {
}
