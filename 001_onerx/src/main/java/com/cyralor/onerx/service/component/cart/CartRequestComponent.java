/*
 * Checks a vendor's cart-from-prescription request, has the medicine service extract the
 * prescription from the linked files, and stores the request with that result as one JSON object
 * in S3. The links are cleaned first, then the pincode and the calling vendor are checked, and
 * only after that are a new id made and the extraction called. The save runs last. Only input
 * errors and a failed save reach the caller; a failed extraction is stored next to the request.
 */
package com.cyralor.onerx.service.component.cart;

import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.cart.CreateCartOrderRequest;
import com.cyralor.onerx.model.cart.CreateCartResponse;
import com.cyralor.onerx.model.cart.PrescriptionExtraction;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.repository.MedicineServiceRepository;
import com.cyralor.onerx.service.repository.S3Repository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Takes a vendor's request for a cart built from a handwritten prescription: checks it, has the
 * medicine service read the prescription files, and leaves the request with what was read for a
 * 1Rx pharmacist, as JSON at cart-requests/{vendorId}/{cartRequestId}.json in the files bucket.
 */
@Component(CartRequestComponent.BEAN_NAME)
public class CartRequestComponent extends UserContext {

    private static final Logger log = LogManager.getLogger(CartRequestComponent.class);

    public static final String BEAN_NAME = "cartRequestComponent";

    /**
     * Keys are this prefix, then the vendor id, then the cart request id with ".json".
     */
    static final String CART_REQUEST_FOLDER = "cart-requests/";

    /**
     * Six digits with no leading zero; for example, 560001 passes and 060001 fails.
     */
    private static final Pattern PINCODE = Pattern.compile("^[1-9][0-9]{5}$");

    @Resource(name = MedicineServiceRepository.BEAN_NAME)
    private MedicineServiceRepository medicineServiceRepository;

    @Resource(name = S3Repository.BEAN_NAME)
    private S3Repository s3Repository;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Needs at least one http(s) document link (blank and repeated links are dropped) and, when
     * given, a 6-digit pincode. A failed extraction is kept with the request, since the pharmacist
     * can still read the files; only a request that cannot be saved fails.
     */
    public CreateCartResponse createCart(final CreateCartOrderRequest request)
            throws UserInputException, SystemException {
        if (request == null) {
            throw new UserInputException("Request body cannot be empty.");
        }
        // Blank links are dropped before trimming, and duplicates are removed after it, so " a"
        // and "a" count as one link. The original order is kept.
        final List<String> links = request.getDocumentLinks() == null ? List.of()
                : request.getDocumentLinks().stream().filter(StringUtils::isNotBlank).map(String::trim).distinct()
                        .collect(Collectors.toList());
        if (links.isEmpty()) {
            throw new UserInputException("Provide at least one prescription file link in documentLinks.");
        }
        for (final String link : links) {
            if (!StringUtils.startsWithAny(link.toLowerCase(Locale.ROOT), "http://", "https://")) {
                throw new UserInputException("Invalid document link " + link + ": it must be an http(s) URL.");
            }
        }
        // A blank pincode counts as no pincode and is stored as null.
        final String pincode = StringUtils.trimToNull(request.getPincode());
        if (pincode != null && !PINCODE.matcher(pincode).matches()) {
            throw new UserInputException("Invalid pincode " + pincode + ": it must have 6 digits.");
        }
        // The vendor comes from the caller's context, never from the request body.
        final String vendorId = getVendorId();
        if (StringUtils.isBlank(vendorId)) {
            throw new UserInputException("No vendor found for the caller.");
        }

        // The same random id is sent to the extraction and used in the S3 key, which ties the two
        // together.
        final String cartRequestId = UUID.randomUUID().toString();
        // Extraction runs before the save, so a later save failure still leaves an extraction call
        // made for an id that was never stored.
        final PrescriptionExtraction extraction = medicineServiceRepository.extractPrescription(links, cartRequestId);
        if (!extraction.isSuccess()) {
            log.warn("Prescription of cart request {} not read: {} {}", cartRequestId, extraction.getErrorCode(),
                    extraction.getErrorMessage());
        }
        final String key = CART_REQUEST_FOLDER + vendorId + "/" + cartRequestId + ".json";
        try {
            final Map<String, Object> read = new LinkedHashMap<>();
            read.put("success", extraction.isSuccess());
            // The data string is parsed so it is stored as nested JSON instead of a quoted string.
            // Text that is not valid JSON throws, and the catch turns that into a failed save.
            read.put("data", extraction.getData() == null ? null : objectMapper.readTree(extraction.getData()));
            read.put("errorCode", extraction.getErrorCode());
            read.put("errorMessage", extraction.getErrorMessage());
            final Map<String, Object> cartRequest = new LinkedHashMap<>();
            cartRequest.put("id", cartRequestId);
            cartRequest.put("vendorId", vendorId);
            cartRequest.put("requestedBy", getLoggedInUserOrVendorId());
            cartRequest.put("requestTimeMillis", System.currentTimeMillis());
            cartRequest.put("documentLinks", links);
            cartRequest.put("pincode", pincode);
            cartRequest.put("extraction", read);
            // Everything is built in memory first, so a failure before this put writes nothing to
            // S3.
            s3Repository.putJsonObject(key, objectMapper.writeValueAsString(cartRequest));
        } catch (Exception e) {
            log.error("Cart request {} of vendor {} not saved at {}", cartRequestId, vendorId, key, e);
            // The cause is attached, so the caller sees why the save failed.
            throw new SystemException("Could not save the cart request.", e);
        }
        log.info("Cart request {} of vendor {} saved with {} file(s).", cartRequestId, vendorId, links.size());
        return new CreateCartResponse();
    }
}
