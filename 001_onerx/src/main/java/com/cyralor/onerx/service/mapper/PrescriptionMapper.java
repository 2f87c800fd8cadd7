/*
 * Converts prescriptions between the API models (CreatePrescriptionRequest, PrescriptionDetails
 * and their child detail types) and the persistence entities. It also merges an edit request into
 * a PrescriptionEntity that is already loaded. toPrescriptionEntity builds a new entity graph from
 * a request: it pulls existing vitals and active preventive-care rows for the appointment from
 * repositories and links every child back to the parent. toPrescriptionDetails walks the graph the
 * other way and fills the patient list last. updatePrx changes the child sets in place, matching
 * most of them by name and medicines by id. The consultation checklist and the all-patients list
 * are stored on the entity as JSON strings, written and read through the shared ObjectMapper.
 */
package com.cyralor.onerx.service.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.patient.PreventiveCareDetails;
import com.cyralor.onerx.model.patient.vital.PatientVitalDetails;
import com.cyralor.onerx.model.prescription.ConsultationChecklist;
import com.cyralor.onerx.model.prescription.CreatePrescriptionRequest;
import com.cyralor.onerx.model.prescription.PrescriptionAdviseDetails;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionDiagnosisDetails;
import com.cyralor.onerx.model.prescription.PrescriptionInvestigationDetails;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.model.prescription.PrescriptionPatient;
import com.cyralor.onerx.model.prescription.PrescriptionProcedureDetails;
import com.cyralor.onerx.model.prescription.PrescriptionSymptomsDetails;
import com.cyralor.onerx.model.prescription.procedure.Procedure;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.model.vendor.VendorPreventiveCareDetails;
import com.cyralor.onerx.service.component.CommonUtilityComponent;
import com.cyralor.onerx.service.component.PatientComponent;
import com.cyralor.onerx.service.entity.PatientPreventiveCareEntity;
import com.cyralor.onerx.service.entity.PatientVitalsEntity;
import com.cyralor.onerx.service.entity.PrescriptionAdviseDetailEntity;
import com.cyralor.onerx.service.entity.PrescriptionDiagnosisDetailsEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.entity.PrescriptionInvestigationDetailEntity;
import com.cyralor.onerx.service.entity.PrescriptionMedicineEntity;
import com.cyralor.onerx.service.entity.PrescriptionProcedureDetailEntity;
import com.cyralor.onerx.service.entity.PrescriptionSymptomsDetailEntity;
import com.cyralor.onerx.service.entity.VendorPreventiveCareEntity;
import com.cyralor.onerx.service.repository.MedicineRepository;
import com.cyralor.onerx.service.repository.PatientPreventiveCareRepository;
import com.cyralor.onerx.service.repository.VendorPreventiveCareRepository;
import com.cyralor.onerx.service.repository.VitalsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(PrescriptionMapper.BEAN_NAME)
public class PrescriptionMapper {

    private static final Logger log = LogManager.getLogger(PrescriptionMapper.class);

    public static final String BEAN_NAME = "prescriptionMapper";

    /**
     * Maximum number of characters kept in a medicine's composition when toPrescriptionEntity
     * builds a new entity; longer text is cut to this length.
     */
    public static final int SALT_COMPOSITION_LENGTH = 1500;

    /**
     * Converts between vital entities and models; used both to read vitals out and to merge
     * request vitals into a found or new vitals row.
     */
    @Resource(name = "vitalMapper")
    private VitalMapper vitalMapper;

    /**
     * Finds the most recent vitals row for an appointment, so a new prescription can reuse vitals
     * already recorded for it.
     */
    @Resource(name = "vitalsRepository")
    private VitalsRepository vitalsRepository;

    /**
     * Resolves the vendor-level preventive care definition for each patient preventive care row
     * when details are built.
     */
    @Resource(name = "vendorPreventiveCareRepository")
    private VendorPreventiveCareRepository vendorPreventiveCareRepository;

    @Resource(name = "vendorPreventiveCareMapper")
    private VendorPreventiveCareMapper vendorPreventiveCareMapper;

    /**
     * Supplies the active preventive care rows recorded against an appointment and patient.
     */
    @Resource(name = "patientPreventiveCareRepository")
    private PatientPreventiveCareRepository patientPreventiveCareRepository;

    @Resource(name = "medicineRepository")
    private MedicineRepository medicineRepository;

    /**
     * Used only when no stored patient list exists, to build a single master patient from the
     * patient record.
     */
    @Resource(name = "patientComponent")
    private PatientComponent patientComponent;

    /**
     * Decides whether the current order falls within the vendor's working hours.
     */
    @Resource(name = "commonUtilityComponent")
    private CommonUtilityComponent commonUtilityComponent;

    /**
     * Shared JSON mapper for the all-patients column and the consultation checklist column.
     */
    @Autowired
    private ObjectMapper objectMapper;

    // ====================== Entity Mapping ======================

