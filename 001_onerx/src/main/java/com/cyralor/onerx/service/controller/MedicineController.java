/*
 * Opens the medicine search page for an authorized, signed-in user and, for role "1", adds every
 * vendor under "vendors" as a name/id dropdown entry. The checks run in order: the authorized flag
 * first, then the user id, then the role.
 */
package com.cyralor.onerx.service.controller;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.component.VendorComponent;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class MedicineController extends ParentController {

  private static final Logger log = LogManager.getLogger(MedicineController.class);

  private static final String REDIRECT = "redirect:";
  private static final String AUTH_LOGIN = "/auth/login";
  private static final String VENDORS = "vendors";

  @Value("${onerx.app.basepath}")
  private String appBasePath;

  @Resource(name = "vendorComponent")
  private VendorComponent vendorComponent;

  @GetMapping("/app/medicines")
  public ModelAndView loadMedicines(@RequestAttribute("authorized") final boolean authorized)
      throws UserInputException, SystemException, ForbiddenAccessException {

    final ModelAndView mav = new ModelAndView();
    // Checked before the login test, so a request with the flag false gets 403 even without a
    // signed-in user.
    if (!authorized) {
      mav.setViewName("403");
      return mav;
    }

    String userId = getUserId();
    if (StringUtils.isBlank(userId)) {
      // Returns a new ModelAndView rather than the one built above, which is discarded.
      return new ModelAndView(REDIRECT + appBasePath + AUTH_LOGIN);
    }
    if (StringUtils.equals(getRole(), "1")) {
      List<VendorDetails> vendors = vendorComponent.getAllVendors();
      // Uses the same name-then-id mapping as the other controllers, built with a stream; an empty
      // vendor list yields an empty dropdown, not a missing entry.
      List<AutoSuggest> vendorDropdown = vendors.stream()
          .map(v -> new AutoSuggest(v.getName(), v.getId()))
          .collect(Collectors.toList());
      mav.addObject(VENDORS, vendorDropdown);
    }
    mav.setViewName("search-medicine.html");
    return mav;
  }
}
