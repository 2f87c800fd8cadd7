/*
 * Renders the doctor approval-count pages: an admin view across doctors and a personal view for
 * the signed-in doctor. Both need an "authorized" request attribute present before the handler
 * runs, and they show the 403 view when it is false. The admin view also needs role "1" and lists
 * vendors only for the ROOT vendor.
 */
package com.cyralor.onerx.service.controller;

import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.component.VendorComponent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DoctorEarningPageController extends ParentController {

  private static final Logger log = LogManager.getLogger(DoctorEarningPageController.class);

  @Resource(name = "vendorComponent")
  private VendorComponent vendorComponent;

  @RequestMapping(value = "/app/doctors/prescription-approval-count", method = RequestMethod.GET)
  public ModelAndView loadDoctorEarningPage(@RequestAttribute("authorized") final boolean authorized) {

    final ModelAndView mav = new ModelAndView();

    // Both the flag and role "1" are required here, while loadMyEarningPage below checks only the
    // flag.
    if (!authorized || !StringUtils.equals(getRole(), "1")) {
      mav.setViewName("403");
      return mav;
    }

    try {
      // Only a caller whose vendor id is exactly "ROOT" gets the vendor dropdown; the page
      // receives isRoot in both cases, true or false.
      boolean root = StringUtils.equals(getVendorId(), "ROOT");

      if (root) {
        mav.addObject("vendors", vendorDropdown());
      }

      mav.addObject("isRoot", root);
      mav.setViewName("doctor/prescription-approval-count");
      mav.addObject("showLeftMenu", false);
    } catch (final Exception e) {
      log.error("Error while loading the doctor earning page. message={}", e.getMessage(), e);
      mav.setViewName("500");
      mav.addObject("errorMessage", e.getMessage());
    }

    return mav;
  }

  @RequestMapping(value = "/app/doctors/my-approval-count", method = RequestMethod.GET)
  public ModelAndView loadMyEarningPage(@RequestAttribute("authorized") final boolean authorized) {

    final ModelAndView mav = new ModelAndView();

    if (!authorized) {
      mav.setViewName("403");
      return mav;
    }

    mav.setViewName("doctor/my-approval-count");
    mav.addObject("showLeftMenu", false);
    return mav;
  }

  private List<AutoSuggest> vendorDropdown() {

    final List<VendorDetails> vendors = vendorComponent.getAllVendors();
    // Presized to the vendor count because exactly one entry is added per vendor, each built as
    // name then id for AutoSuggest.
    final List<AutoSuggest> dropdown = new ArrayList<>(vendors.size());
    for (final VendorDetails vendor : vendors) {
      dropdown.add(new AutoSuggest(vendor.getName(), vendor.getId()));
    }
    return dropdown;
  }
}