    public PrescriptionEntity toPrescriptionEntity(final CreatePrescriptionRequest prescriptionRequest,final VendorDetails vd) {
        // Builds a new entity graph from a create request, and vd supplies the vendor's
        // working-hour and rejection settings. Each child set is replaced with a fresh HashSet,
        // and every child gets setPrescriptionMaster(entity), so the link exists on both sides.
        // The request's advises, diagnosis, investigations, procedures, symptoms and medicines are
        // iterated directly, so each must be non-null.
        PrescriptionEntity entity = new PrescriptionEntity();
        // allPatients is excluded because the request holds a list and the entity stores a JSON
        // string; setAllPatientDataInEntity fills it once the children are mapped.
        BeanUtils.copyProperties(prescriptionRequest, entity, "allPatients");
        // Runs after the bulk copy, and sets the checklist JSON only when the request status is
        // exactly "Approved"; for any other status it sets nothing here.
        applyConsultationChecklist(prescriptionRequest, entity);

        // Blank ids are turned into null, so an empty or whitespace-only value such as " " is
        // never stored as an appointment or vendor id.
        if (StringUtils.isBlank(entity.getAppointmentId())) {
            entity.setAppointmentId(null);
        }
        if (StringUtils.isBlank(entity.getVendorId())) {
            entity.setVendorId(null);
        }

        // The flag is the negation of the working-hour check. A vendor that does not hold orders
        // after working hours always counts as within hours, so its prescriptions are never marked
        // as created in a non-working hour.
        entity.setCreatedInNonWorkingHour(!isOrderWithinWorkingHour(vd));

        // Map Vitals and preventive care
        PatientVitalsEntity vital = updatePrescriptionVital(prescriptionRequest);
        // Preventive care rows found for the appointment are re-pointed at this new prescription
        // and added to its set; with no appointment id the set stays empty.
        entity.setPreventiveCare(new HashSet<>());
        Set<PatientPreventiveCareEntity> preventiveCareList = updatePreventiveCare(prescriptionRequest);
        for (PatientPreventiveCareEntity preventiveCare : preventiveCareList) {
            preventiveCare.setPrescriptionMaster(entity);
            entity.getPreventiveCare().add(preventiveCare);
        }
        // The vitals row, whether found or newly created, is linked both ways with the
        // prescription.
        vital.setPrescriptionMaster(entity);
        entity.setVitals(vital);

        // Map Advises
        entity.setAdviseDetails(new HashSet<>());
        // The same pattern repeats for each child type below: convert with a property copy, add to
        // the parent's set, set the back-reference. Because the sets are HashSets, children that
        // are equal under their class's equals end up as one entry.
        for (PrescriptionAdviseDetails adviseDetails : prescriptionRequest.getAdvises()) {
            PrescriptionAdviseDetailEntity advise = toAdviseEntity(adviseDetails);
            advise.setPrescriptionMaster(entity);
            entity.getAdviseDetails().add(advise);
        }

        // Map Diagnosis

        entity.setDiagnosisDetails(new HashSet<>());
        for (PrescriptionDiagnosisDetails diagnosisDetails : prescriptionRequest.getDiagnosis()) {
            PrescriptionDiagnosisDetailsEntity diagnosis = toDiagnosisEntity(diagnosisDetails);
            entity.getDiagnosisDetails().add(diagnosis);
            diagnosis.setPrescriptionMaster(entity);
        }

        // Map Investigations
        entity.setInvestigationDetails(new HashSet<>());
        for (PrescriptionInvestigationDetails detail : prescriptionRequest.getInvestigations()) {
            PrescriptionInvestigationDetailEntity detailEntity = toInvestigationEntity(detail);
            entity.getInvestigationDetails().add(detailEntity);
            detailEntity.setPrescriptionMaster(entity);
        }

        // Map Procedures
        entity.setProcedureDetails(new HashSet<>());
        for (PrescriptionProcedureDetails detail : prescriptionRequest.getProcedures()) {
            PrescriptionProcedureDetailEntity detailEntity = toProcedureEntity(detail);
            entity.getProcedureDetails().add(detailEntity);
            detailEntity.setPrescriptionMaster(entity);
        }

        // Map Symptoms
        entity.setSymptomDetails(new HashSet<>());
        for (PrescriptionSymptomsDetails detail : prescriptionRequest.getSymptoms()) {
            PrescriptionSymptomsDetailEntity detailEntity = toSymptomEntity(detail);
            entity.getSymptomDetails().add(detailEntity);
            detailEntity.setPrescriptionMaster(entity);
        }

        // Map Medicines
        entity.setMedicines(new HashSet<>());
        for (PrescriptionMedicineDetails detail : prescriptionRequest.getMedicines()) {
            PrescriptionMedicineEntity detailEntity = toMedicineEntity(detail);
            // Medicines take their creator and creation time from the request, overriding whatever
            // the property copy brought from each medicine model.
            detailEntity.setCreateBy(prescriptionRequest.getCreateBy());
            detailEntity.setCreateTimeMillis(prescriptionRequest.getCreateTimeMillis());
            // A composition longer than the limit is cut to its first SALT_COMPOSITION_LENGTH
            // characters. For a 1600-character composition, characters 0 to 1499 are kept and the
            // last 100 are dropped; blank or shorter text is left alone.
            if (StringUtils.isNotBlank(detailEntity.getComposition()) && detailEntity.getComposition().length() > SALT_COMPOSITION_LENGTH)
                detailEntity.setComposition(detailEntity.getComposition().substring(0, SALT_COMPOSITION_LENGTH));

            // When the vendor does not allow rejection, any rejection sent in the request is
            // cleared. BooleanUtils.isFalse is true only for a false value, so a null flag leaves
            // the request's rejection fields as they were.
            if(BooleanUtils.isFalse(vd.isAllowRejection())){
                detailEntity.setRejected(false);
                detailEntity.setRejectionReason(null);
            }
            entity.getMedicines().add(detailEntity);
            detailEntity.setPrescriptionMaster(entity);
        }
        // Writes the patient list only when the request carries a non-empty one.
        setAllPatientDataInEntity(prescriptionRequest, entity);
        // A preferred consultation time marks the prescription as scheduled and copies its start
        // and end millis; without one, the scheduling fields stay as the bulk copy left them.
        if(prescriptionRequest.getPreferredConsultationTime()!=null){
            entity.setScheduled(true);
            entity.setScheduleStartTimeMillis(prescriptionRequest.getPreferredConsultationTime().getStartTimeInMillis());
            entity.setScheduleEndTimeMillis(prescriptionRequest.getPreferredConsultationTime().getEndTimeInMillis());
        }
        return entity;
    }

