/*
 * Builds a prescription PDF with iText and writes it to a stream the caller supplies.
 * printPrescription sets page margins from the doctor's prescription config, opens the document on
 * that stream, then adds metadata, the patient header table and the clinical body, in that order,
 * before closing. addContent lays out sections switched on by config flags, a numbered medicine
 * table whose dosage, preference and frequency codes are turned into names through the onetime
 * lookup, and an optional signature image found through file storage. The static cell factories
 * fix padding, alignment and borders for every cell the layout adds.
 */
package com.cyralor.onerx.service.component.prescription;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.GrayColor;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.doctor.DoctorPrescriptionConfigDetails;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.patient.vital.PatientVitalDetails;
import com.cyralor.onerx.model.prescription.PrescriptionAdviseDetails;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionDiagnosisDetails;
import com.cyralor.onerx.model.prescription.PrescriptionInvestigationDetails;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.model.prescription.PrescriptionProcedureDetails;
import com.cyralor.onerx.model.prescription.PrescriptionSymptomsDetails;
import com.cyralor.onerx.service.component.FileStorageComponent;
import com.cyralor.onerx.service.component.OnetimeComponent;
import com.cyralor.onerx.service.constant.OnetimeEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component("prescriptionPrintComponent")
@Configuration
public class PrescriptionPrintComponent {
    private static final Logger log = LogManager.getLogger(PrescriptionPrintComponent.class);

    public static final String BEAN_NAME = "prescriptionPrintComponent";
    private static final String DOTSPACE = ". ";
    private static final String SPACE = " ";
    /**
     * These fonts are static, so every call shares them. subFont and smallBold have the same
     * family, size and style, so they render alike.
     */
    private static Font catFont = new Font(Font.FontFamily.HELVETICA, 17,
            Font.BOLD);
    private static Font redFont = new Font(Font.FontFamily.HELVETICA, 11,
            Font.NORMAL, BaseColor.RED);
    private static Font subFont = new Font(Font.FontFamily.HELVETICA, 10,
            Font.BOLD);
    private static Font smallBold = new Font(Font.FontFamily.HELVETICA, 10,
            Font.BOLD);
    private static Font normal = new Font(Font.FontFamily.HELVETICA, 9,
            Font.NORMAL);
    private static Font normalBold = new Font(Font.FontFamily.HELVETICA, 9,
            Font.BOLD);
    /**
     * Default page margins, in points. They are used only when the matching value in the doctor's
     * config is zero or negative.
     */
    private static int MARGIN_TOP = 120;
    private static int MARGIN_BOTTOM = 60;
    private static int MARGIN_LEFT = 30;
    private static int MARGIN_RIGHT = 30;
    /**
     * One SecureRandom is shared by all token requests from getShortUrlForPrescription.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Injected collaborators. fileStorageComponent turns the stored signature name into a loadable
     * path. onetimeComponent supplies the code-to-name lists for the medicine columns.
     */
    @Resource(name = "fileStorageComponent")
    private FileStorageComponent fileStorageComponent;
    @Resource(name = "onetimeComponent")
    private OnetimeComponent onetimeComponent;

