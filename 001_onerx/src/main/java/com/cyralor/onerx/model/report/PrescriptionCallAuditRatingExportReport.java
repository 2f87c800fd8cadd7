package com.cyralor.onerx.model.report;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/** The order call audit export: its column names in order, and its rows. */
@Data
public class PrescriptionCallAuditRatingExportReport {
  /** Column names; each is a row property or a parameter column. */
  private List<String> fields = new ArrayList<>();

  /** Starts empty, never null, so rows can be added as they are built. */
  private List<PrescriptionCallAuditRatingReport> rows = new ArrayList<>();
}
