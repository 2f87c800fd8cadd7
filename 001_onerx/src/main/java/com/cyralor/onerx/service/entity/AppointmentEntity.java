/*
 * JPA mapping of the appointments table, linking a patient, a doctor and a vendor to one scheduled
 * time.
 */
package com.cyralor.onerx.service.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A patient's appointment with a doctor; the members of one family booking share familyAppointmentId.
 */
@Entity
@Table(name = "appointments")
@Data
@NoArgsConstructor
public class AppointmentEntity {

    /**
     * A string id set by the application; there is no generation strategy, so it must be set
     * before saving.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "patient_id")
    private String patientId;

    @Column(name = "doctor_id")
    private String doctorId;

    @Column(name = "vendor_id")
    private String vendorId;

    @Column(name = "vendor_appointment_id")
    private String vendorAppointmentId;

    @Column(name = "group_id")
    private String groupId;

    @Column(name = "family_appointment_id")
    private String familyAppointmentId;

    /**
     * Epoch milliseconds; the APPOINTMENT_TIME sort in SortFieldEnum uses this column.
     */
    @Column(name = "appointment_time_millis")
    private Long appointmentTimeMillis;

    /**
     * A boxed Boolean, so null is possible alongside true and false.
     */
    @Column(name = "is_active")
    private Boolean isActive;
}