    /**
     * Caller must pass a doctor whose prescription config is non-null. The config is read before
     * the try block, so a null there throws to the caller instead of being logged. Any failure
     * inside the try is logged and yields null, so callers must check for null. By then, bytes may
     * already have been written to outputStream.
     */
    public ByteArrayOutputStream printPrescription(final PrescriptionDetails prescription, final PatientDetails patient, final DoctorDetails doctor, final OutputStream outputStream) {
    	
        DoctorPrescriptionConfigDetails doctorConfig = doctor.getPrescriptionConfig();
        try {
        	
            Document document = new Document();
            // Each margin falls back separately, and iText takes the order left, right, top,
            // bottom. Example: a config with marginLeft 0 and marginTop 80 gives left 30 and top
            // 80. Right and bottom become 30 and 60 if those values are also unset.
            document.setMargins((doctorConfig.getMarginLeft() > 0) ? (float) doctorConfig.getMarginLeft() : MARGIN_LEFT, 
                    (doctorConfig.getMarginRight() > 0) ? (float) doctorConfig.getMarginRight() : MARGIN_RIGHT, 
                    (doctorConfig.getMarginTop() > 0) ? (float) doctorConfig.getMarginTop() : MARGIN_TOP, 
                    (doctorConfig.getMarginBottom() > 0) ? (float) doctorConfig.getMarginBottom() : MARGIN_BOTTOM);
            // The PDF is written to outputStream; the returned stream stays empty
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The writer must be bound to the document before open(). Otherwise content added
            // later has no output target.
            PdfWriter writer = PdfWriter.getInstance(document, outputStream);
            log.debug("writer instance created {}", writer.getCurrentPageNumber());
            
            document.open();
            
            addMetaData(document);
            // Order matters: iText lays elements out in the order they are added. The patient
            // header therefore always appears above the clinical content.
            addPatientdetails(document, patient, prescription);

            addContent(document, patient, doctor, prescription);
            document.close();
            return byteArrayOutputStream;
        } catch (Exception e) {
        	log.error("Exception while print prescription", e);
            return null;
        }
    }

    protected static void addMetaData(final Document document) {
        document.addTitle("Prescription");
        document.addSubject("Using iText");
        document.addKeywords("ClinicPrint, PDF, Prescription");
        document.addAuthor("ClinicPrint");
        document.addCreator("ClinicPrint");
    }

    /**
     * Adds one borderless row of three cells with width ratio 3:1:2. At full width that is 50%,
     * about 16.7% and about 33.3%. The left cell holds patient identity, the middle is an empty
     * spacer, and the right holds date, prescription number, patient ID and next visit.
     */
    private static void addPatientdetails(final Document document, final PatientDetails patient, final PrescriptionDetails prx) throws DocumentException {
        float[] columnWidths = {3f, 1f, 2f};
        PdfPTable table = new PdfPTable(columnWidths);
        table.setWidthPercentage(100f);
        // A null last name leaves a trailing space after the first name. The first name is used as
        // it is.
        String patientName = patient.getFirstName() + " " + (patient.getLastName() == null ? "" : patient.getLastName());
        Phrase textr = new Phrase("", normal);
        textr.add(new Chunk(patientName, normal));
        textr.add(new Chunk(" (Age: ", normal));
        // Year and month parts are shown only when non-null and non-zero. Example: ageYear 34 with
        // ageMonth 0 gives "(Age: 34 Y )". Both missing gives "(Age: )".
        textr.add(new Chunk(((patient.getAgeYear() != null && patient.getAgeYear() != 0) ? patient.getAgeYear().toString() + " Y " : "") + ((patient.getAgeMonth() != null && patient.getAgeMonth() != 0) ? patient.getAgeMonth().toString() + " M" : ""), normal));
        textr.add(new Chunk(") (Gender: ", normal));
        // Blank gender, phone and email print as a single space, so their labels still appear.
        textr.add(new Chunk((StringUtils.isNotBlank(patient.getGender())) ? patient.getGender() : " ", normal));
        textr.add(new Chunk(")\n", normal));
        textr.add(new Chunk("Phone: ", normal));
        textr.add(new Chunk((StringUtils.isNotBlank(patient.getPhone())) ? patient.getPhone() : " ", normal));
        textr.add(new Chunk("\n", normal));
        textr.add(new Chunk("Email Id: ", normal));
        textr.add(new Chunk((StringUtils.isNotBlank(patient.getEmail())) ? patient.getEmail() : " ", normal));
        // Alignment 0 is Element.ALIGN_LEFT. This overload uses zero padding, so the text sits
        // flush in the cell.
        table.addCell(getCell(textr, 0, false));
        table.addCell(getCell("", Element.ALIGN_LEFT, normal, false));
        // The printed date comes from the prescription's last-update time, not from when the PDF
        // is generated.
        String date = DateTimeUtility.milliSecsToDateString(prx.getUpdatedTimeMillis());
        textr = new Phrase("Date: ", normal);
        textr.add(new Chunk(date, normal));
        textr.add(new Chunk("\n", normal));
        textr.add(new Chunk("Prescription No: ", normal));
        textr.add(new Chunk(prx.getId(), normal));
        textr.add(new Chunk("\n", normal));
        textr.add(new Chunk("Patient ID: ", normal));
        textr.add(new Chunk(patient.getId(), normal));
        textr.add(new Chunk("\n", normal));
        // The next-visit line is added only when the value is non-blank. Otherwise the cell ends
        // with the newline after the patient ID.
        if (StringUtils.isNotBlank(prx.getNextVisitDate())) {
            textr.add(new Chunk("Next Visit Date: ", normal));
            textr.add(new Chunk(prx.getNextVisitDate(), normal));
        }
        table.addCell(getCell(textr, Element.ALIGN_JUSTIFIED, false));

        document.add(table);
    }

