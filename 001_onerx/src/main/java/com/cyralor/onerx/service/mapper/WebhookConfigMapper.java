/*
 * Writes a vendor's webhook settings from an update request onto the stored configuration. Simple
 * properties are copied by name, and the auth header map is turned into JSON text by the injected
 * ObjectMapper.
 */
package com.cyralor.onerx.service.mapper;

import com.cyralor.onerx.model.vendor.WebhookConfigUpdateRequest;
import com.cyralor.onerx.service.entity.WebhookConfigurationEntity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maps a webhook settings request onto a vendor's webhook configuration.
 */
@Component(WebhookConfigMapper.BEAN_NAME)
public class WebhookConfigMapper {

    private static final Logger log = LogManager.getLogger(WebhookConfigMapper.class);

    public static final String BEAN_NAME = "webhookConfigMapper";

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * The id and signing secret are kept. The auth headers are stored as a JSON object, which
     * OneRxUtil.stringToMap reads back; no headers are stored as null.
     */
    public void requestToWebhookConfigEntity(final WebhookConfigUpdateRequest request,
            final WebhookConfigurationEntity entity) {
        // Auth headers are left out because the entity keeps them as text while the request holds
        // a map, so they are written separately below.
        BeanUtils.copyProperties(request, entity, "id", "secret", "authHeaders");
        // A null or empty map clears the stored headers, so an update that omits headers removes
        // the existing ones.
        if (MapUtils.isEmpty(request.getAuthHeaders())) {
            entity.setAuthHeaders(null);
            return;
        }
        try {
            // For example, a map of Authorization to X is stored as the text
            // {"Authorization":"X"}.
            entity.setAuthHeaders(objectMapper.writeValueAsString(request.getAuthHeaders()));
        } catch (JsonProcessingException e) {
            // A String map always serialises; this keeps the stored headers if it ever does not.
            log.error("Webhook auth headers not written for vendor {}", request.getVendorId(), e);
        }
    }
}
