/*
 * Turns Java beans into Apache POI spreadsheets, reading each named property through its public
 * getX getter or, failing that, isX. HSSF-typed methods produce .xls files, and Workbook-typed
 * methods produce .xlsx files, including the row-streaming SXSSF kind. Flat reports write a title
 * block from addSummary, then one styled header row, then one row per bean. Tabbed exports group
 * ExportTreeModel fields into sheets and take sheet titles and getter paths from the classpath
 * file ExportFieldMappings.properties. Grid exports put positional row values under two header
 * rows built from column groups. The static type of the workbook argument decides which overload
 * of addSummary, setValueOfCell and the style helpers runs.
 */
package com.cyralor.onerx.service.util;

import com.cyralor.onerx.model.report.PrescriptionCallAuditRatingExportReport;
import com.cyralor.onerx.model.report.PrescriptionCallAuditRatingReport;
import com.cyralor.onerx.service.pojo.ExcelColumn;
import com.cyralor.onerx.service.pojo.ExcelColumnGroup;
import com.cyralor.onerx.service.pojo.ExcelHeaderTone;
import com.cyralor.onerx.service.pojo.ExportTreeModel;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.util.CollectionUtils;

public class ObjectToExcelConverter {


	private static final Logger log = LogManager.getLogger(ObjectToExcelConverter.class);

	private static final String FONT_ARIAL = "Arial";
	/**
	 * Width given to every grid column, in POI's unit of 1/256 of a character width, so about 16
	 * characters.
	 */
	private static final int GRID_COLUMN_WIDTH = 4200;
	/**
	 * Number of rows the SXSSF workbooks made here keep in memory; older rows are flushed to
	 * temporary files and can no longer be changed, so rows must be created in ascending order.
	 */
	private static final int GRID_ROW_WINDOW = 100;
	/**
	 * Fill background colour index used by the header and title style helpers of both workbook
	 * flavours.
	 */
	public static final short GREY_25_PERCENT_INDEX = 0x16;

	/**
	 * Split camel case.
	 *
	 * @param s the camel case text
	 * @return the text with spaces between the words
	 */
	static String splitCamelCase(final String s) {
		// The three zero-width patterns insert a space: before the last capital of an acronym when
		// a lowercase letter follows (XMLFile becomes XML File), before any capital that follows a
		// non-capital (orderDate becomes order Date), and after a letter followed by a non-letter
		// (item2 becomes item 2). No existing character is removed.
		return s.replaceAll(String.format("%s|%s|%s", "(?<=[A-Z])(?=[A-Z][a-z])",
				"(?<=[^A-Z])(?=[A-Z])", "(?<=[A-Za-z])(?=[^A-Za-z])"), " ");
	}

	/**
	 * Lists the fields declared directly on clazz, skipping serialVersionUID; inherited fields are
	 * not included, while other static fields are. The order is whatever getDeclaredFields
	 * returns, which the JVM does not promise to be declaration order, and callers use that order
	 * as column order.
	 */
	public static List<String> setupFieldsForClass(final Class<?> clazz) throws Exception {
		List<String> fieldNames = new ArrayList<>();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			if (!(("serialVersionUID").equals(field.getName()))) {
				fieldNames.add(field.getName());
			}

		}

