/*
 * One aggregated row per vendor, doctor, day and hour, with Lombok setters, a builder and
 * field-wise equality. The day is a full LocalDate, while EarningHour keeps only the day of the
 * month. The counts are primitive ints and default to 0.
 */
package com.cyralor.onerx.model.earning;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** Approved counts of one (vendor, doctor) in one local hour of one day, as aggregated from the source table. */
@Getter @Setter @EqualsAndHashCode @ToString
@Builder @NoArgsConstructor @AllArgsConstructor
public class EarningHourRow {
    private String    vendorId;
    private String    doctorId;
    /** The local (IST) calendar day of the hour. */
    private LocalDate date;
    /** Local hour of the day, 0 to 23. */
    private int       hourOfDay;
    private int       approvedCount;
    /** The part of approvedCount that were video consultations. */
    private int       videoCount;
}
