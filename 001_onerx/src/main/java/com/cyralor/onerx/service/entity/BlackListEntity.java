/*
 * JPA mapping of the black_list_tokens table, with one row per revoked token id.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A revoked token id (jti), kept until the token would have expired.
 */
@Entity
@Table(name = "black_list_tokens")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BlackListEntity {

    /**
     * The jti is the primary key, so saving the same revoked token twice keeps a single row.
     */
    @Id
    @Column(name = "jti")
    private String jti;

    @Column(name = "expiry")
    private Long expiry;
}
