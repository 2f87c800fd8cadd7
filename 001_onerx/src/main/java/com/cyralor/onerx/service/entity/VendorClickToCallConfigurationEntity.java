/*
 * Maps one click-to-call partner setup of a vendor; a vendor can have several rows, identified by
 * the primary flag. The nested converter turns the list of caller ids into a single comma-joined
 * column and back, so code using this entity works with a List.
 */
package com.cyralor.onerx.service.entity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Converter;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One click-to-call partner setup of a vendor; the primary one is tried first.
 */
@Entity
@Table(name = "vendor_click_to_call_configuration")
@Data
@NoArgsConstructor
public class VendorClickToCallConfigurationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * A plain string id with no mapped relation, so several rows can share one vendor.
     */
    @Column(name = "vendor_id")
    private String vendorId;

    /**
     * Each row carries its own partner, caller id, gateway and endpoint.
     */
    @Column(name = "calling_partner")
    private String callingPartner;

    @Column(name = "caller_id")
    private String callerId;

    /** Caller ids to rotate through, stored comma-joined. */
    @Convert(converter = CallerIdsConverter.class)
    @Column(name = "caller_ids", length = 1000)
    private List<String> callerIds;

    @Column(name = "gateway_name")
    private String gatewayName;

    @Column(name = "vendor_c2c_end_point", length = 1000)
    private String vendorC2cEndPoint;

    /**
     * A Boolean, so primary can be true, false or null. Nothing in this entity keeps a vendor to a
     * single primary row.
     */
    @Column(name = "is_primary")
    private Boolean primary;

    /**
     * Long wrappers, null until set.
     */
    @Column(name = "create_time_millis")
    private Long createTimeMIllis;

    @Column(name = "update_time_millis")
    private Long updateTimeMillis;

    /** Stores the caller ids comma-joined, e.g. [100, 200] as "100,200"; an empty list as null. */
    @Converter
    public static class CallerIdsConverter implements AttributeConverter<List<String>, String> {

        /**
         * Writes both a null list and an empty list as null, so an empty list comes back as null,
         * not empty. Ids are joined as they are, so an id that contains a comma would be split in
         * two when it is read back.
         */
        @Override
        public String convertToDatabaseColumn(final List<String> callerIds) {
            // Only the first check runs on a null list, so isEmpty is never called on null.
            return callerIds == null || callerIds.isEmpty() ? null : String.join(",", callerIds);
        }

        @Override
        public List<String> convertToEntityAttribute(final String joined) {
            // Checked before splitting, so a null or blank column reads back as null, never as an
            // empty list.
            if (joined == null || joined.trim().isEmpty()) {
                return null;
            }
            // Trims each part and drops empty ones. For example, " 100 , ,200 " splits into " 100
            // ", " " and "200 ", trims to "100", "" and "200", and ends as ["100", "200"].
            return Arrays.stream(joined.split(",")).map(String::trim).filter(id -> !id.isEmpty())
                    .collect(Collectors.toList());
        }
    }
}
