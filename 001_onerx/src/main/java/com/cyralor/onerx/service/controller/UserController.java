/*
 * Serves the signed-in user's pages: profile, dashboard, notifications, doctor and user search,
 * and the change-password form. Each handler first checks getUserId(). A blank id sends full-page
 * requests to a redirect built from appBasePath plus /auth/login; where the handler takes the
 * flag, a spa=true request gets HTTP 403 and the 403 view instead. For a signed-in user the spa
 * flag chooses a fragment view over the full page. Vendor dropdowns come from VendorComponent for
 * role "1" and, on the users page, from OnerxCacheManager for everyone else. The password page
 * combines UserComponent with a day threshold.
 */
package com.cyralor.onerx.service.controller;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.component.UserComponent;
import com.cyralor.onerx.service.component.VendorComponent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class UserController extends ParentController {

  private static final Logger log = LogManager.getLogger(UserController.class);

  /**
   * Prefixing a path with REDIRECT makes Spring MVC send a redirect instead of rendering a view;
   * together with appBasePath and AUTH_LOGIN it forms the login target.
   */
  private static final String REDIRECT = "redirect:";
  private static final String AUTH_LOGIN = "/auth/login";
  private static final String VENDORS = "vendors";

  /**
   * Base path prepended to every login redirect. It has no default, unlike the threshold below, so
   * the property must be set.
   */
  @Value("${onerx.app.basepath}")
  private String appBasePath;

  @Resource(name = "userComponent")
  private UserComponent userComponent;

  @Resource(name = "vendorComponent")
  private VendorComponent vendorComponent;

  @Resource(name = "1rxCacheManager")
  private OnerxCacheManager onerxCacheManager;

  /**
   * Number of days a password may go unchanged, 45 unless configured; only changeUserPassword
   * reads it.
   */
  @Value("${onerx.auth.lastpasswordchange.threshold.days:45}")
  private long lastPasswordChangeThresholdDays;

  @GetMapping("/app/users/profile")
  public ModelAndView loadUserProfile(final HttpServletResponse response, final Model model,
      @RequestParam(name = "spa", defaultValue = "false") final Boolean spa) {

    ModelAndView mav = new ModelAndView();
    String userId = getUserId();

    // With no user, a full-page request is redirected to login, while a spa request gets status
    // 403 on the response plus the 403 view.
    if (StringUtils.isBlank(userId)) {
      if (!BooleanUtils.isTrue(spa)) {
        return new ModelAndView(REDIRECT + appBasePath + AUTH_LOGIN);
      }
      response.setStatus(403);
      mav.setViewName("403");
      return mav;
    }

    // spa has defaultValue false, so it is never null and unboxing it here cannot fail.
    if (spa) {
      mav.setViewName("fragments/common/profile-fragment");
      return mav;
    }

    mav.setViewName("view-profile");
    return mav;
  }

  @GetMapping("/app/dashboard")
  public ModelAndView loadDashboard(final HttpServletResponse response,
      @RequestParam(name = "spa", defaultValue = "false") final Boolean spa) {

    // Tests the signed-in case first, the reverse order of the other handlers, but reaches the
    // same three outcomes: the dashboard page or fragment, the login redirect, or 403.
    if (StringUtils.isNotBlank(getUserId())) {
      return new ModelAndView(BooleanUtils.isTrue(spa) ? "fragments/common/dashboard-fragment" : "dashboard");
    }
    if (!BooleanUtils.isTrue(spa)) {
      return new ModelAndView(REDIRECT + appBasePath + AUTH_LOGIN);
    }
    response.setStatus(403);
    return new ModelAndView("403");
  }

  @GetMapping("/app/users/notifications")
  public ModelAndView loadNotifications(final HttpServletResponse response, final Model model,
      @RequestParam(name = "spa", defaultValue = "false") final Boolean spa) {

    ModelAndView mav = new ModelAndView();
    String userId = getUserId();

    if (StringUtils.isBlank(userId)) {
      if (spa) {
        response.setStatus(403);
        mav.setViewName("403");
        return mav;
      }
      return new ModelAndView(REDIRECT + appBasePath + AUTH_LOGIN);
    }

    // Callers whose role is "1" get every vendor as name/id AutoSuggest entries under the vendors
    // key; other roles get no vendors entry on this page.
    if (StringUtils.equals(getRole(), "1")) {
      List<VendorDetails> vendors = vendorComponent.getAllVendors();
      List<AutoSuggest> vendorDropdown = new ArrayList<>();
      for (VendorDetails v : vendors) {
        vendorDropdown.add(new AutoSuggest(v.getName(), v.getId()));
      }
      mav.addObject(VENDORS, vendorDropdown);
    }

    if (BooleanUtils.isTrue(spa)) {
      mav.setViewName("fragments/common/notifications-fragment");
    } else{
      mav.setViewName("view-notifications");
    }
    return mav;
  }

  @GetMapping("/app/doctors")
  public ModelAndView loadSearchDoctors(final Model model) {

    ModelAndView mav = new ModelAndView();
    String userId = getUserId();

    // This page takes no spa flag, so a missing user always gets the login redirect.
    if (StringUtils.isBlank(userId)) {
      return new ModelAndView(REDIRECT + appBasePath + AUTH_LOGIN);
    }

    if (StringUtils.equals(getRole(), "1")) {
      List<VendorDetails> vendors = vendorComponent.getAllVendors();
      List<AutoSuggest> vendorDropdown = new ArrayList<>();
      for (VendorDetails v : vendors) {
        vendorDropdown.add(new AutoSuggest(v.getName(), v.getId()));
      }
      mav.addObject(VENDORS, vendorDropdown);
    }

    mav.setViewName("view-doctors");
    return mav;
  }

  @GetMapping("/app/users")
  public ModelAndView loadSearchUsers(final Model model)
      throws ResourceNotFoundException, ForbiddenAccessException {

    ModelAndView mav = new ModelAndView();
    String userId = getUserId();

    if (StringUtils.isBlank(userId)) {
      return new ModelAndView(REDIRECT + appBasePath + AUTH_LOGIN);
    }

    if (StringUtils.equals(getRole(), "1")) {
      List<VendorDetails> vendors = vendorComponent.getAllVendors();
      List<AutoSuggest> vendorDropdown = new ArrayList<>();
      for (VendorDetails v : vendors) {
        vendorDropdown.add(new AutoSuggest(v.getName(), v.getId()));
      }
      mav.addObject(VENDORS, vendorDropdown);
    } else {
      List<AutoSuggest> vendorDropdown = new ArrayList<>();
      VendorDetails vd = onerxCacheManager.getVendor(getVendorId());
      vendorDropdown.add(new AutoSuggest(vd.getName(), vd.getId()));
      mav.addObject(VENDORS, vendorDropdown);
    }

    mav.setViewName("view-users");
    return mav;
  }

  @GetMapping("/app/profile/change-password")
  public ModelAndView changeUserPassword(final HttpServletResponse response, final Model model,
      @RequestParam(name = "spa", defaultValue = "false") final Boolean spa) {

    ModelAndView mav = new ModelAndView();
    String userId = getUserId();

    if (StringUtils.isBlank(userId)) {
      return new ModelAndView(REDIRECT + appBasePath + AUTH_LOGIN);
    }

    // The view gets the threshold minus the days since the last change; for example 45 - 30 = 15
    // days left. The value goes negative once the threshold has passed (45 - 50 = -5) and is not
    // clamped here.
    int daysSinceLastPasswordChange = userComponent.getLastPasswordChangeDays(getUserId());
    mav.addObject("daysLeftForPasswordChange",
        lastPasswordChangeThresholdDays - daysSinceLastPasswordChange);
    mav.setViewName("change-password");
    return mav;
  }
}
