/*
 * Serves the admin webhook page and the raw payload of one stored webhook entry. Both handlers
 * read the caller from the request's user context through ParentController. The page adds a vendor
 * list only for role "1", and the payload is fetched from WebhookComponent by id.
 */
package com.cyralor.onerx.service.controller;

import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.component.VendorComponent;
import com.cyralor.onerx.service.component.WebhookComponent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AdminController extends ParentController {

  private static final Logger log = LogManager.getLogger(AdminController.class);

  @Value("${onerx.app.basepath}")
  private String appBasePath;

  @Resource(name = "vendorComponent")
  private VendorComponent vendorComponent;

  @Resource(name = "webhookComponent")
  private WebhookComponent webhookComponent;

  @GetMapping("/app/admin/webhooks")
  public ModelAndView loadWebhookDetails(final Model model) {

    ModelAndView mav = new ModelAndView();

    String userId = getUserId();
    // A blank user id means no signed-in user, so the browser is sent to the login page under
    // appBasePath instead of the view being rendered.
    if (StringUtils.isBlank(userId)) {
      return new ModelAndView("redirect:" + appBasePath + "/auth/login");
    }

    // Other roles get the same view with no "vendors" entry in the model.
    if (StringUtils.equals(getRole(), "1")) {
      List<VendorDetails> vendors = vendorComponent.getAllVendors();
      List<AutoSuggest> vendorDropdown = new ArrayList<>();
      for (VendorDetails v : vendors) {
        vendorDropdown.add(new AutoSuggest(v.getName(), v.getId()));
      }
      mav.addObject("vendors", vendorDropdown);
    }

    mav.setViewName("admin/webhooks");
    return mav;
  }

  @GetMapping(value = "/app/admin/webhooks/{id}/payload", produces = "text/plain;charset=UTF-8")
  public ResponseEntity<String> getWebhookPayload(@PathVariable("id") final long id) {

    if (StringUtils.isBlank(getUserId())) {
      // Returns a 401 with no body rather than a redirect, as this endpoint answers with plain
      // text.
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }
    // defaultString turns a null payload into an empty string, so a null from the component still
    // yields 200 with an empty text body.
    return ResponseEntity.ok(StringUtils.defaultString(webhookComponent.getWebhookPayload(id)));
  }
}
