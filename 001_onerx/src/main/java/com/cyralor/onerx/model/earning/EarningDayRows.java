/*
 * Holds the given hour-row list as passed, uncopied, so caller changes stay visible.
 */
package com.cyralor.onerx.model.earning;

import java.util.List;

public class EarningDayRows {
    private final List<EarningHourRow> rows;
    public List<EarningHourRow> getRows() { return rows; }

    public EarningDayRows(List<EarningHourRow> rows) {
        this.rows = rows;
    }
}
