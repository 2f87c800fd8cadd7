package com.cyralor.onerx.service.controller;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/** The sign-in page the page controllers redirect to when there is no session (AuthInterceptor lets /app/auth/ through). */
@Controller
public class AuthController {

  private static final String DEFAULT_REDIRECT = "/app/users/profile";

  @GetMapping("/app/auth/login")
  public ModelAndView loadLoginPage(@RequestParam(name = "redirect", required = false) final String redirect) {

    ModelAndView mav = new ModelAndView("auth/login");
    mav.addObject("redirect", isLocalPath(redirect) ? redirect : DEFAULT_REDIRECT);
    return mav;
  }

  /** Only a path on this site is followed after sign-in, never another host ("//host", "/\host"). */
  private static boolean isLocalPath(final String path) {
    return StringUtils.startsWith(path, "/") && !StringUtils.startsWith(path, "//")
        && StringUtils.containsNone(path, '\\', '\t', '\r', '\n');
  }
}