    /**
     * Serialises the request's patient list into the entity's allPatients string. A null or empty
     * list writes nothing, so in updatePrx the JSON stored earlier stays in place. A serialisation
     * failure is only logged, and the field is left unchanged.
     */
    private void setAllPatientDataInEntity(final CreatePrescriptionRequest prescriptionRequest,
            final PrescriptionEntity entity) {
        if (CollectionUtils.isNotEmpty(prescriptionRequest.getAllPatients())) {
            try {
                String allPatientJson = objectMapper.writeValueAsString(prescriptionRequest.getAllPatients());
                entity.setAllPatients(allPatientJson);
            } catch (JsonProcessingException ex) {
                log.error("Error while parsing all patients");
            }
        }
    }

    /**
     * Fills the details' patient list. Stored JSON takes precedence: it is parsed into
     * PrescriptionPatient objects and sorted. With no stored JSON, a single master patient is
     * built from the patient record and from the names already mapped onto the details, so this
     * must run after the child sets are filled. Parse or lookup failures are logged and leave the
     * list as it was.
     */
    private void setAllPatientDataInModel(final PrescriptionDetails prescriptionDetails,
            final PrescriptionEntity entity) {
        if (StringUtils.isNotBlank(entity.getAllPatients())) {
            try {
                // The TypeReference keeps the generic element type, so Jackson builds
                // PrescriptionPatient objects rather than plain maps.
                List<PrescriptionPatient> allPatients = objectMapper.readValue(entity.getAllPatients(),
                        new TypeReference<List<PrescriptionPatient>>() {
                        });
                // Sorting uses PrescriptionPatient's natural ordering, so the returned order does
                // not depend on the order stored in the JSON.
                Collections.sort(allPatients);
                prescriptionDetails.setAllPatients(allPatients);
            } catch (JsonProcessingException e) {
                log.error("error while parsing allpatients data from db", e);
            }
        } else {
            try {
                // Looks up the patient by the prescription's patient and vendor ids; the checked
                // exceptions this may throw are caught below and only logged.
                PatientDetails patientDetails = patientComponent.getPatientDetails(entity.getPatientId(),
                        entity.getVendorId());
                // The fallback entry gets id 0 and is flagged as the master patient, taking name,
                // gender, age, relation and address from the patient record.
                PrescriptionPatient pp = PrescriptionPatient
                        .builder()
                        .id(0)
                        .master(true)
                        .name(patientDetails.getFullName())
                        .gender(patientDetails.getGender())
                        .ageYear(patientDetails.getAgeYear())
                        .ageMonth(patientDetails.getAgeMonth())
                        .relation(patientDetails.getRelation())
                        .address(patientDetails.getAddress())
                        .build();
                // Each list holds only names: for example, two mapped symptoms give a two-element
                // list of their symptom names. An empty collection leaves the field unset instead
                // of setting an empty list.
                if (CollectionUtils.isNotEmpty(prescriptionDetails.getSymptoms())) {
                    pp.setSymptoms(prescriptionDetails.getSymptoms().stream()
                            .map(PrescriptionSymptomsDetails::getSymptomName).collect(Collectors.toList()));
                }
                if (CollectionUtils.isNotEmpty(prescriptionDetails.getAdvises())) {
                    pp.setAdvises(prescriptionDetails.getAdvises().stream()
                            .map(PrescriptionAdviseDetails::getAdviseName).collect(Collectors.toList()));
                }
                if (CollectionUtils.isNotEmpty(prescriptionDetails.getDiagnosis())) {
                    pp.setDiagnosis(prescriptionDetails.getDiagnosis().stream()
                            .map(PrescriptionDiagnosisDetails::getDiagnosisName).collect(Collectors.toList()));
                }
                // Procedures keep both name and code, unlike the other lists, which keep only
                // names.
                if (CollectionUtils.isNotEmpty(prescriptionDetails.getProcedures())) {
                    pp.setProcedures(new ArrayList<>());
                    for(PrescriptionProcedureDetails ppd: prescriptionDetails.getProcedures())
                        pp.getProcedures().add(new Procedure(ppd.getProcedureName(),ppd.getProcedureCode()));
                }
                if (CollectionUtils.isNotEmpty(prescriptionDetails.getMedicines())) {
                    pp.setAssignedMedicines(prescriptionDetails.getMedicines().stream()
                            .map(PrescriptionMedicineDetails::getMedicineName).collect(Collectors.toList()));
                }
                prescriptionDetails.getAllPatients().add(pp);
            } catch (UserInputException | SystemException | ForbiddenAccessException ex) {
                log.error("error while parsing allpatients data from db", ex);
            }
        }
    }

