/*
 * Adds the two medicine filters to the shared paging request, whose fields callSuper includes in
 * equals, hashCode and toString.
 */
package com.cyralor.onerx.model.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/** Search of prescribed medicines by exact name or composition. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchMedicineRequest extends DataTableSearchRequest {
  private String medicineName;
  private String composition;
}
