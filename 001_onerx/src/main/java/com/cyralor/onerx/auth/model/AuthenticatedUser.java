/*
 * Holds the caller read from a valid id token. ResolverFilter stores it per request thread, and no
 * instance there means no caller. Lombok generates accessors, equals and both constructors.
 */
package com.cyralor.onerx.auth.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The caller of a request, as read from the claims of its id token and kept per request thread by
 * AuthInterceptor.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticatedUser {
  private String userId;

  /** Set only when the user is, or works for, a doctor. */
  private String doctorId;

  /** "ROOT" for the platform's own users. */
  private String vendorId;

  /** Numeric role code as a string, e.g. "1" or "3". */
  private String roleId;
}
