/*
 * Exposes per-vendor feature flags, asset locations and a few fixed values as a Spring
 * configuration bean that extends ParentController. Most flag methods look up the vendor of the
 * current request through getVendorId(). They then ask CommonUtilityComponent for a typed
 * property, falling back to a default. The paths come from application properties injected with
 * @Value.
 */
package com.cyralor.onerx.service.controller;

import com.cyralor.onerx.service.component.CommonUtilityComponent;
import com.cyralor.onerx.service.constant.OnerxConstants;

import io.micrometer.core.instrument.util.StringUtils;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(Base.class)
@ConfigurationProperties(value = "base")
public class Base extends ParentController {

  private static final String VENDOR_PATH = "/vendor/";

  @Resource(name = "commonUtilityComponent")
  private CommonUtilityComponent commonUtilityComponent;

  @Value("${onerx.app.assetspath}")
  private String assets;

  @Value("${file.upload.retrieve.location}")
  private String imageBasePath;

  @Value("#{'${onerx.vendor.rx.complaints.mandatory}'.split(',')}")
  private String complaintMandatoryVendors;

  @Value("${onerx.basepath}")
  private String basePath;

  public Integer getDoctorIdleTimeOut(){
    // The property keys are the dotted keys of VendorPropertiesEnum with an "@_@" prefix and are
    // passed exactly as written; when no value is set, the timeout is 10.
    return commonUtilityComponent.getVendorIntegerPropertyOrDefault(getVendorId(), "@_@doctor.idle.timeout",10);
  }
  public boolean isSplitPrescriptionEnabled() {
    return commonUtilityComponent.getVendorBooleanPropertyOrDefault(getVendorId(), "@_@allow.split.prescription", false);
  }

  public boolean isQuantityUpdateEnabled() {
    return commonUtilityComponent.getVendorBooleanPropertyOrDefault(getVendorId(), "@_@allow.medicine.quantity.update", false);
  }

  public int getMaxDaysRxWritingAllowed(final String vendorId) {
    // A blank vendorId falls back to the current request's vendor, so one method serves both an
    // explicit vendor and the signed-in one. isBlank here comes from Micrometer's StringUtils, not
    // Commons Lang.
    return commonUtilityComponent.getMaxDaysRxWritingAllowed(StringUtils.isBlank(vendorId) ? getVendorId() : vendorId);
  }

  public boolean isConsultationChecklistEnabled(final String vendorId) {
    return commonUtilityComponent.getVendorBooleanPropertyOrDefault(StringUtils.isBlank(vendorId) ? getVendorId() : vendorId, "@_@show.consultation.checklist", false);
  }

  public boolean isCallMeLaterEnabled(final String vendorId) {
    return commonUtilityComponent.getVendorBooleanPropertyOrDefault(StringUtils.isBlank(vendorId) ? getVendorId() : vendorId, "@_@allow.call.me.later", false);
  }

  public String getCallMeLaterReason() {
    return "Patient requested to call later";
  }

  public List<Integer> getCallMeLaterDelays() {
    return OnerxConstants.CALL_ME_LATER_DELAY_MINUTES;
  }

  public String getVendorLogoPath() {
    String logoPath = commonUtilityComponent.getVendorLogoFileName(getVendorId());
    // Yields null when the vendor has no logo file name. Otherwise it joins the retrieve location,
    // "/vendor/" and the name: "/files" and "a.png" give "/files/vendor/a.png", so imageBasePath
    // should not end in a slash.
    return StringUtils.isBlank(logoPath) ? null : imageBasePath + VENDOR_PATH + logoPath;
  }

  public Boolean vendorSipCallingEnabled() {
    // Unlike the other flags, this passes the doctor id as well as the vendor id; both are null
    // when there is no user context.
    return commonUtilityComponent.sipCallingEnabled(getVendorId(), getDoctorId());
  }

  public boolean allowRxAcceptanceForOfflineStatus() {
    return commonUtilityComponent.allowRxAcceptanceForOfflineStatus();
  }

  public String getAssets() {
    return assets;
  }

  public void setAssets(final String assets) {
    this.assets = assets;
  }

  public String getImageBasePath() {
    return imageBasePath;
  }

  public void setImageBasePath(final String imageBasePath) {
    this.imageBasePath = imageBasePath;
  }

  public String getComplaintMandatoryVendors() {
    return complaintMandatoryVendors;
  }

  public void setComplaintMandatoryVendors(final String complaintMandatoryVendors) {
    this.complaintMandatoryVendors = complaintMandatoryVendors;
  }

  public String getBasePath() {
    return basePath;
  }

  public void setBasePath(final String basePath) {
    this.basePath = basePath;
  }
}