    /**
     * Returns true without checking the clock when the vendor does not hold orders after the
     * doctor's working hours; only vendors that hold orders get a real time check from
     * CommonUtilityComponent.
     */
    private boolean isOrderWithinWorkingHour(final VendorDetails vendor) {
        if (!vendor.isHoldOrdersAfterDrWorkingHour()) {
            return true;
        }
        return commonUtilityComponent.checkIfOrderWithinWorkingHour(vendor);
    }

    /**
     * Builds the outbound model from a loaded entity. Each child set becomes a fresh HashSet of
     * models, and preventive care costs one repository lookup per row. Documents are always
     * returned as an empty set here. The patient list is filled last because its fallback reads
     * the mapped symptoms, advises, diagnosis, procedures and medicines.
     */
    public PrescriptionDetails toPrescriptionDetails(final PrescriptionEntity entity) {
        PrescriptionDetails details = new PrescriptionDetails();
        BeanUtils.copyProperties(entity, details, "allPatients");
        // A blank or unreadable stored checklist becomes null rather than raising an exception.
        details.setConsultationChecklist(toConsultationChecklist(entity.getConsultationChecklist()));

        // Map Vitals
        PatientVitalDetails vital = vitalMapper.toVitalDetails(entity.getVitals());
        details.setVitals(vital);
        details.setPastMedicalHistory(entity.getPastMedicalHistory());
        details.setFamilyMedicalHistory(entity.getFamilyMedicalHistory());

        // Map Advises
        details.setAdvises(new HashSet<>());
        for (PrescriptionAdviseDetailEntity adviseEntity : entity.getAdviseDetails()) {
            PrescriptionAdviseDetails advise = toAdviseDetails(adviseEntity);
            details.getAdvises().add(advise);
        }

        // Map Diagnosis
        details.setDiagnosis(new HashSet<>());
        for (PrescriptionDiagnosisDetailsEntity diagnosisEntity : entity.getDiagnosisDetails()) {
            PrescriptionDiagnosisDetails diagnosis = toDiagnosisDetails(diagnosisEntity);
            details.getDiagnosis().add(diagnosis);
        }

        // Map Investigations
        details.setInvestigations(new HashSet<>());
        for (PrescriptionInvestigationDetailEntity investEntity : entity.getInvestigationDetails()) {
            PrescriptionInvestigationDetails invest = toInvestigationDetails(investEntity);
            details.getInvestigations().add(invest);
        }

        // Map Procedures
        details.setProcedures(new HashSet<>());
        for (PrescriptionProcedureDetailEntity testEntity : entity.getProcedureDetails()) {
            PrescriptionProcedureDetails test = toProcedureDetails(testEntity);
            details.getProcedures().add(test);
        }

        // Map Symptoms
        details.setSymptoms(new HashSet<>());
        for (PrescriptionSymptomsDetailEntity symptomEntity : entity.getSymptomDetails()) {
            PrescriptionSymptomsDetails symptom = toSymptomDetails(symptomEntity);
            details.getSymptoms().add(symptom);
        }

        // Map Medicines
        details.setMedicines(new HashSet<>());
        for (PrescriptionMedicineEntity medicineEntity : entity.getMedicines()) {
            PrescriptionMedicineDetails medicine = toMedicineDetails(medicineEntity);
            details.getMedicines().add(medicine);
        }

        // Map preventive Care
        details.setPreventiveCare(new HashSet<>());
        for (PatientPreventiveCareEntity preventiveEntity : entity.getPreventiveCare()) {
            PreventiveCareDetails preventiveDetail = toPreventiveCareDetails(preventiveEntity);
            details.getPreventiveCare().add(preventiveDetail);
        }

        // Map Documents

        details.setDocuments(new HashSet<>());

        // Map all patients
        setAllPatientDataInModel(details, entity);
        return details;
    }

