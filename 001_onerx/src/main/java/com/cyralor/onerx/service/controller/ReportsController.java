/*
 * Serves the GET pages of the reports area: each handler picks a view name and adds the model
 * values its page needs, but loads no report data itself. Every handler first reads the request
 * attribute authorized and returns the bare 403 view at once when it is false. Two pages also fill
 * a vendor dropdown from VendorComponent when getVendorId() is ROOT, and the SFTP page adds a
 * second gate based on the vendor id. Any exception during page set-up is logged and turned into
 * the 500 view carrying the exception message, so callers always get a view rather than an error
 * response.
 */
package com.cyralor.onerx.service.controller;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.component.VendorComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ReportsController extends ParentController {

  private static final Logger log = LogManager.getLogger(ReportsController.class);

  @Resource(name = "vendorComponent")
  private VendorComponent vendorComponent;

  /**
   * Poll interval passed to the call-audit gaps page as reportPollMillis, in milliseconds; 5000 is
   * used when reporting.ui.poll.millis is not set. Only loadCallAuditGapsReport reads it.
   */
  @Value("${reporting.ui.poll.millis:5000}")
  private long reportingUiPollMillis;


  @RequestMapping(value = "/app/reports/doctors/performance", method = RequestMethod.GET)
  public ModelAndView loadAnalyticsPage(
      @RequestAttribute(value = "authorized") final boolean authorized) {

    ModelAndView mav = new ModelAndView();
    // Spring binds authorized from a request attribute that must already be set; because the
    // annotation is required by default, a request without it fails before this method runs. A
    // false value returns the 403 view with no model entries.
    if (!authorized) {
      mav.setViewName("403");
      return mav;
    }
    try {
      mav.setViewName("doctor/performance");
      mav.addObject("showLeftMenu", false);
    } catch (Exception rfe) {
      log.error("Error while loading Doctor Analytics Page. message={}", rfe.getMessage(), rfe);
      // The 500 view receives the raw exception message as errorMessage; every handler in this
      // class ends with this same pattern.
      mav.setViewName("500");
      mav.addObject("errorMessage", rfe.getMessage());
    }
    return mav;
  }

  @RequestMapping(value = "/app/reports/doctors/performance-analytics", method = RequestMethod.GET)
  public ModelAndView loadPerformanceAnalyticsPage(
      @RequestAttribute(value = "authorized") final boolean authorized,
      @RequestParam(value = "doctorId", required = false) final String doctorId,
      @RequestParam(value = "fromDate", required = false) String fromDate,
      @RequestParam(value = "toDate", required = false) String toDate) {

    ModelAndView mav = new ModelAndView();
    if (!authorized) {
      mav.setViewName("403");
      return mav;
    }
    try {
      mav.setViewName("doctor/performance-analytics");
      mav.addObject("showLeftMenu", false);
      // doctorId is optional and is passed on unchanged, so the view receives null when the
      // parameter is absent.
      mav.addObject("doctorId", doctorId);
      // Each date is defaulted on its own, and only when blank. With neither given, the range runs
      // from addDaysToDate(new Date(), -1) to now, both as dd-MMM-yyyy strings. A supplied value
      // is passed on unparsed, in whatever format the caller sent.
      if (StringUtils.isBlank(fromDate)) {
        fromDate = DateTimeUtility.formattedStringFromDate(
            DateTimeUtility.addDaysToDate(new Date(), -1), "dd-MMM-yyyy");
      }
      mav.addObject("fromDate", fromDate);
      if (StringUtils.isBlank(toDate)) {
        toDate = DateTimeUtility.formattedStringFromDate(new Date(), "dd-MMM-yyyy");
      }
      mav.addObject("toDate", toDate);
    } catch (Exception rfe) {
      log.error("Error while loading Doctor Performance Reports Details. message={}",
          rfe.getMessage(), rfe);
      mav.setViewName("500");
      mav.addObject("errorMessage", rfe.getMessage());
    }
    return mav;
  }

  /**
   * doctorId comes from the path, so this page is never reached without one. It is not looked up
   * or checked here, only passed to the view.
   */
  @RequestMapping(value = "/app/reports/doctors/{doctorId}/summary", method = RequestMethod.GET)
  public ModelAndView loadDoctorSummaryPage(
      @RequestAttribute(value = "authorized") final boolean authorized,
      @PathVariable("doctorId") final String doctorId) {

    ModelAndView mav = new ModelAndView();
    if (!authorized) {
      mav.setViewName("403");
      return mav;
    }
    try {
      mav.setViewName("doctor/doctor-summary");
      mav.addObject("showLeftMenu", false);
      mav.addObject("doctorId", doctorId);
    } catch (Exception rfe) {
      log.error("Error while loading Doctor Summary Reports Details. message={}", rfe.getMessage(),
          rfe);
      mav.setViewName("500");
      mav.addObject("errorMessage", rfe.getMessage());
    }
    return mav;
  }

  @RequestMapping(value = "/app/reports/orders/call-audit", method = RequestMethod.GET)
  public ModelAndView loadPrescriptionCallAuditReports(
      @RequestAttribute(value = "authorized") final boolean authorized) {

    ModelAndView mav = new ModelAndView();
    if (!authorized) {
      mav.setViewName("403");
      return mav;
    }
    try {
      // Only the ROOT vendor gets the vendor list. For every other vendor the vendors model entry
      // is absent, and the view has to handle that. Each VendorDetails becomes an AutoSuggest of
      // name then id, in the order getAllVendors returns them.
      if (StringUtils.equals(getVendorId(), "ROOT")) {
        List<VendorDetails> vendors = vendorComponent.getAllVendors();
        List<AutoSuggest> vendorDropdown = new ArrayList<>();
        for (VendorDetails v : vendors) {
          vendorDropdown.add(new AutoSuggest(v.getName(), v.getId()));
        }
        mav.addObject("vendors", vendorDropdown);
      }
      mav.setViewName("orders/call-audit-export");
      mav.addObject("showLeftMenu", false);
    } catch (Exception rfe) {
      log.error("Error while loading Prescription Audit Reports Details. message={}",
          rfe.getMessage(), rfe);
      mav.setViewName("500");
      mav.addObject("errorMessage", rfe.getMessage());
    }
    return mav;
  }

  @RequestMapping(value = "/app/reports/orders/zero-call", method = RequestMethod.GET)
  public ModelAndView loadZeroCallOrder(
      @RequestAttribute(value = "authorized") final boolean authorized) {

    ModelAndView mav = new ModelAndView();
    if (!authorized) {
      mav.setViewName("403");
      return mav;
    }
    try {
      mav.setViewName("orders/zero-call-order-export");
      mav.addObject("showLeftMenu", false);
    } catch (Exception rfe) {
      log.error("Error while loading Zero Call Order Reports Details. message={}", rfe.getMessage(),
          rfe);
      mav.setViewName("500");
      mav.addObject("errorMessage", rfe.getMessage());
    }
    return mav;
  }

  @RequestMapping(value = "/app/reports/sftp", method = RequestMethod.GET)
  public ModelAndView loadSFTPReports(
      @RequestAttribute(value = "authorized") final boolean authorized) {

    ModelAndView mav = new ModelAndView();
    if (!authorized) {
      mav.setViewName("403");
      return mav;
    }
    // This second gate runs after the authorized check: only vendor id ROOT and one other fixed
    // vendor id may see the SFTP page. Unlike the first 403, this one carries an errorMessage for
    // the view.
    if (!"ROOT".equals(getVendorId()) && !"amazon".equals(getVendorId())) {
      mav.setViewName("403");
      mav.addObject("errorMessage", "You are not Authorized to view this Page. Please Go back");
      return mav;
    }
    try {
      mav.setViewName("reports/sftp-report");
      mav.addObject("showLeftMenu", false);
    } catch (Exception rfe) {
      log.error("Error while loading SFTP Reports Details. message={}",
              rfe.getMessage(), rfe);
      mav.setViewName("500");
      mav.addObject("errorMessage", rfe.getMessage());
    }
    return mav;
  }

  @RequestMapping(value = "/app/reports/call-audit-gaps", method = RequestMethod.GET)
  public ModelAndView loadCallAuditGapsReport(@RequestAttribute(value = "authorized") final boolean authorized) {
    ModelAndView mav = new ModelAndView();
    if (!authorized) {
      mav.setViewName("403");
      return mav;
    }
    try {
      // Builds the same ROOT-only vendor dropdown as the call-audit page, written inline here.
      if (StringUtils.equals(getVendorId(), "ROOT")) {
        List<AutoSuggest> vendorDropdown = new ArrayList<>();
        for (VendorDetails v : vendorComponent.getAllVendors()) vendorDropdown.add(new AutoSuggest(v.getName(), v.getId()));
        mav.addObject("vendors", vendorDropdown);
      }
      mav.setViewName("reports/call-audit-gaps");
      mav.addObject("showLeftMenu", false);
      // Only this page receives the poll interval, as a long in milliseconds.
      mav.addObject("reportPollMillis", reportingUiPollMillis);
    } catch (Exception rfe) {
      log.error("Error while loading Call Audit Gaps Report page. message={}", rfe.getMessage(), rfe);
      mav.setViewName("500");
      mav.addObject("errorMessage", rfe.getMessage());
    }
    return mav;
  }
}