		return fieldNames;

	}

	/**
	 * Writes one unstyled header cell per name into row 0, left to right. Each label is split at
	 * camel-case boundaries and then given to capitalizeFully with only '.' as delimiter, so
	 * spaces do not start new words: orderDate becomes order Date and then Order date.
	 */
	public static void addHeaderColumnsToSheet(final Sheet sheet,
			final List<String> filteredFieldNames) throws Exception {
		int columnCount = 0;
		Row header = sheet.createRow(0);
		for (String fieldName : filteredFieldNames) {
			Cell cel = header.createCell(columnCount);
			cel.setCellValue(WordUtils.capitalizeFully(splitCamelCase(fieldName), new char[] { '.' }));
			columnCount++;
		}
	}

	/**
	 * Returns a copy of text with the same length, keeping only the chars the XML 1.0 ranges below
	 * allow and putting a space in place of each other char; null passes through as null.
	 */
	public static String cleanInvalidXmlChars(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());

		// Both surrogate halves of a character above U+FFFF fall in 0xD800 to 0xDFFF, outside
		// every tested range, so such a character comes out as two spaces.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Keep only characters allowed by XML spec:
			// #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD)) {
				sb.append(c);
			} else {
				// Replace invalid character with a space
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * Writes one bean as a new row at rowCount, with cells in the order of filteredFieldNames.
	 * data must be an instance of classz, because classz supplies the getters. Every value is
	 * stored as cleaned text, so numbers and dates land as strings and null becomes an empty
	 * string.
	 */
	public static <T> void addDataToRow(final Sheet sheet, final List<String> filteredFieldNames,
			final T data, final int rowCount, final Class<?> classz) throws Exception {

		Row row = sheet.createRow(rowCount);
		int columnCount = 0;
		for (String fieldName : filteredFieldNames) {
			Cell cel = row.createCell(columnCount);
			try {
				Method method = null;
				try {
					// Lookup order is getX first, then isX, where X is the field name with its
					// first letter upper-cased; getMethod sees only public methods, inherited ones
					// included.
					method = classz.getMethod("get" + StringUtils.capitalize(fieldName));
				} catch (NoSuchMethodException nse) {
					method = classz.getMethod("is" + StringUtils.capitalize(fieldName));
				}
				// A null argument array calls the no-argument getter; the result is written
				// through toString, never as a typed number or date.
				Object value = method.invoke(data, (Object[]) null);
				String safeText = cleanInvalidXmlChars(value == null ? "" : value.toString());

				cel.setCellValue(safeText);
				columnCount = columnCount + 1;

			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				log.debug(" invalid column ", e);
				// A failed lookup or call still moves to the next column, leaving a blank cell so
				// later values stay under their headers.
				columnCount = columnCount + 1;
			}
		}

	}

	/**
	 * Adds a new bold 10-point Arial style and font to the workbook on every call, so callers that
	 * run once per sheet add one of each per sheet.
	 */
	private static HSSFCellStyle getHeaderCellStyle(final HSSFWorkbook workbook) {
		HSSFCellStyle style = workbook.createCellStyle();
		style.setFillBackgroundColor(GREY_25_PERCENT_INDEX);
		HSSFFont font = workbook.createFont();
		font.setFontName(FONT_ARIAL);
		font.setFontHeightInPoints((short) 10);
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		style.setFont(font);
		return style;
	}

	/**
	 * Same as the header style but 14-point, for the title cell.
	 */
	private static HSSFCellStyle getTitleCellStyle(final HSSFWorkbook workbook) {
		HSSFCellStyle style = workbook.createCellStyle();
		style.setFillBackgroundColor(GREY_25_PERCENT_INDEX);
		HSSFFont font = workbook.createFont();
		font.setFontName(FONT_ARIAL);
		font.setFontHeightInPoints((short) 14);
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		style.setFont(font);
		return style;
	}

	/**
	 * Lays out the top of a .xls sheet and returns the first free row index. Row 0 holds the title
	 * in column F (index 5). When summary is non-null, its properties follow from row 2 as
	 * label/value pairs, then a blank row, then a gap row. Without a summary, rows 1 and 2 stay
	 * empty and the method returns 3.
	 */
	private static <E> int addSummary(final HSSFWorkbook workbook, final HSSFSheet sheet,
			final E summary, final String title, final boolean showTimeStamp) throws Exception {
		int rowCount = 0;
		HSSFRow row = sheet.createRow(rowCount++);
		HSSFCellStyle style = getHeaderCellStyle(workbook);
		HSSFCellStyle titleStyle = getTitleCellStyle(workbook);
		HSSFCell cel = row.createCell(5);

		cel.setCellValue(WordUtils.capitalizeFully(title, new char[] { '.' }));
		cel.setCellStyle(titleStyle);

		row = sheet.createRow(rowCount++);
		int columnCount = 0;
		if (summary != null) {
			List<String> fieldNames = setupFieldsForClass(summary.getClass());
			Class<?> classz = summary.getClass();

			// Row 1 stays empty; the summary pairs start on row 2.
			row = sheet.createRow(rowCount++);
			for (String fieldName : fieldNames) {

				// Each property takes three columns: label, value and an empty spacer. columnCount
				// therefore reaches 12 after four pairs, at columns 0, 3, 6 and 9, and the next
				// pair wraps to a new row. Example: a summary with five readable properties fills
				// rows 2 and 3, and the method returns 6.
				if (columnCount == 12) {
					row = sheet.createRow(rowCount++);
					columnCount = 0;

				}
				try {
					Method method = null;
					try {
						method = classz.getMethod("get" + StringUtils.capitalize(fieldName));
					} catch (NoSuchMethodException nse) {
						method = classz.getMethod("is" + StringUtils.capitalize(fieldName));
					}
					Object value = method.invoke(summary, (Object[]) null);
					HSSFCell cell = row.createCell(columnCount++);
					cell.setCellValue(WordUtils.capitalizeFully(splitCamelCase(fieldName), new char[] { '.' }));
					cell.setCellStyle(style);
					cell = row.createCell(columnCount++);
					setValueOfCell(workbook, cell, value, showTimeStamp);
					// Widens the spacer column after the value cell to 5000 units, about 19.5
					// characters.
					sheet.setColumnWidth(columnCount, 5000);
					columnCount++;
				} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
					// A property without a public getter is logged and skipped without using any
					// columns.
					log.error(" invalid column", e);
				}
			}

			row = sheet.createRow(rowCount++);
		}
		// gap between summary and data table
		row = sheet.createRow(rowCount++);
		return rowCount;

	}

	/**
	 * Writes value into a .xls cell, picking the cell type from the runtime class. Numbers are
	 * stored as doubles, so a Long above 2^53 loses precision. Booleans become the text YES or NO,
	 * and null or any unlisted type becomes an empty string. Formats go through
	 * HSSFCellUtil.setCellStyleProperty, which reuses a workbook style with matching properties or
	 * creates one.
	 */
	private static void setValueOfCell(final HSSFWorkbook workbook, final HSSFCell cel,
			final Object value, final boolean showTimeStamp) {
		if (value != null) {		

			if (value instanceof String) {
				cel.setCellValue((String) value);
			} else if (value instanceof Long) {
				cel.setCellValue((Long) value);
			} else if (value instanceof Integer) {
				cel.setCellValue((Integer) value);
			} else if (value instanceof Double) {
				cel.setCellValue(((Double) value).doubleValue());
			} else if (value instanceof Float) {
				// Floats get the built-in two-decimal format, so 2.5f displays as 2.50; the other
				// number types keep the cell's current format.
				HSSFCellUtil.setCellStyleProperty(cel, workbook, CellUtil.DATA_FORMAT,
						HSSFDataFormat.getBuiltinFormat("0.00"));
				cel.setCellValue((Float) value);
			} else if (value instanceof BigDecimal) {
				cel.setCellValue(((BigDecimal) value).doubleValue());
			} else if (value instanceof Character) {
				cel.setCellValue(((Character) value).charValue());
			} else if (value instanceof Date) {
				// showTimeStamp chooses between the built-in m/d/yy h:mm and m/d/yy formats;
				// Calendar values below always get the date-only one.
				if (showTimeStamp) {
					cel.setCellValue((Date) value);
					HSSFCellUtil.setCellStyleProperty(cel, workbook, CellUtil.DATA_FORMAT,
							HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm"));
				} else {
					cel.setCellValue((Date) value);
					HSSFCellUtil.setCellStyleProperty(cel, workbook, CellUtil.DATA_FORMAT,
							HSSFDataFormat.getBuiltinFormat("m/d/yy"));
				}

			} else if (value instanceof Boolean) {
				cel.setCellValue((Boolean) value ? "YES" : "NO");
			} else if (value instanceof Calendar) {
				cel.setCellValue(((Calendar) value).getTime());
				HSSFCellUtil.setCellStyleProperty(cel, workbook, CellUtil.DATA_FORMAT,
						HSSFDataFormat.getBuiltinFormat("m/d/yy"));
			} else {
				cel.setCellValue("");
			}
		} else {
			cel.setCellValue("");
		}
	}

	/**
	 * Builds a new .xls workbook with one sheet holding the summary block, one bold header row and
	 * one row per element of data. data must be non-null and non-empty, because its first element
	 * supplies the getter class even when field names are given. Every element must be an instance
	 * of that class, since otherwise Method.invoke throws IllegalArgumentException, which the
	 * column loop does not catch.
	 */
	public static <T, E> HSSFWorkbook writeReportToExcel(final List<T> data, final E summary,
			List<String> filteredFieldNames, final String sheetName, final String title,
			final boolean showTimeStamp) throws Exception {

		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet(sheetName);
		int rowCount = addSummary(workbook, sheet, summary, title, showTimeStamp);
		int columnCount = 0;
		// A null or empty name list means every declared field of the first element's class, in
		// getDeclaredFields order.
		if (null == filteredFieldNames || filteredFieldNames.size() == 0) {
			filteredFieldNames = setupFieldsForClass(data.get(0).getClass());
		}
		HSSFRow row = sheet.createRow(rowCount++);
		HSSFCellStyle style = getHeaderCellStyle(workbook);

		short headercounter = 0;
		for (String fieldName : filteredFieldNames) {
			HSSFCell cel = row.createCell(columnCount++);
			cel.setCellValue(WordUtils.capitalizeFully(splitCamelCase(fieldName), new char[] { '.' }));
			cel.setCellStyle(style);
			sheet.setColumnWidth(headercounter, 5000);
			headercounter++;
		}


		// Resolved once from the first element; the getter lookup itself still repeats for every
		// cell.
		Class<?> classz = data.get(0).getClass();
		for (T t : data) {
			row = sheet.createRow(rowCount++);
			columnCount = 0;
			for (String fieldName : filteredFieldNames) {
				HSSFCell cel = row.createCell(columnCount);
				try {

					Method method = null;
					try {
						method = classz.getMethod("get" + StringUtils.capitalize(fieldName));
					} catch (NoSuchMethodException nse) {
						method = classz.getMethod("is" + StringUtils.capitalize(fieldName));
					}
					Object value = method.invoke(t, (Object[]) null);
					setValueOfCell(workbook, cel, value, showTimeStamp);
					sheet.setColumnWidth(columnCount, 5000);
					columnCount++;
				} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
					log.error(" invalid column ", e);
					// A missing getter leaves the cell blank but still moves to the next column,
					// keeping values aligned with the headers.
					columnCount++;
				}
			}
		}

		return workbook;

	}

	/**
	 * The .xlsx counterpart of writeReportToExcel, with the same non-empty data and single-class
	 * rules. A passed-in workbook gets one more sheet, so several reports can share a file as long
	 * as each sheetName is distinct, since POI rejects duplicate sheet names; null starts a new
	 * XSSFWorkbook.
	 */
	public static <T, E> Workbook writeReportToExcelXlsx(final List<T> data, final E summary,
			List<String> filteredFieldNames, final String sheetName, final String title,
			final boolean showTimeStamp, Workbook workbook) throws Exception {

		if (null == workbook) {
			workbook = new XSSFWorkbook();
		}
		Sheet sheet = workbook.createSheet(sheetName);
		// The six-argument addSummary with null poss also merges the title row over columns F to
		// AE.
		int rowCount = addSummary(workbook, sheet, summary, title, showTimeStamp, null);
		int columnCount = 0;
		if (null == filteredFieldNames || filteredFieldNames.isEmpty()) {
			filteredFieldNames = setupFieldsForClass(data.get(0).getClass());
		}
		Row row = sheet.createRow(rowCount++);
		CellStyle style = getHeaderCellStyle(workbook);

		short headercounter = 0;
		for (String fieldName : filteredFieldNames) {
			Cell cel = row.createCell(columnCount++);
			cel.setCellValue(WordUtils.capitalizeFully(splitCamelCase(fieldName), new char[] { '.' }));
			cel.setCellStyle(style);
			sheet.setColumnWidth(headercounter, 5000);
			headercounter++;
		}

		Class<?> classz = data.get(0).getClass();
		for (T t : data) {
			row = sheet.createRow(rowCount++);
			columnCount = 0;
			for (String fieldName : filteredFieldNames) {
				Cell cel = row.createCell(columnCount);
				try {
					Method method;
					try {
						method = classz.getMethod("get" + StringUtils.capitalize(fieldName));
					} catch (NoSuchMethodException getEx) {
						method = classz.getMethod("is" + StringUtils.capitalize(fieldName));
					}
					Object value = method.invoke(t);
					setValueOfCell(workbook, cel, value, showTimeStamp);
					sheet.setColumnWidth(columnCount, 5000);
					columnCount++;
				} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
					log.error("Invalid column '{}'", fieldName, e);
					columnCount++;
				}
			}
		}

		return workbook;
	}

	/**
	 * Groups the fields marked for export by their parent tab. The LinkedHashMap keeps tabs in the
	 * order their first exported field appears, and each LinkedHashSet keeps field order and drops
	 * a field equal to one already in the tab. Example: exported a and b in tab X and c in tab Y
	 * give {X=[a, b], Y=[c]}; unexported fields never create a tab.
	 */
	public static Map<String, Collection<ExportTreeModel>> getTabsForExport(
			final Collection<ExportTreeModel> exportFieldList) {
		Map<String, Collection<ExportTreeModel>> tabs = new LinkedHashMap<String, Collection<ExportTreeModel>>();
		for (ExportTreeModel exportField : exportFieldList) {
			if (exportField.getExportColumn()) {
				if (tabs.containsKey(exportField.getParentTab())) {
					Collection<ExportTreeModel> tabFields = tabs.get(exportField.getParentTab());
					tabFields.add(exportField);
				} else {
					Collection<ExportTreeModel> tabFieldList = new LinkedHashSet<ExportTreeModel>();
					tabFieldList.add(exportField);
					tabs.put(exportField.getParentTab(), tabFieldList);
				}
			}
		}
		return tabs;
	}

	/**
	 * With getCommonFields true, returns only the tab named Common with its exported fields. With
	 * false, it first calls itself with true to get those fields, then groups every other tab and
	 * seeds each tab's set with them. The Common fields thus lead every sheet, and the Common tab
	 * itself is left out. Example: a in Common, b and c in Orders, d in Items give {Orders=[a, b,
	 * c], Items=[a, d]}. The recursion goes one level deep, since the inner call passes true.
	 */
	public static Map<String, Collection<ExportTreeModel>> getTabsForOrderExport(
			final Collection<ExportTreeModel> exportFieldList, final boolean getCommonFields) {
		Collection<ExportTreeModel> listOfCommonFields = null;
		if (!getCommonFields) {
			listOfCommonFields = getTabsForOrderExport(exportFieldList, true).get("Common");
		}

		Map<String, Collection<ExportTreeModel>> tabs = new LinkedHashMap<String, Collection<ExportTreeModel>>();
		for (ExportTreeModel exportField : exportFieldList) {
			if ((getCommonFields && "Common".equals(exportField.getParentTab()))
					|| (!getCommonFields && !"Common".equals(exportField.getParentTab()))) {
				if (exportField.getExportColumn()) {
					if (tabs.containsKey(exportField.getParentTab())) {
						Collection<ExportTreeModel> tabFields = tabs.get(exportField.getParentTab());
						tabFields.add(exportField);
					} else {
						Collection<ExportTreeModel> tabFieldList = new LinkedHashSet<ExportTreeModel>();

						// listOfCommonFields is null when getCommonFields is true or no Common
						// field is exported, and then nothing is prepended.
						if (!getCommonFields && listOfCommonFields != null) {
							tabFieldList.addAll(listOfCommonFields);
						}

						tabFieldList.add(exportField);
						tabs.put(exportField.getParentTab(), tabFieldList);
					}
				}
			}

		}
		return tabs;
	}

	/**
	 * Builds a .xls workbook with one sheet per key of tabData, in the map's iteration order,
	 * titled with that key's value in ExportFieldMappings.properties. That file must be on the
	 * classpath, because Properties.load throws on the null stream returned for a missing
	 * resource. Each sheet gets a title block and header row, then rows from writeDataInsideSheet
	 * starting at path depth 0 with an empty ancestor list.
	 */
	public static <T, E> HSSFWorkbook writeEntityDataToExcelForProduct(final List<T> entityData,
			final Map<String, Collection<ExportTreeModel>> tabData, final String sheetName, final String title)
			throws Exception {

		try (InputStream input = ObjectToExcelConverter.class
				.getResourceAsStream("/ExportFieldMappings.properties")) {
			HSSFWorkbook workbook = new HSSFWorkbook();
			Properties prop = new Properties();

			prop.load(input);

			for (String sheet : tabData.keySet()) {
				String sheetTitle = prop.getProperty(sheet);
				HSSFSheet excelSheet = workbook.createSheet(sheetTitle);
				int rowCount = setSheetTitleAndColumnNames(tabData, workbook, sheetTitle, sheet, excelSheet);

				writeDataInsideSheet(entityData, tabData, sheet, rowCount, prop, excelSheet, workbook, 0,
						new ArrayList<>());

			}

			return workbook;
		}

	}

	/**
	 * Same flow as writeEntityDataToExcelForProduct, but rows come from
	 * writeDataInsideSheetForDailyReport, which also searches extra related objects and writes
	 * dates with the time of day; entityData may be any Collection.
	 */
	public static <T, E> HSSFWorkbook writeEntityDataToExcelForDailyReport(final Collection<T> entityData,
			final Map<String, Collection<ExportTreeModel>> tabData, final String sheetName, final String title)
			throws Exception {

		try (InputStream input = ObjectToExcelConverter.class
				.getResourceAsStream("/ExportFieldMappings.properties")) {

			HSSFWorkbook workbook = new HSSFWorkbook();
			Properties prop = new Properties();

			prop.load(input);

			for (String sheet : tabData.keySet()) {

				String sheetTitle = prop.getProperty(sheet);
				HSSFSheet excelSheet = workbook.createSheet(sheetTitle);
				int rowCount = setSheetTitleAndColumnNames(tabData, workbook, sheetTitle, sheet, excelSheet);

				writeDataInsideSheetForDailyReport(entityData, tabData, sheet, rowCount, prop, excelSheet,
						workbook, 0, new ArrayList<>());

			}

			return workbook;
		}
	}

	/**
	 * Writes an audit report to a streaming .xlsx sheet: the summary string lands in A3, so
	 * addSummary returns 5 and the header row is row index 5, followed by one row per report row.
	 * A null workbook starts a new SXSSFWorkbook that keeps 100 rows in memory and compresses its
	 * temporary files. A passed-in workbook just gets another sheet. Nothing here calls dispose,
	 * so temporary files remain until the holder of the returned workbook does.
	 */
	public static Workbook writeReportForOrderAuditToExcelXlsx(final PrescriptionCallAuditRatingExportReport report,
			final String summary, final String sheetName, final String title, final boolean showTimeStamp,
			SXSSFWorkbook workbook) throws Exception {

		if (null == workbook) {
			workbook = new SXSSFWorkbook(GRID_ROW_WINDOW);
			workbook.setCompressTempFiles(true);
		}

		Sheet sheet = workbook.createSheet(sheetName);
		int rowCount = addSummary(workbook, sheet, summary, title, showTimeStamp, null);
		int columnCount = 0;

		// report.getFields() must not be null, or the ArrayList copy throws NullPointerException.
		// With rows, data.get(0) supplies the getter class; without rows only headers are written.
		List<String> filteredFieldNames = new ArrayList<>(report.getFields());
		List<PrescriptionCallAuditRatingReport> data = report.getRows();

		// Names are derived from the first row's class only when the report has rows but lists no
		// fields; with neither, the header row is created empty.
		if (!CollectionUtils.isEmpty(report.getRows()) && CollectionUtils.isEmpty(filteredFieldNames)) {
			filteredFieldNames = setupFieldsForClass(report.getRows().get(0).getClass());
		}
		Row row = sheet.createRow(rowCount++);
		CellStyle style = getHeaderCellStyle(workbook);

		short headercounter = 0;
		List<String> safeFields = new ArrayList<>(filteredFieldNames);
		for (String fieldName : safeFields) {
			Cell cel = row.createCell(columnCount++);
			cel.setCellValue(WordUtils.capitalizeFully(splitCamelCase(fieldName), new char[] { '.' }));
			cel.setCellStyle(style);
			sheet.setColumnWidth(headercounter, 5000);
			headercounter++;
		}

		// getRows() must be non-null for this isEmpty call. An empty list leaves classz null, and
		// the row loop below then has nothing to visit.
		Class<?> classz = data.isEmpty() ? null : data.get(0).getClass();
		for (PrescriptionCallAuditRatingReport t : data) {
			row = sheet.createRow(rowCount++);
			columnCount = 0;
			for (String fieldName : safeFields) {
				Cell cel = row.createCell(columnCount);
				try {
					Object value = null;
					// parameter columns take precedence over bean properties
					if (null != t.getParameterColumns() && null != t.getParameterColumns().get(fieldName)) {
						value = t.getParameterColumns().get(fieldName);
					} else {
						String capitalized = StringUtils.capitalize(fieldName);
						String[] prefixes = { "get", "is" };

						// Both prefixes are tried without stopping, so when a property has both
						// getX and isX, the isX result is written. A missing getter is only logged
						// at debug level, and if neither getter exists, value stays null and the
						// cell gets two spaces.
						for (String prefix : prefixes) {
							try {
								Method method = classz.getMethod(prefix + capitalized);
								value = method.invoke(t);
							} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
								log.debug(e);
							}
						}
					}
					setValueOfCell(workbook, cel, value, showTimeStamp);
					sheet.setColumnWidth(columnCount, 5000);
					columnCount++;
				} catch (Exception e) {
					log.debug(" invalid column ", e);
				}
			}
		}

		return workbook;
	}

	/**
	 * This will write data inside an excel and also cover sub entities of main
	 * entites
	 **/
	private static <T, E> int writeDataInsideSheet(final Collection<T> entityData,
			final Map<String, Collection<ExportTreeModel>> tabData, final String sheet, int rowCount,
			final Properties prop, final HSSFSheet excelSheet, final HSSFWorkbook workbook, int i, final List classes)
			throws Exception {

		// Walks entities along the getter path in the property <sheet>_METHOD, whose segments are
		// separated by '>' (for example orders>items); i is the current depth. classes is a stack
		// of the objects on the current path, outermost first. A cell takes its value from the
		// innermost stack object with the field's getter, so child rows can show parent
		// properties. Returns the next free row index for the caller to continue from.
		for (T entityVO : entityData) {
			int columnCount = 0;

			Class<?> voClassz = entityVO.getClass();
			// Pushed so this entity's getters can be searched while its descendants are written.
			classes.add(entityVO);

			Method method = null;
			Method childMethod = null;
			HSSFRow row = null;
			Object childValue = null;
			Object columnValue = null;
			Collection<ExportTreeModel> fieldData = null;
			String methodRefrenceName = null;
			String methodRefrenceNameFromProps = null;
			try {

				// Without a _METHOD property, methodRefrenceName stays null and capitalize(null)
				// is null, so the lookup asks for a method named getnull. That
				// NoSuchMethodException, like a missing getter for segment i, sends the entity to
				// the flat branch at the bottom, which writes one row from its own getters.
				methodRefrenceNameFromProps = prop.getProperty(sheet + "_METHOD");
				methodRefrenceName = (methodRefrenceNameFromProps != null)
						? methodRefrenceNameFromProps.split("\\>")[i]
						: null;
				method = voClassz.getMethod("get" + StringUtils.capitalize(methodRefrenceName));

				columnValue = method.invoke(entityVO, (Object[]) null);
				// A null value ends this entity's processing unless the sheet key is
				// PRODUCT_DETAILS; for that sheet, a null at the last segment still yields a row
				// built from the stack's getters.
				if (columnValue == null && !sheet.equals("PRODUCT_DETAILS")) {
					continue;
				}
				// More segments remain, so the value must be a collection, whose elements are
				// walked at depth i + 1 while this entity stays on the stack. With orders>items,
				// depth 0 walks the orders and depth 1 turns each item into a row with the stack
				// [entity, order, item].
				if ((methodRefrenceNameFromProps != null)
						&& (methodRefrenceNameFromProps.split("\\>").length - i) > 1) {

					rowCount = writeDataInsideSheet((Collection<E>) columnValue, tabData, sheet, rowCount, prop,
							excelSheet, workbook, i + 1, classes);

				} else if (columnValue instanceof Collection) {
					Collection<E> childEntity = (Collection<E>) columnValue;
					for (E childEntityRow : childEntity) {
						row = excelSheet.createRow(rowCount++);
						columnCount = 0;
						final Class<?> childClassz = childEntityRow.getClass();
						classes.add(childEntityRow);
						// A tab with one field or none uses every declared field of the child's
						// class instead, in getDeclaredFields order, while the header row still
						// lists the tab's own fields.
						if (tabData.get(sheet).size() <= 1) {
							fieldData = getAllFieldsinClass(childClassz);
						} else {
							fieldData = tabData.get(sheet);
						}

						for (ExportTreeModel selectedChildField : fieldData) {

							boolean isBreak = false;
							// Searches the stack from innermost to outermost and stops at the
							// first object with a getX or isX getter. Only a miss on the outermost
							// entry (j == 0) advances the column. Example with stack [order,
							// item]: price is found on item; customer is found on order after item
							// misses; foo is found on neither and leaves one blank cell.
							for (int j = classes.size() - 1; j >= 0; j--) {
								HSSFCell cel = row.createCell(columnCount);
								try {
									childMethod = classes.get(j).getClass()
											.getMethod("get" + StringUtils.capitalize(selectedChildField.getValue()));
									isBreak = true;
								} catch (NoSuchMethodException e) {
									try {
										childMethod = classes.get(j).getClass().getMethod(
												"is" + StringUtils.capitalize(selectedChildField.getValue()));
										isBreak = true;
									} catch (NoSuchMethodException ex) {
										if (j == 0) {
											columnCount++;
										}
										continue;
									} catch (Exception ex) {
										if (j == 0) {
											columnCount++;
										}
										continue;
									}
								}
								try {

									childValue = childMethod.invoke(classes.get(j), (Object[]) null);
									setValueOfCell(workbook, cel, childValue, false);
									columnCount++;
								} catch (IllegalAccessException | InvocationTargetException e) {
									if (j == 0) {
										columnCount++;
									}
									continue;
								}

								if (isBreak) {
									break;
								}
							}

						}
						// Pops the child so the next child row does not see its getters.
						classes.remove(childEntityRow);
					}
				} else {
					// A single object is pushed as an extra lookup source only when its fully
					// qualified class name contains the capitalized getter name, as when getter
					// address returns an Address or ShippingAddress.
					if (columnValue != null && columnValue.getClass() != null && columnValue.getClass().getName()
							.contains(StringUtils.capitalize(methodRefrenceName))) {
						classes.add(columnValue);
					}
					row = excelSheet.createRow(rowCount++);

					// Same innermost-first search as for child rows, one cell per tab field, with
					// each written column widened to 5000 units.
					for (ExportTreeModel selectedField : tabData.get(sheet)) {
						boolean isBreak = false;
						for (int j = classes.size() - 1; j >= 0; j--) {

							try {
								method = classes.get(j).getClass()
										.getMethod("get" + StringUtils.capitalize(selectedField.getValue()));
								isBreak = true;
							} catch (NoSuchMethodException e) {
								try {
									method = classes.get(j).getClass()
											.getMethod("is" + StringUtils.capitalize(selectedField.getValue()));
									isBreak = true;
								} catch (NoSuchMethodException ex) {
									if (j == 0) {
										columnCount++;
									}
									continue;
								}
							}
							try {
								columnValue = method.invoke(classes.get(j), (Object[]) null);
								HSSFCell cel = row.createCell(columnCount);
								setValueOfCell(workbook, cel, columnValue, false);
								excelSheet.setColumnWidth(columnCount, 5000);
								columnCount++;
							} catch (IllegalAccessException | InvocationTargetException e) {
								if (j == 0) {
									columnCount++;
								}
								continue;
							}

							if (isBreak) {
								break;
							}
						}
					}
				}
			} catch (NoSuchMethodException ex) {

				// Flat row from the entity's own getters, in tab field order; a field with no
				// getter leaves a blank column. A getter that throws here propagates out of the
				// method, because sibling catch clauses do not cover code inside a catch block.
				row = excelSheet.createRow(rowCount++);
				for (ExportTreeModel selectedField : tabData.get(sheet)) {
					try {
						method = voClassz.getMethod("get" + StringUtils.capitalize(selectedField.getValue()));
					} catch (NoSuchMethodException e) {
						try {
							method = voClassz.getMethod("is" + StringUtils.capitalize(selectedField.getValue()));
						} catch (NoSuchMethodException exx) {
							columnCount++;
							continue;
						} catch (Exception exx) {
							columnCount++;
							continue;
						}

					}

					columnValue = method.invoke(entityVO, (Object[]) null);
					HSSFCell cel = row.createCell(columnCount);
					setValueOfCell(workbook, cel, columnValue, false);
					excelSheet.setColumnWidth(columnCount, 5000);
					columnCount++;
				}

			}

			catch (Exception nse) {

				// Any other failure is logged, and the entity's remaining rows are not written.
				// This includes a non-collection value cast to Collection for a deeper segment.
				log.error(" invalid column ", nse);

			}
			classes.remove(entityVO);

		}
		return rowCount;
	}

	/**
	 * Daily-report version of writeDataInsideSheet, with the same '>' path walk and stack. A null
	 * entityData writes nothing and returns rowCount unchanged, and null values are not skipped.
	 * Each cell is resolved by getValueFromObjects over the stack plus the extra objects named in
	 * the sheet's properties, and dates are written with the time.
	 */
	private static <T, E> int writeDataInsideSheetForDailyReport(final Collection<T> entityData,
			final Map<String, Collection<ExportTreeModel>> tabData, final String sheet, int rowCount,
			final Properties prop, final HSSFSheet excelSheet, final HSSFWorkbook workbook, final int i,
			final List classes) throws Exception {
		if (entityData != null) {
			for (T entityVO : entityData) {
				int columnCount = 0;
				final Class<?> voClassz = entityVO.getClass();
				classes.add(entityVO);

				Method method = null;

				HSSFRow row = null;
				Object columnValue = null;
				Collection<ExportTreeModel> fieldData = null;
				String methodRefrenceName = null;
				String methodRefrenceNameFromProps = null;
				try {
					methodRefrenceNameFromProps = prop.getProperty(sheet + "_METHOD");
					methodRefrenceName = (methodRefrenceNameFromProps != null)
							? methodRefrenceNameFromProps.split("\\>")[i]
							: null;
					method = voClassz.getMethod("get" + StringUtils.capitalize(methodRefrenceName));

					columnValue = method.invoke(entityVO, (Object[]) null);
					if ((methodRefrenceNameFromProps != null)
							&& (methodRefrenceNameFromProps.split("\\>").length - i) > 1) {

						rowCount = writeDataInsideSheetForDailyReport((Collection<E>) columnValue, tabData, sheet,
								rowCount, prop, excelSheet, workbook, i + 1, classes);

					} else if (columnValue instanceof Collection) {
						Collection<E> childEntity = (Collection<E>) columnValue;
						for (E childEntityRow : childEntity) {
							row = excelSheet.createRow(rowCount++);
							columnCount = 0;
							final Class<?> childClassz = childEntityRow.getClass();

							classes.add(childEntityRow);
							if (tabData.get(sheet).size() <= 1) {
								fieldData = getAllFieldsinClass(childClassz);
							} else {
								fieldData = tabData.get(sheet);
							}

							// extraObjects holds the related objects from getExtraObjects first
							// and the stack after them. getValueFromObjects searches from the end,
							// so stack entries, innermost first, win over extras; extras are
							// reached only for fields none of the stack entries has.
							List extraObjects = (List) getExtraObjects(classes, prop, sheet);
							extraObjects.addAll(classes);

							for (ExportTreeModel selectedChildField : fieldData) {
								columnCount = (Integer) getValueFromObjects(extraObjects, columnCount, row,
										selectedChildField, workbook, prop, sheet);

							}
							// Pops the child before the next child row is built.
							classes.remove(childEntityRow);
						}
					} else {
						if (columnValue != null && columnValue.getClass() != null && columnValue.getClass().getName()
								.contains(StringUtils.capitalize(methodRefrenceName))) {
							classes.add(columnValue);
						}
						row = excelSheet.createRow(rowCount++);
						List extraObjects = (List) getExtraObjects(classes, prop, sheet);
						extraObjects.addAll(classes);
						for (ExportTreeModel selectedField : tabData.get(sheet)) {

							columnCount = (Integer) getValueFromObjects(extraObjects, columnCount, row, selectedField,
									workbook, prop, sheet);

						}

					}
				} catch (NoSuchMethodException ex) {

					// Fallback for an entity without the path getter: one row resolved over the
					// stack alone, with no extra objects.
					row = excelSheet.createRow(rowCount++);
					for (ExportTreeModel selectedField : tabData.get(sheet)) {
						columnCount = (Integer) getValueFromObjects(classes, columnCount, row, selectedField, workbook,
								prop, sheet);

					}

				}

				catch (Exception nse) {

					log.error(" invalid column ", nse);

				}
				classes.remove(entityVO);

			}
		}
		return rowCount;
	}

	/**
	 * Writes one field into row at columnCount and returns the next column index as an Integer,
	 * which callers cast back. objects is searched from last to first for a getX, then isX getter,
	 * and the first hit is written with showTimeStamp true. If the first element also misses or
	 * its call fails, the column is skipped. Example: with [extra, parent, child] and columnCount
	 * 4, a field only extra has goes to column 4, and 5 is returned.
	 */
	private static Object getValueFromObjects(final List objects, int columnCount, final HSSFRow row,
			final ExportTreeModel selectedField, final HSSFWorkbook workbook, final Properties prop, final String sheet)
			throws Exception {
		Method childMethod = null;
		Object childValue = null;
		boolean isBreak = false;
		int j = 0;
		for (j = objects.size() - 1; j >= 0; j--) {
			HSSFCell cel = row.createCell(columnCount);
			try {
				childMethod = objects.get(j).getClass()
						.getMethod("get" + StringUtils.capitalize(selectedField.getValue()));
				isBreak = true;
			} catch (NoSuchMethodException e) {
				try {
					childMethod = objects.get(j).getClass()
							.getMethod("is" + StringUtils.capitalize(selectedField.getValue()));
					isBreak = true;
				} catch (NoSuchMethodException ex) {
					if (j == 0) {
						columnCount++;
					}
					continue;
				} catch (Exception ex) {
					if (j == 0) {
						columnCount++;
					}
					continue;
				}
			}
			try {
				childValue = childMethod.invoke(objects.get(j), (Object[]) null);
				setValueOfCell(workbook, cel, childValue, true);
				columnCount++;
			} catch (IllegalAccessException | InvocationTargetException e) {
				if (j == 0) {
					columnCount++;
				}
				continue;
			}
			if (isBreak) {
				break;
			}
		}
		return columnCount;
	}

	/**
	 * Collects related objects for the daily report. <sheet>_EXTRA_METHODS lists getter names
	 * separated by commas, and <sheet>_COMPARISON_PROPERTY names a key property. objects is
	 * visited from last to first, and every listed getter is called on each entry. A collection
	 * result is narrowed to the element whose key equals the key read earlier, and non-null
	 * results are appended in visiting order. A missing list yields an empty ArrayList, which
	 * callers then extend.
	 */
	private static Collection getExtraObjects(final List objects, final Properties prop, final String sheet)
			throws Exception {
		Object txnid = null;
		String txnidProp = prop.getProperty(sheet + "_COMPARISON_PROPERTY");
		final Collection vos = getAsList(prop.getProperty(sheet + "_EXTRA_METHODS"));
		Collection extraObjectsTocheckValue = new ArrayList();

		ListIterator iter = objects.listIterator(objects.size());
		while (iter.hasPrevious()) {
			Object obj = iter.previous();
			for (Object vo : vos) {
				try {
					try {
						// The key comes from the first visited object whose key getter exists and
						// returns non-null, and it is then kept. A missing getter is ignored, and
						// a missing property makes the lookup ask for getnull, so no key is found.
						if (txnid == null) {

							txnid = obj.getClass().getMethod("get" + StringUtils.capitalize(txnidProp)).invoke(obj,
									(Object[]) null);
						}
					} catch (NoSuchMethodException e) {
					}
					// A listed getter missing on the current object is logged and skipped; other
					// reflection failures propagate to the caller.
					Object valueObject = obj.getClass().getMethod("get" + StringUtils.capitalize((String) vo))
							.invoke(obj, (Object[]) null);
					if (valueObject instanceof Collection) {
						valueObject = getValueObjectFromCollection(valueObject, prop, txnid, txnidProp);
					}
					if (valueObject != null) {
						extraObjectsTocheckValue.add(valueObject);
					}

				} catch (NoSuchMethodException e) {
					log.error(e.getMessage(), e);
				}
			}

		}
		return extraObjectsTocheckValue;
	}

	/**
	 * Returns the first element whose key getter result equals txnid, or null when none matches.
	 * txnid must be non-null here, and every element must have the key getter.
	 */
	private static Object getValueObjectFromCollection(final Object valueObject, final Properties prop,
			final Object txnid, final String txnidProp) throws Exception {
		for (Object obj : (Collection<Object>) valueObject) {
			Object txnidnew = obj.getClass().getMethod("get" + StringUtils.capitalize(txnidProp)).invoke(obj,
					(Object[]) null);
			if (txnid.equals(txnidnew)) {
				return obj;
			}
		}

		return null;
	}

	/**
	 * This will write data inside an excel and also cover sub entities of main
	 * entites
	 *
	 * @throws Exception
	 **/
	public static <T, E> HSSFWorkbook writeEntityDataToExcel(final List<T> entityData,
			final Map<String, Collection<ExportTreeModel>> tabData, final String sheetName, final String title)
			throws Exception {
		// Single-level .xls export: each key of tabData becomes a sheet titled from
		// ExportFieldMappings.properties, and its <key>_METHOD property names one getter, with no
		// '>' path. The properties are loaded, and the stream closed, before any sheet is built.
		HSSFWorkbook workbook = new HSSFWorkbook();
		Properties prop = new Properties();
		try (InputStream input = ObjectToExcelConverter.class
				.getResourceAsStream("/ExportFieldMappings.properties")) {
			prop.load(input);
		}

		for (Map.Entry<String, Collection<ExportTreeModel>> entry : tabData.entrySet()) {
			String sheetTitle = prop.getProperty(entry.getKey());
			HSSFSheet excelSheet = workbook.createSheet(sheetTitle);
			int rowCount = setSheetTitleAndColumnNames(tabData, workbook, sheetTitle, entry.getKey(), excelSheet);

			for (T entityVO : entityData) {
				int columnCount = 0;
				HSSFRow row = null;
				// The getter class is the first entity's on every iteration, so each entity must
				// be an instance of it.
				final Class<?> voClassz = entityData.get(0).getClass();
				Method method = null;
				Method childMethod = null;
				Object childValue = null;
				Object columnValue = null;
				Collection<ExportTreeModel> fieldData = null;
				try {
					// A missing <key>_METHOD property gives a lookup for getnull; that
					// NoSuchMethodException, like a missing getter, leads to the flat row in the
					// catch block below.
					method = voClassz
							.getMethod("get" + StringUtils.capitalize(prop.getProperty(entry.getKey() + "_METHOD")));

					columnValue = method.invoke(entityVO, (Object[]) null);
					if (columnValue instanceof Collection) {
						Collection<E> childEntity = (Collection<E>) columnValue;

						for (E childEntityRow : childEntity) {
							row = excelSheet.createRow(rowCount++);
							columnCount = 0;
							final Class<?> childClassz = childEntityRow.getClass();
							// A tab with one field or none exports every declared field of the
							// child's class instead.
							if (entry.getValue().size() <= 1) {
								fieldData = getAllFieldsinClass(childClassz);
							} else {
								fieldData = entry.getValue();
							}
							for (ExportTreeModel selectedChildField : fieldData) {
								HSSFCell cel = row.createCell(columnCount);
								// Lookup order per child column is child getX, child isX, then the
								// parent entity's getX and isX; a field found on none leaves a
								// blank column.
								try {
									childMethod = childClassz
											.getMethod("get" + StringUtils.capitalize(selectedChildField.getValue()));
								} catch (NoSuchMethodException e) {
									try {
										childMethod = childClassz.getMethod(
												"is" + StringUtils.capitalize(selectedChildField.getValue()));
									} catch (NoSuchMethodException ex) {
										try {
											childMethod = voClassz.getMethod(
													"get" + StringUtils.capitalize(selectedChildField.getValue()));
										} catch (NoSuchMethodException iex) {
											try {
												childMethod = voClassz.getMethod(
														"is" + StringUtils.capitalize(selectedChildField.getValue()));
											} catch (NoSuchMethodException iexx) {
												columnCount++;
												continue;
											}
										}
									} catch (Exception ex) {
										columnCount++;
										continue;
									}
								}
								try {

									// The method is invoked on the child first. When that throws,
									// for example IllegalArgumentException because the method
									// belongs to the parent's class, it is invoked on the parent
									// entity instead. A failure there goes to the generic handler
									// below.
									childValue = childMethod.invoke(childEntityRow, (Object[]) null);

								} catch (Exception ex) {
									childValue = childMethod.invoke(entityVO, (Object[]) null);
								}

								setValueOfCell(workbook, cel, childValue, false);
								columnCount++;

							}
						}
					} else {
						// A value that is not a collection, null included, gives one row from the
						// entity's own getters.
						row = excelSheet.createRow(rowCount++);
						for (ExportTreeModel selectedField : entry.getValue()) {
							try {
								method = voClassz.getMethod("get" + StringUtils.capitalize(selectedField.getValue()));
							} catch (NoSuchMethodException e) {
								try {
									method = voClassz.getMethod("is" + StringUtils.capitalize(selectedField.getValue()));
								} catch (NoSuchMethodException ex) {
									columnCount++;
									continue;
								}
							}

							columnValue = method.invoke(entityVO, (Object[]) null);
							HSSFCell cel = row.createCell(columnCount);
							setValueOfCell(workbook, cel, columnValue, false);
							excelSheet.setColumnWidth(columnCount, 5000);
							columnCount++;
						}
					}
				} catch (NoSuchMethodException ex) {

					// Same flat row when the sheet getter is missing; exceptions from these getter
					// calls leave the method, since they are thrown inside a catch block.
					row = excelSheet.createRow(rowCount++);
					for (ExportTreeModel selectedField : entry.getValue()) {
						try {
							method = voClassz.getMethod("get" + StringUtils.capitalize(selectedField.getValue()));
						} catch (NoSuchMethodException e) {
							try {
								method = voClassz.getMethod("is" + StringUtils.capitalize(selectedField.getValue()));
							} catch (NoSuchMethodException exx) {
								columnCount++;
								continue;
							}

						}
						columnValue = method.invoke(entityVO, (Object[]) null);
						HSSFCell cel = row.createCell(columnCount);
						setValueOfCell(workbook, cel, columnValue, false);
						excelSheet.setColumnWidth(columnCount, 5000);
						columnCount++;
					}

				}

				catch (Exception nse) {

					log.error(" invalid column ", nse);

				}
			}

		}

		return workbook;
	}

	/**
	 * Writes the title block with the .xls addSummary and no summary object, which returns 3. It
	 * then writes the header row at index 3 from each tab field's export name and returns 4, the
	 * first data row.
	 */
	private static int setSheetTitleAndColumnNames(final Map<String, Collection<ExportTreeModel>> tabData,
			final HSSFWorkbook workbook, final String sheetTitle, final String sheet, final HSSFSheet excelSheet)
			throws Exception {
		int rowCount = addSummary(workbook, excelSheet, null, sheetTitle, false);
		int columnCount = 0;

		HSSFRow row = excelSheet.createRow(rowCount++);
		HSSFCellStyle style = getHeaderCellStyle(workbook);
		short headercounter = 0;
		for (ExportTreeModel selectedField : tabData.get(sheet)) {
			HSSFCell cel = row.createCell(columnCount++);
			cel.setCellValue(WordUtils.capitalizeFully(splitCamelCase(selectedField.getExportName()), new char[] { '.' }));
			cel.setCellStyle(style);
			excelSheet.setColumnWidth(headercounter, 5000);
			headercounter++;
		}
		return rowCount;

	}

	/**
	 * Turns every declared field except serialVersionUID into an ExportTreeModel. Its value is the
	 * raw field name, used to find the getter, and its name is the camel-case split of it.
	 */
	private static List<ExportTreeModel> getAllFieldsinClass(final Class<?> clazz) throws Exception {
		List<ExportTreeModel> fieldNames = new ArrayList<>();
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (!(("serialVersionUID").equals(fields[i].getName()))) {
				ExportTreeModel modelVO = new ExportTreeModel();
				modelVO.setName(splitCamelCase(fields[i].getName()));
				modelVO.setValue(fields[i].getName());
				fieldNames.add(modelVO);
			}

		}

		return fieldNames;

	}

	/**
	 * This will write data inside an excel and also cover sub entities of main
	 * entites
	 *
	 * @throws Exception
	 **/
	public static <T, E> Workbook writeDataToExcel(final List<T> entityData,
			final Map<String, Collection<ExportTreeModel>> tabData, final String sheetName, final String title)
			throws Exception {
		// The .xlsx counterpart of writeEntityDataToExcel with the same lookup rules. Because
		// workbook and excelSheet are typed Workbook and Sheet, the generic overloads run: the
		// title row is merged over F to AE, null values become two spaces and dates use
		// dd-mm-yyyy.
		Workbook workbook = new XSSFWorkbook();
		Properties prop = new Properties();
		try (InputStream input = ObjectToExcelConverter.class
				.getResourceAsStream("/ExportFieldMappings.properties")) {
			prop.load(input);
		}

		for (Map.Entry<String, Collection<ExportTreeModel>> entry : tabData.entrySet()) {
			String sheetTitle = prop.getProperty(entry.getKey());
			Sheet excelSheet = workbook.createSheet(sheetTitle);
			int rowCount = setSheetTitleAndColumnNames(tabData, workbook, sheetTitle, entry.getKey(), excelSheet);

			for (T entityVO : entityData) {
				int columnCount = 0;
				Row row = null;
				final Class<?> voClassz = entityData.get(0).getClass();
				Method method = null;
				Method childMethod = null;
				Object childValue = null;
				Object columnValue = null;
				Collection<ExportTreeModel> fieldData = null;
				try {
					method = voClassz
							.getMethod("get" + StringUtils.capitalize(prop.getProperty(entry.getKey() + "_METHOD")));

					columnValue = method.invoke(entityVO, (Object[]) null);
					if (columnValue instanceof Collection) {
						Collection<E> childEntity = (Collection<E>) columnValue;

						for (E childEntityRow : childEntity) {
							row = excelSheet.createRow(rowCount++);
							columnCount = 0;
							final Class<?> childClassz = childEntityRow.getClass();
							if (entry.getValue().size() <= 1) {
								fieldData = getAllFieldsinClass(childClassz);
							} else {
								fieldData = entry.getValue();
							}
							for (ExportTreeModel selectedChildField : fieldData) {
								Cell cel = row.createCell(columnCount);
								try {
									childMethod = childClassz
											.getMethod("get" + StringUtils.capitalize(selectedChildField.getValue()));
								} catch (NoSuchMethodException e) {
									try {
										childMethod = childClassz.getMethod(
												"is" + StringUtils.capitalize(selectedChildField.getValue()));
									} catch (NoSuchMethodException ex) {
										try {
											childMethod = voClassz.getMethod(
													"get" + StringUtils.capitalize(selectedChildField.getValue()));
										} catch (NoSuchMethodException iex) {
											try {
												childMethod = voClassz.getMethod(
														"is" + StringUtils.capitalize(selectedChildField.getValue()));
											} catch (NoSuchMethodException iexx) {
												columnCount++;
												continue;
											}
										}
									} catch (Exception ex) {
										columnCount++;
										continue;
									}
								}
								try {

									// Child first, then the parent entity on failure, as in the
									// .xls version.
									childValue = childMethod.invoke(childEntityRow, (Object[]) null);

								} catch (Exception ex) {
									childValue = childMethod.invoke(entityVO, (Object[]) null);
								}

								setValueOfCell(workbook, cel, childValue, false);
								columnCount++;

							}
						}
					} else {
						row = excelSheet.createRow(rowCount++);
						for (ExportTreeModel selectedField : entry.getValue()) {
							try {
								method = voClassz.getMethod("get" + StringUtils.capitalize(selectedField.getValue()));
							} catch (NoSuchMethodException e) {
								try {
									method = voClassz.getMethod("is" + StringUtils.capitalize(selectedField.getValue()));
								} catch (NoSuchMethodException ex) {
									columnCount++;
									continue;
								}
							}

							columnValue = method.invoke(entityVO, (Object[]) null);
							Cell cel = row.createCell(columnCount);
							setValueOfCell(workbook, cel, columnValue, false);
							excelSheet.setColumnWidth(columnCount, 5000);
							columnCount++;
						}
					}
				} catch (NoSuchMethodException ex) {

					row = excelSheet.createRow(rowCount++);
					for (ExportTreeModel selectedField : entry.getValue()) {
						try {
							method = voClassz.getMethod("get" + StringUtils.capitalize(selectedField.getValue()));
						} catch (NoSuchMethodException e) {
							try {
								method = voClassz.getMethod("is" + StringUtils.capitalize(selectedField.getValue()));
							} catch (NoSuchMethodException exx) {
								columnCount++;
								continue;
							}

						}
						columnValue = method.invoke(entityVO, (Object[]) null);
						Cell cel = row.createCell(columnCount);
						setValueOfCell(workbook, cel, columnValue, false);
						excelSheet.setColumnWidth(columnCount, 5000);
						columnCount++;
					}

				}

				catch (Exception nse) {

					log.error(" invalid column ", nse);

				}
			}

		}

		return workbook;
	}

	/**
	 * Workbook-typed twin of the .xls helper, with the same rows and return value 4, plus the
	 * title merge that the six-argument addSummary adds.
	 */
	private static int setSheetTitleAndColumnNames(final Map<String, Collection<ExportTreeModel>> tabData,
			final Workbook workbook, final String sheetTitle, final String sheet, final Sheet excelSheet)
			throws Exception {
		int rowCount = addSummary(workbook, excelSheet, null, sheetTitle, false, null);
		int columnCount = 0;

		Row row = excelSheet.createRow(rowCount++);
		CellStyle style = getHeaderCellStyle(workbook);
		short headercounter = 0;
		for (ExportTreeModel selectedField : tabData.get(sheet)) {
			Cell cel = row.createCell(columnCount++);
			cel.setCellValue(WordUtils.capitalizeFully(splitCamelCase(selectedField.getExportName()), new char[] { '.' }));
			cel.setCellStyle(style);
			excelSheet.setColumnWidth(headercounter, 5000);
			headercounter++;
		}
		return rowCount;

	}

	/**
	 * Title and summary writer for any workbook type; returns the first free row. The layout
	 * matches the .xls version: title in F1, then summary pairs of label, value and spacer from
	 * row 2, four per row, then a blank row and a gap row. A String summary is written whole and
	 * cleaned into A3 instead of being read through getters, which makes the return value 5.
	 */
	public static <E> int addSummary(final Workbook workbook, final Sheet sheet, final E summary,
			final String title, final boolean showTimeStamp, final List<Integer> poss) throws Exception {
		int rowCount = 0;
		Row row = sheet.createRow(rowCount++);
		CellStyle style = getHeaderCellStyle(workbook);
		CellStyle titleStyle = getTitleCellStyle(workbook);
		Cell cel = row.createCell(5);

		cel.setCellValue(WordUtils.capitalizeFully(title, new char[] { '.' }));
		cel.setCellStyle(titleStyle);

		row = sheet.createRow(rowCount++);
		int columnCount = 0;
		if (summary != null) {
			List<String> fieldNames = setupFieldsForClass(summary.getClass());
			@SuppressWarnings("rawtypes")
			Class classz = summary.getClass();

			row = sheet.createRow(rowCount++);
			// String's declared fields were collected above; clearing the list means none of them
			// is read through getters.
			if (summary instanceof String) {
				row.createCell(0).setCellValue(cleanInvalidXmlChars((String) summary));
				fieldNames.clear();
			}
			for (String fieldName : fieldNames) {

				if (columnCount == 12) {
					row = sheet.createRow(rowCount++);
					columnCount = 0;

				}
				try {
					Method method = null;
					try {
						method = classz.getMethod("get" + StringUtils.capitalize(fieldName));
					} catch (NoSuchMethodException nse) {
						method = classz.getMethod("is" + StringUtils.capitalize(fieldName));
					}
					Object value = method.invoke(summary, (Object[]) null);
					Cell cell = row.createCell(columnCount++);
					cell.setCellValue(WordUtils.capitalizeFully(splitCamelCase(fieldName), new char[] { '.' }));
					cell.setCellStyle(style);
					cell = row.createCell(columnCount++);
					setValueOfCell(workbook, cell, value, showTimeStamp);
					sheet.setColumnWidth(columnCount, 5000);
					columnCount++;
				} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
					log.error(" invalid column", e);
				}
			}

			row = sheet.createRow(rowCount++);
		}
		// gap between summary and data table
		row = sheet.createRow(rowCount++);
		// A non-empty poss must hold at least four entries: first row, last row, first column and
		// last column of the merged region. Otherwise the title cell is merged across row 0 from
		// column F through AE.
		if (null == poss || poss.size() == 0) {
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 5, 30));
		} else {
			sheet.addMergedRegion(
					new CellRangeAddress(poss.get(0), poss.get(1), poss.get(2), poss.get(3)));
		}
		return rowCount;

	}

	/**
	 * Like the .xls header style but top-aligned; each call adds a new style and font.
	 */
	private static CellStyle getHeaderCellStyle(final Workbook workbook) {
		CellStyle style = workbook.createCellStyle();
		style.setFillBackgroundColor(GREY_25_PERCENT_INDEX);
		style.setVerticalAlignment(CellStyle.VERTICAL_TOP);
		Font font = workbook.createFont();
		font.setFontName(FONT_ARIAL);
		font.setFontHeightInPoints((short) 10);
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		style.setFont(font);
		return style;
	}

	private static CellStyle getTitleCellStyle(final Workbook workbook) {
		CellStyle style = workbook.createCellStyle();
		style.setFillBackgroundColor(GREY_25_PERCENT_INDEX);
		style.setVerticalAlignment(CellStyle.VERTICAL_TOP);
		Font font = workbook.createFont();
		font.setFontName(FONT_ARIAL);
		font.setFontHeightInPoints((short) 14);
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		style.setFont(font);
		return style;
	}

	/**
	 * Writes value into a cell of any workbook type. Numbers are stored as doubles, Booleans as
	 * YES or NO, unlisted types as an empty string and null as two spaces. Non-null values first
	 * set right alignment on the style object the cell currently has, and strings and characters
	 * switch it to left. Each Date or Calendar value gets its own newly created left-aligned style
	 * carrying the date format.
	 */
	private static void setValueOfCell(final Workbook workbook, final Cell cel, final Object value,
			final boolean showTimeStamp) {
		if (value != null) {

			cel.getCellStyle().setAlignment(CellStyle.ALIGN_RIGHT);
			if (value instanceof String) {

				cel.setCellValue((String) value);
				cel.getCellStyle().setAlignment(CellStyle.ALIGN_LEFT);
			} else if (value instanceof Long) {
				cel.setCellValue((Long) value);
			} else if (value instanceof Integer) {
				cel.setCellValue((Integer) value);
			} else if (value instanceof Double) {
				cel.setCellValue(((Double) value).doubleValue());
			} else if (value instanceof Float) {
				cel.setCellValue((Float) value);
			} else if (value instanceof BigDecimal) {
				cel.setCellValue(((BigDecimal) value).doubleValue());
			} else if (value instanceof Character) {
				cel.setCellValue(((Character) value).charValue());
				cel.getCellStyle().setAlignment(CellStyle.ALIGN_LEFT);
			} else if (value instanceof Date) {

				DataFormat format = workbook.createDataFormat();
				CellStyle dateStyle = workbook.createCellStyle();
				dateStyle.setAlignment(CellStyle.ALIGN_LEFT);
				if (showTimeStamp) {
					// In these patterns, Excel reads mm after dd as the month and mm after hh as
					// minutes.
					dateStyle.setDataFormat(format.getFormat("dd-mm-yyyy hh:mm"));
				} else {
					dateStyle.setDataFormat(format.getFormat("dd-mm-yyyy"));
				}
				cel.setCellStyle(dateStyle);
				cel.setCellValue((Date) value);

			} else if (value instanceof Boolean) {
				cel.setCellValue((Boolean) value ? "YES" : "NO");
			} else if (value instanceof Calendar) {

				DataFormat format = workbook.createDataFormat();
				CellStyle dateStyle = workbook.createCellStyle();
				dateStyle.setAlignment(CellStyle.ALIGN_LEFT);
				dateStyle.setDataFormat(format.getFormat("dd-mm-yyyy"));
				cel.setCellStyle(dateStyle);
				cel.setCellValue(((Calendar) value).getTime());

			} else {
				cel.setCellValue("");
			}
		} else {
			cel.setCellValue("  ");
		}
	}

	/**
	 * Splits str at any character of separator, which StringUtils.split treats as a set and whose
	 * adjacent occurrences it collapses. Each piece is trimmed and blank ones are dropped. Never
	 * returns null: " a, b ,,c " gives [a, b, c], and a null or blank str gives an empty list.
	 */
	public static List<String> getAsList(final String str, final String separator) {

		List<String> lst = null;

		if (StringUtils.isNotBlank(str)) {

			String[] arr = StringUtils.split(StringUtils.trim(str), separator);

			lst = new ArrayList<String>();

			for (String val : arr) {

				String valTrimmed = val.trim();

				if (StringUtils.isNotBlank(valTrimmed)) {

					lst.add(valTrimmed);

				}

			}

		}

		return (lst == null) ? new ArrayList<String>() : lst;

	}

	/**
	 * Comma form, used for the _EXTRA_METHODS property lists.
	 */
	public static List<String> getAsList(final String str) {

		return getAsList(str, ",");

	}

	/**
	 * Grid export into an in-memory .xlsx workbook; writeGrid does the layout.
	 */
	public static Workbook writeGridToExcelXlsx(final List<ExcelColumnGroup> groups,
			final List<List<Object>> rows, final String sheetName, final String title,
			final int frozenColumns) {
		return writeGrid(new XSSFWorkbook(), groups, rows, sheetName, title, frozenColumns);
	}

	/**
	 * Grid export into a streaming workbook that keeps 100 rows in memory and compresses its
	 * temporary files. writeGrid creates rows only in ascending order, as streaming requires.
	 */
	public static SXSSFWorkbook writeGridToExcelSxssf(final List<ExcelColumnGroup> groups,
			final List<List<Object>> rows, final String sheetName, final String title,
			final int frozenColumns) {
		SXSSFWorkbook workbook = new SXSSFWorkbook(GRID_ROW_WINDOW);
		workbook.setCompressTempFiles(true);
		writeGrid(workbook, groups, rows, sheetName, title, frozenColumns);
		return workbook;
	}

	/**
	 * Lays out a grid sheet: an optional merged title row and an empty row, a group header row, a
	 * column header row, then one row per entry of rows. Header styles are made once per tone and
	 * number styles once per distinct format, so the style count does not grow with the row count.
	 * Example: with a title and groups of 2 and 3 columns, the title spans A1:E1, group headers
	 * sit in row index 2, column headers in 3 and data starts at 4.
	 */
	private static Workbook writeGrid(final Workbook workbook, final List<ExcelColumnGroup> groups,
			final List<List<Object>> rows, final String sheetName, final String title,
			final int frozenColumns) {
		Sheet sheet = workbook.createSheet(sheetName);
		Map<String, CellStyle> numberStyles = new HashMap<>();
		Map<ExcelHeaderTone, CellStyle> headerStyles = new HashMap<>();
		for (ExcelHeaderTone tone : ExcelHeaderTone.values()) {
			headerStyles.put(tone, gridHeaderStyle(workbook, tone));
		}
		int totalColumns = 0;
		for (ExcelColumnGroup group : groups) {
			totalColumns += group.getColumns().size();
		}
		int rowCount = 0;
		if (StringUtils.isNotBlank(title)) {
			Row titleRow = sheet.createRow(rowCount);
			// Each title cell gets a newly created title style. A title needs at least one column,
			// because its text goes into cell 0 of this row.
			for (int i = 0; i < totalColumns; i++) {
				titleRow.createCell(i).setCellStyle(gridTitleStyle(workbook));
			}
			titleRow.getCell(0).setCellValue(title);
			if (totalColumns > 1) {
				sheet.addMergedRegion(new CellRangeAddress(rowCount, rowCount, 0, totalColumns - 1));
			}
			// Leaves one empty row between the title and the headers.
			rowCount += 2;
		}
		int groupRow = rowCount++;
		int columnRow = rowCount++;
		Row groupHeader = sheet.createRow(groupRow);
		Row columnHeader = sheet.createRow(columnRow);
		int column = 0;
		for (ExcelColumnGroup group : groups) {
			int firstColumn = column;
			CellStyle headerStyle = headerStyles.get(group.getTone());
			for (ExcelColumn definition : group.getColumns()) {
				Cell cell = columnHeader.createCell(column);
				// A group spanning both header rows leaves its column headers blank; its title is
				// merged down over the two header rows, but only in the group's first column.
				cell.setCellValue(group.isSpanningBothHeaderRows() ? "" : definition.getHeader());
				cell.setCellStyle(headerStyle);
				groupHeader.createCell(column).setCellStyle(headerStyle);
				sheet.setColumnWidth(column, GRID_COLUMN_WIDTH);
				column++;
			}
			// Each group needs at least one column, since its title goes into the header cell
			// created at firstColumn.
			groupHeader.getCell(firstColumn).setCellValue(group.getTitle());
			if (group.isSpanningBothHeaderRows()) {
				sheet.addMergedRegion(new CellRangeAddress(groupRow, columnRow, firstColumn, firstColumn));
			} else if (column - firstColumn > 1) {
				sheet.addMergedRegion(new CellRangeAddress(groupRow, groupRow, firstColumn, column - 1));
			}
		}
		for (List<Object> values : rows) {
			Row row = sheet.createRow(rowCount++);
			int index = 0;
			for (ExcelColumnGroup group : groups) {
				for (ExcelColumn definition : group.getColumns()) {
					// Values are positional across all groups' columns: a short list leaves the
					// remaining cells empty, and extra values are ignored. With five columns and
					// four values, the fifth cell stays blank.
					Object value = index < values.size() ? values.get(index) : null;
					setGridCell(row.createCell(index), value, definition, workbook, numberStyles);
					index++;
				}
			}
		}
		// Freezes the first frozenColumns columns and every row through the column header row;
		// with a title, that is rows 0 to 3.
		sheet.createFreezePane(frozenColumns, columnRow + 1);
		return workbook;
	}

	/**
	 * Null leaves the created cell blank and unstyled. Any Number is written as a double and gets
	 * the cached style for the column's number format when one is defined. Other values are
	 * written as cleaned toString text.
	 */
	private static void setGridCell(final Cell cell, final Object value, final ExcelColumn definition,
			final Workbook workbook, final Map<String, CellStyle> numberStyles) {
		if (null == value) {
			return;
		}
		if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
			if (null != definition.getNumberFormat()) {
				cell.setCellStyle(numberStyle(workbook, numberStyles, definition.getNumberFormat()));
			}
		} else {
			cell.setCellValue(cleanInvalidXmlChars(value.toString()));
		}
	}

	/**
	 * Returns the style for format from cache, creating it on first request; the cache lives for
	 * one writeGrid call, so each workbook holds one style per distinct format.
	 */
	private static CellStyle numberStyle(final Workbook workbook,
			final Map<String, CellStyle> cache, final String format) {
		CellStyle style = cache.get(format);
		if (null == style) {
			style = workbook.createCellStyle();
			style.setDataFormat(workbook.createDataFormat().getFormat(format));
			cache.put(format, style);
		}
		return style;
	}

	/**
	 * Bold 10-point Arial, centred both ways, with a thin bottom border and a solid fill in the
	 * colour headerColour gives for the tone.
	 */
	private static CellStyle gridHeaderStyle(final Workbook workbook, final ExcelHeaderTone tone) {
		Font font = workbook.createFont();
		font.setFontName(FONT_ARIAL);
		font.setFontHeightInPoints((short) 10);
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		CellStyle style = workbook.createCellStyle();
		style.setFont(font);
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		style.setBorderBottom(CellStyle.BORDER_THIN);
		style.setFillForegroundColor(headerColour(tone));
		style.setFillPattern(CellStyle.SOLID_FOREGROUND);
		return style;
	}

	/**
	 * Maps each tone to an indexed palette colour; any other tone falls back to GREY_25_PERCENT.
	 */
	private static short headerColour(final ExcelHeaderTone tone) {
		switch (tone) {
			case MEASURE:
				return IndexedColors.PALE_BLUE.getIndex();
			case TOTAL:
				return IndexedColors.LIGHT_GREEN.getIndex();
			case REFERENCE:
				return IndexedColors.TAN.getIndex();
			default:
				return IndexedColors.GREY_25_PERCENT.getIndex();
		}
	}

	/**
	 * Bold 14-point Arial, left-aligned and vertically centred, with a solid grey fill.
	 */
	private static CellStyle gridTitleStyle(final Workbook workbook) {
		Font font = workbook.createFont();
		font.setFontName(FONT_ARIAL);
		font.setFontHeightInPoints((short) 14);
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		CellStyle style = workbook.createCellStyle();
		style.setFont(font);
		style.setAlignment(CellStyle.ALIGN_LEFT);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		style.setFillPattern(CellStyle.SOLID_FOREGROUND);
		return style;
	}

}
