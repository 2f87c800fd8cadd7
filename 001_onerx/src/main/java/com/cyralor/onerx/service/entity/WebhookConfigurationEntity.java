/*
 * Maps a vendor's webhook setup: the prescription start and end URLs, the order and order-status
 * endpoints, file-upload options, the new-medicine flag, the auth header text and the signing
 * secret.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A vendor's webhook endpoints, auth headers and signing secret.
 */
@Entity
@Table(name = "webhook_configurations")
@Data
@NoArgsConstructor
public class WebhookConfigurationEntity {

    /**
     * Assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * A plain string id with no mapped relation to VendorEntity.
     */
    @Column(name = "vendor_id")
    private String vendorId;

    /**
     * The URL and endpoint columns each hold up to 1000 characters in a generated schema.
     */
    @Column(name = "webhook_url_for_prescription_start", length = 1000)
    private String webhookUrlForPrescriptionStart;

    @Column(name = "webhook_url_for_prescription_end", length = 1000)
    private String webhookUrlForPrescriptionEnd;

    /**
     * A Boolean, so it can be null, unlike the primitive fileUpload and allowNewMedicinesInWebhook
     * flags, which default to false.
     */
    @Column(name = "order_flow_enabled")
    private Boolean orderFlowEnabled;

    @Column(name = "order_webhook_endpoint", length = 1000)
    private String orderWebhookEndpoint;

    @Column(name = "order_status_webhook_endpoint", length = 1000)
    private String orderStatusWebhookEndpoint;

    @Column(name = "file_upload")
    private boolean fileUpload;

    /**
     * Works together with the fileUpload flag above.
     */
    @Column(name = "file_upload_attribute_name")
    private String fileUploadAttributeName;

    @Column(name = "allow_new_medicines_in_webhook")
    private boolean allowNewMedicinesInWebhook;

    /** Headers as text; OneRxUtil.stringToMap reads them. */
    @Column(name = "auth_headers", columnDefinition = "text")
    private String authHeaders;

    /**
     * Holds the current signing secret; replaced values are kept in VendorSecretHistoryEntity.
     */
    @Column(name = "secret")
    private String secret;
}
