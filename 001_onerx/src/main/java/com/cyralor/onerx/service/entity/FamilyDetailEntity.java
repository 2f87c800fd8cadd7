/*
 * Maps family_details, keyed by a string id that the database does not generate, with a short name
 * and an external family id.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A family (patient group) known by its external family id.
 */
@Entity
@Table(name = "family_details")
@Data
@NoArgsConstructor
public class FamilyDetailEntity {

    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "family_short_name")
    private String familyShortName;

    /**
     * Queries name this field externalFamilyId even though the column is ext_family_id.
     */
    @Column(name = "ext_family_id")
    private String externalFamilyId;
}
