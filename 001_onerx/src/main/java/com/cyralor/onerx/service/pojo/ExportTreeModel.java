/*
 * A plain Lombok bean describing one exportable field. exportColumn starts as FALSE, but its
 * setter can still set null.
 */
package com.cyralor.onerx.service.pojo;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A field offered for export: display name, bean property (value), sheet tab and column header. */
@Data
@NoArgsConstructor
public class ExportTreeModel {

  private String name;
  /** The bean property read through its getX or isX method. */
  private String value;
  private String parentTab;
  private String exportName;
  /** Only fields with this set are exported; unset reads as false. */
  private Boolean exportColumn = Boolean.FALSE;
}
