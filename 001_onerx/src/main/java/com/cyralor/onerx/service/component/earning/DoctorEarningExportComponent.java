package com.cyralor.onerx.service.component.earning;

import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.doctor.DoctorBankDetails;
import com.cyralor.onerx.model.earning.DoctorEarningRow;
import com.cyralor.onerx.model.earning.DoctorEarningSearchRequest;
import com.cyralor.onerx.model.earning.DoctorEarningSearchResponse;
import com.cyralor.onerx.model.earning.DoctorEarningVendorLine;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.entity.VendorEntity;
import com.cyralor.onerx.service.pojo.ExcelColumn;
import com.cyralor.onerx.service.pojo.ExcelColumnGroup;
import com.cyralor.onerx.service.pojo.ExcelHeaderTone;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.repository.VendorRepository;
import com.cyralor.onerx.service.util.AesUtil;
import com.cyralor.onerx.service.util.DoctorBankDetailsFormat;
import com.cyralor.onerx.service.util.EarningMonth;
import com.cyralor.onerx.service.util.ObjectToExcelConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spreadsheet of the doctor earnings grid: one row per doctor, one
 * Approved/Earning pair per vendor, an overall total, and the month's paid state
 * so a half-worked month can be told from a final one. Bank details can be
 * attached, but never by default.
 */
@Component(value = DoctorEarningExportComponent.BEAN_NAME)
public class DoctorEarningExportComponent extends UserContext {

  private static final Logger log = LogManager.getLogger(DoctorEarningExportComponent.class);

  public static final String BEAN_NAME = "doctorEarningExportComponent";

  /** Sheet name is fixed; the title row names the vendor and month. */
  private static final String SHEET_NAME = "Doctor Earning";
  private static final String ALL_VENDORS = "All vendors";

  /**
   * Keeps Period, doctor name, Onboarding ID, email and phone on screen while the
   * Approved/Earning column pairs scroll sideways, so each row stays attached to
   * its person.
   */
  private static final int FROZEN_IDENTITY_COLUMNS = 5;

  /** Doctor ids per bank-details query. */
  private static final int BANK_LOOKUP_CHUNK = 1000;

  @Resource(name = "doctorEarningComponent")
  private DoctorEarningComponent doctorEarningComponent;

  @Resource(name = "doctorRepository")
  private DoctorRepository doctorRepository;

  @Resource(name = "vendorRepository")
  private VendorRepository vendorRepository;

  @Value(value = "${earning.export.limit:50000}")
  private int exportLimit;

  /**
   * The vendor summary workbook: one row per doctor, one Approved/Earning pair
   * per vendor, an overall total, and the month's paid state, so a half-worked
   * month can be told from a final one. Bank details are off unless asked for.
   */
  @Transactional(rollbackFor = {Exception.class}, readOnly = true)
  public SXSSFWorkbook export(final DoctorEarningSearchRequest earningSearchRequest)
      throws UserInputException, SystemException {
    // The default export never includes bank details.
    return export(earningSearchRequest, false);
  }

  /**
   * @param withBankDetails whether to append the decrypted bank details of every
   *                        included doctor.
   */
  @Transactional(rollbackFor = {Exception.class}, readOnly = true)
  public SXSSFWorkbook export(final DoctorEarningSearchRequest earningSearchRequest,
                              final boolean withBankDetails)
      throws UserInputException, SystemException {
    final DoctorEarningSearchResponse earningSearchResponse = doctorEarningComponent.search(earningSearchRequest);
    // Counted before capping, so the title can tell the row total on screen from the rows
    // exported. A null row list counts as 0.
    final int numberOfRowsOnScreen = (null == earningSearchResponse.getRows() ? 0 : earningSearchResponse.getRows().size());
    final List<DoctorEarningRow> doctorEarningRows = capped(earningSearchResponse.getRows());

    /** This month's vendors, as columns. */
    final List<String> vendorNames = exportVendors(earningSearchRequest.getVendorId(), doctorEarningRows);

    final String yearMonthKey = earningSearchResponse.getYearMonthKey();

    log.info("Exporting doctor earning. (vendorId={}, month={}, rows={}, vendors={})",
        earningSearchRequest.getVendorId(), yearMonthKey, doctorEarningRows.size(),
        vendorNames.size());

    try {
      // Header groups and grid lines are built from the same vendor list, so the columns line up.
      return ObjectToExcelConverter.writeGridToExcelSxssf(
          columns(vendorNames, withBankDetails),
          grid(doctorEarningRows, vendorNames, yearMonthKey, withBankDetails),
          SHEET_NAME,
          title(earningSearchRequest.getVendorId(), earningSearchResponse, doctorEarningRows.size(), numberOfRowsOnScreen),
          FROZEN_IDENTITY_COLUMNS);
    } catch (final RuntimeException runtimeException) {
      // The cause is logged only here. The SystemException carries the message alone.
      log.error("Error while generating excel for Doctor Earning.", runtimeException);
      throw new SystemException("Error while generating excel for Doctor Earning.");
    }
  }

