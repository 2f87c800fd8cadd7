/*
 * Mutable notification payload keyed by order and prescription; Lombok generates accessors,
 * equality, both constructors and a builder.
 */
package com.cyralor.onerx.model;

import com.cyralor.onerx.service.constant.NotificationType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class WebSocketMessage {
    private String orderId;
    private String prescriptionId;
    private String patientName;

    /**
     * The builder fills type and clear with these values unless they are set.
     */
    @Builder.Default
    private String type = NotificationType.RX_ASSIGNMENT.name();

    private Long time;

    @Builder.Default
    private Boolean clear = false;

    private String vendorId;
    private Long expiryTimeMillis;
}
