package com.cyralor.onerx.service.component;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.order.OrderRequest;
import com.cyralor.onerx.model.order.OrderedMedicine;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.prescription.CreatePrescriptionRequest;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionPatient;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.chemist.component.ChemistComponent;
import com.cyralor.onerx.service.chemist.entity.ChemistConsultationEntity;
import com.cyralor.onerx.service.chemist.entity.ChemistEntity;
import com.cyralor.onerx.service.chemist.repository.ChemistConsultationRepository;
import com.cyralor.onerx.service.component.prescription.PrescriptionPrintComponent;
import com.cyralor.onerx.service.constant.OnetimeEnum;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.entity.OrderEntity;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.mapper.DoctorMapper;
import com.cyralor.onerx.service.mapper.OrderMapper;
import com.cyralor.onerx.service.mapper.PatientMapper;
import com.cyralor.onerx.service.mapper.PrescriptionMapper;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.repository.OrderRepository;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.util.OneRxUtil;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction, including the context builders.
 * validatePrescriptionData saves the patient inside that same transaction.
 */
@Component("prescriptionComponent")
@Transactional
public class PrescriptionComponent extends UserContext {

	private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);
	
	/**
	 * Shared by every instance and filled on first use by getDefaultStaticParmeters. After that it
	 * is returned as is. Callers copy its entries with putAll and never write to it.
	 */
	private static final Map<String, String> DEFAULT_RX_STATIC_CONTENT = new HashMap<>();
	
	@Value("${rx.deafult.logo.url}")
	private String rxDefaultLogoUrl;
	
	/**
	 * The property is split on commas only and not trimmed. Entries are matched against vendor ids
	 * exactly, so a space after a comma stays part of the entry.
	 */
	@Value("#{'${disallow.rx.deafult.logo.vendors}'.split(',')}")
	private Set<String> disAllowDefaultLogoVendors;

	@Resource(name = "prescriptionRepository")
	private PrescriptionRepository prescriptionRepository;

	@Resource(name = "patientRepository")
	private PatientRepository patientRepository;

	@Resource(name = "doctorRepository")
	private DoctorRepository doctorRepository;

	@Resource(name = "prescriptionMapper")
	private PrescriptionMapper prescriptionMapper;

	@Resource(name = "patientMapper")
	private PatientMapper patientMapper;

	@Resource(name = "doctorMapper")
	private DoctorMapper doctorMapper;
	
	@Resource(name = "fileStorageComponent")
	private FileStorageComponent fileStorageComponent;
	
	@Resource(name= "prescriptionPrintComponent")
	private PrescriptionPrintComponent prescriptionPrintComponent;
	
	@Resource(name="1rxCacheManager")
	private OnerxCacheManager onerxCacheManager;
	
	@Resource(name = "commonUtilityComponent")
	private CommonUtilityComponent commonUtilityComponent;
	
	@Resource(name = "orderRepository")
	private OrderRepository orderRepository;

	@Resource(name = "orderMapper")
	private OrderMapper orderMapper;

	@Resource(name = "chemistConsultationRepository")
	private ChemistConsultationRepository chemistConsultationRepository;

	@Resource(name = "chemistComponent")
	private ChemistComponent chemistComponent;
	
	
	private void validatePrescriptionData(final CreatePrescriptionRequest prescriptionRequest, final String vendorId,
			final PatientEntity patientEntity) throws UserInputException, ForbiddenAccessException {
		// Pre-order types only log a warning about medicines. They skip the medicine and procedure
		// checks entirely.
		if ("PRE_ORDER".equals(prescriptionRequest.getType()) || "PRE_ORDER_VC".equals(prescriptionRequest.getType())) {
			if (CollectionUtils.isNotEmpty(prescriptionRequest.getMedicines())) {
				log.warn("The medicine list should be empty for the pre-order consultation.");
			}
		} else if (CollectionUtils.isEmpty(prescriptionRequest.getMedicines())
				&& StringUtils.isBlank(prescriptionRequest.getSubType())) {
			// Reached for non-pre-order types that have no medicines and a blank sub-type.
			throw new UserInputException("Please add atleast one medicine for the prescription");
		} else if (StringUtils.isNotBlank(prescriptionRequest.getSubType())
				&& CollectionUtils.isEmpty(prescriptionRequest.getProcedures())) {
			// A non-blank sub-type swaps the medicine requirement for a procedure requirement, so
			// medicines are not checked at all.
			throw new UserInputException("Please add atleast one procedure for the prescription");
		}
		// Runs before any patient field is copied, so a duplicate or mismatched order id rejects
		// the request without saving the patient.
		validateDuplicateOrderId(prescriptionRequest, vendorId, prescriptionRequest.getStatus());
		if (prescriptionRequest.getPatientBasicDetails() != null) {
			// Date of birth wins over age. When both are sent, the age and month fields stay as
			// stored.
			if (prescriptionRequest.getPatientBasicDetails().getDob() != null) {
				Long dobMillis = OneRxUtil.stringDateToTime(prescriptionRequest.getPatientBasicDetails().getDob(),
						"dd-MMM-yyyy");
				patientEntity.setDobMillis(dobMillis);
			} else if (prescriptionRequest.getPatientBasicDetails().getAge() != null) {
				// The derived dobMillis uses only the year count. The month is stored separately
				// and does not shift it.
				patientEntity.setDobMillis(DateTimeUtility.convertAgeInYearsToMillis(
						prescriptionRequest.getPatientBasicDetails().getAge()));
				patientEntity.setAgeYear(prescriptionRequest.getPatientBasicDetails().getAge());
				// A missing month is stored as 0.
				int month = prescriptionRequest.getPatientBasicDetails().getMonth() == null ? 0 : prescriptionRequest.getPatientBasicDetails().getMonth();		
				patientEntity.setAgeMonth(month);
			}
			if (StringUtils.isNotBlank(prescriptionRequest.getPatientBasicDetails().getFirstName())) {
				patientEntity.setFirstName(prescriptionRequest.getPatientBasicDetails().getFirstName().trim());
			}
			// A null last name is stored as an empty string, clearing any stored value. A blank
			// first name leaves the stored one in place.
			if (prescriptionRequest.getPatientBasicDetails().getLastName() != null) {
				patientEntity.setLastName(prescriptionRequest.getPatientBasicDetails().getLastName().trim());
			} else {
				patientEntity.setLastName("");
			}
			if (StringUtils.isNotBlank(prescriptionRequest.getPatientBasicDetails().getGender())) {
				patientEntity.setGender(prescriptionRequest.getPatientBasicDetails().getGender());
			}
			if (StringUtils.isNotBlank(prescriptionRequest.getPatientBasicDetails().getAddress())) {
				patientEntity.setAddress(prescriptionRequest.getPatientBasicDetails().getAddress());
			}
			// Saved only when basic details are present. Without them this method never changes
			// the patient.
			patientRepository.save(patientEntity);
		}
	}

	public void validateDuplicateOrderId(final CreatePrescriptionRequest prescriptionRequest, final String vendorId,
			final String status) throws UserInputException {
		String orderId = prescriptionRequest.getVendorPrescriptionRefrenceId();
		// On update, the order id must equal the stored one. StringUtils.equals treats two nulls
		// as equal, so a prescription without an order id can be updated without sending one.
		if (StringUtils.isNotBlank(prescriptionRequest.getId())) {
			// Optional.get throws NoSuchElementException when no prescription has this id.
			PrescriptionEntity entity = prescriptionRepository.findById(prescriptionRequest.getId()).get();
			if (!StringUtils.equals(orderId, entity.getVendorPrescriptionRefrenceId()))
				throw new UserInputException("Prescription not found for the order id " + orderId);
		} else if (StringUtils.isNotBlank(orderId)) {
			// On create, a blank order id skips the uniqueness check, so any number of
			// prescriptions can lack an order id.
			Optional<PrescriptionEntity> prxEntity = prescriptionRepository
					.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(vendorId, orderId);
			if (prxEntity.isPresent())
				throw new UserInputException("There is already a prescription exist with order id " + orderId);
		}
	}

	private void sanitizePrescriptionData(final CreatePrescriptionRequest prescriptionRequest,
			final String loggedInUserOrVendorId, final String doctorId) {
		prescriptionRequest.setDoctorId(doctorId);
		// Creator and create time are set only for new prescriptions. A create time sent by the
		// client is kept.
		if (StringUtils.isBlank(prescriptionRequest.getId())) {
			prescriptionRequest.setCreateBy(loggedInUserOrVendorId);
			if (prescriptionRequest.getCreateTimeMillis() == null) {
				prescriptionRequest.setCreateTimeMillis(System.currentTimeMillis());
			}
		}

		// Updater and update time are set on every save, including creates.
		prescriptionRequest.setUpdateBy(loggedInUserOrVendorId);
		prescriptionRequest.setUpdatedTimeMillis(System.currentTimeMillis());
	}
	
	

	public ByteArrayOutputStream printPrescription(final String prescriptionId, final OutputStream outputStream, final String vendorId, final String doctorId) throws UserInputException, ForbiddenAccessException {

		// The authorisation check runs before the not-found checks below, so a caller with no
		// access gets ForbiddenAccessException. It loads the prescription and patient itself,
		// separately from the loads below.
		validatePrescriptionAuth(prescriptionId, vendorId, doctorId);
		Optional<PrescriptionEntity> prescription = prescriptionRepository.findById(prescriptionId);
		if(!prescription.isPresent()) {
			throw new ResourceNotFoundException("Prescripton not found");
		}

		PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(prescription.get());

		Optional<PatientEntity> patientEntity = patientRepository.findById(prescription.get().getPatientId());
		if(!patientEntity.isPresent()) {
			throw new ResourceNotFoundException("Pateint not found");
		}

		PatientDetails patientDetails = patientMapper.toPatientDetails(patientEntity.get());

		Optional<DoctorEntity> doctorEntity = doctorRepository.findById(prescription.get().getDoctorId());
		if(!doctorEntity.isPresent()) {
			throw new ResourceNotFoundException("Doctor not found");
		}

		DoctorDetails doctorDetails = doctorMapper.toDoctorDetails(doctorEntity.get());

		return prescriptionPrintComponent.printPrescription(prescriptionDetails, patientDetails, doctorDetails, outputStream);
	}

	private void validatePrescriptionAuth(String prescriptionId, String vendorId, String doctorId) throws UserInputException, ForbiddenAccessException {

		Optional<PrescriptionEntity> prescription = prescriptionRepository.findById(prescriptionId);
		if(!prescription.isPresent()) {
			throw new UserInputException("Prescription with provided Id not found");
		}
		// The doctor must always match, whatever the vendor.
		if(!prescription.get().getDoctorId().equals(doctorId)) {
			throw new ForbiddenAccessException("Not Authorised to view this prescription");
		}

		Optional<PatientEntity> patientEntity = patientRepository.findById(prescription.get().getPatientId());
		if(!patientEntity.isPresent()) {
			throw new UserInputException("Patient with Id " + prescription.get().getPatientId() + " not Present");
		}

		// A blank vendorId skips the vendor check, leaving only the doctor match.
		if(StringUtils.isNotBlank(vendorId) && !vendorId.equals(patientEntity.get().getVendorId())) {
			throw new ForbiddenAccessException("Prescription for patient with Id "+ prescription.get().getPatientId() + " not allowed.");
		}
	}

	/**
	 * When the prescription is linked to a chemist consultation whose chemist has pharmacy calls
	 * enabled, adds the pharmacy call details (callback number, do-not-call-patient flag) to the
	 * context. Best-effort: any lookup miss leaves the context unchanged.
	 */
	private void addPharmacyCallInfo(final Map<String, Object> result, final String prescriptionId) {
		if (StringUtils.isBlank(prescriptionId)) {
			return;
		}
		ChemistConsultationEntity consult = chemistConsultationRepository.findByPrescriptionId(prescriptionId).orElse(null);
		if (consult == null) {
			return;
		}
		ChemistEntity chemist;
		try {
			// Any failure loading the chemist is treated as "no pharmacy call" and leaves the
			// context unchanged.
			chemist = chemistComponent.getRequired(consult.getChemistId());
		} catch (Exception e) {
			return;
		}
		if (!chemist.isPharmacyCallEnabled()) {
			return;
		}
		result.put("pharmacyCallEnabled", true);
		result.put("doNotCallPatient", BooleanUtils.isTrue(chemist.isDoNotCallPatient()));
		// The consultation's operator phone wins. The chemist owner's phone is used only when it
		// is blank.
		result.put("pharmacyCallNumber", StringUtils.defaultIfBlank(consult.getOperatorPhone(),
				chemist.getOwnerPhone()));
	}

	/**
	 * Resolves the pharmacy callback number for a prescription, using the same lookup as
	 * {@link #addPharmacyCallInfo}. Returns null when no pharmacy call is available.
	 */
	private String resolvePharmacyNumber(final String prescriptionId) {
		// Mirrors the lookup in addPharmacyCallInfo step for step. Both must change together or
		// the number in the context and this result can differ.
		if (StringUtils.isBlank(prescriptionId)) {
			return null;
		}
		ChemistConsultationEntity consult = chemistConsultationRepository.findByPrescriptionId(prescriptionId).orElse(null);
		if (consult == null) {
			return null;
		}
		ChemistEntity chemist;
		try {
			chemist = chemistComponent.getRequired(consult.getChemistId());
		} catch (Exception e) {
			return null;
		}
		if (!chemist.isPharmacyCallEnabled()) {
			return null;
		}
		return StringUtils.defaultIfBlank(consult.getOperatorPhone(), chemist.getOwnerPhone());
	}

	public Map<String, Object> getPrescriptionDetailsContext(final String prescriptionId)
			throws UserInputException, ForbiddenAccessException, SystemException {
		Map<String, Object> result = new HashMap<>();
		PrescriptionDetails prescriptionDetails = getPrescriptionDetails(prescriptionId);

		addPharmacyCallInfo(result, prescriptionId);

		String patientId = prescriptionDetails.getPatientId();
		String appointmentId = prescriptionDetails.getAppointmentId();
		// The order is matched on the prescription's vendor reference id, used as the pharmacy
		// order id within the same vendor.
		Optional<OrderEntity> orderEntity = orderRepository.findByVendorIdAndPharmacyOrderId(
				prescriptionDetails.getVendorId(), prescriptionDetails.getVendorPrescriptionRefrenceId());

		OrderRequest orderRequest = null;
		if (orderEntity.isPresent()) {
			orderRequest = orderMapper.toOrderRequest(orderEntity.get());
			// Document links are shown only when the prescription flags them, even if the order
			// carries links.
			if (prescriptionDetails.isDocumentLinksPresent()) {
				result.put("documentLinks", orderRequest.getDocumentLinks());
				result.put("hasDocumentLinks", true);
			}
			// Inject order-specific fields for prescription template
			if (StringUtils.isNotBlank(orderRequest.getDeliveryDate())) {
				result.put("deliveryDate", orderRequest.getDeliveryDate());
			}
			if (BooleanUtils.isTrue(orderRequest.getMember())) {
				result.put("isMember", true);
			}
			if (StringUtils.isNotBlank(orderRequest.getCustomerDisplayName())) {
				result.put("customerDisplayName", orderRequest.getCustomerDisplayName());
			}
			prescriptionDetails.setDeliveryStatus(orderEntity.get().getDeliveryStatus());

			// Build medicine pharmacy rejection mapping for prescription template
			if (CollectionUtils.isNotEmpty(orderRequest.getMedicines())) {
				Map<String, String> medicinePharmacyRejectionMapping = new HashMap<>();
				for (OrderedMedicine om : orderRequest.getMedicines()) {
					if (StringUtils.isNotBlank(om.getPharmacyRejectionReason())) {
						// Keyed by medicine name. For two medicines with the same name, the later
						// reason replaces the earlier one.
						medicinePharmacyRejectionMapping.put(om.getName(), om.getPharmacyRejectionReason());
					}
				}
				result.put("medicinePharmacyRejectionMapping", medicinePharmacyRejectionMapping);
			}
		}

		result.put("prescriptionDetails", prescriptionDetails);
		loadCommonContexts(result, patientId, appointmentId, prescriptionDetails.getDoctorId(),
				prescriptionDetails.getVendorId(), prescriptionDetails.getDoctorId());

		// For approved prescriptions, show the prescription's own patient details on the view
		applyRxPatientToContext(result, prescriptionDetails);

		// May be null here. doctorSignatureOf accepts null and then yields no signature.
		DoctorDetails docDetails = (DoctorDetails) result.get("doctorDetails");
		loadStaticParameters(result, doctorSignatureOf(docDetails), prescriptionDetails.getVendorId());
		
		
		// In this overload created_date includes the time of day.
		result.put("created_date", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "dd-MMM-yyyy HH:mm"));
		result.put("created_date_only", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "dd-MMM-yyyy"));
		result.put("created_time", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "hh:mm a"));
		
		result.put("disclaimer", getRxDisclaimerText(prescriptionDetails.getVendorId()));
		
		return result;
	}
	
	/**
	 * Precedence is the vendor property, then the first DISCLAIMER onetime entry, then the
	 * built-in text.
	 */
	private String getRxDisclaimerText(String vendorId) {
		String vendorDisclaimer = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId, "@_@vendor.rx.disclaimer");
		if (StringUtils.isBlank(vendorDisclaimer)) {
			List<OneTime> list = onerxCacheManager.getOnetimes(OnetimeEnum.DISCLAIMER.getName()).getOnetimes();
			if(CollectionUtils.isEmpty(list)) {
				return "<li>The Prescription is issued as a result of the RMP's medical assessment based on the inputs of the patients/authorized representative/care-giver of the patient during the tele-consultation. It is valid from the date of issue until the specific period/dosage of each medicine as advised.</li><li>The patient is advised to visit in-person for thorough examination at the earliest. Please visit a RMP/Hospital for further management if your conditions do not improve.</li><li>Not valid for medico-legal purpose</li>";
			} else {
				// Only the first cached entry is used. Any others are ignored.
				return list.get(0).getValue();
			}
		}
		return vendorDisclaimer ;
	}
	
	private void applyRxPatientToContext(final Map<String, Object> result, final PrescriptionDetails details) {
		// Only prescriptions whose status is "Approved", in any case, and that have patients
		// replace the context's patient details.
		if (details == null || !"Approved".equalsIgnoreCase(details.getStatus())
				|| CollectionUtils.isEmpty(details.getAllPatients())) {
			return;
		}
		Object current = result.get("patientDetail");
		if (!(current instanceof PatientDetails)) {
			return;
		}
		// The patient with id 0 is preferred. When none has it, the first listed patient is used.
		PrescriptionPatient master = details.getAllPatients().stream()
				.filter(p -> Objects.equals(p.getId(), 0)).findFirst()
				.orElse(details.getAllPatients().get(0));
		// Works on a copy, so the PatientDetails object placed by loadCommonContexts is not
		// changed. Only the map entry is replaced.
		PatientDetails copy = new PatientDetails();
		BeanUtils.copyProperties(current, copy);
		if (StringUtils.isNotBlank(master.getName())) {
			// The whole name goes into the first name. Middle and last names are cleared so stored
			// parts are not shown next to it.
			copy.setFirstName(master.getName().trim());
			copy.setMiddleName(null);
			copy.setLastName(null);
		}
		if (master.getAgeYear() != null) {
			// Birth date fields are cleared so they cannot disagree with the age taken from the
			// prescription.
			copy.setDob(null);
			copy.setDobInText(null);
			copy.setAgeYear(master.getAgeYear());
		}
		if (master.getAgeMonth() != null) {
			copy.setAgeMonth(master.getAgeMonth());
		}
		if (StringUtils.isNotBlank(master.getGender())) {
			copy.setGender(master.getGender());
		}
		result.put("patientDetail", copy);
	}

	/**
	 * Builds the context from details already in hand. It adds no order fields, no pharmacy call
	 * info and no document links.
	 */
	public Map<String, Object> getPrescriptionDetailsContext(final PrescriptionDetails prescriptionDetails)
			throws UserInputException, ForbiddenAccessException, SystemException {
		Map<String, Object> result = new HashMap<>();
		String patientId = prescriptionDetails.getPatientId();
		String appointmentId = prescriptionDetails.getAppointmentId();
		String docId = prescriptionDetails.getDoctorId();
		result.put("prescriptionDetails", prescriptionDetails);
		loadCommonContexts(result, patientId, appointmentId, docId, prescriptionDetails.getVendorId(), docId);
		applyRxPatientToContext(result, prescriptionDetails);
		DoctorDetails docDetails = (DoctorDetails) result.get("doctorDetails");
		loadStaticParameters(result, doctorSignatureOf(docDetails), prescriptionDetails.getVendorId());
		
		// Unlike the id-based overload, created_date here has no time of day.
		result.put("created_date", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "dd-MMM-yyyy"));
		result.put("created_date_only", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "dd-MMM-yyyy"));
		result.put("created_time", OneRxUtil.timeToString(prescriptionDetails.getCreateTimeMillis(), "hh:mm a"));
		
		result.put("disclaimer", getRxDisclaimerText(prescriptionDetails.getVendorId()));
		return result;
	}

    /*
     * The signature used on a prescription is the rendering doctor's
     * {@code prescriptionConfig.signature}, or null when none is configured.
     */
    private String doctorSignatureOf( final DoctorDetails docDetails ) {
        return ( docDetails != null && docDetails.getPrescriptionConfig() != null )
                ? docDetails.getPrescriptionConfig().getSignature() : null;
    }

	/*
	 * All static parameters will place here so caller doesn't need to worry about
	 * these parameters. This will be used by prescription template
	 */
	private void loadStaticParameters(final Map<String,Object> result, final String doctorSignature, final String vendorId) throws UserInputException, ForbiddenAccessException {
		if (StringUtils.isNotBlank(vendorId)) {
			VendorDetails vendor = onerxCacheManager.getVendor(vendorId);			
			if(StringUtils.isNotBlank(vendor.getLogoPrescription())) {
				result.put("vendor_logo", fileStorageComponent.getFileUrl(vendor.getLogoPrescription(), "/vendor/"));
			} else if(!CollectionUtils.isEmpty(disAllowDefaultLogoVendors) && !disAllowDefaultLogoVendors.contains(vendorId)) {
				result.put("vendor_logo", rxDefaultLogoUrl);
			}
		}
		
		Map<String, String> defaultStaticContent = getDefaultStaticParmeters();
		if(MapUtils.isNotEmpty(defaultStaticContent)) {
			result.putAll(defaultStaticContent);
		}
		if (StringUtils.isNotBlank(doctorSignature)) {
			result.put("doctorSignature", doctorSignature);
		}
	} 
	
	private Map<String,String> getDefaultStaticParmeters(){
		// Once any entry is present the map is returned as is and never refilled, so icon URLs are
		// worked out only once per class load.
		if(MapUtils.isNotEmpty(DEFAULT_RX_STATIC_CONTENT)) {
			return DEFAULT_RX_STATIC_CONTENT;
		}
		
		DEFAULT_RX_STATIC_CONTENT.put("rx_icon", fileStorageComponent.getFileUrl("rx_icon.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("verified_icon", fileStorageComponent.getFileUrl("verified.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("patient_icon", fileStorageComponent.getFileUrl("patient.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("vital_icon", fileStorageComponent.getFileUrl("vital.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("calender_icon", fileStorageComponent.getFileUrl("calendar.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("medicine_icon", fileStorageComponent.getFileUrl("medicine_rx.png", "/static/icons/"));
		DEFAULT_RX_STATIC_CONTENT.put("myrx_icon", fileStorageComponent.getFileUrl("myrx_logo.png", "/static/icons/"));
		
		return DEFAULT_RX_STATIC_CONTENT;
	}

}