  /** The file is named after the month it counts. */
  public String fileName(final DoctorEarningSearchRequest earningSearchRequest) throws UserInputException {
    // The key is parsed and rebuilt, so the file name always uses the normalised month form.
    return "doctor-earning-" + EarningMonth.keyOf(EarningMonth.parse(earningSearchRequest.getYearMonthKey())) + ".xlsx";
  }

  private String title(final String vendorId,
                       final DoctorEarningSearchResponse earningSearchResponse,
                       final int rowsExported,
                       final int numberOfRowsOnScreen) {
    // A blank vendor id reads "All vendors". Otherwise the title shows the raw id, not the vendor
    // name.
    final StringBuilder title = new StringBuilder(SHEET_NAME).append(" - ")
        .append(StringUtils.isBlank(vendorId) ? ALL_VENDORS : vendorId).append(" - ").append(earningSearchResponse.getYearMonthKey());

    /** States whether the month is paid, so final figures are recognised as such. */
    final boolean monthPaid = (null != earningSearchResponse.getMonth() && earningSearchResponse.getMonth().isPaid());
    title.append(monthPaid ? " (paid, these figures are final)" : " (not yet paid)");

    // Equal counts mean nothing was cut, and the title carries no note.
    if (rowsExported < numberOfRowsOnScreen) {
      /** A truncated export says so in its title. */
      title.append(" (INCOMPLETE - first ").append(rowsExported).append(" of ").append(numberOfRowsOnScreen).append(" rows)");
    }
    return title.toString();
  }

  private List<ExcelColumnGroup> columns(final List<String> vendorNames, final boolean withBankDetails) {
    final List<ExcelColumnGroup> groups = new ArrayList<>();
    // The five identity columns must match FROZEN_IDENTITY_COLUMNS and the five values each grid
    // line starts with.
    groups.add(ExcelColumnGroup.single("Period"));
    groups.add(ExcelColumnGroup.single("Doctor name"));
    groups.add(ExcelColumnGroup.single("Onboarding ID"));
    groups.add(ExcelColumnGroup.single("Email"));
    groups.add(ExcelColumnGroup.single("Phone"));

    /** One labelled column pair per vendor. */
    for (final String vendorName : vendorNames) {
      groups.add(ExcelColumnGroup.of(vendorName, ExcelHeaderTone.MEASURE,
          ExcelColumn.count("Approved"), ExcelColumn.money("Earning")));
    }
    groups.add(ExcelColumnGroup.of("Total", ExcelHeaderTone.TOTAL,
        ExcelColumn.count("Approved"), ExcelColumn.money("Earning")));

    /** Bank details come last, and only when asked for. */
    if (!withBankDetails) {
      return groups;
    }
    groups.add(ExcelColumnGroup.of("Bank details", ExcelHeaderTone.REFERENCE,
        ExcelColumn.text("Account holder"), ExcelColumn.text("Account number"),
        ExcelColumn.text("IFSC"), ExcelColumn.text("Bank"), ExcelColumn.text("Branch")));
    return groups;
  }

