/*
 * Keeps one row for each webhook secret that has been replaced, with the vendor id and the time of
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
 * A webhook secret replaced by a newly generated one.
 */
@Entity
@Table(name = "vendor_secret_history")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VendorSecretHistoryEntity {

    /**
     * Assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "secret")
    private String secret;

    /**
     * A LocalDateTime has no time zone, unlike the Long millisecond columns used elsewhere.
     */
    @Column(name = "created_at")
    private LocalDateTime createdAt;
}
