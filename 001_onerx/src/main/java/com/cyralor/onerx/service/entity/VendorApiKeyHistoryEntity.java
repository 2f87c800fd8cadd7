/*
 * Keeps one row for each vendor API key that has been replaced, with the vendor id and the time of
 * the row. The builder and both constructors let callers create rows in one expression while JPA
 * still loads them.
 */
package com.cyralor.onerx.service.entity;

import java.time.LocalDateTime;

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
 * A vendor API key replaced by a newly generated one.
 */
@Entity
@Table(name = "vendor_api_key_history")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VendorApiKeyHistoryEntity {

    /**
     * Assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "api_key")
    private String apiKey;

    /**
     * A LocalDateTime carries no time zone, unlike the Long millisecond columns used by other
     * entities.
     */
    @Column(name = "created_at")
    private LocalDateTime createdAt;
}