  /** One line per doctor, in the month this grid counts. */
  private List<List<Object>> grid(final List<DoctorEarningRow> doctorEarningRows,
                                  final List<String> vendorNames,
                                  final String yearMonthKey,
                                  final boolean withBankDetails) {
    final Map<String, String> bankDetailsByPerson = bankDetailsFor(doctorEarningRows);
    final List<List<Object>> grid = new ArrayList<>(doctorEarningRows.size());

    for (final DoctorEarningRow row : doctorEarningRows) {
      final List<Object> line = new ArrayList<>();
      // The month key comes from the response and is the same on every line.
      line.add(yearMonthKey);

      line.add(row.getDoctorName());
      line.add(row.getOnboardingId());
      line.add(row.getEmail());
      line.add(row.getPhone());

      final Map<String, DoctorEarningVendorLine> byVendorName = byVendorName(row);
      for (final String vendorName : vendorNames) {
        final DoctorEarningVendorLine vendorLine = byVendorName.get(vendorName);
        // A vendor the doctor did not work for gets two blank cells rather than zeros. The two
        // cells keep each line in step with the pair per vendor in columns().
        line.add(null == vendorLine ? null : Integer.valueOf(vendorLine.getApprovedCount()));
        line.add(null == vendorLine ? null : vendorLine.getPayout());
      }

      /** The total comes from the row, not summed here. */
      line.add(Integer.valueOf(row.getApprovedCount()));
      // The overall Approved/Earning pair goes after the last vendor pair, matching the Total
      // group.
      line.add(row.getPayout());

      if (withBankDetails) {
        // Bank details are keyed by person. A person with no match gets five blank cells.
        addBankColumns(line, bankDetailsByPerson.get(row.getPersonKey()));
      }
      grid.add(line);
    }
    return grid;
  }

  /** One doctor row may span several vendors. */
  private static Map<String, DoctorEarningVendorLine> byVendorName(final DoctorEarningRow row) {
    final Map<String, DoctorEarningVendorLine> byVendorName = new LinkedHashMap<>();
    // A row without vendors gets an empty map, so all its vendor cells are blank.
    if (null == row.getVendors()) {
      return byVendorName;
    }
    for (final DoctorEarningVendorLine line : row.getVendors()) {
      // If two lines share a vendor name, the later one wins.
      byVendorName.put(line.getVendorName(), line);
    }
    return byVendorName;
  }

  private void addBankColumns(final List<Object> line, final String encryptedBankDetails) {
    final DoctorBankDetails doctorBankDetails = (StringUtils.isBlank(encryptedBankDetails) ? null
        : DoctorBankDetailsFormat.decode(AesUtil.decrypt(encryptedBankDetails)));

    // The five blank cells stand in for the five bank columns declared in columns(). Both counts
    // must change together, or later cells shift.
    if (null == doctorBankDetails) {
      /** No bank details: blank cells rather than a placeholder text. */
      for (int blankCell = 0; blankCell < 5; ++blankCell) {
        line.add(null);
      }
      return;
    }
    // The order must match the header order: holder, account number, IFSC, bank, branch.
    line.add(doctorBankDetails.getAccountHolderName());
    line.add(doctorBankDetails.getAccountNumber());
    line.add(doctorBankDetails.getIfscCode());
    line.add(doctorBankDetails.getBankName());
    line.add(doctorBankDetails.getBranchName());
  }

  /**
   * The month's vendors as columns: the one asked for, or every vendor the shown
   * doctors worked for when the export covers all of them. Both sources, because
   * a single-vendor export can still show a doctor's other vendors.
   */
  private List<String> exportVendors(final String vendorId, final List<DoctorEarningRow> doctorEarningRows) {
    // The LinkedHashSet drops repeated names and keeps first-seen order. The vendor asked for
    // always comes first.
    final Set<String> vendorNames = new LinkedHashSet<>();
    if (StringUtils.isNotBlank(vendorId)) {
      // Added even when no exported row worked for it, so a filtered export always shows its
      // column.
      vendorNames.add(vendorNameOf(vendorId));
    }
    for (final DoctorEarningRow row : doctorEarningRows) {
      if (null != row.getVendorNames()) {
        vendorNames.addAll(row.getVendorNames());
      }
    }
    return new ArrayList<>(vendorNames);
  }

