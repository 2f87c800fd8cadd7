package com.cyralor.onerx.service.controller;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * The sign-in page the page controllers redirect to when there is no session, and the page the e-mailed password
 * reset and activation links open (onerx.verification.link.basepath); AuthInterceptor lets /app/auth/ through.
 */
@Controller
public class AuthController {

  private static final String DEFAULT_REDIRECT = "/app/users/profile";

  @GetMapping("/app/auth/login")
  public ModelAndView loadLoginPage(@RequestParam(name = "redirect", required = false) final String redirect) {

    ModelAndView mav = new ModelAndView("auth/login");
    mav.addObject("redirect", isLocalPath(redirect) ? redirect : DEFAULT_REDIRECT);
    return mav;
  }

  /** Sets a new password with the token of the link, through AuthenticationService's change-password-with-link. */
  @GetMapping("/app/auth/set-password")
  public ModelAndView loadSetPasswordPage(@RequestParam(name = "token", required = false) final String token) {

    ModelAndView mav = new ModelAndView("auth/set-password");
    mav.addObject("token", token);
    return mav;
  }

  /** Only a path on this site is followed after sign-in, never another host ("//host", "/\host"). */
  private static boolean isLocalPath(final String path) {
    return StringUtils.startsWith(path, "/") && !StringUtils.startsWith(path, "//")
        && StringUtils.containsNone(path, '\\', '\t', '\r', '\n');
  }
}
