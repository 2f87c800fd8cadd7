/*
 * Maps a vendor with its feature flags, assignment, hold and blocking limits, working-hour window,
 * calling and SIP settings, branding and search endpoint configs. Its one owned relation is the
 * auth server config, which is loaded together with the vendor and saved along with it through the
 * cascade.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A vendor (client) of the service with its assignment, hold and calling settings.
 */
@Entity
@Table(name = "vendors")
@Data
@NoArgsConstructor
public class VendorEntity {

    /**
     * Not generated, so the caller must assign the id before saving.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "name")
    private String name;

    /**
     * The primitive fields get false or 0 on a new instance, and they can't hold a NULL read from
     * their column. The wrapper fields beside them can stay null.
     */
    @Column(name = "is_active")
    private boolean active;

    @Column(name = "created_time_millis")
    private long createdTimeMillis;

    @Column(name = "onerx_api_key")
    private String onerxApiKey;

    @Column(name = "use_async_doctor_assignment")
    private boolean useAsyncDoctorAssignemnt;

    /**
     * These are Boolean and Integer wrappers, so unlike the primitives around them they can be
     * null, and readers must handle that.
     */
    @Column(name = "has_dedicated_doctor_pool")
    private Boolean hasDedicatedDoctorPool;

    @Column(name = "full_fledge_consultation")
    private Boolean fullFledgeConsultation;

    @Column(name = "concurrent_doctors")
    private Integer concurrentDoctors;

    @Column(name = "hold_count_threshold")
    private Integer holdCountThreshold;

    /**
     * These limits are primitives, so an unset value is 0, not null. Their names give millisecond
     * units for the hold, block and delay times.
     */
    @Column(name = "before_hold_call_count_threshold")
    private int beforeHoldCallCountThreshold;

    @Column(name = "max_hold_time_millis")
    private int maxHoldTimeMillis;

    @Column(name = "max_block_time_millis")
    private int maxBlockTimeMillis;

    @Column(name = "rx_notification_interval")
    private int rxNotificationInterval;

    /**
     * A long, unlike the int hold and block times, so this delay can exceed the int range.
     */
    @Column(name = "delay_after_hold_time_millis")
    private long delayAfterHoldTimeMillis;

    @Column(name = "immediate_unblock")
    private boolean immediateUnblock;

    @Column(name = "allow_cancel_after_hold_limit")
    private boolean allowCancelAfterHoldLimit;

    @Column(name = "allow_cancel_after_dr_unavailable")
    private boolean allowCancelAfterDrUnavailable;

    @Column(name = "hold_orders_after_dr_working_hour")
    private boolean holdOrdersAfterDrWorkingHour;

    /**
     * Stored as free strings. No time format is enforced here on the working-hour bounds.
     */
    @Column(name = "dr_working_hour_from")
    private String drWorkingHourFrom;

    @Column(name = "dr_working_hour_to")
    private String drWorkingHourTo;

    @Column(name = "allow_rejection")
    private boolean allowRejection;

    @Column(name = "allow_add_new_medicine")
    private boolean allowAddNewMedicine;

    @Column(name = "allow_rx_reassign")
    private boolean allowRxReassign;

    @Column(name = "show_wrap_up_timer")
    private boolean showWrapUpTimer;

    @Column(name = "vendors_own_c2c_partner_enabled")
    private boolean vendorsOwnCallingPartnerEnabled;

    /**
     * One string of up to 1000 characters; any splitting into separate addresses happens outside
     * this entity.
     */
    @Column(name = "whitelist_ip_addresses", length = 1000)
    private String whitelistIpAddresses;

    /**
     * Works together with the SIP caller ids and gateway name below.
     */
    @Column(name = "sip_calling_enabled")
    private boolean sipCallingEnabled;

    /** Comma-joined SIP caller ids. */
    @Column(name = "sip_calling_caller_ids", length = 1000)
    private String sipCallingCallerIds;

    @Column(name = "sip_gateway_name")
    private String sipGatewayName;

    /**
     * Each image field is a plain string column.
     */
    @Column(name = "logo")
    private String logo;

    @Column(name = "logo_prescription")
    private String logoPrescription;

    @Column(name = "vc_background_image")
    private String vcBackgroundImage;

    /** VendorMedicineSearchEndpointConfig as JSON. */
    @Column(name = "medicine_search_end_point_config", columnDefinition = "text")
    private String medicineSearchEndPointConfig;

    /** VendorProcedureSearchEndpointConfig as JSON. */
    @Column(name = "procedure_search_end_point_config", columnDefinition = "text")
    private String procedureSearchEndPointConfig;

    /**
     * The inverse side: the foreign key lives in VendorAuthServerConfigEntity.vendor, so that
     * field must point back here for the link to be stored. EAGER loads the config together with
     * the vendor. CascadeType.ALL carries persist, merge and remove from the vendor to the config.
     */
    @OneToOne(mappedBy = "vendor", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private VendorAuthServerConfigEntity vendorAuthServerConfig;
}
