/*
 * Holds one vendor response record: a vendor string, a list of doctor strings, and a set of boxed
 * numeric and boolean settings, each mapped by Gson to the snake_case JSON key in its
 * @SerializedName. Each field has three accessors: a fluent method that assigns it and returns the
 * same object for chaining, a getter carrying OpenAPI @Schema metadata, and a plain setter.
 * equals, hashCode and toString all read the same eight fields, so a new field must be added to
 * all three to keep them consistent.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DoctorResponseData {
    /**
     * The annotation string, not the Java name, is the JSON key, so renaming the field leaves the
     * wire format unchanged, while editing the string changes it.
     */
    @SerializedName("vendor")
    private String vendor = null;

    /**
     * Starts as an empty list so addDoctorsItem can append at once; Gson builds this class through
     * its no-argument constructor, so JSON without a "doctors" key also keeps this empty list.
     */
    @SerializedName("doctors")
    private List<String> doctors = new ArrayList<String>();

    @SerializedName("concurrent_doctors")
    private Integer concurrentDoctors = null;

    @SerializedName("immediate_unblock")
    private Boolean immediateUnblock = null;

    @SerializedName("rx_max_hold_time")
    private Integer rxMaxHoldTime = null;

    @SerializedName("rx_max_block_time")
    private Integer rxMaxBlockTime = null;

    @SerializedName("rx_notification_interval")
    private Integer rxNotificationInterval = null;

    /**
     * The only Long among the settings; the rest are Integer or Boolean, and all start as null.
     */
    @SerializedName("delay_after_hold")
    private Long delayAfterHold = null;

    /**
     * Fluent setter: new DoctorResponseData().vendor("v").addDoctorsItem("d") sets two fields in
     * one expression on the same instance.
     */
    public DoctorResponseData vendor(String vendor) {
        this.vendor = vendor;
        return this;
    }

   /**
    * Get vendor
    * @return vendor
   **/
    @Schema(required = true, description = "")
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getDoctors and affect equals and hashCode.
     */
    public DoctorResponseData doctors(List<String> doctors) {
        this.doctors = doctors;
        return this;
    }

    /**
     * Appends to whatever list doctors currently refers to; after doctors(null) or
     * setDoctors(null) this throws NullPointerException, and an unmodifiable list makes add throw
     * UnsupportedOperationException.
     */
    public DoctorResponseData addDoctorsItem(String doctorsItem) {
        this.doctors.add(doctorsItem);
        return this;
    }

   /**
    * Get doctors
    * @return doctors
   **/
    @Schema(required = true, description = "")
    public List<String> getDoctors() {
        return doctors;
    }

    public void setDoctors(List<String> doctors) {
        this.doctors = doctors;
    }

    public DoctorResponseData concurrentDoctors(Integer concurrentDoctors) {
        this.concurrentDoctors = concurrentDoctors;
        return this;
    }

   /**
    * Get concurrentDoctors
    * @return concurrentDoctors
   **/
    @Schema(description = "")
    public Integer getConcurrentDoctors() {
        return concurrentDoctors;
    }

    public void setConcurrentDoctors(Integer concurrentDoctors) {
        this.concurrentDoctors = concurrentDoctors;
    }

    public DoctorResponseData immediateUnblock(Boolean immediateUnblock) {
        this.immediateUnblock = immediateUnblock;
        return this;
    }

   /**
    * Get immediateUnblock
    * @return immediateUnblock
   **/
    @Schema(required = true, description = "")
    public Boolean isImmediateUnblock() {
        // @Schema marks this required, but nothing here enforces it; the value starts null, and
        // unboxing null into a primitive boolean throws NullPointerException.
        return immediateUnblock;
    }

    public void setImmediateUnblock(Boolean immediateUnblock) {
        this.immediateUnblock = immediateUnblock;
    }

    public DoctorResponseData rxMaxHoldTime(Integer rxMaxHoldTime) {
        this.rxMaxHoldTime = rxMaxHoldTime;
        return this;
    }

   /**
    * Get rxMaxHoldTime
    * @return rxMaxHoldTime
   **/
    @Schema(required = true, description = "")
    public Integer getRxMaxHoldTime() {
        return rxMaxHoldTime;
    }

    public void setRxMaxHoldTime(Integer rxMaxHoldTime) {
        this.rxMaxHoldTime = rxMaxHoldTime;
    }

    public DoctorResponseData rxMaxBlockTime(Integer rxMaxBlockTime) {
        this.rxMaxBlockTime = rxMaxBlockTime;
        return this;
    }

   /**
    * Get rxMaxBlockTime
    * @return rxMaxBlockTime
   **/
    @Schema(required = true, description = "")
    public Integer getRxMaxBlockTime() {
        return rxMaxBlockTime;
    }

    public void setRxMaxBlockTime(Integer rxMaxBlockTime) {
        this.rxMaxBlockTime = rxMaxBlockTime;
    }

    public DoctorResponseData rxNotificationInterval(Integer rxNotificationInterval) {
        this.rxNotificationInterval = rxNotificationInterval;
        return this;
    }

   /**
    * Get rxNotificationInterval
    * @return rxNotificationInterval
   **/
    @Schema(required = true, description = "")
    public Integer getRxNotificationInterval() {
        return rxNotificationInterval;
    }

    public void setRxNotificationInterval(Integer rxNotificationInterval) {
        this.rxNotificationInterval = rxNotificationInterval;
    }

    public DoctorResponseData delayAfterHold(Long delayAfterHold) {
        this.delayAfterHold = delayAfterHold;
        return this;
    }

   /**
    * Get delayAfterHold
    * @return delayAfterHold
   **/
    @Schema(required = true, description = "")
    public Long getDelayAfterHold() {
        return delayAfterHold;
    }

    public void setDelayAfterHold(Long delayAfterHold) {
        this.delayAfterHold = delayAfterHold;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof makes a subclass instance never equal to
        // a plain DoctorResponseData, keeping equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DoctorResponseData doctorResponseData = (DoctorResponseData) o;
        // Objects.equals treats two nulls as equal, so two freshly built objects compare equal;
        // doctors is compared element by element in order.
        return Objects.equals(this.vendor, doctorResponseData.vendor) &&
                Objects.equals(this.doctors, doctorResponseData.doctors) &&
                Objects.equals(this.concurrentDoctors, doctorResponseData.concurrentDoctors) &&
                Objects.equals(this.immediateUnblock, doctorResponseData.immediateUnblock) &&
                Objects.equals(this.rxMaxHoldTime, doctorResponseData.rxMaxHoldTime) &&
                Objects.equals(this.rxMaxBlockTime, doctorResponseData.rxMaxBlockTime) &&
                Objects.equals(this.rxNotificationInterval, doctorResponseData.rxNotificationInterval) &&
                Objects.equals(this.delayAfterHold, doctorResponseData.delayAfterHold);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects hash alike; because every
        // field is mutable, changing one while the object is a HashMap key or HashSet member
        // alters its hash.
        return Objects.hash(vendor, doctors, concurrentDoctors, immediateUnblock, rxMaxHoldTime, rxMaxBlockTime, rxNotificationInterval, delayAfterHold);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DoctorResponseData {\n");

        sb.append("    vendor: ").append(toIndentedString(vendor)).append("\n");
        sb.append("    doctors: ").append(toIndentedString(doctors)).append("\n");
        sb.append("    concurrentDoctors: ").append(toIndentedString(concurrentDoctors)).append("\n");
        sb.append("    immediateUnblock: ").append(toIndentedString(immediateUnblock)).append("\n");
        sb.append("    rxMaxHoldTime: ").append(toIndentedString(rxMaxHoldTime)).append("\n");
        sb.append("    rxMaxBlockTime: ").append(toIndentedString(rxMaxBlockTime)).append("\n");
        sb.append("    rxNotificationInterval: ").append(toIndentedString(rxNotificationInterval)).append("\n");
        sb.append("    delayAfterHold: ").append(toIndentedString(delayAfterHold)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Indents the continuation lines of a multi-line value, for example "x\ny" becomes "x\n
        // y", so a nested object's lines sit one level under its label.
        return o.toString().replace("\n", "\n    ");
    }
}