    /**
     * Text cell with padding 5. When border is true only the top edge is drawn, which works as a
     * separator line above the text.
     */
    public static PdfPCell getCell(String text, int alignment, Font font, boolean border) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setPadding(5f);
        cell.setHorizontalAlignment(alignment);
        if (border) {
            cell.setBorder(Rectangle.TOP);
        } else {
            cell.setBorder(Rectangle.NO_BORDER);
        }
        return cell;
    }
    
    /**
     * Image cell whose fixed height is applied whatever the value. Only a top border is used when
     * border is true.
     */
    public static PdfPCell getCellImage(Image image, int alignment, boolean border, float fixedHeight) {
        PdfPCell cell = new PdfPCell();
        cell.setPadding(5f);
        cell.setFixedHeight(fixedHeight);
        cell.setHorizontalAlignment(alignment);
        if (border) {
            cell.setBorder(Rectangle.TOP);
        } else {
            cell.setBorder(Rectangle.NO_BORDER);
        }
        cell.addElement(image);
        return cell;
    }
    
    /**
     * Unlike the other image overload, the height is fixed only when positive, otherwise the cell
     * grows to fit. border=true draws all four edges.
     */
    public static PdfPCell getCellImage(Image image, int hAlignment, int vAlignment, boolean border, float fixedHeight) {
        PdfPCell cell = new PdfPCell();
        cell.setPadding(5f);
        cell.setHorizontalAlignment(hAlignment);
        cell.setVerticalAlignment(vAlignment);
        if (fixedHeight > 0f) {
            cell.setFixedHeight(fixedHeight);
        }
        if (border) {
            cell.setBorder(Rectangle.LEFT + Rectangle.RIGHT + Rectangle.TOP + Rectangle.BOTTOM);
        } else {
            cell.setBorder(Rectangle.NO_BORDER);
        }
        cell.addElement(image);
        return cell;
    }

    /**
     * Despite the name, only the bottom edge is drawn. In the medicine table this gives each row a
     * single rule underneath.
     */
    public static PdfPCell getCellWithSideBorder(String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setPadding(5f);
        cell.setBorder(Rectangle.BOTTOM);
        return cell;
    }
    
    public static PdfPCell getCellWithNoBorder(String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setPadding(5f);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * No padding is set, so iText's default cell padding applies.
     */
    public static PdfPCell getBlankCellWithNoBorder() {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }
    
    /**
     * This Phrase overload uses zero padding. Section cells in addContent raise it to 10 after
     * creation.
     */
    public static PdfPCell getCell(Phrase text, int alignment, boolean border) {
        PdfPCell cell = new PdfPCell(text);
        cell.setPadding(0f);
        cell.setHorizontalAlignment(alignment);
        if (border) {
            cell.setBorder(Rectangle.TOP);
        } else {
            cell.setBorder(Rectangle.NO_BORDER);
        }
        return cell;
    }

    /**
     * border is an iText Rectangle bitmask taken as is. For example, Rectangle.BOTTOM draws only
     * the lower edge.
     */
    public static PdfPCell getCellWithBorder(Phrase text, int alignment, int border) {
        PdfPCell cell = new PdfPCell(text);
        cell.setPadding(5f);
        cell.setHorizontalAlignment(alignment);
        cell.setBorder(border);
        return cell;
    }

    /**
     * Builds the body in a fixed sequence: two spacer tables, then a one-column table of vitals,
     * histories, symptoms and diagnosis. After that come the medicine table, a one-column table of
     * advise, investigations and procedures, and finally the signature. Exceptions from layout,
     * lookups or image loading propagate to printPrescription.
     */
    private void addContent(final Document document, final PatientDetails patient, final DoctorDetails doctor, final PrescriptionDetails prx) throws DocumentException, IOException, ResourceNotFoundException {
    	DoctorPrescriptionConfigDetails doctorConfig = doctor.getPrescriptionConfig();
        // Blank header rows
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100f);
        PdfPCell c3 = getCell("", Element.ALIGN_LEFT, subFont, false);
        table.addCell(c3);
        c3 = getCell("", Element.ALIGN_MIDDLE, catFont, false);
        table.addCell(c3);
        document.add(table);
    
        table = new PdfPTable(3);
        table.setWidthPercentage(100f);
        // Gray level for the medicine header background. GrayColor runs from 0 (black) to 1
        // (white), so 0.75 is a light gray.
        float grayBG = .75f;
        PdfPCell c1 = getCell("", Element.ALIGN_MIDDLE, catFont, false);
        table.addCell(c1);
        c1 = getCell("", Element.ALIGN_MIDDLE, catFont, false);
        table.addCell(c1);
        document.add(table);

        Paragraph medication = null;
        // Each section below becomes its own row in this single-column table. Sections whose
        // condition fails simply add no row.
        table = new PdfPTable(1);
        table.setWidthPercentage(100f);

        // BooleanUtils.isTrue treats a null flag as false, so vitals print only when explicitly
        // enabled and present.
        if (BooleanUtils.isTrue(doctorConfig.getPrintVital()) && null != prx.getVitals()) {
            PatientVitalDetails vitals = prx.getVitals();
            Phrase texts1 = new Phrase("", normal);
            texts1.add(new Chunk("Vitals:\n", subFont));
            // Each reading is appended only when non-null and ends in a comma. Example: weight 70,
            // no height, BMI 24.2 gives "Weight: 70 Kg, BMI: 24.2,". Blood pressure needs both
            // systolic and diastolic.
            if (null != vitals.getWeight()) {
                texts1.add(new Chunk("Weight: ", normalBold));
                texts1.add(new Chunk(vitals.getWeight().toString() + " Kg,", normal));
            }
            if (null != vitals.getHeight()) {
                texts1.add(new Chunk(" Height: ", normalBold));
                texts1.add(new Chunk(vitals.getHeight().toString() + "  cm,", normal));
            }
            if (null != vitals.getBmi()) {
                texts1.add(new Chunk(" BMI: ", normalBold));
                texts1.add(new Chunk(vitals.getBmi().toString() + ",", normal));
            }
            if (null != vitals.getSystolic() && null != vitals.getDiastolic()) {
                texts1.add(new Chunk(" Blood Pressure: ", normalBold));
                texts1.add(new Chunk(vitals.getSystolic().toString() + "/" + vitals.getDiastolic().toString() + ",", normal));
            }
            if (null != vitals.getVitTemp()) {
                texts1.add(new Chunk(" Temperature: ", normalBold));
                texts1.add(new Chunk(vitals.getVitTemp().toString() + " \u00b0F,", normal));
            }
            if (null != vitals.getPulse()) {
                texts1.add(new Chunk(" Pulse: ", normalBold));
                texts1.add(new Chunk(vitals.getPulse().toString() + ",", normal));
            }
            if (null != vitals.getRespRate()) {
                texts1.add(new Chunk(" Respiratory rate: ", normalBold));
                texts1.add(new Chunk(vitals.getRespRate().toString() + ",", normal));
            }
            if (null != vitals.getSpo2()) {
                texts1.add(new Chunk(" SpO2: ", normalBold));
                texts1.add(new Chunk(vitals.getSpo2().toString() + " %,", normal));
            }
            if (null != vitals.getPain()) {
                texts1.add(new Chunk(" Pain: ", normalBold));
                texts1.add(new Chunk(vitals.getPain().toString() + ",", normal));
            }
            if (null != vitals.getLevelOfUnconsciousness()) {
                texts1.add(new Chunk(" Level of Consciousness: ", normalBold));
                texts1.add(new Chunk(vitals.getLevelOfUnconsciousness().toString() + ",", normal));
            }
            if (null != vitals.getUrineOutput()) {
                texts1.add(new Chunk(" Urine output: ", normalBold));
                texts1.add(new Chunk(vitals.getUrineOutput().toString() + ",", normal));
            }
            // Remarks come last and carry no trailing comma.
            if (StringUtils.isNotBlank(vitals.getDescription())) {
                texts1.add(new Chunk(" Remarks: ", normalBold));
                texts1.add(new Chunk(vitals.getDescription(), normal));
            }
            PdfPCell cell3 = getCell(texts1, Element.ALIGN_JUSTIFIED, false);
            cell3.setPadding(10f);
            table.addCell(cell3);
        }
        // isNotEmpty is used here rather than isNotBlank, so a whitespace-only history still
        // prints its heading.
        if (StringUtils.isNotEmpty(prx.getPastMedicalHistory())) {
            Phrase texts1 = new Phrase("", normal);
            texts1.add(new Chunk("Past Medical History\n", subFont));
            texts1.add(new Chunk(prx.getPastMedicalHistory(), normal));
            PdfPCell cell3 = getCell(texts1, Element.ALIGN_JUSTIFIED, false);
            cell3.setPadding(10f);
            table.addCell(cell3);
        }
        if (StringUtils.isNotEmpty(prx.getFamilyMedicalHistory())) {
            Phrase texts1 = new Phrase("", normal);
            texts1.add(new Chunk("Family Medical History\n", subFont));
            texts1.add(new Chunk(prx.getFamilyMedicalHistory(), normal));
            PdfPCell cell3 = getCell(texts1, Element.ALIGN_JUSTIFIED, false);
            cell3.setPadding(10f);
            table.addCell(cell3);
        }

        // When the flag is set the symptom list is iterated directly, so it must be non-null. Each
        // entry prints as its name, then " - note " and "(Since: duration) " when present, then a
        // line break. Example: "Fever - high (Since: 3 days) ".
        if (BooleanUtils.isTrue(doctorConfig.getPrintSymptoms())) {
            Phrase texts1 = new Phrase("", normal);
            texts1.add(new Chunk("Symptoms\n", subFont));
            for (PrescriptionSymptomsDetails symptom : prx.getSymptoms()) {
                texts1.add(new Chunk(symptom.getSymptomName(), normalBold));
                if(StringUtils.isNotBlank(symptom.getNote()))texts1.add(new Chunk(" - "+symptom.getNote()+" ", normal));
                if(StringUtils.isNotBlank(symptom.getSymptomDuration()))texts1.add(new Chunk("(Since: "+symptom.getSymptomDuration()+") ", normal));
                texts1.add(new Chunk("\n", normalBold));
            }
            PdfPCell cell11 = getCell(texts1, Element.ALIGN_JUSTIFIED, false);
            cell11.setPadding(10f);
            table.addCell(cell11);
        }
        
        // Same layout as symptoms, without a duration part. The diagnosis list must be non-null
        // when the flag is set.
        if (BooleanUtils.isTrue(doctorConfig.getPrintDiagnosis())) {
            Phrase texts1 = new Phrase("", normal);
            texts1.add(new Chunk("Diagnosis\n", subFont));
            for (PrescriptionDiagnosisDetails diagnosisDet : prx.getDiagnosis()) {
                texts1.add(new Chunk(diagnosisDet.getDiagnosisName(), normalBold));
                if(StringUtils.isNotBlank(diagnosisDet.getNote()))texts1.add(new Chunk(" - "+diagnosisDet.getNote()+" ", normal));
                texts1.add(new Chunk("\n", normalBold));
            }
            PdfPCell cell11 = getCell(texts1, Element.ALIGN_JUSTIFIED, false);
            cell11.setPadding(10f);
            table.addCell(cell11);
        }
        // The first section table is added even when no section produced a row.
        document.add(table);

        // The medicine list must be non-null. An empty list skips the heading, spacer line and
        // table entirely.
        if(!prx.getMedicines().isEmpty()){
       
       medication = new Paragraph("Medication", subFont);
       document.add(medication);
       addEmptyLine(document, 1);
       // Five columns with relative widths summing to 15.6. The serial column gets about 4.5% and
       // the intake/frequency/remark column about 43%.
       float[] columnWidths = {.7f, 4.5f, 1.5f, 2.2f, 6.7f};
       table = new PdfPTable(columnWidths);
       table.setWidthPercentage(100f);
       // The header for the serial-number column is an empty gray cell with tighter padding (2).
       c1 = new PdfPCell(new Phrase("", smallBold));
       c1.setHorizontalAlignment(Element.ALIGN_LEFT);
       c1.setPadding(2f);
       c1.setBackgroundColor(new GrayColor(grayBG));
       table.addCell(c1);
       c1 = new PdfPCell(new Phrase("Medicine Name", smallBold));
       c1.setHorizontalAlignment(Element.ALIGN_LEFT);
       c1.setPadding(5f);
       c1.setBackgroundColor(new GrayColor(grayBG));
       table.addCell(c1);
       c1 = new PdfPCell(new Phrase("No of Days", smallBold));
       c1.setHorizontalAlignment(Element.ALIGN_MIDDLE);
       c1.setPadding(5f);
       c1.setBackgroundColor(new GrayColor(grayBG));
       table.addCell(c1);
       c1 = new PdfPCell(new Phrase("Dose", smallBold));
       c1.setHorizontalAlignment(Element.ALIGN_LEFT);
       c1.setPadding(5f);
       c1.setBackgroundColor(new GrayColor(grayBG));
       table.addCell(c1);
       c1 = new PdfPCell(new Phrase("Intake - Frequency - Remark", smallBold));
       c1.setHorizontalAlignment(Element.ALIGN_LEFT);
       c1.setPadding(5f);
       c1.setBackgroundColor(new GrayColor(grayBG));
       table.addCell(c1);
       // Rows are numbered from 1 in list order, independent of any medicine identifier.
       int medicineId = 1;
       for (PrescriptionMedicineDetails vo : prx.getMedicines()) {
           table.addCell(getCellWithSideBorder(String.valueOf(medicineId++), smallBold));
           Phrase medicineText = new Phrase(vo.getMedicineName(), smallBold);
           if (StringUtils.isNotBlank(vo.getComposition())) {
               medicineText.add(new Chunk("\n("+vo.getComposition()+")", normal ));
           }
           table.addCell(getCellWithBorder(medicineText, Element.ALIGN_LEFT, Rectangle.BOTTOM));
           // Days appear only when present and positive. Otherwise an empty bordered cell keeps
           // the column aligned.
           if (vo.getDays() != null && vo.getDays() > 0) {
               table.addCell(getCellWithSideBorder(vo.getDays().toString(), normal));
           } else {
               table.addCell(getCellWithSideBorder("", normal));
           }
           // The three lookup lists are fetched again for every medicine row. With four medicines
           // that is twelve lookups.
           List<OneTime> dosages = onetimeComponent.getOnetimes(OnetimeEnum.DOSAGES.getName());
           List<OneTime> preferences = onetimeComponent.getOnetimes(OnetimeEnum.PREFERENCES.getName());
           List<OneTime> frequencies = onetimeComponent.getOnetimes(OnetimeEnum.FREQUENCIES.getName());
           // The dosage code is matched against each OneTime's value, and the first match's name
           // is printed. With no match, a OneTime built from the code for both fields is used, so
           // the raw code prints. A blank code prints an empty cell. isNoneBlank with one argument
           // behaves like isNotBlank.
           table.addCell(getCellWithSideBorder((StringUtils.isNoneBlank(vo.getDosage()) ? dosages.stream().filter(v -> vo.getDosage().equals(v.getValue())).findFirst().orElse(new OneTime(vo.getDosage(), vo.getDosage())).getName() : ""), smallBold));
           StringBuilder prefFreRemark = new StringBuilder();
           // Preference, frequency and comments are joined with " - " separators that are always
           // appended. All three missing therefore prints " -  - ". Preference and frequency use
           // the same code-to-name fallback as dosage.
           prefFreRemark.append(StringUtils.isNoneBlank(vo.getPreference()) ? preferences.stream().filter(v -> vo.getPreference().equals(v.getValue())).findFirst().orElse(new OneTime(vo.getPreference(), vo.getPreference())).getName() : "");
           prefFreRemark.append(" - ");
           prefFreRemark.append(StringUtils.isNoneBlank(vo.getFrequency()) ? frequencies.stream().filter(v -> vo.getFrequency().equals(v.getValue())).findFirst().orElse(new OneTime(vo.getFrequency(), vo.getFrequency())).getName() : "");
           prefFreRemark.append(" - ");
           prefFreRemark.append(StringUtils.isNoneBlank(vo.getComments()) ? vo.getComments() : "");
           table.addCell(getCellWithSideBorder(prefFreRemark.toString(), normal));
       }
       
       document.add(table);
       }
       // A fresh one-column table holds advise, investigations and procedures.
       table = new PdfPTable(1);
       table.setWidthPercentage(100f);
        
        // The advise list must be non-null when this flag is set. Each advice prints as its name
        // plus " - note " when a note exists.
        if (BooleanUtils.isTrue(doctorConfig.getPrintAdvise())) {
            Phrase texts = new Phrase("", normal);
            texts.add(new Chunk("Advise\n", subFont));
            for (PrescriptionAdviseDetails advise : prx.getAdvises()) {
                texts.add(new Chunk(advise.getAdviseName(), normalBold));
                if (StringUtils.isNotBlank(advise.getNote())) {
                    texts.add(new Chunk(" - " + advise.getNote() + " ", normal));
                }
                texts.add(new Chunk("\n", normalBold));
            }
            PdfPCell cell11 = getCell(texts, Element.ALIGN_JUSTIFIED, false);
            cell11.setPadding(10f);
            table.addCell(cell11);
        }
        // Investigations follow the symptom layout, with an optional "(Since: duration) " part.
        // The list must be non-null when the flag is set.
        if (BooleanUtils.isTrue(doctorConfig.getPrintInvestigation())) {
            Phrase texts1 = new Phrase("", normal);
            texts1.add(new Chunk("Investigations\n", subFont));
            for (PrescriptionInvestigationDetails invest : prx.getInvestigations()) {
                texts1.add(new Chunk(invest.getInvestigationName(), normalBold));
                if(StringUtils.isNotBlank(invest.getNote()))texts1.add(new Chunk(" - "+invest.getNote()+" ", normal));
                if(StringUtils.isNotBlank(invest.getInvestigationDuration()))texts1.add(new Chunk("(Since: "+invest.getInvestigationDuration()+") ", normal));
                texts1.add(new Chunk("\n", normalBold));
            }
            PdfPCell cell11 = getCell(texts1, Element.ALIGN_JUSTIFIED, false);
            cell11.setPadding(10f);
            table.addCell(cell11);
        }
       
        // Unlike the other sections, Procedures/Tests has no config flag. Its heading always
        // prints, even with no procedures, and the list must be non-null.
        Phrase textp = new Phrase("", normal);
        textp.add(new Chunk("Procedures/Tests\n", subFont));
        for (PrescriptionProcedureDetails test : prx.getProcedures()) {
            textp.add(new Chunk(test.getProcedureName(), normalBold));
            if(StringUtils.isNotBlank(test.getNote()))textp.add(new Chunk(" - "+test.getNote()+" ", normal));
            textp.add(new Chunk("\n", normalBold));
        }
        PdfPCell cellp = getCell(textp, Element.ALIGN_JUSTIFIED, false);
        cellp.setPadding(10f);
        table.addCell(cellp);
        
        document.add(table);
        
        String signature = "";
        String docName = "";
        signature = doctorConfig.getSignature();
        // The signature block is added only when the config names a non-blank signature file.
        if (StringUtils.isNotBlank(signature)) {
        	int signAlignement = Element.ALIGN_RIGHT;
            // The stored name is resolved under the doctor signature folder. Image.getInstance
            // loading failures propagate as exceptions, ending the whole print in a null result.
            String path = fileStorageComponent.getFilePath(signature, "/doctor/prescription/signature/");
            Image image = Image.getInstance(path);
            // The image is scaled to 100 by 50 points and right-aligned above the footer table.
            image.scaleAbsoluteHeight(50f);
    		image.scaleAbsoluteWidth(100f);
    		image.setScaleToFitHeight(true);
            image.setAlignment(Element.ALIGN_RIGHT);

        	document.add(image);
        	// Footer row after the image, spanning the full text width. The added cell is a
        	// ready-made PdfPCell from getCell, so its own zero padding and no-border settings
        	// apply to it.
        	PdfPTable signFooter = new PdfPTable(1);
    		signFooter.setWidths(new int[] { 200 });
    		signFooter.setTotalWidth(800);
    		signFooter.setWidthPercentage(100f);
    		signFooter.setHorizontalAlignment(signAlignement);
    		signFooter.getDefaultCell().setFixedHeight(50f);
    		signFooter.getDefaultCell().setBorder(Rectangle.NO_BORDER);
    		signFooter.getDefaultCell().setBorderColor(BaseColor.LIGHT_GRAY);
    		signFooter.addCell(getCell("", signAlignement,
    				new Font(Font.FontFamily.TIMES_ROMAN, 11, Font.NORMAL),false));
    		document.add(signFooter);
        }
    }

    /**
     * Each blank line is a paragraph holding one space, because an empty paragraph adds no
     * vertical space. Zero or a negative count adds nothing.
     */
    protected static void addEmptyLine(final Document doc, final int number) throws DocumentException {
        for (int i = 0; i < number; i++) {
            Paragraph p = new Paragraph(" ");
            doc.add(p);
        }
    }

    /**
     * Returns a 10-character token. Each character is drawn independently from the 62 digits and
     * ASCII letters in keyString, giving 62^10 (about 8.4 × 10^17) possible values. Nothing here
     * checks the token against ones already issued.
     */
    public static String getShortUrlForPrescription() {
        StringBuilder sb = new StringBuilder();
        String keyString = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (int x = 0; x < 10; x++) {
            int index = SECURE_RANDOM.nextInt(keyString.length());
            sb.append(keyString.charAt(index));
        }
        return sb.toString();
    }
    

}