    /**
     * Reuses the newest vitals row recorded for the appointment, picked by createdTimeMillis
     * descending, so vitals captured earlier in the appointment are updated rather than
     * duplicated. With no appointment id or no match, a new row is created with the request's
     * create time and patient id. In both cases VitalMapper merges the request's vitals in.
     */
    private PatientVitalsEntity updatePrescriptionVital(final CreatePrescriptionRequest prescriptionRequest) {
        PatientVitalsEntity vital = null;
        if (StringUtils.isNotBlank(prescriptionRequest.getAppointmentId())) {
            vital = vitalsRepository.findFirst1ByAppointmentIdOrderByCreatedTimeMillisDesc(prescriptionRequest.getAppointmentId()).orElse(null);
        }
        if (null == vital) {
            vital = new PatientVitalsEntity();
            vital.setCreatedTimeMillis(prescriptionRequest.getCreateTimeMillis());
            vital.setPatientId(prescriptionRequest.getPatientId());
        }
        vitalMapper.updateVitalEntity(prescriptionRequest.getVitals(), vital);
        return vital;
    }

    /**
     * Collects the active preventive care rows for the request's appointment and patient. It
     * returns an empty set when there is no appointment id or the repository returns null.
     */
    private Set<PatientPreventiveCareEntity> updatePreventiveCare(final CreatePrescriptionRequest prescriptionRequest) {
        Set<PatientPreventiveCareEntity> preventiveCareList = new HashSet<>();
        if (StringUtils.isNotBlank(prescriptionRequest.getAppointmentId())) {
            Iterable<PatientPreventiveCareEntity> preventiveCareEntities = patientPreventiveCareRepository.findAllByAppointmentIdAndPatientIdAndIsActive(prescriptionRequest.getAppointmentId(), prescriptionRequest.getPatientId(), true);
            if (null != preventiveCareEntities) {
                // The rows are copied into a HashSet so the caller gets a mutable Set whatever
                // Iterable the repository returns.
                for (PatientPreventiveCareEntity entity : preventiveCareEntities) {
                    preventiveCareList.add(entity);
                }
            }
        }
        return preventiveCareList;
    }

    // ====================== Advise Mapping ======================
    public PrescriptionAdviseDetailEntity toAdviseEntity(final PrescriptionAdviseDetails advise) {
        // A plain Spring property copy: properties with matching names and compatible types are
        // copied, and the rest keep their defaults. The other single-item mappers below work the
        // same way.
        PrescriptionAdviseDetailEntity entity = new PrescriptionAdviseDetailEntity();
        BeanUtils.copyProperties(advise, entity);
        return entity;
    }

    public PrescriptionAdviseDetails toAdviseDetails(final PrescriptionAdviseDetailEntity entity) {
        PrescriptionAdviseDetails details = new PrescriptionAdviseDetails();
        BeanUtils.copyProperties(entity, details);
        return details;
    }

    // ====================== Diagnosis Mapping ======================
    public PrescriptionDiagnosisDetailsEntity toDiagnosisEntity(final PrescriptionDiagnosisDetails diagnosis) {
        PrescriptionDiagnosisDetailsEntity entity = new PrescriptionDiagnosisDetailsEntity();
        BeanUtils.copyProperties(diagnosis, entity);
        return entity;
    }

    public PrescriptionDiagnosisDetails toDiagnosisDetails(final PrescriptionDiagnosisDetailsEntity entity) {
        PrescriptionDiagnosisDetails details = new PrescriptionDiagnosisDetails();
        BeanUtils.copyProperties(entity, details);
        return details;
    }

    // ====================== Investigation Mapping ======================
    public PrescriptionInvestigationDetailEntity toInvestigationEntity(final PrescriptionInvestigationDetails investigation) {
        PrescriptionInvestigationDetailEntity entity = new PrescriptionInvestigationDetailEntity();
        BeanUtils.copyProperties(investigation, entity);
        return entity;
    }

    public PrescriptionInvestigationDetails toInvestigationDetails(final PrescriptionInvestigationDetailEntity entity) {
        PrescriptionInvestigationDetails details = new PrescriptionInvestigationDetails();
        BeanUtils.copyProperties(entity, details);
        return details;
    }

    // ====================== Procedure Mapping ======================
    public PrescriptionProcedureDetailEntity toProcedureEntity(final PrescriptionProcedureDetails procedure) {
        PrescriptionProcedureDetailEntity entity = new PrescriptionProcedureDetailEntity();
        BeanUtils.copyProperties(procedure, entity);
        return entity;
    }

    public PrescriptionProcedureDetails toProcedureDetails(final PrescriptionProcedureDetailEntity entity) {
        PrescriptionProcedureDetails details = new PrescriptionProcedureDetails();
        BeanUtils.copyProperties(entity, details);
        return details;
    }

    // ====================== Symptom Mapping ======================
    public PrescriptionSymptomsDetailEntity toSymptomEntity(final PrescriptionSymptomsDetails symptom) {
        PrescriptionSymptomsDetailEntity entity = new PrescriptionSymptomsDetailEntity();
        BeanUtils.copyProperties(symptom, entity);
        return entity;
    }

    public PrescriptionSymptomsDetails toSymptomDetails(final PrescriptionSymptomsDetailEntity entity) {
        PrescriptionSymptomsDetails details = new PrescriptionSymptomsDetails();
        BeanUtils.copyProperties(entity, details);
        return details;
    }

    // ====================== Consultation Checklist (JSON) ======================
    public String toChecklistJson(final ConsultationChecklist checklist) {
        // A null checklist maps to null without calling the mapper. A serialisation error is
        // logged and also gives null, so callers cannot tell the two cases apart.
        if (checklist == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(checklist);
        } catch (Exception e) {
            log.error("Could not serialise consultation checklist", e);
            return null;
        }
    }

