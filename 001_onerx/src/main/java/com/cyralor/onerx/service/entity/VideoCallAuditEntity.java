/*
 * Maps a video consultation room created for a pharmacy order, with its name, join URL and the
 * provider's raw response. The id comes from the provider, not from the database.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A video consultation room created for an order.
 */
@Entity
@Table(name = "video_call_audit")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VideoCallAuditEntity {

    /** The room id given by the video provider. */
    @Id
    @Column(name = "id")
    private String id;

    /**
     * Plain string ids with no mapped relations.
     */
    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "pharmacy_order_id")
    private String pharmacyOrderId;

    @Column(name = "room_name")
    private String roomName;

    /**
     * Holds up to 1000 characters in a generated schema.
     */
    @Column(name = "url", length = 1000)
    private String url;

    /** The provider response as JSON. */
    @Column(name = "room_details", columnDefinition = "text")
    private String roomDetails;

    /**
     * A Long, null until set.
     */
    @Column(name = "init_time_millis")
    private Long initTimeMillis;
}
