/*
 * Serves the sign-in and set-password pages and turns a one-time client session key into signed-in
 * cookies. The login page passes on a redirect target only after isLocalPath accepts it, and the
 * set-password page just hands the link token to its view. openClientSession asks
 * AuthenticationComponent to exchange the key for a Session, writes the id and refresh tokens as
 * cookies through AuthenticationService, then redirects to the prescriptions page. A refused key
 * renders the 403 view instead.
 */
package com.cyralor.onerx.service.controller;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.model.authentication.Session;
import com.cyralor.onerx.service.component.AuthenticationComponent;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.resource.v1.AuthenticationService;

/**
 * The sign-in page the page controllers redirect to when there is no session, and the page the e-mailed password
 * reset and activation links open (onerx.verification.link.basepath), and the one-time client session link
 * (onerx.app.client.session.url.basepath); AuthInterceptor lets /app/auth/ through.
 */
@Controller
public class AuthController {

  private static final String DEFAULT_REDIRECT = "/app/users/profile";

  @Resource(name = "authenticationComponent")
  private AuthenticationComponent authenticationComponent;

  @Resource
  private AuthenticationService authenticationService;

  @GetMapping("/app/auth/login")
  public ModelAndView loadLoginPage(@RequestParam(name = "redirect", required = false) final String redirect) {

    ModelAndView mav = new ModelAndView("auth/login");
    // An absent or off-site target falls back to the profile page, e.g. redirect=//host/x becomes
    // /app/users/profile.
    mav.addObject("redirect", isLocalPath(redirect) ? redirect : DEFAULT_REDIRECT);
    return mav;
  }

  /** Sets a new password with the token of the link, through AuthenticationService's change-password-with-link. */
  @GetMapping("/app/auth/set-password")
  public ModelAndView loadSetPasswordPage(@RequestParam(name = "token", required = false) final String token) {

    ModelAndView mav = new ModelAndView("auth/set-password");
    // The token is not checked here; a missing parameter puts null in the model.
    mav.addObject("token", token);
    return mav;
  }

  /** Opens the session of a one-time client session link with its cookies, as web-login sets them. */
  @GetMapping("/app/auth/client-session")
  public ModelAndView openClientSession(@RequestParam(name = "key", required = false) final String key,
      final HttpServletResponse response) {

    try {
      // A missing key reaches the component as null; only a ForbiddenAccessException is caught
      // below, so any other exception propagates.
      Session session = authenticationComponent.createClientUserSessionFromOneTimeUrl(key);
      // Both cookies go out as Set-Cookie headers on the redirect response, so the browser holds
      // them before it loads /app/prescriptions.
      response.addHeader(HttpHeaders.SET_COOKIE, authenticationService.cookie(OnerxConstants.ID_TOKEN, session.getIdToken()));
      response.addHeader(HttpHeaders.SET_COOKIE,
          authenticationService.cookie(OnerxConstants.REFRESH_TOKEN, session.getRefreshToken()));
      return new ModelAndView("redirect:/app/prescriptions");
    } catch (ForbiddenAccessException e) {
      // Renders the 403 view with status 403 and the exception message, rather than sending the
      // user to sign-in.
      ModelAndView mav = new ModelAndView("403", HttpStatus.FORBIDDEN);
      mav.addObject("errorMessage", e.getMessage());
      return mav;
    }
  }

  /** Only a path on this site is followed after sign-in, never another host ("//host", "/\host"). */
  private static boolean isLocalPath(final String path) {
    // Requires a leading slash and rejects a second slash, any backslash, tab or line break; null
    // fails the first test. e.g. /app/users passes, while //host and /a\b fail.
    return StringUtils.startsWith(path, "/") && !StringUtils.startsWith(path, "//")
        && StringUtils.containsNone(path, '\\', '\t', '\r', '\n');
  }
}
