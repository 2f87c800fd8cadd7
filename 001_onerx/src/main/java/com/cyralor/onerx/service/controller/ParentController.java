/*
 * Gives controllers the current request's doctor, user, vendor and role ids from the user context
 * that AuthInterceptor exposes; every getter returns null when no context is set.
 */
package com.cyralor.onerx.service.controller;

import com.cyralor.onerx.service.interceptors.AuthInterceptor;

public abstract class ParentController {

  public String getDoctorId() {

    return AuthInterceptor.getUserContext() == null ? null : AuthInterceptor.getUserContext().getDoctorId();
  }

  public String getUserId() {

    return AuthInterceptor.getUserContext() == null ? null : AuthInterceptor.getUserContext().getUserId();
  }

  public String getVendorId() {

    return AuthInterceptor.getUserContext() == null ? null : AuthInterceptor.getUserContext().getVendorId();
  }

  public String getRole() {

    return AuthInterceptor.getUserContext() == null ? null : AuthInterceptor.getUserContext().getRoleId();
  }
}
