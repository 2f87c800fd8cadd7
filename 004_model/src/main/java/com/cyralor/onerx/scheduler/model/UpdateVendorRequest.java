/*
 * Carries an update to one vendor's settings: vendor_id plus the same settings fields as
 * DoctorResponseData, without the doctors list, each mapped by Gson to a snake_case JSON key. Only
 * getVendorId is marked required in its @Schema, and every field starts null. Fluent methods
 * return the same instance for chaining, and equals, hashCode and toString cover the same seven
 * fields.
 */
package com.cyralor.onerx.scheduler.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class UpdateVendorRequest {
    /**
     * Gson reads and writes this field under the "vendor_id" key whatever the Java field is
     * called.
     */
    @SerializedName("vendor_id")
    private String vendorId = null;

    /**
     * The settings are boxed and start null; with a default Gson, null fields are left out when
     * serializing, so a request built with only vendorId(...) and one setting sends just those two
     * keys.
     */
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

    @SerializedName("delay_after_hold")
    private Long delayAfterHold = null;

    /**
     * Fluent setter: new UpdateVendorRequest().vendorId("v").rxMaxHoldTime(30) sets two fields in
     * one expression and returns the same instance.
     */
    public UpdateVendorRequest vendorId(String vendorId) {
        this.vendorId = vendorId;
        return this;
    }

   /**
    * Get vendorId
    * @return vendorId
   **/
    @Schema(required = true, description = "")
    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public UpdateVendorRequest concurrentDoctors(Integer concurrentDoctors) {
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

    /**
     * immediateUnblock has three states: true, false, or null when never set; unboxing null into a
     * primitive boolean throws NullPointerException.
     */
    public UpdateVendorRequest immediateUnblock(Boolean immediateUnblock) {
        this.immediateUnblock = immediateUnblock;
        return this;
    }

   /**
    * Get immediateUnblock
    * @return immediateUnblock
   **/
    @Schema(description = "")
    public Boolean isImmediateUnblock() {
        return immediateUnblock;
    }

    public void setImmediateUnblock(Boolean immediateUnblock) {
        this.immediateUnblock = immediateUnblock;
    }

    public UpdateVendorRequest rxMaxHoldTime(Integer rxMaxHoldTime) {
        this.rxMaxHoldTime = rxMaxHoldTime;
        return this;
    }

   /**
    * Get rxMaxHoldTime
    * @return rxMaxHoldTime
   **/
    @Schema(description = "")
    public Integer getRxMaxHoldTime() {
        return rxMaxHoldTime;
    }

    public void setRxMaxHoldTime(Integer rxMaxHoldTime) {
        this.rxMaxHoldTime = rxMaxHoldTime;
    }

    public UpdateVendorRequest rxMaxBlockTime(Integer rxMaxBlockTime) {
        this.rxMaxBlockTime = rxMaxBlockTime;
        return this;
    }

   /**
    * Get rxMaxBlockTime
    * @return rxMaxBlockTime
   **/
    @Schema(description = "")
    public Integer getRxMaxBlockTime() {
        return rxMaxBlockTime;
    }

    public void setRxMaxBlockTime(Integer rxMaxBlockTime) {
        this.rxMaxBlockTime = rxMaxBlockTime;
    }

    public UpdateVendorRequest rxNotificationInterval(Integer rxNotificationInterval) {
        this.rxNotificationInterval = rxNotificationInterval;
        return this;
    }

   /**
    * Get rxNotificationInterval
    * @return rxNotificationInterval
   **/
    @Schema(description = "")
    public Integer getRxNotificationInterval() {
        return rxNotificationInterval;
    }

    public void setRxNotificationInterval(Integer rxNotificationInterval) {
        this.rxNotificationInterval = rxNotificationInterval;
    }

    /**
     * Long rather than Integer, matching DoctorResponseData.delayAfterHold, so values beyond the
     * int range fit.
     */
    public UpdateVendorRequest delayAfterHold(Long delayAfterHold) {
        this.delayAfterHold = delayAfterHold;
        return this;
    }

   /**
    * Get delayAfterHold
    * @return delayAfterHold
   **/
    @Schema(description = "")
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
        // The getClass check makes instances of any subclass unequal to this class, keeping equals
        // symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UpdateVendorRequest updateVendorRequest = (UpdateVendorRequest) o;
        // A null field matches only another null under Objects.equals, so a request with
        // immediateUnblock null differs from one with false.
        return Objects.equals(this.vendorId, updateVendorRequest.vendorId) &&
                Objects.equals(this.concurrentDoctors, updateVendorRequest.concurrentDoctors) &&
                Objects.equals(this.immediateUnblock, updateVendorRequest.immediateUnblock) &&
                Objects.equals(this.rxMaxHoldTime, updateVendorRequest.rxMaxHoldTime) &&
                Objects.equals(this.rxMaxBlockTime, updateVendorRequest.rxMaxBlockTime) &&
                Objects.equals(this.rxNotificationInterval, updateVendorRequest.rxNotificationInterval) &&
                Objects.equals(this.delayAfterHold, updateVendorRequest.delayAfterHold);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields equals compares, so equal requests share a hash code;
        // since every field is mutable, changing one after using the object as a hash key changes
        // its hash.
        return Objects.hash(vendorId, concurrentDoctors, immediateUnblock, rxMaxHoldTime, rxMaxBlockTime, rxNotificationInterval, delayAfterHold);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A request with only vendorId set still prints all seven lines, the other six showing
        // "null", for example "    concurrentDoctors: null".
        sb.append("class UpdateVendorRequest {\n");

        sb.append("    vendorId: ").append(toIndentedString(vendorId)).append("\n");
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
        // Every line after the first gains four spaces, so a multi-line value nests under its
        // field label; null never reaches here because the check above returns "null" first.
        return o.toString().replace("\n", "\n    ");
    }
}
