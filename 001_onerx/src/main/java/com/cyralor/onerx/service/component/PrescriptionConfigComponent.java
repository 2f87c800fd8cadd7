/*
 * Backs a doctor's prescription setup in three parts. First, a shared catalogue of advice,
 * diagnoses, symptoms and procedures that can be searched as the user types and added to. Second,
 * per-doctor quick-reference lists (diagnosis, symptom, procedure, investigation, advice,
 * medicine), which are always added, paged and deleted under a doctorId. Third, the doctor's
 * prescription config row: its header, footer, signature and template images go through
 * fileStorageComponent, and its margins, print, vital and template settings are updated in place.
 * Every config method first loads the row by doctorId through getDoctorPrescriptionConfigEntity
 * and fails with ResourceNotFoundException when none exists, because no method here creates that
 * row. Paged calls validate a PageFilter with the inherited validatePageFilter and then wrap it in
 * an OffsetBasedPageRequest for the repository.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.common.exception.model.FileUploadException;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.doctor.PrescriptionMargin;
import com.cyralor.onerx.model.doctor.PrintConfig;
import com.cyralor.onerx.model.doctor.TemplateType;
import com.cyralor.onerx.model.doctor.UseTemplate;
import com.cyralor.onerx.model.doctor.VitalConfig;
import com.cyralor.onerx.model.prescription.advise.AdviseDetails;
import com.cyralor.onerx.model.prescription.advise.NewAdvise;
import com.cyralor.onerx.model.prescription.diagnosis.DiagnosisDetails;
import com.cyralor.onerx.model.prescription.diagnosis.NewDiagnosis;
import com.cyralor.onerx.model.prescription.investigation.InvestigationDetails;
import com.cyralor.onerx.model.prescription.investigation.NewInvestigation;
import com.cyralor.onerx.model.prescription.medicine.DoctorMedicineReference;
import com.cyralor.onerx.model.prescription.procedure.NewProcedure;
import com.cyralor.onerx.model.prescription.procedure.Procedure;
import com.cyralor.onerx.model.prescription.procedure.ProcedureDetails;
import com.cyralor.onerx.model.prescription.symptom.NewSymptom;
import com.cyralor.onerx.model.prescription.symptom.SymptomDetails;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.cyralor.onerx.model.vendor.VendorProcedureSearchEndpointConfig;
import com.cyralor.onerx.service.entity.AdviseEntity;
import com.cyralor.onerx.service.entity.DiagnosisEntity;
import com.cyralor.onerx.service.entity.DoctorAdviseReferenceEntity;
import com.cyralor.onerx.service.entity.DoctorDiagnosisReferenceEntity;
import com.cyralor.onerx.service.entity.DoctorInvestigationReferenceEntity;
import com.cyralor.onerx.service.entity.DoctorMedicineReferenceEntity;
import com.cyralor.onerx.service.entity.DoctorPrescriptionConfigEntity;
import com.cyralor.onerx.service.entity.DoctorProcedureReferenceEntity;
import com.cyralor.onerx.service.entity.DoctorSymptomReferenceEntity;
import com.cyralor.onerx.service.entity.MedicineEntity;
import com.cyralor.onerx.service.entity.ProcedureEntity;
import com.cyralor.onerx.service.entity.SymptomEntity;
import com.cyralor.onerx.service.pojo.OffsetBasedPageRequest;
import com.cyralor.onerx.service.pojo.PageFilter;
import com.cyralor.onerx.service.pojo.specification.DoctorAdviseSpecification;
import com.cyralor.onerx.service.pojo.specification.DoctorDiagnosticSpecification;
import com.cyralor.onerx.service.pojo.specification.DoctorInvestigationSpecification;
import com.cyralor.onerx.service.pojo.specification.DoctorMedicineSpecification;
import com.cyralor.onerx.service.pojo.specification.DoctorProcedureSpecification;
import com.cyralor.onerx.service.pojo.specification.DoctorSymptomsSpecification;
import com.cyralor.onerx.service.pojo.specification.SearchCriteria;
import com.cyralor.onerx.service.repository.AdviseRepository;
import com.cyralor.onerx.service.repository.DiagnosisRepository;
import com.cyralor.onerx.service.repository.DoctorAdviseReferenceRepository;
import com.cyralor.onerx.service.repository.DoctorDiagnosisReferenceRepository;
import com.cyralor.onerx.service.repository.DoctorInvestigationReferenceRepository;
import com.cyralor.onerx.service.repository.DoctorMedicineReferenceRepository;
import com.cyralor.onerx.service.repository.DoctorPrescriptionConfigRepository;
import com.cyralor.onerx.service.repository.DoctorProcedureReferenceRepository;
import com.cyralor.onerx.service.repository.DoctorSymptomsReferenceRepository;
import com.cyralor.onerx.service.repository.MedicineRepository;
import com.cyralor.onerx.service.repository.ProcedureRepository;
import com.cyralor.onerx.service.repository.SymptomRepository;
import com.cyralor.onerx.service.repository.VendorCdssSearchRepository;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.NonNull;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("prescriptionConfigComponent")
@Transactional
public class PrescriptionConfigComponent extends UserContext {

    /**
     * Used only in the catch blocks of the search methods, where a failed query is logged before
     * an error response is built.
     */
    private static final Logger log = LogManager.getLogger(PrescriptionConfigComponent.class);

    public static final String BEAN_NAME = "prescriptionConfigComponent";

    /**
     * Does the file work for the config images: it stores, deletes, builds URLs and tells whether
     * a URL is a stored one. Each call is given the folder path for its image kind, such as
     * "/doctor/prescription/header/".
     */
    @Resource(name = "fileStorageComponent")
    private FileStorageComponent fileStorageComponent;

    /**
     * The diagnosis, symptom, procedure and advice repositories hold the shared catalogue: the
     * create methods write to them with no doctor id, and the autosuggest methods read them.
     */
    @Resource(name = "diagnosisRepository")
    private DiagnosisRepository diagnosisRepository;

    @Resource(name = "symptomRepository")
    private SymptomRepository symptomRepository;

    @Resource(name = "procedureRepository")
    private ProcedureRepository procedureRepository;

    /**
     * Used only by addMedicine, to create a catalogue medicine when the incoming reference has no
     * catalogue id yet.
     */
    @Resource(name = "medicineRepository")
    private MedicineRepository medicineRepository;

    @Resource(name = "adviseRepository")
    private AdviseRepository adviseRepository;

    /**
     * The doctor reference repositories store rows that carry a doctorId; every add, search and
     * delete in this class passes that id.
     */
    @Resource(name = "doctorDiagnosisReferenceRepository")
    private DoctorDiagnosisReferenceRepository doctorDiagnosisReferenceRepository;

    @Resource(name = "doctorSymptomsReferenceRepository")
    private DoctorSymptomsReferenceRepository doctorSymptomsReferenceRepository;

    @Resource(name = "doctorProcedureReferenceRepository")
    private DoctorProcedureReferenceRepository doctorProcedureReferenceRepository;

    @Resource(name = "doctorInvestigationReferenceRepository")
    private DoctorInvestigationReferenceRepository doctorInvestigationReferenceRepository;

    @Resource(name = "doctorAdviseReferenceRepository")
    private DoctorAdviseReferenceRepository doctorAdviseReferenceRepository;

    @Resource(name = "doctorMedicineReferenceRepository")
    private DoctorMedicineReferenceRepository doctorMedicineReferenceRepository;

    /**
     * Looked up by doctor id through an Optional, so one config row per doctor is expected; every
     * image and settings method reads and saves through it.
     */
    @Resource(name = "doctorPrescriptionConfigRepository")
    private DoctorPrescriptionConfigRepository doctorPrescriptionConfigRepository;

    /**
     * Called only in procedureAutoSuggest, for vendors that have a procedure search endpoint
     * configured.
     */
    @Resource(name = "vendorCdssSearchRepository")
    private VendorCdssSearchRepository vendorCdssSearchRepository;

    /**
     * Supplies vendor records by vendor id; here it is read only for a vendor's procedure search
     * endpoint config.
     */
    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    /**
     * The page filter is validated before the blank check, so a bad filter fails even when the
     * text is empty. Blank or null text returns an empty list without a query.
     */
    public List<AutoSuggest> adviseAutoSuggest(final String searchText, final PageFilter pageFilter) throws UserInputException {
        validatePageFilter(pageFilter);
        if (StringUtils.isBlank(searchText)) {
            return Collections.emptyList();
        }
        // The text is lowercased and wrapped in % on both sides, e.g. "Rest" becomes "%rest%",
        // while the other catalogue suggestions append only a trailing %. Paging comes from the
        // filter through OffsetBasedPageRequest.
        Page<AdviseEntity> list = adviseRepository.findAllByAdviseStartsWith("%" + searchText.toLowerCase() + "%", new OffsetBasedPageRequest(pageFilter));
        // Each suggestion uses the advice text for both of its values, so what is shown and what
        // is sent back are the same string.
        return list.stream().map(it -> {
            return new AutoSuggest(it.getAdvise(), it.getAdvise());
        }).collect(Collectors.toList());
    }

    /**
     * Writes to the shared advice catalogue with no doctor id. Null input or blank text is
     * rejected before any save, and the returned details carry the id that the save assigned.
     */
    public AdviseDetails createAdvise(final NewAdvise advise) throws UserInputException {
        if (advise == null || StringUtils.isBlank(advise.getAdvise())) {
            throw new UserInputException("advise cannot be blank.");
        }
        AdviseEntity entity = AdviseEntity.builder().advise(advise.getAdvise()).build();
        AdviseEntity savedEntity = adviseRepository.save(entity);
        return AdviseDetails.builder().id(savedEntity.getId()).advise(savedEntity.getAdvise()).build();
    }

    /**
     * Same flow as adviseAutoSuggest, but the pattern gets only a trailing %, e.g. "Fev" becomes
     * "fev%".
     */
    public List<AutoSuggest> diagnosisAutoSuggest(final String searchText, final PageFilter pageFilter) throws UserInputException {
        validatePageFilter(pageFilter);
        if (StringUtils.isBlank(searchText)) {
            return Collections.emptyList();
        }
        Page<DiagnosisEntity> list = diagnosisRepository.findAllByDiagnosisNameStartsWith(searchText.toLowerCase() + "%", new OffsetBasedPageRequest(pageFilter));
        return list.stream().map(it -> {
            return new AutoSuggest(it.getDiagnosisName(), it.getDiagnosisName());
        }).collect(Collectors.toList());
    }

    /**
     * Adds to the shared diagnosis catalogue; the name is stored exactly as given, with no
     * lowercasing, and null or blank input is rejected before saving.
     */
    public DiagnosisDetails createDiagnosis(final NewDiagnosis diagnosis) throws UserInputException {
        if (diagnosis == null || StringUtils.isBlank(diagnosis.getDiagnosisName())) {
            throw new UserInputException("diagnosis name cannot be blank.");
        }
        DiagnosisEntity entity = DiagnosisEntity.builder().diagnosisName(diagnosis.getDiagnosisName()).build();
        DiagnosisEntity savedEntity = diagnosisRepository.save(entity);
        return DiagnosisDetails.builder().id(savedEntity.getId()).diagnosisName(savedEntity.getDiagnosisName()).build();
    }

    /**
     * Symptom suggestions follow the diagnosis pattern: validate the filter, return empty for
     * blank text, then run a lowercased trailing-% match.
     */
    public List<AutoSuggest> symptomAutoSuggest(final String searchText, final PageFilter pageFilter) throws UserInputException {
        validatePageFilter(pageFilter);
        if (StringUtils.isBlank(searchText)) {
            return Collections.emptyList();
        }

        Page<SymptomEntity> list = symptomRepository.findAllBySymptomNameStartsWith(searchText.toLowerCase() + "%", new OffsetBasedPageRequest(pageFilter));

        return list.stream().map(it -> {
            return new AutoSuggest(it.getSymptomName(), it.getSymptomName());
        }).collect(Collectors.toList());
    }

    /**
     * Adds to the shared symptom catalogue with no doctor id; the returned details are read back
     * from the saved entity.
     */
    public SymptomDetails createSymptom(final NewSymptom symptom) throws UserInputException {
        if (symptom == null || StringUtils.isBlank(symptom.getSymptomName())) {
            throw new UserInputException("symptom name cannot be blank.");
        }
        SymptomEntity entity = SymptomEntity.builder().symptomName(symptom.getSymptomName()).build();
        SymptomEntity savedEntity = symptomRepository.save(entity);
        return SymptomDetails.builder().id(savedEntity.getId()).symptomName(savedEntity.getSymptomName()).build();
    }

    /**
     * Suggestions may come from an outside vendor search instead of the local table.
     * pharmacyOrderId is used only in that vendor branch and is ignored for the local search.
     */
    public List<AutoSuggest> procedureAutoSuggest(final String searchText, final PageFilter pageFilter, final String pharmacyOrderId) throws UserInputException, ForbiddenAccessException {
        validatePageFilter(pageFilter);
        if (StringUtils.isBlank(searchText)) {
            return Collections.emptyList();
        }
        // Any vendor id other than "ROOT" is looked up in the cache. If that vendor has a
        // procedure search endpoint config, its results are returned and the local table is never
        // queried; otherwise control falls through to the local search below.
        if (!"ROOT".equals(getVendorId())) {
            VendorProcedureSearchEndpointConfig config = onerxCacheManager.getVendor(getVendorId()).getVendorProcedureSearchEndpointConfig();
            if (config != null) {
                // Only the filter's count goes to the vendor search, not its offset, and the
                // search text is sent as typed rather than lowercased.
                List<Procedure> searchResult = vendorCdssSearchRepository.getVendorProcedureAutoSuggest(config, searchText, pharmacyOrderId, pageFilter.getCount());
                // Vendor results use the three-value AutoSuggest built from name, code and info,
                // so here the value is the code, unlike the local branch where label and value
                // match.
                return searchResult.stream().map(it -> new AutoSuggest(it.getName(), it.getCode(), it.getInfo())).collect(Collectors.toList());
            }
        }
        // Local fallback: the lowercased text gets a trailing %, e.g. "Cbc" becomes "cbc%", and
        // both values of each suggestion are the test name.
        Page<ProcedureEntity> list = procedureRepository.findAllByTestsStartsWith(searchText.toLowerCase() + "%", new OffsetBasedPageRequest(pageFilter));
        return list.stream().map(it -> {
            return new AutoSuggest(it.getTestName(), it.getTestName());
        }).collect(Collectors.toList());
    }

    /**
     * Adds to the shared procedure catalogue under testName; null or blank input is rejected
     * before anything is saved.
     */
    public ProcedureDetails createProcedure(final NewProcedure procedure) throws UserInputException {
        if (procedure == null || StringUtils.isBlank(procedure.getTestName())) {
            throw new UserInputException("test/procedure name cannot be blank.");
        }
        ProcedureEntity entity = ProcedureEntity.builder().testName(procedure.getTestName()).build();
        ProcedureEntity savedEntity = procedureRepository.save(entity);
        return ProcedureDetails.builder().id(savedEntity.getId()).testName(savedEntity.getTestName()).build();
    }

    /**
     * Quick-reference adds save a doctor-owned row under the given doctorId and neither read nor
     * write the shared catalogue. Nothing here checks for an existing row with the same name, so
     * repeated calls store repeated rows.
     */
    public DiagnosisDetails addDiagnosisForQuickReference(final NewDiagnosis diagnosis, final String doctorId) throws UserInputException {
        if (diagnosis == null || StringUtils.isBlank(diagnosis.getDiagnosisName())) {
            throw new UserInputException("diagnosis name cannot be blank.");
        }
        DoctorDiagnosisReferenceEntity entity = DoctorDiagnosisReferenceEntity.builder().diagnosisName(diagnosis.getDiagnosisName()).doctorId(doctorId).build();
        DoctorDiagnosisReferenceEntity savedEntity = doctorDiagnosisReferenceRepository.save(entity);
        return DiagnosisDetails.builder().id(savedEntity.getId()).diagnosisName(savedEntity.getDiagnosisName()).build();
    }

    /**
     * Same check-then-save flow; the name in the returned details is read from the request object,
     * while the id comes from the saved entity.
     */
    public SymptomDetails addSymptomsForQuickReference(final NewSymptom symptom, final String doctorId) throws UserInputException {
        if (symptom == null || StringUtils.isBlank(symptom.getSymptomName())) {
            throw new UserInputException("symptom name cannot be blank.");
        }
        DoctorSymptomReferenceEntity entity = DoctorSymptomReferenceEntity.builder().symptomName(symptom.getSymptomName()).doctorId(doctorId).build();
        DoctorSymptomReferenceEntity savedEntity = doctorSymptomsReferenceRepository.save(entity);
        return SymptomDetails.builder().id(savedEntity.getId()).symptomName(symptom.getSymptomName()).build();
    }

    /**
     * Stores a procedure name in this doctor's quick-reference list; a blank or missing name
     * raises UserInputException before saving.
     */
    public ProcedureDetails addProcedureForQuickReference(final NewProcedure procedure, final String doctorId) throws UserInputException {
        if (procedure == null || StringUtils.isBlank(procedure.getTestName())) {
            throw new UserInputException("Test/procedure name cannot be blank.");
        }
        DoctorProcedureReferenceEntity entity = DoctorProcedureReferenceEntity.builder().testName(procedure.getTestName()).doctorId(doctorId).build();
        DoctorProcedureReferenceEntity savedEntity = doctorProcedureReferenceRepository.save(entity);
        return ProcedureDetails.builder().id(savedEntity.getId()).testName(savedEntity.getTestName()).build();
    }


    /**
     * Stores an investigation in this doctor's list; the returned text is taken from the request,
     * the id from the saved row.
     */
    public InvestigationDetails addInvestigationForQuickRefrence(final NewInvestigation investigation, final String doctorId) throws UserInputException {
        if (investigation == null || StringUtils.isBlank(investigation.getInvestigation())) {
            throw new UserInputException("Investigation cannot be blank.");
        }
        DoctorInvestigationReferenceEntity entity = DoctorInvestigationReferenceEntity.builder().investigation(investigation.getInvestigation()).doctorId(doctorId).build();
        DoctorInvestigationReferenceEntity savedEntity = doctorInvestigationReferenceRepository.save(entity);
        return InvestigationDetails.builder().id(savedEntity.getId()).investigation(investigation.getInvestigation()).build();
    }

    /**
     * Stores an advice entry in this doctor's list; both the id and the text are read back from
     * the saved entity.
     */
    public AdviseDetails addAdviseForQuickRefrence(final NewAdvise advise, final String doctorId) throws UserInputException {
        if (advise == null || StringUtils.isBlank(advise.getAdvise())) {
            throw new UserInputException("Advise cannot be blank.");
        }
        DoctorAdviseReferenceEntity entity = DoctorAdviseReferenceEntity.builder().advise(advise.getAdvise()).doctorId(doctorId).build();
        DoctorAdviseReferenceEntity savedEntity = doctorAdviseReferenceRepository.save(entity);
        return AdviseDetails.builder().id(savedEntity.getId()).advise(savedEntity.getAdvise()).build();
    }

    /**
     * Builds a PageFilter from the request's offset, limit, sortBy and orderBy. Both validations
     * run before the try block, so their exceptions reach the caller instead of being turned into
     * an error response.
     */
    public DataTableResponse<List<DiagnosisDetails>> searchDiagnosis(final DataTableSearchRequest dataTableRequest, final String doctorId) throws UserInputException, SystemException, ForbiddenAccessException {
        PageFilter pageFilter = new PageFilter(dataTableRequest.getOffset(), dataTableRequest.getLimit(), dataTableRequest.getSortBy(), dataTableRequest.getOrderBy());
        validatePageFilter(pageFilter);
        validateOrderBy(dataTableRequest.getOrderBy());
        // Specification.where(null) gives a spec with no restriction, which join then narrows. The
        // doctorId condition is always added, so a doctor only ever sees their own rows.
        @NonNull Specification<DoctorDiagnosisReferenceEntity> spec = Specification.where(null);
        spec = join(spec, new DoctorDiagnosticSpecification(new SearchCriteria("doctorId", "=", doctorId)));

        // The search text becomes a LIKE pattern with % on both sides and its case kept, e.g.
        // "flu" becomes "%flu%". Blank text adds no condition, so all of the doctor's rows are
        // paged.
        if (StringUtils.isNotBlank(dataTableRequest.getSearchText())) {
            spec = join(spec, new DoctorDiagnosticSpecification(new SearchCriteria("diagnosisName", "LIKE", "%" + dataTableRequest.getSearchText() + "%")));
        }

        DataTableResponse<List<DiagnosisDetails>> response = new DataTableResponse<>();
        // Any exception from the query or the mapping is logged and swallowed. The caller then
        // gets a response with only the error message set and no data or totals.
        try {
            Page<DoctorDiagnosisReferenceEntity> page = doctorDiagnosisReferenceRepository.findAll(spec, new OffsetBasedPageRequest(pageFilter));
            List<DiagnosisDetails> list = page.stream().map(it -> {
                return new DiagnosisDetails(it.getDiagnosisName(), it.getId());
            }).collect(Collectors.toList());
            response.setData(list);
            // Both totals are the filtered match count: with 42 matching rows and a limit of 10,
            // data holds 10 entries and both totals read 42.
            response.setRecordsTotal(page.getTotalElements());
            response.setRecordsFiltered(page.getTotalElements());
            return response;
        } catch (Exception e) {
            log.error("Failed to get doctor diagnosis", e);
        }
        response.setError("Failed to load doctor diagnosis");
        return response;
    }

    /**
     * Same shape as searchDiagnosis: a doctorId equality condition, plus a both-sided LIKE on
     * symptomName when search text is given, paged by the validated filter.
     */
    public DataTableResponse<List<SymptomDetails>> searchSymptoms(final DataTableSearchRequest dataTableRequest, final String doctorId) throws UserInputException, SystemException, ForbiddenAccessException {
        PageFilter pageFilter = new PageFilter(dataTableRequest.getOffset(), dataTableRequest.getLimit(), dataTableRequest.getSortBy(), dataTableRequest.getOrderBy());
        validatePageFilter(pageFilter);
        validateOrderBy(dataTableRequest.getOrderBy());
        @NonNull Specification<DoctorSymptomReferenceEntity> spec = Specification.where(null);
        spec = join(spec, new DoctorSymptomsSpecification(new SearchCriteria("doctorId", "=", doctorId)));

        if (StringUtils.isNotBlank(dataTableRequest.getSearchText())) {
            spec = join(spec, new DoctorSymptomsSpecification(new SearchCriteria("symptomName", "LIKE", "%" + dataTableRequest.getSearchText() + "%")));
        }

        DataTableResponse<List<SymptomDetails>> response = new DataTableResponse<>();
        try {
            // Query failures from here to the end of the try block are logged and reported through
            // the response's error field, not thrown.
            Page<DoctorSymptomReferenceEntity> page = doctorSymptomsReferenceRepository.findAll(spec, new OffsetBasedPageRequest(pageFilter));
            List<SymptomDetails> list = page.stream().map(it -> {
                return new SymptomDetails(it.getSymptomName(), it.getId());
            }).collect(Collectors.toList());
            response.setData(list);
            response.setRecordsTotal(page.getTotalElements());
            response.setRecordsFiltered(page.getTotalElements());
            return response;
        } catch (Exception e) {
            log.error("Failed to get doctor quick symptom list", e);
        }
        response.setError("Failed to load doctor quick symptom list");
        return response;
    }

    /**
     * Pages this doctor's procedure references; search text is matched anywhere in testName, e.g.
     * "xray" becomes "%xray%".
     */
    public DataTableResponse<List<ProcedureDetails>> searchProcedures(final DataTableSearchRequest dataTableRequest, final String doctorId) throws UserInputException, SystemException, ForbiddenAccessException {
        PageFilter pageFilter = new PageFilter(dataTableRequest.getOffset(), dataTableRequest.getLimit(), dataTableRequest.getSortBy(), dataTableRequest.getOrderBy());
        validatePageFilter(pageFilter);
        validateOrderBy(dataTableRequest.getOrderBy());
        @NonNull Specification<DoctorProcedureReferenceEntity> spec = Specification.where(null);
        spec = join(spec, new DoctorProcedureSpecification(new SearchCriteria("doctorId", "=", doctorId)));

        if (StringUtils.isNotBlank(dataTableRequest.getSearchText())) {
            spec = join(spec, new DoctorProcedureSpecification(new SearchCriteria("testName", "LIKE", "%" + dataTableRequest.getSearchText() + "%")));
        }

        DataTableResponse<List<ProcedureDetails>> response = new DataTableResponse<>();
        try {
            Page<DoctorProcedureReferenceEntity> page = doctorProcedureReferenceRepository.findAll(spec, new OffsetBasedPageRequest(pageFilter));
            List<ProcedureDetails> list = page.stream().map(it -> {
                return new ProcedureDetails(it.getTestName(), it.getId());
            }).collect(Collectors.toList());
            response.setData(list);
            response.setRecordsTotal(page.getTotalElements());
            response.setRecordsFiltered(page.getTotalElements());
            return response;
        } catch (Exception e) {
            log.error("Failed to get doctor quick procedure list", e);
        }
        response.setError("Failed to load doctor quick procedure list");
        return response;
    }

    public DataTableResponse<List<InvestigationDetails>> searchInvestigations(final DataTableSearchRequest dataTableRequest, final String doctorId) throws UserInputException, SystemException, ForbiddenAccessException {
        PageFilter pageFilter = new PageFilter(dataTableRequest.getOffset(), dataTableRequest.getLimit(), dataTableRequest.getSortBy(), dataTableRequest.getOrderBy());
        validatePageFilter(pageFilter);
        validateOrderBy(dataTableRequest.getOrderBy());

        // The doctorId condition is added first and the optional investigation LIKE is joined to
        // it, so a search never reaches outside this doctor's rows.
        Specification<DoctorInvestigationReferenceEntity> spec = Objects.requireNonNull(Specification.where(null));
        spec = join(spec, new DoctorInvestigationSpecification(new SearchCriteria("doctorId", "=", doctorId)));
        if (StringUtils.isNotBlank(dataTableRequest.getSearchText())) {
            spec = join(spec, new DoctorInvestigationSpecification(new SearchCriteria("investigation", "LIKE", "%" + dataTableRequest.getSearchText() + "%")));
        }

        DataTableResponse<List<InvestigationDetails>> response = new DataTableResponse<>();
        try {
            Page<DoctorInvestigationReferenceEntity> page = doctorInvestigationReferenceRepository.findAll(spec, new OffsetBasedPageRequest(pageFilter));
            List<InvestigationDetails> list = page.stream().map(it -> {
                return new InvestigationDetails(it.getInvestigation(), it.getId());
            }).collect(Collectors.toList());
            response.setData(list);
            response.setRecordsTotal(page.getTotalElements());
            response.setRecordsFiltered(page.getTotalElements());
            return response;
        } catch (Exception e) {
            log.error("Failed to get doctor investigations quick reference list", e);
        }
        response.setError("Failed to load doctor investigations quick reference list");
        return response;
    }

    /**
     * Pages this doctor's advice entries; the page filter is validated, a doctorId condition is
     * always applied, and a both-sided LIKE on advise is added when text is present.
     */
    public DataTableResponse<List<AdviseDetails>> searchAdvise(final DataTableSearchRequest dataTableRequest, final String doctorId) throws UserInputException, SystemException, ForbiddenAccessException {
        PageFilter pageFilter = new PageFilter(dataTableRequest.getOffset(), dataTableRequest.getLimit(), dataTableRequest.getSortBy(), dataTableRequest.getOrderBy());
        validatePageFilter(pageFilter);
        @NonNull Specification<DoctorAdviseReferenceEntity> spec = Specification.where(null);
        spec = join(spec, new DoctorAdviseSpecification(new SearchCriteria("doctorId", "=", doctorId)));

        if (StringUtils.isNotBlank(dataTableRequest.getSearchText())) {
            spec = join(spec, new DoctorAdviseSpecification(new SearchCriteria("advise", "LIKE", "%" + dataTableRequest.getSearchText() + "%")));
        }

        DataTableResponse<List<AdviseDetails>> response = new DataTableResponse<>();
        try {
            // A failed query here is logged and returned as an error response, like the other
            // searches.
            Page<DoctorAdviseReferenceEntity> page = doctorAdviseReferenceRepository.findAll(spec, new OffsetBasedPageRequest(pageFilter));
            List<AdviseDetails> list = page.stream().map(it -> {
                return new AdviseDetails(it.getAdvise(), it.getId());
            }).collect(Collectors.toList());
            response.setData(list);
            response.setRecordsTotal(page.getTotalElements());
            response.setRecordsFiltered(page.getTotalElements());
            return response;
        } catch (Exception e) {
            log.error("Failed to get doctor advice quick reference list", e);
        }
        response.setError("Failed to load doctor advise quick reference list");
        return response;
    }

    /**
     * Pages this doctor's medicine references, matching the search text against either the
     * medicine name or its composition.
     */
    public DataTableResponse<List<DoctorMedicineReference>> searchMedicine(final DataTableSearchRequest dataTableRequest, final String doctorId) throws UserInputException, SystemException, ForbiddenAccessException {
        PageFilter pageFilter = new PageFilter(dataTableRequest.getOffset(), dataTableRequest.getLimit(), dataTableRequest.getSortBy(), dataTableRequest.getOrderBy());
        validatePageFilter(pageFilter);
        validateOrderBy(dataTableRequest.getOrderBy());
        @NonNull Specification<DoctorMedicineReferenceEntity> spec = Specification.where(null);
        spec = join(spec, new DoctorMedicineSpecification(new SearchCriteria("doctorId", "=", doctorId)));

        // The name and composition conditions are OR-ed into one group and then joined with the
        // doctorId condition. For example, "para" finds a row whose name or composition contains
        // "para", but only among this doctor's rows.
        if (StringUtils.isNotBlank(dataTableRequest.getSearchText())) {
            Specification<DoctorMedicineReferenceEntity> medicineSpecification = new DoctorMedicineSpecification(new SearchCriteria("medicineName", "LIKE", "%" + dataTableRequest.getSearchText() + "%"));
            Specification<DoctorMedicineReferenceEntity> compositionSpecification = new DoctorMedicineSpecification(new SearchCriteria("composition", "LIKE", "%" + dataTableRequest.getSearchText() + "%"));
            Specification<DoctorMedicineReferenceEntity> orSpec = medicineSpecification.or(compositionSpecification);
            spec = join(spec, orSpec);
        }

        DataTableResponse<List<DoctorMedicineReference>> response = new DataTableResponse<>();
        try {
            Page<DoctorMedicineReferenceEntity> page = doctorMedicineReferenceRepository.findAll(spec, new OffsetBasedPageRequest(pageFilter));
            List<DoctorMedicineReference> list = page.stream().map(it -> toDoctorMedicineReference(it)).collect(Collectors.toList());
            response.setData(list);
            response.setRecordsTotal(page.getTotalElements());
            response.setRecordsFiltered(page.getTotalElements());
            return response;
        } catch (Exception e) {
            log.error("Failed to get doctor advice quick reference list", e);
        }
        response.setError("Failed to load doctor advise quick reference list");
        return response;
    }

    /**
     * BeanUtils.copyProperties copies each property that is readable on the entity and writable
     * with a matching type on the model. A new field only shows up here if both classes declare it
     * under the same name.
     */
    private DoctorMedicineReference toDoctorMedicineReference(final DoctorMedicineReferenceEntity it) {
        DoctorMedicineReference reference = new DoctorMedicineReference();
        BeanUtils.copyProperties(it, reference);
        return reference;
    }


    /**
     * The delete matches on both id and doctorId, so an id that belongs to another doctor is not
     * targeted. Nothing here checks that a row existed, and no result is returned.
     */
    public void deleteDiagnosis(final int id, final String doctorId) throws ForbiddenAccessException {
        doctorDiagnosisReferenceRepository.deleteByIdAndDoctorId(id, doctorId);
    }

    /**
     * Removes one of this doctor's symptom references, matched by both id and doctorId.
     */
    public void deleteSymptom(final int id, final String doctorId) throws ForbiddenAccessException {
        doctorSymptomsReferenceRepository.deleteByIdAndDoctorId(id, doctorId);
    }

    /**
     * Removes one of this doctor's procedure references, matched by both id and doctorId.
     */
    public void deleteProcedure(final int id, final String doctorId) throws ForbiddenAccessException {
        doctorProcedureReferenceRepository.deleteByIdAndDoctorId(id, doctorId);
    }

    /**
     * Removes one of this doctor's investigation references, matched by both id and doctorId.
     */
    public void deleteInvestigation(final int id, final String doctorId) throws ForbiddenAccessException {
        doctorInvestigationReferenceRepository.deleteByIdAndDoctorId(id, doctorId);
    }

    /**
     * Removes one of this doctor's advice references, matched by both id and doctorId.
     */
    public void deleteAdvise(final int id, final String doctorId) throws ForbiddenAccessException {
        doctorAdviseReferenceRepository.deleteByIdAndDoctorId(id, doctorId);
    }

    /**
     * Removes one of this doctor's medicine references; the catalogue medicine it points to is
     * left in place.
     */
    public void deleteMedicine(final int id, final String doctorId) throws ForbiddenAccessException {
        doctorMedicineReferenceRepository.deleteByIdAndDoctorId(id, doctorId);
    }

    /**
     * Saves a medicine in this doctor's list, first creating a catalogue medicine when the request
     * names none. A null request or a blank medicine name is rejected before either save.
     */
    public DoctorMedicineReference addMedicine(final DoctorMedicineReference doctorMedicineReference, final String doctorId) throws UserInputException, ForbiddenAccessException {
        if (doctorMedicineReference == null || StringUtils.isBlank(doctorMedicineReference.getMedicineName())) {
            throw new UserInputException("medicine name cannot be blank.");
        }
        // With no catalogue id, a new shared MedicineEntity is created with createBy set to this
        // doctor and searchName set to the lowercased name, e.g. "Paracetamol" gives
        // "paracetamol". Its id is written back into the request so the reference copied below
        // points to it.
        if (doctorMedicineReference.getMedicineReferenceId() == null) {
            MedicineEntity me = new MedicineEntity();
            me.setCreateBy(doctorId);
            me.setName(doctorMedicineReference.getMedicineName());
            me.setSearchName(me.getName().toLowerCase());
            me.setCreateTimeMillis(System.currentTimeMillis());
            me.setComposition(doctorMedicineReference.getComposition());
            MedicineEntity savedMe = medicineRepository.save(me);
            // Math.toIntExact throws ArithmeticException when the saved id does not fit in an int,
            // instead of silently cutting it down.
            doctorMedicineReference.setMedicineReferenceId(Math.toIntExact(savedMe.getId()));
        }
        DoctorMedicineReferenceEntity entity = new DoctorMedicineReferenceEntity();
        // The request's properties are copied first and doctorId and createTimeMillis are set
        // afterwards, so these two always win over any same-named values in the request.
        BeanUtils.copyProperties(doctorMedicineReference, entity);
        entity.setDoctorId(doctorId);
        entity.setCreateTimeMillis(System.currentTimeMillis());
        DoctorMedicineReferenceEntity savedEntity = doctorMedicineReferenceRepository.save(entity);
        // The caller's object is updated in place and returned, now carrying both the new
        // reference id and the catalogue id.
        doctorMedicineReference.setId(savedEntity.getId());

        return doctorMedicineReference;
    }

    /**
     * Clears the template field and deletes its stored file. The file name is the last path
     * segment of the stored URL, e.g. ".../template/abc.png" gives "abc.png". If deleteFile
     * throws, the save below is not reached.
     */
    public void deleteTemplate(final String doctorId) throws ResourceNotFoundException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        String templateImageUrl = entity.getPrescriptionVisualTemplate();
        entity.setPrescriptionVisualTemplate(null);
        fileStorageComponent.deleteFile(FilenameUtils.getName(templateImageUrl), "/doctor/prescription/template/");
        doctorPrescriptionConfigRepository.save(entity);
    }

    /**
     * Same order as deleteTemplate for the footer image: read the URL, clear the field, delete the
     * file from the footer folder by its last path segment, then save.
     */
    public void deleteFooter(final String doctorId) throws ResourceNotFoundException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        String footerImageUrl = entity.getPrxFooterImage();
        entity.setPrxFooterImage(null);
        fileStorageComponent.deleteFile(FilenameUtils.getName(footerImageUrl), "/doctor/prescription/footer/");
        doctorPrescriptionConfigRepository.save(entity);
    }

    /**
     * Header version of the same flow, deleting from the header folder before the cleared field is
     * saved.
     */
    public void deleteHeader(final String doctorId) throws ResourceNotFoundException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        String headerImageUrl = entity.getPrxHeaderImage();
        entity.setPrxHeaderImage(null);
        fileStorageComponent.deleteFile(FilenameUtils.getName(headerImageUrl), "/doctor/prescription/header/");
        doctorPrescriptionConfigRepository.save(entity);
    }

    /**
     * Signature version of the same flow, deleting from the signature folder before the cleared
     * field is saved.
     */
    public void deleteSignature(final String doctorId) throws ResourceNotFoundException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        String signatureImageUrl = entity.getSignature();
        entity.setSignature(null);
        fileStorageComponent.deleteFile(FilenameUtils.getName(signatureImageUrl), "/doctor/prescription/signature/");
        doctorPrescriptionConfigRepository.save(entity);
    }

    /**
     * Replacing a stored template reuses the base name of its URL, so the new upload keeps the
     * previous file's name. A template type, which other doctors may share, is no stored URL: then,
     * as when nothing is stored yet, a fresh random UUID is used.
     */
    public String addTemplate(final InputStream uploadedInputStream, final FormDataContentDisposition fileDetail, final String doctorId) throws ResourceNotFoundException, FileUploadException {
        // Fails with ResourceNotFoundException before any file is written when the doctor has no
        // config row.
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        String nameToSave;
        // Only a URL that fileStorageComponent recognises as stored in the template folder gives
        // its base name, e.g. ".../template/abc.png" gives "abc".
        if (fileStorageComponent.isStoredUrl(entity.getPrescriptionVisualTemplate(), "/doctor/prescription/template/")) {
            nameToSave = FilenameUtils.getBaseName(entity.getPrescriptionVisualTemplate());
        } else {
            nameToSave = UUID.randomUUID().toString();
        }
        // storeFile returns the name it stored under, and that name, not nameToSave, is what
        // getFileUrl turns into the URL kept on the entity and returned.
        String fileName = fileStorageComponent.storeFile(uploadedInputStream, fileDetail, nameToSave, "/doctor/prescription/template/");
        String fileUrl = fileStorageComponent.getFileUrl(fileName, "/doctor/prescription/template/");
        entity.setPrescriptionVisualTemplate(fileUrl);
        doctorPrescriptionConfigRepository.save(entity);
        return fileUrl;
    }

    /**
     * An existing footer keeps its base name, and a first upload
     * gets a random UUID.
     */
    public String addFooter(final InputStream uploadedInputStream, final FormDataContentDisposition fileDetail, final String doctorId) throws ResourceNotFoundException, FileUploadException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        String nameToSave;
        // Here any non-blank value counts as an existing footer, with no isStoredUrl check as in
        // addTemplate, so its base name is reused whatever folder it came from.
        if (StringUtils.isNotBlank(entity.getPrxFooterImage())) {
            nameToSave = FilenameUtils.getBaseName(entity.getPrxFooterImage());
        } else {
            nameToSave = UUID.randomUUID().toString();
        }
        // A FileUploadException from storing propagates before the entity is touched, so the
        // stored footer URL stays as it was.
        String fileName = fileStorageComponent.storeFile(uploadedInputStream, fileDetail, nameToSave, "/doctor/prescription/footer/");
        String fileUrl = fileStorageComponent.getFileUrl(fileName, "/doctor/prescription/footer/");
        entity.setPrxFooterImage(fileUrl);
        doctorPrescriptionConfigRepository.save(entity);
        return fileUrl;
    }

    /**
     * An existing header keeps its base name, and a first upload
     * gets a random UUID.
     */
    public String addHeader(final InputStream uploadedInputStream, final FormDataContentDisposition fileDetail, final String doctorId) throws ResourceNotFoundException, FileUploadException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        String nameToSave;
        // Same naming rule as the footer: a non-blank header value supplies the base name, e.g.
        // ".../header/h1.jpg" gives "h1".
        if (StringUtils.isNotBlank(entity.getPrxHeaderImage())) {
            nameToSave = FilenameUtils.getBaseName(entity.getPrxHeaderImage());
        } else {
            nameToSave = UUID.randomUUID().toString();
        }
        // The returned name becomes the URL saved on the entity and returned to the caller.
        String fileName = fileStorageComponent.storeFile(uploadedInputStream, fileDetail, nameToSave, "/doctor/prescription/header/");
        String fileUrl = fileStorageComponent.getFileUrl(fileName, "/doctor/prescription/header/");
        entity.setPrxHeaderImage(fileUrl);
        doctorPrescriptionConfigRepository.save(entity);
        return fileUrl;
    }

    /**
     * Names the file the same way as addFooter, but reports storage failures as SystemException
     * instead of FileUploadException.
     */
    public String addSignature(final InputStream uploadedInputStream, final FormDataContentDisposition fileDetail, final String doctorId) throws ResourceNotFoundException, SystemException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        String nameToSave;
        if (StringUtils.isNotBlank(entity.getSignature())) {
            nameToSave = FilenameUtils.getBaseName(entity.getSignature());
        } else {
            nameToSave = UUID.randomUUID().toString();
        }
        String fileName;
        try {
            fileName = fileStorageComponent.storeFile(uploadedInputStream, fileDetail, nameToSave, "/doctor/prescription/signature/");
        } catch (FileUploadException e) {
            throw new SystemException("Error while uploading signature");
        }
        String fileUrl = fileStorageComponent.getFileUrl(fileName, "/doctor/prescription/signature/");
        entity.setSignature(fileUrl);
        doctorPrescriptionConfigRepository.save(entity);
        return fileUrl;
    }

    /**
     * Every config method goes through this lookup. An empty Optional becomes
     * ResourceNotFoundException, and no row is created here.
     */
    private DoctorPrescriptionConfigEntity getDoctorPrescriptionConfigEntity(final String doctorId) throws ResourceNotFoundException {
        DoctorPrescriptionConfigEntity entity = doctorPrescriptionConfigRepository.findByDoctorId(doctorId).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException("Prescription configuraton not found");
        }
        return entity;
    }

    /**
     * Copies the four margins from the request one by one, in whatever units the client sends; no
     * range check is made here.
     */
    public void updatePrescriptionMargin(final PrescriptionMargin doctorPrescriptionConfigDetails, final String doctorId) throws ResourceNotFoundException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        entity.setMarginBottom(doctorPrescriptionConfigDetails.getMarginBottom());
        entity.setMarginTop(doctorPrescriptionConfigDetails.getMarginTop());
        entity.setMarginLeft(doctorPrescriptionConfigDetails.getMarginLeft());
        entity.setMarginRight(doctorPrescriptionConfigDetails.getMarginRight());
        doctorPrescriptionConfigRepository.save(entity);
    }

    /**
     * Only the useTemplate flag is changed; the rest of the config row is saved as loaded.
     */
    public void setUseTemplate(final UseTemplate template, final String doctorId) throws ResourceNotFoundException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        entity.setUseTemplate(template.getUseTemplate());
        doctorPrescriptionConfigRepository.save(entity);
    }

    /**
     * BeanUtils.copyProperties also copies null values, so any same-named property left null in
     * printConfig overwrites the stored value with null.
     */
    public void updatePrintConfig(final PrintConfig printConfig, final String doctorId) throws ResourceNotFoundException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        BeanUtils.copyProperties(printConfig, entity);
        doctorPrescriptionConfigRepository.save(entity);
    }

    /**
     * Same copy rule as updatePrintConfig: each same-named property of vitalConfig, nulls
     * included, replaces the entity's value.
     */
    public void updateVitalConfig(final VitalConfig vitalConfig, final String doctorId) throws ResourceNotFoundException {
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        BeanUtils.copyProperties(vitalConfig, entity);
        doctorPrescriptionConfigRepository.save(entity);
    }

    /**
     * The template type is checked before the lookup. The lookup's ResourceNotFoundException
     * passes through under the declared UserInputException, so it must be a subtype of it or
     * unchecked.
     */
    public void updatePrescriptionTemplateType(final TemplateType type, final String doctorId) throws UserInputException {
        if (type == null || StringUtils.isBlank(type.getPrescriptionVisualTemplate())) {
            throw new UserInputException("Invalid template type.");
        }
        DoctorPrescriptionConfigEntity entity = getDoctorPrescriptionConfigEntity(doctorId);
        // The field now holds the type value in place of any uploaded template URL; no file is
        // deleted here, so a previously uploaded template file stays in storage.
        entity.setPrescriptionVisualTemplate(type.getPrescriptionVisualTemplate());
        doctorPrescriptionConfigRepository.save(entity);
    }
}
