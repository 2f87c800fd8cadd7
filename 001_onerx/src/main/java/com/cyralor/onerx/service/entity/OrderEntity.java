/*
 * Maps one vendor order: vendor id, pharmacy order id, order time, the full request serialized as
 * JSON text, and a delivery status. Lombok supplies a builder and constructors.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An order received from a vendor, kept as the JSON of its OrderRequest.
 */
@Entity
@Table(name = "orders")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OrderEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "pharmacy_order_id")
    private String pharmacyOrderId;

    /**
     * The field is spelled orderTimeMills while the column is order_time_millis. JPQL and the
     * builder both use orderTimeMills.
     */
    @Column(name = "order_time_millis")
    private Long orderTimeMills;

    /** The OrderRequest as JSON. */
    @Column(name = "order_request", columnDefinition = "text")
    private String orderRequest;

    /** "D" once delivered. */
    @Column(name = "delivery_status")
    private String deliveryStatus;
}
