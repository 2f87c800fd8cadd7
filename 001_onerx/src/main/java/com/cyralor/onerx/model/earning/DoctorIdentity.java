/*
 * A mutable holder with Lombok getters, setters, a builder and value equality. Equality covers all
 * six fields, so two identities with the same doctor id but a different name or contact are not
 * equal.
 */
package com.cyralor.onerx.model.earning;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** Display identity of one doctor id (name, onboarding id and contact), as read from the doctors table. */
@Getter @Setter @EqualsAndHashCode @ToString
@Builder @NoArgsConstructor @AllArgsConstructor
public class DoctorIdentity {
    private String doctorId;
    private String firstName;
    private String lastName;
    /** The person behind one or more doctor ids; null when the doctor was not onboarded. */
    private String onboardingId;
    private String email;
    private String phone;
}