    private void applyConsultationChecklist(final CreatePrescriptionRequest prescriptionRequest,
            final PrescriptionEntity entity) {
        // The comparison is case-sensitive and null-safe: "approved" or a null status leaves the
        // checklist untouched, on create and in updatePrx alike.
        if ("Approved".equals(prescriptionRequest.getStatus())) {
            entity.setConsultationChecklist(toChecklistJson(prescriptionRequest.getConsultationChecklist()));
        }
    }

    private ConsultationChecklist toConsultationChecklist(final String json) {
        // The inverse of toChecklistJson: blank or null text gives null, and malformed JSON is
        // logged with the raw text and also gives null.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return objectMapper.readValue(json, ConsultationChecklist.class);
        } catch (Exception e) {
            log.error("Could not read stored consultation checklist: {}", json, e);
            return null;
        }
    }

    /**
     * A straight property copy; truncation, creator stamps and the rejection rule are applied by
     * the callers, not here.
     */
    public PrescriptionMedicineEntity toMedicineEntity(final PrescriptionMedicineDetails detail) {
        PrescriptionMedicineEntity entity = new PrescriptionMedicineEntity();
        BeanUtils.copyProperties(detail, entity);
        return entity;
    }

    public PrescriptionMedicineDetails toMedicineDetails(final PrescriptionMedicineEntity entity) {
        PrescriptionMedicineDetails details = new PrescriptionMedicineDetails();
        BeanUtils.copyProperties(entity, details);
        // Null, empty or whitespace-only comments are returned as null, so callers see one form
        // for no comment; "  " becomes null.
        if (StringUtils.isBlank(details.getComments()) || StringUtils.isBlank(details.getComments().trim())) {
            details.setComments(null);
        }
        return details;
    }

    /**
     * Copies the patient row, then looks up the vendor-level preventive care by preventiveCareId
     * and attaches its model. If that row is missing, the nested preventive care stays unset and
     * no error is raised.
     */
    public PreventiveCareDetails toPreventiveCareDetails(final PatientPreventiveCareEntity entity) {
        PreventiveCareDetails details = new PreventiveCareDetails();
        BeanUtils.copyProperties(entity, details);
        VendorPreventiveCareEntity vendorPreventiveCare = vendorPreventiveCareRepository.findById(entity.getPreventiveCareId()).orElse(null);
        if (null != vendorPreventiveCare) {
            VendorPreventiveCareDetails vendorPreventiveCareDetails = vendorPreventiveCareMapper.toVendorPreventiveCareDetails(vendorPreventiveCare);
            details.setPreventiveCare(vendorPreventiveCareDetails);
        }
        return details;
    }

    /**
     * Merges an edit request into a loaded entity by changing its own sets and fields, so
     * persisting the result is up to the caller. Text-keyed children are matched by name and
     * medicines by id. Every request collection and the vitals object are read directly, so none
     * may be null. The patient list is rewritten only when the request carries one.
     */
    public void updatePrx(CreatePrescriptionRequest prescriptionRequest, PrescriptionEntity entity) {
        applyConsultationChecklist(prescriptionRequest, entity);
        updateSymptomsDetails(prescriptionRequest, entity);
        updateAdviseDetails(prescriptionRequest, entity);
        updateDiagnosisDetails(prescriptionRequest, entity);
        updateProcedureDetails(prescriptionRequest, entity);
        updateInvestigationDetails(prescriptionRequest, entity);
        updateMedicineDetails(prescriptionRequest, entity);
        if (entity.getVitals() != null) {
            // Request vitals overwrite the stored vitals except for id, so the existing row keeps
            // its identity. Spring's copyProperties also copies null values, so a field left empty
            // in the request clears the stored value.
            BeanUtils.copyProperties(prescriptionRequest.getVitals(), entity.getVitals(), "id");
        } else {
            // With no vitals row yet, a new one is created from the request and linked both ways.
            PatientVitalsEntity patientVitalsEntity = new PatientVitalsEntity();
            BeanUtils.copyProperties(prescriptionRequest.getVitals(), patientVitalsEntity, "id");
            patientVitalsEntity.setPrescriptionMaster(entity);
            entity.setVitals(patientVitalsEntity);
        }
        setAllPatientDataInEntity(prescriptionRequest, entity);
    }

    /**
     * Matches procedures by name. Saved procedures whose name is missing from the request are
     * removed, then request procedures whose name is not yet saved are added as new linked
     * entities. Entries present in both keep their stored fields. Example: saved {A, B} and
     * request {B, C} give {B, C}, where B is still the original entity.
     */
    private void updateProcedureDetails(CreatePrescriptionRequest prescriptionRequest, PrescriptionEntity entity) {
        Set<PrescriptionProcedureDetails> requestProcedures = prescriptionRequest.getProcedures();
        Set<PrescriptionProcedureDetailEntity> savedProcedures = entity.getProcedureDetails();
        Set<String> requestNames = requestProcedures.stream()
                .map(PrescriptionProcedureDetails::getProcedureName).collect(Collectors.toSet());

        // Removal goes through the iterator so the set can change while it is walked; calling
        // remove on the set inside a for-each loop would throw ConcurrentModificationException.
        Iterator<PrescriptionProcedureDetailEntity> iterator = savedProcedures.iterator();
        while (iterator.hasNext()) {
            PrescriptionProcedureDetailEntity saved = iterator.next();
            if (!requestNames.contains(saved.getProcedureName())) {
                iterator.remove();
            }
        }

        // Names are collected again after removal, so only the surviving entities count as already
        // present.
        Set<String> savedNames = savedProcedures.stream()
                .map(PrescriptionProcedureDetailEntity::getProcedureName).collect(Collectors.toSet());
        for (PrescriptionProcedureDetails vo : requestProcedures) {
            if (!savedNames.contains(vo.getProcedureName())) {
                PrescriptionProcedureDetailEntity newEntity = new PrescriptionProcedureDetailEntity();
                BeanUtils.copyProperties(vo, newEntity);
                newEntity.setPrescriptionMaster(entity);
                savedProcedures.add(newEntity);
            }
        }
    }

    /**
     * The same name-based merge as for procedures, keyed by investigation name; entries that match
     * keep their stored fields.
     */
    private void updateInvestigationDetails(CreatePrescriptionRequest prescriptionRequest, PrescriptionEntity entity) {
        Set<PrescriptionInvestigationDetails> requestInvestigations = prescriptionRequest.getInvestigations();
        Set<PrescriptionInvestigationDetailEntity> savedInvestigations = entity.getInvestigationDetails();
        Set<String> requestNames = requestInvestigations.stream()
                .map(PrescriptionInvestigationDetails::getInvestigationName).collect(Collectors.toSet());

        Iterator<PrescriptionInvestigationDetailEntity> iterator = savedInvestigations.iterator();
        while (iterator.hasNext()) {
            PrescriptionInvestigationDetailEntity saved = iterator.next();
            if (!requestNames.contains(saved.getInvestigationName())) {
                iterator.remove();
            }
        }

        Set<String> savedNames = savedInvestigations.stream()
                .map(PrescriptionInvestigationDetailEntity::getInvestigationName).collect(Collectors.toSet());
        for (PrescriptionInvestigationDetails vo : requestInvestigations) {
            if (!savedNames.contains(vo.getInvestigationName())) {
                PrescriptionInvestigationDetailEntity newEntity = new PrescriptionInvestigationDetailEntity();
                BeanUtils.copyProperties(vo, newEntity);
                newEntity.setPrescriptionMaster(entity);
                savedInvestigations.add(newEntity);
            }
        }
    }

    /**
     * Matches medicines by id. A saved medicine is kept only if some request medicine has an equal
     * id. A request medicine whose id matches a kept entity updates it, and the rest become new
     * entities. Example: saved ids {1, 2} and request ids {2, null}: 1 is removed, 2 is updated
     * and the null-id medicine is added as new.
     */
    public void updateMedicineDetails(CreatePrescriptionRequest prescriptionRequest, PrescriptionEntity entity) {
        Set<PrescriptionMedicineDetails> requestMeds = prescriptionRequest.getMedicines();
        Set<PrescriptionMedicineEntity> savedMeds = entity.getMedicines();

        // Build a map of existing saved medicines by ID
        Map<Long, PrescriptionMedicineEntity> savedMap = savedMeds.stream()
                .filter(m -> m.getId() != null)
                .collect(Collectors.toMap(PrescriptionMedicineEntity::getId, m -> m));

        // Remove saved medicines that are no longer in request
        Iterator<PrescriptionMedicineEntity> iterator = savedMeds.iterator();
        while (iterator.hasNext()) {
            PrescriptionMedicineEntity saved = iterator.next();
            // Each saved medicine scans the whole request, so the loop costs saved times request
            // comparisons; Objects.equals treats two null ids as equal.
            boolean exists = requestMeds.stream()
                    .anyMatch(vo -> Objects.equals(saved.getId(), vo.getId()));
            if (!exists) {
                iterator.remove();
            }
        }

        // Update or add
        for (PrescriptionMedicineDetails vo : requestMeds) {
            // savedMap was built before removal, but an id found in the request can only match a
            // medicine the removal loop kept, so no removed entity comes back. A null id finds
            // nothing and goes to the new-entity branch.
            PrescriptionMedicineEntity existing = savedMap.get(vo.getId());
            if (existing != null) {
                // update existing
                BeanUtils.copyProperties(vo, existing,
                        "createBy", "createTimeMillis","orderedMedicineUuid", "chronic");
                // The copy above skips createBy, createTimeMillis, orderedMedicineUuid and
                // chronic, so these keep their stored values; only the update stamp comes from the
                // request.
                existing.setUpdateBy(prescriptionRequest.getUpdateBy());
                existing.setUpdatedTimeMillis(prescriptionRequest.getUpdatedTimeMillis());
            } else {
                // new entity
                PrescriptionMedicineEntity newEntity = new PrescriptionMedicineEntity();
                BeanUtils.copyProperties(vo, newEntity);
                newEntity.setPrescriptionMaster(entity);
                newEntity.setCreateBy(prescriptionRequest.getCreateBy());
                // New medicines get the server clock for both create and update times, while the
                // creator and updater come from the request.
                newEntity.setCreateTimeMillis(System.currentTimeMillis());
                newEntity.setUpdateBy(prescriptionRequest.getUpdateBy());
                newEntity.setUpdatedTimeMillis(System.currentTimeMillis());
                savedMeds.add(newEntity);
            }
        }
    }



    /**
     * The same name-based merge, keyed by diagnosis name; matching entries keep their stored
     * fields.
     */
    private void updateDiagnosisDetails(CreatePrescriptionRequest prescriptionRequest, PrescriptionEntity entity) {
        Set<PrescriptionDiagnosisDetails> requestDiagnosis = prescriptionRequest.getDiagnosis();
        Set<PrescriptionDiagnosisDetailsEntity> savedDiagnosis = entity.getDiagnosisDetails();
        Set<String> requestNames = requestDiagnosis.stream()
                .map(PrescriptionDiagnosisDetails::getDiagnosisName).collect(Collectors.toSet());

        Iterator<PrescriptionDiagnosisDetailsEntity> iterator = savedDiagnosis.iterator();
        while (iterator.hasNext()) {
            PrescriptionDiagnosisDetailsEntity saved = iterator.next();
            if (!requestNames.contains(saved.getDiagnosisName())) {
                iterator.remove();
            }
        }

        Set<String> savedNames = savedDiagnosis.stream()
                .map(PrescriptionDiagnosisDetailsEntity::getDiagnosisName).collect(Collectors.toSet());
        for (PrescriptionDiagnosisDetails vo : requestDiagnosis) {
            if (!savedNames.contains(vo.getDiagnosisName())) {
                PrescriptionDiagnosisDetailsEntity newEntity = new PrescriptionDiagnosisDetailsEntity();
                BeanUtils.copyProperties(vo, newEntity);
                newEntity.setPrescriptionMaster(entity);
                savedDiagnosis.add(newEntity);
            }
        }
    }

    /**
     * The same name-based merge, keyed by advise name; matching entries keep their stored fields.
     */
    private void updateAdviseDetails(CreatePrescriptionRequest prescriptionRequest, PrescriptionEntity entity) {
        Set<PrescriptionAdviseDetails> requestAdvises = prescriptionRequest.getAdvises();
        Set<PrescriptionAdviseDetailEntity> savedAdvises = entity.getAdviseDetails();
        Set<String> requestNames = requestAdvises.stream()
                .map(PrescriptionAdviseDetails::getAdviseName).collect(Collectors.toSet());

        Iterator<PrescriptionAdviseDetailEntity> iterator = savedAdvises.iterator();
        while (iterator.hasNext()) {
            PrescriptionAdviseDetailEntity saved = iterator.next();
            if (!requestNames.contains(saved.getAdviseName())) {
                iterator.remove();
            }
        }

        Set<String> savedNames = savedAdvises.stream()
                .map(PrescriptionAdviseDetailEntity::getAdviseName).collect(Collectors.toSet());
        for (PrescriptionAdviseDetails vo : requestAdvises) {
            if (!savedNames.contains(vo.getAdviseName())) {
                PrescriptionAdviseDetailEntity newEntity = new PrescriptionAdviseDetailEntity();
                BeanUtils.copyProperties(vo, newEntity);
                newEntity.setPrescriptionMaster(entity);
                savedAdvises.add(newEntity);
            }
        }
    }

    /**
     * The same name-based merge, keyed by symptom name. A null name is a valid set key, so a saved
     * symptom and a requested symptom that both lack a name match each other.
     */
    private void updateSymptomsDetails(CreatePrescriptionRequest prescriptionRequest, PrescriptionEntity entity) {
        Set<PrescriptionSymptomsDetails> requestSymptoms = prescriptionRequest.getSymptoms();
        Set<PrescriptionSymptomsDetailEntity> savedSymptoms = entity.getSymptomDetails();

        Set<String> requestNames = requestSymptoms.stream()
                .map(PrescriptionSymptomsDetails::getSymptomName)
                .collect(Collectors.toSet());

        Iterator<PrescriptionSymptomsDetailEntity> iterator = savedSymptoms.iterator();
        while (iterator.hasNext()) {
            PrescriptionSymptomsDetailEntity saved = iterator.next();
            if (!requestNames.contains(saved.getSymptomName())) {
                iterator.remove();
            }
        }

        Set<String> savedNames = savedSymptoms.stream()
                .map(PrescriptionSymptomsDetailEntity::getSymptomName)
                .collect(Collectors.toSet());

        for (PrescriptionSymptomsDetails vo : requestSymptoms) {
            if (!savedNames.contains(vo.getSymptomName())) {
                PrescriptionSymptomsDetailEntity newEntity = new PrescriptionSymptomsDetailEntity();
                BeanUtils.copyProperties(vo, newEntity);
                newEntity.setPrescriptionMaster(entity);
                savedSymptoms.add(newEntity);
            }
        }
    }

}