  private String vendorNameOf(final String vendorId) {
    // This reads every vendor to find one id. An unmatched id falls through to the fallback below.
    for (final VendorEntity vendor : vendorRepository.findAll()) {
      if (vendor.getId().equals(vendorId)) {
        return vendor.getName();
      }
    }
    /** Falls back to the id for a vendor that is not found. */
    return vendorId;
  }

  /**
   * @return personKey to encrypted bank details, for this export's doctors only.
   *         One query per 1000 doctors rather than one per doctor.
   */
  private Map<String, String> bankDetailsFor(final List<DoctorEarningRow> doctorEarningRows) {
    final List<String> allDoctorIds = new ArrayList<>();
    for (final DoctorEarningRow row : doctorEarningRows) {
      if (null != row.getDoctorIds()) {
        allDoctorIds.addAll(row.getDoctorIds());
      }
    }

    final Map<String, String> bankDetailsByPerson = new LinkedHashMap<>();
    // With no doctor ids, no query is made, and every bank cell comes out blank.
    if (allDoctorIds.isEmpty()) {
      return bankDetailsByPerson;
    }

    final Map<String, String> storedByDoctorId = storedByDoctorId(allDoctorIds);

    /**
     * Walking the rows (not doctorIds) keeps the map keyed by person, so the cell
     * is found from the row alone. The first filed doctor record carrying details
     * stands for the person.
     */
    for (final DoctorEarningRow row : doctorEarningRows) {
      if (null == row.getDoctorIds()) {
        continue;
      }
      for (final String doctorId : row.getDoctorIds()) {
        // The first doctor id of the row that has stored details wins. Later ids of the same
        // person are not looked at.
        if (storedByDoctorId.containsKey(doctorId)) {
          bankDetailsByPerson.put(row.getPersonKey(), storedByDoctorId.get(doctorId));
          break;
        }
      }
    }
    return bankDetailsByPerson;
  }

  /** doctorId to encrypted bank details, looked up in chunks of doctor ids. */
  private Map<String, String> storedByDoctorId(final List<String> allDoctorIds) {
    final Map<String, String> storedByDoctorId = new HashMap<>();
    // With 2500 ids this makes three queries, covering 0-999, 1000-1999 and 2000-2499.
    for (int chunkStart = 0; chunkStart < allDoctorIds.size(); chunkStart += BANK_LOOKUP_CHUNK) {
      final List<String> chunk = allDoctorIds.subList(chunkStart, Math.min(chunkStart + BANK_LOOKUP_CHUNK, allDoctorIds.size()));
      for (final Object[] row : doctorRepository.findBankDetailsByDoctorIds(chunk)) {
        // A result row with a null id or null details is dropped, so that doctor counts as having
        // no bank details.
        if (null != row[0] && null != row[1]) {
          storedByDoctorId.put(String.valueOf(row[0]), String.valueOf(row[1]));
        }
      }
    }
    return storedByDoctorId;
  }

  private List<DoctorEarningRow> capped(final List<DoctorEarningRow> doctorEarningRows) {
    // A limit of zero or below falls back to 50000. With 50000, a 60000-row result keeps the first
    // 50000.
    final int limit = (exportLimit > 0 ? exportLimit : 50000);
    if (null != doctorEarningRows && doctorEarningRows.size() > limit) {
      // The kept rows are copied out of the subList, so the result does not depend on the search
      // response's list.
      log.warn("Doctor earning export truncated. (rows={}, limit={})", doctorEarningRows.size(), limit);
      /** Truncation is logged here and stated in the title. */
      return new ArrayList<>(doctorEarningRows.subList(0, limit));
    }
    // This is an early warning that the cap is near. With a limit of 50000 it logs from 25001 rows
    // up.
    if (null != doctorEarningRows && doctorEarningRows.size() > (limit / 2)) {
      log.warn("Doctor earning export past half the row limit. (rows={}, limit={})", doctorEarningRows.size(), limit);
    }
    return (null == doctorEarningRows ? new ArrayList<>() : doctorEarningRows);
  }
}
