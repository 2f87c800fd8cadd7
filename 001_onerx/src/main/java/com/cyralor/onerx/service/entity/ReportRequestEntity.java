/*
 * Tracks one report export from request to stored file: its filters as JSON, its status, its
 * timing and attempt count, where the file was written, its size and row count, and any error.
 * Every field is a wrapper or a String, so a row built with the builder leaves anything unset as
 * null.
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
 * A requested report export, its processing state and its stored file.
 */
@Entity
@Table(name = "report_requests")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReportRequestEntity {

    /**
     * Not generated, so the caller must assign the id before the row is saved.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "report_code")
    private String reportCode;

    @Column(name = "trigger_type")
    private String triggerType;

    /**
     * JPA uses the column length only when it generates the schema; nothing checks the length when
     * a value is set.
     */
    @Column(name = "sub_details", length = 500)
    private String subDetails;

    /** The report filters as JSON. */
    @Column(name = "request", columnDefinition = "text")
    private String request;

    /** A ReportRequestStatus name. */
    @Column(name = "status")
    private String status;

    @Column(name = "requested_by")
    private String requestedBy;

    @Column(name = "requested_on")
    private Long requestedOn;

    @Column(name = "started_on")
    private Long startedOn;

    @Column(name = "processed_on")
    private Long processedOn;

    /**
     * An Integer that starts as null when built, so code that counts attempts has to treat null as
     * zero.
     */
    @Column(name = "attempt_count")
    private Integer attemptCount;

    /**
     * A Boolean, so it has three states: true, false, and null when unset.
     */
    @Column(name = "contains_pii")
    private Boolean containsPii;

    @Column(name = "file_bucket")
    private String fileBucket;

    /**
     * Together with fileBucket, names where the exported file is stored.
     */
    @Column(name = "file_key", length = 1000)
    private String fileKey;

    @Column(name = "file_name")
    private String fileName;

    @Column(name = "file_size_bytes")
    private Long fileSizeBytes;

    @Column(name = "row_count")
    private Long rowCount;

    /**
     * Holds up to 2000 characters in a generated schema.
     */
    @Column(name = "error_message", length = 2000)
    private String errorMessage;

    @Column(name = "expires_on")
    private Long expiresOn;
}
