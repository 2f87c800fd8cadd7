/*
 * Manages doctor records for a multi-vendor prescription service. It creates and updates doctors
 * through either an authenticated admin path or a service-to-service integration path, applies
 * bulk updates keyed by onboard doctor code, registers SIP calling agents through
 * VoitekkRepository, manages staff users, and tracks live availability. Profile data is written
 * through DoctorRepository and DoctorMapper, then mirrored into the user record by UserComponent
 * after each save. Live availability lives in a separate activity table
 * (DoctorActiveStatusEntity), and each change there is paired with an AssignmentComponent pool add
 * or remove. Admin paths sanitize, then validate, then check authorization before writing;
 * integration paths run the same validation but use no user context.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.WebSocketMessage;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.doctor.AvailabilityRequest;
import com.cyralor.onerx.model.doctor.CreateDoctorRequest;
import com.cyralor.onerx.model.doctor.DoctorActivityAuditResponseEntity;
import com.cyralor.onerx.model.doctor.DoctorBankDetails;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.doctor.DoctorSearchResponseEntity;
import com.cyralor.onerx.model.doctor.DoctorSessionState;
import com.cyralor.onerx.model.doctor.IntegrationCreateDoctorRequest;
import com.cyralor.onerx.model.doctor.IntegrationUpdateDoctorRequest;
import com.cyralor.onerx.model.doctor.SearchActivityRequest;
import com.cyralor.onerx.model.doctor.SearchAvailabilityRequest;
import com.cyralor.onerx.model.doctor.SearchAvailabilityResponse;
import com.cyralor.onerx.model.doctor.UpdateDoctorRequest;
import com.cyralor.onerx.model.doctor.staff.CreateStaffRequest;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.cyralor.onerx.model.search.SearchDoctorRequest;
import com.cyralor.onerx.model.user.UserDetails;
import com.cyralor.onerx.model.vendor.SipAgentStatusResponse;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.model.vendor.VendorDoctorMapResponseEntity;
import com.cyralor.onerx.service.component.verification.VerificationLinkComponent;
import com.cyralor.onerx.service.constant.NotificationType;
import com.cyralor.onerx.service.entity.DoctorActiveStatusEntity;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.entity.UserEntity;
import com.cyralor.onerx.service.entity.VendorEntity;
import com.cyralor.onerx.service.mapper.DoctorMapper;
import com.cyralor.onerx.service.pojo.VoitekkAgentRegisterRequest;
import com.cyralor.onerx.service.pojo.VoitekkCreateAgentResponseData;
import com.cyralor.onerx.service.repository.DoctorActivityRepository;
import com.cyralor.onerx.service.repository.DoctorPrescriptionConfigRepository;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.cyralor.onerx.service.repository.UserRepository;
import com.cyralor.onerx.service.repository.VendorRepository;
import com.cyralor.onerx.service.repository.notification.VoitekkRepository;
import com.cyralor.onerx.service.util.AesUtil;
import com.cyralor.onerx.service.util.DoctorBankDetailsFormat;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(value = DoctorComponent.BEAN_NAME)
public class DoctorComponent extends UserContext {

	private static final Logger log = LogManager.getLogger(DoctorComponent.class);

	public static final String BEAN_NAME = "doctorComponent";

	/**
	 * Accepts only digits and hyphens, e.g. "12-3456" matches and "12 34" or "AB12" do not; it is
	 * applied only to non-blank HPR ids, so an absent id is never rejected.
	 */
	public static final String HPR_ID_REGEX = "^[0-9-]*$";

	@Resource(name = "doctorRepository")
	private DoctorRepository doctorRepository;

	@Resource(name = "userComponent")
	private UserComponent userComponent;

	@Resource(name = "commonUtilityComponent")
	private CommonUtilityComponent commonUtilityComponent;

	@Resource(name = "vendorRepository")
	private VendorRepository vendorRepository;

	@Resource(name = "doctorMapper")
	private DoctorMapper doctorMapper;

	@Resource(name = "sqlRepository")
	private SqlRepository sqlRepository;

	@Resource(name = "doctorActivityRepository")
	private DoctorActivityRepository doctorActivityRepository;

	/**
	 * Used for vendor lookups, both to read the SIP calling flag in createNewDoctor and during
	 * request validation.
	 */
	@Resource(name = "1rxCacheManager")
	private OnerxCacheManager onerxCacheManager;

	/**
	 * Owns the assignment pool; every availability change in this class that adds or removes a
	 * doctor from live work goes through it.
	 */
	@Resource(name = "assignmentComponent")
	private AssignmentComponent assignmentComponent;

	/**
	 * Sends the activation link that integration-created doctors receive, since they are not
	 * created by a logged-in admin.
	 */
	@Resource(name = "verificationLinkComponent")
	private VerificationLinkComponent verificationLinkComponent;

	@Resource(name = "wsService")
	private WSService wsService;

	@Resource(name = "userRepository")
	private UserRepository userRepository;

	@Resource(name = "voitekkRepository")
	private VoitekkRepository voitekkRepository;

	@Resource(name = "doctorPrescriptionConfigRepository")
	private DoctorPrescriptionConfigRepository doctorPrescriptionConfigRepository;

	/**
	 * Returns false both when no prescription config row exists and when its signature is blank;
	 * updateAvailability uses this to refuse the Active status.
	 */
	public boolean hasSignature(final String doctorId) {
		return doctorPrescriptionConfigRepository.findByDoctorId(doctorId)
				.map(config -> StringUtils.isNotBlank(config.getSignature())).orElse(false);
	}

	/**
	 * Admin entry point: the steps run in a fixed order so that names are trimmed before they are
	 * validated, authorization is checked before any lookup or write, and duplicates are rejected
	 * before an external SIP agent is requested.
	 */
	@Transactional
	public DoctorDetails createNewDoctor(final CreateDoctorRequest createRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// Validate Request
		sanitizeDoctorRequestData(createRequest);
		// Sanitizing trims only non-blank names, so a name of only spaces stays blank and is
		// rejected here rather than being stored as an empty string.
		validateDoctorRequestData(createRequest);

		// Check Authorization Context
		checkAuthorizationContext(createRequest.getFirstName(), createRequest.getVendorId());

		// Check If Doctor is already present.
		checkIfDoctorExistsInDb(createRequest, getVendorId());

		// Generate PSL agent for the doctor
		VendorDetails vendorDetails = onerxCacheManager.getVendor(createRequest.getVendorId());
		// A missing vendor or one with SIP calling disabled skips agent creation entirely; the
		// doctor is then saved without agent credentials.
		if(vendorDetails != null && vendorDetails.isSipCallingEnabled()) {
			VoitekkCreateAgentResponseData pslData = createPslAgent(createRequest.getFirstName(), createRequest.getLastName());
			// A null response leaves the agent fields unset but does not stop creation;
			// ensureSipAgentRegistered or generateSipAgent can fill them in later.
			if (pslData != null) {
				createRequest.setAgentId(pslData.getAgentId());
				createRequest.setAgentUsername(pslData.getUsername());
				createRequest.setAgentPassword(pslData.getPassword());
			}
		}

		// Create a Doctor Entity
		return createDoctorInDb(createRequest);
	}

	// Integration (service-to-service) only: persists the doctor WITHOUT a user
	// context. Kept entirely separate from Admin-UI createNewDoctor, which requires
	// an authenticated user + vendor authorization (checkAuthorizationContext).
	@Transactional
	public DoctorDetails createDoctorFromIntegration(final IntegrationCreateDoctorRequest createRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// Reuses the admin sanitize and validate steps, then adds the fields only this path needs:
		// a caller-supplied id, a signature, an onboard doctor id and a creator.
		sanitizeDoctorRequestData(createRequest);
		validateDoctorRequestData(createRequest);
		// The caller's doctorId becomes the primary key, so unlike createDoctorInDb no UUID is
		// generated.
		if (StringUtils.isBlank(createRequest.getDoctorId())) {
			throw new UserInputException("doctorId cannot be blank");
		}
		if (StringUtils.isBlank(createRequest.getSignatureUrl())){
			throw new UserInputException("signatureUrl cannot be blank");
		}
		if (StringUtils.isBlank(createRequest.getOnboardDoctorId())) {
			throw new UserInputException("Onboard Doctor Id cannot be blank");
		}
		if (StringUtils.isBlank(createRequest.getCreatedBy())) {
			throw new UserInputException("createdBy cannot be blank");
		}
		// With no user context, the duplicate check uses the vendor from the request instead of
		// the caller's vendor.
		checkIfDoctorExistsInDb(createRequest, createRequest.getVendorId());

		// No PSL agent generation here, unlike createNewDoctor.
		return createIntegrationDoctorInDb(createRequest);
	}

	/**
	 * Saves the doctor row, creates its user, then applies the best-effort extras; only the save,
	 * the mapping and user creation can fail the call.
	 */
	private DoctorDetails createIntegrationDoctorInDb(final IntegrationCreateDoctorRequest createRequest)
			throws SystemException {
		log.info("Processing integration create doctor. (doctorId={}, email={})",
				createRequest.getDoctorId(), createRequest.getEmail());
		try {
			DoctorEntity entity = doctorMapper.toDoctorEntity(createRequest);
			entity.setId(createRequest.getDoctorId());
			entity.setVendorId(createRequest.getVendorId());
			entity.setCreateBy(createRequest.getCreatedBy());
			entity.setOnboardDoctorId(createRequest.getOnboardDoctorId());
			// Lets the integration carry over an original creation time; when it is null the
			// current time is used instead.
			entity.setCreatedTimeMillis(createRequest.getCreatedTimeMillis() != null
					? createRequest.getCreatedTimeMillis() : System.currentTimeMillis());
			// The mapped entity is expected to carry a prescription config; any exception in this
			// block, including one from a missing config, is logged and rethrown as the generic
			// SystemException.
			entity.getPrescriptionConfig().setSignature(createRequest.getSignatureUrl());
			entity.setKycPhotoUrl(createRequest.getKycPhotoUrl());
			doctorRepository.save(entity);

			DoctorDetails doctorDetails = doctorMapper.toDoctorDetails(entity);
			// The user is created from the same DoctorDetails, and
			// sendActivationLinkForIntegrationDoctor later finds it with the doctor id, so this
			// must run before the activation step.
			userComponent.createUserFromDoctorDetails(doctorDetails, createRequest.getVendorId());

			// Both follow-up steps catch their own failures, so a bad picture URL or a failed
			// email never rolls back the created doctor.
			applyProfilePicFromUrl(createRequest.getProfilePicUrl(), doctorDetails);
			sendActivationLinkForIntegrationDoctor(doctorDetails);

			return doctorDetails;
		} catch (Exception e) {
			log.error("Error while creating integration doctor in RDS. (doctorId={}, email={})",
					createRequest.getDoctorId(), createRequest.getEmail(), e);
			throw new SystemException("Error while creating doctor.");
		}
	}

	/**
	 * Finds the user with the doctor's id; if that lookup comes back empty the link is skipped
	 * with an error log instead of failing the creation.
	 */
	private void sendActivationLinkForIntegrationDoctor(final DoctorDetails doctorDetails) {
		UserEntity user = userRepository.findById(doctorDetails.getDoctorId()).orElse(null);
		if (user == null) {
			log.error("Skipping activation link: user not found post-create. (doctorId={})", doctorDetails.getDoctorId());
			return;
		}

		// Sending failures are logged and swallowed, so the caller still gets the created doctor
		// back.
		try {
			verificationLinkComponent.issueAndSendUserActivationLink(user);
		} catch (Exception e) {
			log.error("Failed to send activation link for integration doctor. (doctorId={})",
					doctorDetails.getDoctorId(), e);
		}
	}

	// Integration (service-to-service) only.
	// Every supplied field overwrites; no auth context, no PSL agent regeneration.
	@Transactional
	public DoctorDetails updateDoctorFromIntegration(final String doctorId,
			final IntegrationUpdateDoctorRequest updateRequest) throws UserInputException, SystemException {
		// Integration update entry point: no authorization context is checked and no SIP agent is
		// touched.
		if (StringUtils.isBlank(doctorId)) {
			throw new UserInputException("doctorId cannot be blank");
		}
		if (updateRequest == null) {
			throw new UserInputException("Request body cannot be empty");
		}
		// Phone is validated only when supplied, matching applyIntegrationUpdate, which ignores
		// blank fields.
		if (StringUtils.isNotBlank(updateRequest.getPhone())) {
			validatePhoneNumber(updateRequest.getPhone());
		}

		// The lookup and not-found throw sit outside the try block, so a missing doctor reaches
		// the caller as ResourceNotFoundException and is not turned into a SystemException.
		DoctorEntity entity = doctorRepository.findById(doctorId).orElse(null);
		if (entity == null) {
			throw new ResourceNotFoundException("Doctor with Id:" + doctorId + " not present.");
		}

		log.info("Processing integration update doctor. (doctorId={})", doctorId);
		try {
			applyIntegrationUpdate(entity, updateRequest);
			// A blank updatedBy keeps the previous value instead of clearing it.
			entity.setUpdateBy(StringUtils.isNotBlank(updateRequest.getUpdatedBy())
					? updateRequest.getUpdatedBy() : entity.getUpdateBy());
			entity.setUpdatedTimeMillis(System.currentTimeMillis());
			doctorRepository.save(entity);

			DoctorDetails doctorDetails = doctorMapper.toDoctorDetails(entity);
			userComponent.updateUserFromDoctorDetails(doctorDetails);
			applyProfilePicFromUrl(updateRequest.getProfilePicUrl(), doctorDetails);
			return doctorDetails;
		} catch (Exception e) {
			log.error("Error while updating integration doctor in RDS. (doctorId={})", doctorId, e);
			throw new SystemException("Error while updating doctor.");
		}
	}

	// Profile pic is non-critical: failures are logged but do not fail the operation.
	private void applyProfilePicFromUrl(final String profilePicUrl, final DoctorDetails doctorDetails) {
		// A blank URL is a no-op, which lets create and update callers pass the optional field
		// straight through.
		if (StringUtils.isBlank(profilePicUrl)) {
			return;
		}
		try {
			// The user record is written first and the DTO is changed only on success, so the
			// returned details never show a picture that was not stored.
			userComponent.setProfilePicUrl(doctorDetails.getDoctorId(), profilePicUrl);
			doctorDetails.setProfilePicUrl(profilePicUrl);
		} catch (Exception e) {
			log.error("Failed to apply profile pic url for doctor. (doctorId={})", doctorDetails.getDoctorId(), e);
		}
	}

	// A doctor code can map to several doctor rows (by onboard doctor id). Bulk update:
	// applies to every row for the code; per-doctor failures are logged and skipped.
	public int updateProfilePicByDoctorCode(final String doctorCode, final String profilePicUrl)
			throws UserInputException {
		if (StringUtils.isBlank(doctorCode)) {
			throw new UserInputException("doctorCode cannot be blank");
		}
		if (StringUtils.isBlank(profilePicUrl)) {
			throw new UserInputException("profilePicUrl cannot be blank");
		}

		// The doctor code is matched against onboardDoctorId, the same field
		// createIntegrationDoctorInDb fills, so one code can return several rows.
		List<DoctorEntity> doctors = doctorRepository.findAllByOnboardDoctorId(doctorCode);
		if (doctors.isEmpty()) {
			throw new ResourceNotFoundException("No doctors found for doctorCode: " + doctorCode);
		}

		// Counts only successful writes; e.g. three rows with one failing returns 2, so callers
		// can compare it with the number of rows to spot partial failures.
		int updated = 0;
		for (DoctorEntity doctor : doctors) {
			try {
				userComponent.setProfilePicUrl(doctor.getId(), profilePicUrl);
				updated++;
			} catch (Exception e) {
				log.error("Failed to update profile pic for doctor. (doctorId={}, doctorCode={})",
						doctor.getId(), doctorCode, e);
			}
		}
		return updated;
	}

	/**
	 * Recorded as updateBy on bank detail writes, since these calls carry no user id.
	 */
	private static final String INTEGRATION_CHANNEL = "doctor-onboarding-integration";

	// Bank details are encoded and then encrypted with AesUtil. Unlike
	// updateProfilePicByDoctorCode above, this is all-or-nothing: every doctor row
	// for the code is written in one transaction and any failure rolls back every
	// write. Hence "nothing stored" is a throw, not a skip.
	@Transactional(rollbackFor = Exception.class)
	public int updateBankDetailsByDoctorCode(final String doctorCode, final DoctorBankDetails details)
			throws UserInputException, ResourceNotFoundException, SystemException {
		// Unlike the profile picture update, every failure here throws and rolls back, so a return
		// value always means every row was written.
		if (StringUtils.isBlank(doctorCode)) {
			throw new UserInputException("doctorCode cannot be blank");
		}

		// Validate and encode before resolving doctors so bad input never reaches the lookup.
		DoctorBankDetailsFormat.validate(details);
		String encoded = AesUtil.encrypt(DoctorBankDetailsFormat.encode(details));
		if (null == encoded) {
			throw new SystemException("Bank details could not be encrypted, so nothing was stored.");
		}

		List<DoctorEntity> doctors = doctorRepository.findAllByOnboardDoctorId(doctorCode);
		if (doctors.isEmpty()) {
			throw new ResourceNotFoundException("No doctors found for doctorCode: " + doctorCode);
		}

		// One timestamp is taken for the whole batch so every row for the code records the same
		// update time.
		long now = System.currentTimeMillis();
		for (DoctorEntity doctor : doctors) {
			doctor.setBankDetails(encoded);
			doctor.setUpdateBy(INTEGRATION_CHANNEL);
			doctor.setUpdatedTimeMillis(now);
		}
		// All rows are saved in one call inside the transaction; a failure on any row rolls back
		// the others.
		doctorRepository.saveAll(doctors);

		log.info("Doctor bank details written. (doctorCode={}, rows={})", doctorCode, doctors.size());
		// Returns the number of rows found, which equals the number written because partial
		// success is not possible here.
		return doctors.size();
	}

	// Applies only the fields that are non-blank in the request.
	private void applyIntegrationUpdate(final DoctorEntity entity, final IntegrationUpdateDoctorRequest req)
			throws UserInputException {
		// A blank request field means "keep the stored value", so this path can set fields but
		// never clear them.
		if (StringUtils.isNotBlank(req.getPhone())) {
			entity.setPhone(req.getPhone());
		}
		if (StringUtils.isNotBlank(req.getSpeciality())) {
			entity.setSpeciality(req.getSpeciality());
		}
		if (StringUtils.isNotBlank(req.getEducation())) {
			entity.setEducation(req.getEducation());
		}
		// Allows moving a doctor to another vendor; no vendor authorization is checked on this
		// path.
		if (StringUtils.isNotBlank(req.getVendorId())) {
			entity.setVendorId(req.getVendorId());
		}
		if (StringUtils.isNotBlank(req.getEmploymentType())) {
			entity.setEmploymentType(req.getEmploymentType());
		}
		// Both dates use the day, abbreviated month, four-digit year pattern that the availability
		// search also uses.
		if (StringUtils.isNotBlank(req.getJoiningDate())) {
			entity.setJoiningDateMillis(DateTimeUtility.milliSecsFromDateString(req.getJoiningDate(), "dd-MMM-yyyy"));
		}
		if (StringUtils.isNotBlank(req.getLastWorkingDay())) {
			entity.setLastWorkingDayMillis(DateTimeUtility.milliSecsFromDateString(req.getLastWorkingDay(), "dd-MMM-yyyy"));
		}
		if (StringUtils.isNotBlank(req.getSignatureUrl())) {
			// Throws rather than creating a config, so a signature can only be set on a doctor
			// that already has one.
			if (entity.getPrescriptionConfig() == null) {
				throw new UserInputException("Prescription config missing for doctorId:" + entity.getId());
			}
			entity.getPrescriptionConfig().setSignature(req.getSignatureUrl());
		}
		if (StringUtils.isNotBlank(req.getKycPhotoUrl())) {
			entity.setKycPhotoUrl(req.getKycPhotoUrl());
		}
	}


	/**
	 * All rows for the code are saved together; unlike the bank detail update, a save failure is
	 * logged and reported as 0 rows instead of being thrown.
	 */
	public int updateKycPhotoByDoctorCode(final String doctorCode, final String kycPhotoUrl) throws UserInputException {
		if (StringUtils.isBlank(doctorCode)) {
			throw new UserInputException("doctorCode cannot be blank");
		}
		if (StringUtils.isBlank(kycPhotoUrl)) {
			throw new UserInputException("kycPhotoUrl cannot be blank");
		}

		List<DoctorEntity> doctors = doctorRepository.findAllByOnboardDoctorId(doctorCode);
		if (doctors.isEmpty()) {
			throw new ResourceNotFoundException("No doctors found for doctorCode: " + doctorCode);
		}

		try{
			for (DoctorEntity doctor : doctors) {
				doctor.setKycPhotoUrl(kycPhotoUrl);
			}
			doctorRepository.saveAll(doctors);
		}catch (Exception e){
			log.error("Failed to update KYC photo for doctors. (doctorCode={})", doctorCode, e);
			return 0;
		}
		return doctors.size();
	}


	/**
	 * Requests a fresh token on every call and returns whatever registerAgent returns; the callers
	 * handle a null result or blank credentials.
	 */
	private VoitekkCreateAgentResponseData createPslAgent(final String firstName, final String lastName) {
		String authToken = voitekkRepository.generateToken();
		VoitekkAgentRegisterRequest voitekkAgentRegisterRequest = VoitekkAgentRegisterRequest.builder()
				.firstName(firstName).lastName(lastName).build();
		return voitekkRepository.registerAgent(voitekkAgentRegisterRequest, authToken);
	}

	/**
	 * Best-effort variant used outside admin requests (its log names login): it does nothing for a
	 * null id, an unknown doctor or one that already has credentials, and it never throws.
	 */
	@Transactional
	public void ensureSipAgentRegistered(final String doctorId) {
		if (doctorId == null) {
			return;
		}
		DoctorEntity entity = doctorRepository.findById(doctorId).orElse(null);
		if (entity == null || hasSipAgentCredentials(entity)) {
			return;
		}
		try {
			registerSipAgent(entity);
		} catch (Exception e) {
			log.error("Failed to register VoiTekk agent for doctor {} on login", doctorId, e);
		}
	}

	/**
	 * Explicit admin variant: unlike ensureSipAgentRegistered it enforces authorization, reports
	 * an existing agent as a user error, and lets registration failures reach the caller.
	 */
	@Transactional
	public void generateSipAgent(final String doctorId)
			throws ForbiddenAccessException, UserInputException, SystemException {
		DoctorEntity entity = doctorRepository.findById(doctorId).orElse(null);
		if (entity == null) {
			throw new ResourceNotFoundException("Doctor not found");
		}

		// Authorization is checked against the vendor stored on the doctor row, so a doctor's own
		// vendor is the one that matters.
		checkAuthorizationContext(doctorId, entity.getVendorId());

		// Running this twice for a doctor gives a UserInputException the second time instead of a
		// second external agent.
		if (hasSipAgentCredentials(entity)) {
			throw new UserInputException("SIP agent already exists for this doctor.");
		}

		log.info("SIP agent generation requested by user {} for doctor {}", getUserId(), doctorId);
		registerSipAgent(entity);
	}

	/**
	 * Both username and password must be non-blank; agentId is not considered, so a row with only
	 * an agent id still counts as missing.
	 */
	private boolean hasSipAgentCredentials(final DoctorEntity entity) {
		return StringUtils.isNotBlank(entity.getAgentUsername())
				&& StringUtils.isNotBlank(entity.getAgentPassword());
	}

	/**
	 * Writes the entity only when the response carries both username and password; otherwise
	 * nothing is saved and the SystemException tells the caller to retry.
	 */
	private void registerSipAgent(final DoctorEntity entity) throws SystemException {
		VoitekkCreateAgentResponseData pslData = createPslAgent(entity.getFirstName(), entity.getLastName());
		if (pslData == null || StringUtils.isBlank(pslData.getUsername())
				|| StringUtils.isBlank(pslData.getPassword())) {
			throw new SystemException("Could not register SIP agent. Please try again.");
		}
		entity.setAgentId(pslData.getAgentId());
		entity.setAgentUsername(pslData.getUsername());
		entity.setAgentPassword(pslData.getPassword());
		doctorRepository.save(entity);
		log.info("Registered VoiTekk agent {} for doctor {}", pslData.getAgentId(), entity.getId());
	}

	// Active doctors under a vendor that still lack SIP agent credentials. Reads the
	// database only; no external call is made here.
	public SipAgentStatusResponse getSipAgentStatus(final String vendorId) throws ForbiddenAccessException {
		// The vendor id is passed as both arguments to the authorization check.
		checkAuthorizationContext(vendorId, vendorId);

		// BooleanUtils.isTrue treats a null status as inactive, so such doctors are left out of
		// every count.
		List<DoctorEntity> doctors = doctorRepository.findAllByVendorId(vendorId).stream()
				.filter(d -> BooleanUtils.isTrue(d.getStatus())).collect(Collectors.toList());
		// Each missing doctor becomes an AutoSuggest of display name and id; defaultString and
		// trim keep a null last name from producing "null" or a trailing space.
		List<AutoSuggest> missing = doctors.stream()
				.filter(d -> !hasSipAgentCredentials(d))
				.map(d -> new AutoSuggest(
						StringUtils.trim(StringUtils.defaultString(d.getFirstName()) + " "
								+ StringUtils.defaultString(d.getLastName())),
						d.getId()))
				.collect(Collectors.toList());

		// registeredCount is derived, e.g. 10 active doctors with 3 missing gives 7 registered.
		return SipAgentStatusResponse.builder()
				.totalDoctors(doctors.size())
				.registeredCount(doctors.size() - missing.size())
				.missingCount(missing.size())
				.missingDoctors(missing)
				.build();
	}

	/**
	 * Follows the same order as createNewDoctor, with an extra authorization check against the
	 * stored doctor before the write.
	 */
	@Transactional
	public DoctorDetails updateDoctorDetails(final String doctorId, final UpdateDoctorRequest updateRequest)
			throws UserInputException, ForbiddenAccessException, SystemException {
		// Validate Request
		sanitizeDoctorRequestData(updateRequest);
		validateDoctorRequestData(updateRequest);

		// Check Authorization Context
		checkAuthorizationContext(updateRequest.getFirstName(), updateRequest.getVendorId());

		// Check if User is Authorized to Update the Doctor
		checkIfAuthorisedToUpdateDoctor(doctorId, updateRequest);

		// Update Doctor Details
		return updateDoctorInDb(doctorId, updateRequest);
	}

	private DoctorDetails updateDoctorInDb(final String doctorId, final UpdateDoctorRequest updateRequest)
			throws SystemException, UserInputException, ForbiddenAccessException {
		log.info("Processing create doctor. (doctor={}, {})", doctorId, updateRequest.getEmail());

		// The doctor was already found by checkIfAuthorisedToUpdateDoctor; this second lookup
		// loads the entity that the mapper updates in place.
		DoctorEntity entity = doctorRepository.findById(doctorId).orElse(null);
		if (null != entity) {
			// The mapper copies request fields onto the loaded entity, so fields it does not map
			// keep their stored values, including SIP agent credentials.
			doctorMapper.updateDoctorEntity(updateRequest, entity);
			entity.setUpdateBy(getUserId());
			entity.setUpdatedTimeMillis(System.currentTimeMillis());
			doctorRepository.save(entity);

			// Update user
			DoctorDetails doctorDetails = doctorMapper.toDoctorDetails(entity);
			// Keeps the user record in step with the changed doctor row; both happen inside the
			// caller's transaction.
			userComponent.updateUserFromDoctorDetails(doctorDetails);
			return doctorDetails;
		} else {
			throw new UserInputException("No doctor found with provided DoctorId: " + doctorId);
		}
	}

	/**
	 * Checks authorization against the vendor stored on the doctor, on top of the request vendor
	 * already checked by updateDoctorDetails.
	 */
	private void checkIfAuthorisedToUpdateDoctor(final String doctorId, final CreateDoctorRequest updateRequest)
			throws UserInputException, ForbiddenAccessException {
		if (StringUtils.isBlank(doctorId)) {
			throw new UserInputException("Provide doctorId for Update");
		}

		// Get Doctor by DoctorId
		Optional<DoctorEntity> optionalEntity = doctorRepository.findById(doctorId);
		if (!optionalEntity.isPresent()) {
			throw new UserInputException("Doctor with Id:" + doctorId + " not present.");
		}

		// Check Authorization Context
		checkAuthorizationContext(doctorId, optionalEntity.get().getVendorId());
	}

	/**
	 * Admin create: the id is a random UUID and the creator is the calling user, in contrast to
	 * the integration path.
	 */
	private DoctorDetails createDoctorInDb(final CreateDoctorRequest createRequest) throws SystemException {
		log.info("Processing create doctor. (doctor={}, {})", createRequest.getFirstName(), createRequest.getEmail());
		try {
			String doctorId = UUID.randomUUID().toString();
			DoctorEntity entity = doctorMapper.toDoctorEntity(createRequest);
			entity.setId(doctorId);
			entity.setVendorId(createRequest.getVendorId());
			entity.setCreateBy(getUserId());
			entity.setCreatedTimeMillis(System.currentTimeMillis());
			doctorRepository.save(entity);

			// Create a user
			DoctorDetails doctorDetails = doctorMapper.toDoctorDetails(entity);
			// The user is created after the doctor row is saved; any failure here is wrapped into
			// SystemException like a save failure.
			userComponent.createUserFromDoctorDetails(doctorDetails, createRequest.getVendorId());
			return doctorDetails;
		} catch (Exception e) {
			log.error("Error while creating Doctor in RDS. (doctor={}, {})", createRequest.getFirstName(),
					createRequest.getEmail(), e);
			throw new SystemException("Error while creating doctor.");
		}
	}

	/**
	 * Shared by the staff methods to confirm the doctor exists; an unknown id throws
	 * UserInputException, which those methods pass on.
	 */
	public DoctorDetails getDoctorDetails(final String doctorId, final String vendorId) throws UserInputException {
		log.debug("Processing get a Doctor details. (doctorId={})", doctorId);
		DoctorEntity doctorEntity = doctorRepository.findById(doctorId).orElse(null);
		if (null != doctorEntity) {
			return doctorMapper.toDoctorDetails(doctorEntity);
		} else {
			log.error("Doctor with Id " + doctorId + " does not exist.");
			throw new UserInputException("Doctor with Id " + doctorId + " does not exist.");
		}
	}

	/**
	 * The remote reference check runs only when both the remote id and the vendor are non-blank;
	 * the email check always runs, across all vendors.
	 */
	private void checkIfDoctorExistsInDb(final CreateDoctorRequest createRequest, final String vendorId)
			throws UserInputException {
		if (StringUtils.isNotBlank(createRequest.getRemoteDoctorId()) && StringUtils.isNotBlank(vendorId)) {
			Optional<DoctorEntity> optionalDoctor = doctorRepository
					.findByRemoteDoctorIdAndVendorId(createRequest.getRemoteDoctorId(), vendorId);
			if (optionalDoctor.isPresent()) {
				throw new UserInputException(
						"Doctor with reference Id:" + createRequest.getRemoteDoctorId() + " already present.");
			}
		}
		// An absent Optional and an empty list both mean no doctor with that email exists.
		Optional<List<DoctorEntity>> optionalDoctor = doctorRepository.findAllByEmail(createRequest.getEmail());
		if (optionalDoctor.isPresent() && optionalDoctor.get().size() > 0) {
			throw new UserInputException("Doctor with email already present.");
		}
	}

	private void validateDoctorRequestData(final CreateDoctorRequest createRequest)
			throws UserInputException, ForbiddenAccessException {

		// Validate Email
		validateEmail(createRequest.getEmail());

		// Validate Phone
		validatePhoneNumber(createRequest.getPhone());

		// First Name cannot be null
		if (StringUtils.isBlank(createRequest.getFirstName())) {
			throw new UserInputException("First Name cannot be blank");
		}

		// Last Name cannot be null
		if (StringUtils.isBlank(createRequest.getLastName())) {
			throw new UserInputException("Last Name cannot be blank");
		}

		// Speciality cannot be null
		if (StringUtils.isBlank(createRequest.getSpeciality())) {
			throw new UserInputException("Speciality cannot be blank");
		}

		// DOB cannot be future date
		if ((null != createRequest.getDobMillis()) && createRequest.getDobMillis() > System.currentTimeMillis()) {
			throw new UserInputException("Date of birth cannot be future date");
		}

		// Vendor id is required; look the vendor up to validate it
		if (StringUtils.isBlank(createRequest.getVendorId())) {
			throw new UserInputException("Vendor details cannot be blank");
		} else {
			onerxCacheManager.getVendor(createRequest.getVendorId());
		}

		// Validate HPR ID if provided
		if (StringUtils.isNotBlank(createRequest.getHprId())) {
			// String.matches requires the whole id to match, so a single letter anywhere fails.
			if (!createRequest.getHprId().matches(HPR_ID_REGEX)) {
				throw new UserInputException("Invalid HPR ID. Only numbers and hyphens are allowed.");
			}
		}
	}

	/**
	 * Only trims; blank or null values are left as they are so validateDoctorRequestData can
	 * reject them with a clear message.
	 */
	private void sanitizeDoctorRequestData(final CreateDoctorRequest createRequest) {
		if (StringUtils.isNotBlank(createRequest.getRemoteDoctorId())) {
			createRequest.setRemoteDoctorId(createRequest.getRemoteDoctorId().trim());
		}

		if (StringUtils.isNotBlank(createRequest.getFirstName())) {
			createRequest.setFirstName(createRequest.getFirstName().trim());
		}

		if (StringUtils.isNotBlank(createRequest.getMiddleName())) {
			createRequest.setMiddleName(createRequest.getMiddleName().trim());
		}

		if (StringUtils.isNotBlank(createRequest.getLastName())) {
			createRequest.setLastName(createRequest.getLastName().trim());
		}

	}

	/********************************************** Staff Functionalities **********************************************/

	public UserDetails createNewDoctorStaff(final String doctorId, final CreateStaffRequest createRequest,
			final String vendorId) throws UserInputException, ForbiddenAccessException {

		// Validate Request Data
		validateCreateStaffRequest(createRequest);

		// Get Doctor Details
		DoctorDetails doctorDetails = getDoctorDetails(doctorId, vendorId);

		// Create Staff for Doctor
		return userComponent.createStaffFromDoctorDetails(doctorDetails, createRequest, vendorId);
	}

	/**
	 * Staff need the same email, phone and name checks as doctors, but no speciality, vendor or
	 * HPR id.
	 */
	private void validateCreateStaffRequest(final CreateStaffRequest createRequest) throws UserInputException {

		// Validate Email
		validateEmail(createRequest.getEmail());

		// Validate Phone
		validatePhoneNumber(createRequest.getPhone());

		// First Name cannot be null
		if (StringUtils.isBlank(createRequest.getFirstName())) {
			throw new UserInputException("First Name cannot be blank");
		}

		// Last Name cannot be null
		if (StringUtils.isBlank(createRequest.getLastName())) {
			throw new UserInputException("Last Name cannot be blank");
		}
	}

	/**
	 * Confirms the doctor exists before listing its staff, so an unknown doctor gives an error and
	 * not an empty list.
	 */
	public List<UserDetails> getAllDoctorStaff(final String doctorId, final String vendorId)
			throws UserInputException, ForbiddenAccessException {

		// Get Doctor Details
		DoctorDetails doctorDetails = getDoctorDetails(doctorId, vendorId);

		// Get All Staffs
		return userComponent.getAllStaffUsersForDoctor(doctorDetails.getDoctorId());
	}

	/**
	 * Both ids are checked for blanks first, then the doctor is confirmed before the staff user is
	 * deleted.
	 */
	@Transactional
	public void deleteDoctorStaff(final String doctorId, final String staffId, final String vendorId)
			throws UserInputException, ForbiddenAccessException, SystemException {

		// Validate Input Request
		if (StringUtils.isBlank(doctorId)) {
			throw new UserInputException("Please provide valid doctorId");
		}
		if (StringUtils.isBlank(staffId)) {
			throw new UserInputException("Please provide valid staffId");
		}

		// Get Doctor Details
		DoctorDetails doctorDetails = getDoctorDetails(doctorId, vendorId);

		// Delete Staff for doctor
		userComponent.deleteStaffUserForDoctor(doctorDetails.getDoctorId(), staffId);
	}

	/**
	 * The vendorId parameter is reassigned when empty, so the caller's own vendor is used by
	 * default.
	 */
	public List<DoctorDetails> getAllDoctorsByVendorId(String vendorId) {
		// fall back to the caller's vendor when not supplied
		if (StringUtils.isEmpty(vendorId)) {
			vendorId = getVendorId();
		}
		// When neither the argument nor the context has a vendor, no query is made and an empty
		// list is returned.
		if (StringUtils.isEmpty(vendorId)) {
			return Collections.emptyList();
		}
		List<DoctorEntity> doctors = doctorRepository.findAllByVendorId(vendorId);
		return doctors.stream().map(it -> doctorMapper.toDoctorDetails(it)).collect(Collectors.toList());
	}

	/**
	 * Builds one entry per active vendor with its timing settings, then attaches the ids of
	 * doctors who currently count as available, grouping them by vendor.
	 */
	public List<VendorDoctorMapResponseEntity> getAllDoctors() {

		Iterable<VendorEntity> allVendors = vendorRepository.findAll();
		Map<String, VendorDoctorMapResponseEntity> map = new HashMap<>();
		Map<String, Boolean> vendorAsynchDoctor = new HashMap<>();

		for (VendorEntity entity : allVendors) {
			// Inactive vendors get no entry here; any of their doctors that still pass the filters
			// below get a bare entry with only the vendor and doctor ids set.
			if (!entity.isActive()) {
				continue;
			}
			// Stored millisecond settings are converted to seconds by dividing by 1000, e.g. 90000
			// becomes 90.
			map.put(entity.getId(),
					VendorDoctorMapResponseEntity.builder().vendor(entity.getId())
							.immediateUnblock(entity.isImmediateUnblock())
							.holdTimeSeconds(entity.getMaxHoldTimeMillis() / 1000)
							.rxMaxHoldTimeSeconds(entity.getMaxHoldTimeMillis() / 1000)
							.rxMaxBlockTimeSeconds(entity.getMaxBlockTimeMillis() / 1000)
							.rxNotificationInterval(entity.getRxNotificationInterval() / 1000)
							.delayAfterHold(entity.getDelayAfterHoldTimeMillis() / 1000)
							.concurrentDoctors(entity.getConcurrentDoctors())
							.build());
			// Remembered per vendor so the doctor loop can decide whether availability rules
			// apply.
			vendorAsynchDoctor.put(entity.getId(), entity.isUseAsyncDoctorAssignemnt());
		}

		Iterable<DoctorActiveStatusEntity> doctors = doctorActivityRepository.findAll();
		for (DoctorActiveStatusEntity de : doctors) {
			// Away doctors are never included, whatever the vendor's assignment mode.
			if ("AW".equals(de.getAction())) { // continue if doctor is Away
				continue;
			}
			// Availability gating: for sync-assignment vendors a doctor only counts as
			// unblocked while their own availability allows it. Async vendors take every
			// logged-in (non-Away) doctor without consulting availability.
			if (!BooleanUtils.isTrue(vendorAsynchDoctor.get(de.getVendorId()))
					&& !OneRxUtil.ifDoctorAvailabilityAllowed(de.getAction())) {
				continue;
			}
			// A vendor with no settings entry gets a new bare entry on its first doctor; later
			// doctors for it take the first branch.
			if (map.containsKey(de.getVendorId())) {
				map.get(de.getVendorId()).getDoctors().add(de.getDoctorId());
			} else {
				VendorDoctorMapResponseEntity vdmre = VendorDoctorMapResponseEntity.builder()
						.vendor(de.getVendorId()).build();
				vdmre.getDoctors().add(de.getDoctorId());
				map.put(de.getVendorId(), vdmre);
			}
		}
		// HashMap gives no ordering, so vendor entries come back in no particular order.
		return map.values().stream().collect(Collectors.toList());
	}

	/**
	 * Resolves the vendor through assignmentComponent and writes the result back into the request
	 * before it is passed to the SQL search.
	 */
	public List<AutoSuggest> doctorAutoSuggest(final DataTableSearchRequest dataTableSearchRequest)
			throws UserInputException {
		validateLimitOffset(dataTableSearchRequest.getLimit(), dataTableSearchRequest.getOffset());
		String vendorId = assignmentComponent.getVendorIdOrMasterVendorId(dataTableSearchRequest.getVendorId());
		dataTableSearchRequest.setVendorId(vendorId);
		return sqlRepository.doctorAutoSuggestSearch(dataTableSearchRequest);
	}

	/**
	 * Limit, offset and order-by are checked before the request reaches the SQL repository.
	 */
	public DataTableResponse<List<DoctorSearchResponseEntity>> search(final SearchDoctorRequest searchDoctorRequest)
			throws UserInputException {
		validateLimitOffset(searchDoctorRequest.getLimit(), searchDoctorRequest.getOffset());
		validateOrderBy(searchDoctorRequest.getOrderBy());
		return sqlRepository.searchDoctors(searchDoctorRequest);
	}

	/**
	 * Set doctor availability as `Not Available`, `Active` or `Away`. `Not Available`
	 * and `Away` remove the doctor from the assignment pool; `Active` adds the doctor.
	 */
	public void updateAvailability(final String doctorId, final AvailabilityRequest availabilityRequest,
			final String vendorId) throws SystemException, UserInputException {

		// Ignore Test Doctor Activity
		String testDoctor = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId, "@_@test.doctor.id");
		// The test doctor configured for the vendor is ignored entirely: no activity row and no
		// pool change.
		if (StringUtils.equals(doctorId, testDoctor)) {
			log.info("Test doctor donot log his activity.");
			return;
		}
		try {
			// Not Available deletes the activity row if one exists, and removes the doctor from
			// the pool even when no row was found.
			if ("NA".equals(availabilityRequest.getAction())) {
				// Delete Entity
				doctorActivityRepository.findById(doctorId).ifPresent(entity -> doctorActivityRepository.deleteById(doctorId));
				assignmentComponent.removeDoctorFromPool(doctorId, vendorId);
			} else if ("A".equals(availabilityRequest.getAction())) {
				// The signature check comes before any write, so a refused request leaves both the
				// activity row and the pool unchanged.
				if (!hasSignature(doctorId)) {
					throw new UserInputException(
							"Please upload your signature before going available. Prescriptions cannot be issued without it.");
				}
				// Create Entity
				final DoctorActiveStatusEntity entity = DoctorActiveStatusEntity.builder().doctorId(doctorId)
						.action(availabilityRequest.getAction()).vendorId(vendorId).lastActivityTimeMillis(System.currentTimeMillis()).build();
				// The activity row is keyed by doctor id (it is read back with
				// findById(doctorId)), so this replaces any earlier state, including an away
				// break.
				doctorActivityRepository.save(entity);
				assignmentComponent.addDoctorToPool(doctorId, vendorId);
			} else if ("AW".equals(availabilityRequest.getAction())) {
				// Runs before anything is saved, so a refused break leaves the doctor active and
				// in the pool.
				checkIfBreakAllowed(doctorId, vendorId);
				DoctorActiveStatusEntity entity = DoctorActiveStatusEntity.builder().doctorId(doctorId)
						.vendorId(vendorId).build();
				// Break end is now plus minutes times 60000, e.g. 15 minutes adds 900000 ms; the
				// long literal keeps the product in long arithmetic.
				long breakTime = System.currentTimeMillis() + (availabilityRequest.getBreakTimeInMinutes() * 60000L);
				applyAwayStatus(entity, breakTime, availabilityRequest.getBreakReason()+" for "+availabilityRequest.getBreakTimeInMinutes()+ " Minutes");
				assignmentComponent.removeDoctorFromPool(doctorId, vendorId);
			}
		} catch (UserInputException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error while updating doctor availability status.", e);
			throw new SystemException("Error while updating doctor availability status.");
		}
	}

	/**
	 * Writes Away with start and last activity both set to now; a null end time marks a break with
	 * no scheduled end.
	 */
	private void applyAwayStatus(final DoctorActiveStatusEntity entity, final Long breakEndTimeMillis, final String breakReason) {
		final long now = System.currentTimeMillis();
		entity.setAction("AW");
		entity.setLastActivityTimeMillis(now);
		entity.setBreakStartTimeMillis(now);
		entity.setBreakEndTimeMillis(breakEndTimeMillis);
		entity.setBreakReason(breakReason);
		doctorActivityRepository.save(entity);
	}

	// Marks an active doctor away, with no break end time, because they did not accept
	// a notified prescription, and notifies the doctor. Returns true only when the system
	// away status is applied; doctors who are already away keep their existing reason.
	public boolean markAwayForMissedNotification(final String doctorId, final String vendorId,
			final String prescriptionId) {
		// Returns false without any change for a blank id, the test doctor, a doctor with no
		// activity row, or one already away.
		if (StringUtils.isBlank(doctorId)) {
			return false;
		}

		final String testDoctor = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId, "@_@test.doctor.id");
		if (StringUtils.equals(doctorId, testDoctor)) {
			return false;
		}

		final DoctorActiveStatusEntity entity = doctorActivityRepository.findById(doctorId).orElse(null);
		if (entity == null) {
			log.info("Doctor {} is no longer active; not marking away for rx {}.", doctorId, prescriptionId);
			return false;
		}
		// A doctor already on a break keeps their own reason and end time, so a missed
		// notification never overwrites it.
		if ("AW".equals(entity.getAction())) {
			log.info("Doctor {} is already away; leaving the existing break reason in place.", doctorId);
			return false;
		}

		// The reason text must match the one isAwaySystemApplied compares against, or
		// system-applied away states will no longer be recognised.
		applyAwayStatus(entity, null, "Inactive due to not accepting notified orders");
		log.info("Doctor {} moved to away after not accepting rx {} within the notification window.",
				doctorId, prescriptionId);

		// The doctor is notified only after the away status has been saved.
		wsService.notifyUser(doctorId, WebSocketMessage.builder().type(NotificationType.DOCTOR_MARKED_AWAY.name())
				.prescriptionId(prescriptionId).vendorId(entity.getVendorId()).time(System.currentTimeMillis())
				.build());
		return true;
	}

	/**
	 * Returns null when the doctor has no activity row, i.e. is not currently active or away.
	 */
	public String getActiveDoctorVendorId(final String doctorId) {
		DoctorActiveStatusEntity entity = doctorActivityRepository.findById(doctorId).orElse(null);
		return entity == null ? null : entity.getVendorId();
	}

	/**
	 * A blank id or no activity row gives an empty state with every field unset.
	 */
	public DoctorSessionState getSessionState(final String doctorId) {
		DoctorActiveStatusEntity entity = StringUtils.isBlank(doctorId) ? null
				: doctorActivityRepository.findById(doctorId).orElse(null);
		if (entity == null) {
			return DoctorSessionState.builder().build();
		}

		return DoctorSessionState.builder().status(entity.getAction()).breakReason(entity.getBreakReason())
				.breakEndTimeMillis(entity.getBreakEndTimeMillis()).build();
	}

	/**
	 * A system-applied away is recognised only by the Away action together with that exact reason
	 * text; a break the doctor chose has a different reason.
	 */
	public boolean isAwaySystemApplied(final String doctorId) {
		DoctorActiveStatusEntity entity = StringUtils.isBlank(doctorId) ? null
				: doctorActivityRepository.findById(doctorId).orElse(null);
		return entity != null && "AW".equals(entity.getAction())
				&& "Inactive due to not accepting notified orders".equals(entity.getBreakReason());
	}

	/**
	 * Counts other active doctors for the vendor; with the default minimum of 2, a doctor may
	 * break only when at least 2 others are active, e.g. 1 other gives 1 < 2 and the break is
	 * refused.
	 */
	private void checkIfBreakAllowed(final String doctorId, final String vendorId) throws UserInputException {
		int minDoctorAllowed = commonUtilityComponent.getVendorIntegerPropertyOrDefault(vendorId, "@_@min.active.doctor", 2);
		int count = doctorActivityRepository.getAllActiveDoctorsCountExcludeCurrentDoctor(doctorId, vendorId);
		if (count < minDoctorAllowed) {
			throw new UserInputException("Since you're the only doctor available at the moment, taking a break is not permitted.");
		}
	}

	/**
	 * Best-effort sign-off: deletes the activity row and removes the doctor from the pool, except
	 * for the test doctor; every failure is logged and swallowed.
	 */
	public void markDoctorUnavilable(final String doctorId) {

		try {
			// Check if doctor is active.
			DoctorActiveStatusEntity entity = doctorActivityRepository.findById(doctorId).orElse(null);
			if (entity != null) {
				// The vendor is read before the row is deleted, since it is needed both for the
				// test doctor lookup and for the pool removal.
				String vendorId = entity.getVendorId();
				doctorActivityRepository.delete(entity);
				String testDoctor = commonUtilityComponent.getVendorStringPropertyOrDefault(vendorId, "@_@test.doctor.id");
				if (!(StringUtils.equals(testDoctor, doctorId))) {
					assignmentComponent.removeDoctorFromPool(doctorId, vendorId);
				}
			}
		} catch (Exception e) {
			log.error("Error while updating doctor availability status.", e);
		}

	}

	/**
	 * The change is logged before the lookup, and authorization is checked against the doctor's
	 * stored vendor before the flag is saved.
	 */
	@Transactional
	public void updateOrderFlow(final String doctorId, final boolean blockOrder)
			throws ResourceNotFoundException, ForbiddenAccessException {
		log.info("Order flow status updated by user {} for doctor {}. Update to block order = {}", getUserId(), doctorId,
				blockOrder);
		DoctorEntity doctorEntity = doctorRepository.findById(doctorId).orElse(null);
		if (doctorEntity == null) {
			throw new ResourceNotFoundException("Doctor not found");
		}
		// Check Authorization Context
		checkAuthorizationContext(doctorId, doctorEntity.getVendorId());

		doctorEntity.setBlockOrder(blockOrder);
		doctorRepository.save(doctorEntity);
	}

	/**
	 * Same lookup, authorization and save sequence as updateOrderFlow, applied to the SIP calling
	 * flag.
	 */
	public void updateSipEnabled(final String doctorId, final boolean sipEnabled)
			throws ResourceNotFoundException, ForbiddenAccessException {
		log.info("SIP calling updated by user {} for doctor {}. Sip enabled = {}", getUserId(), doctorId,
				sipEnabled);
		DoctorEntity doctorEntity = doctorRepository.findById(doctorId).orElse(null);
		if (doctorEntity == null) {
			throw new ResourceNotFoundException("Doctor not found");
		}
		// Check Authorization Context
		checkAuthorizationContext(doctorId, doctorEntity.getVendorId());

		doctorEntity.setSipEnabled(sipEnabled);
		doctorRepository.save(doctorEntity);
	}

	/**
	 * Both ends of the date range are required; a missing filter and a filter with only one bound
	 * give the same message.
	 */
	public DataTableResponse<List<DoctorActivityAuditResponseEntity>> searchDoctorActivityHistory(
			final SearchActivityRequest searchActivityRequest) throws UserInputException {

		validateLimitOffset(searchActivityRequest.getLimit(), searchActivityRequest.getOffset());
		validateOrderBy(searchActivityRequest.getOrderBy());

		if (searchActivityRequest.getDateRangeFilter() == null) {
			throw new UserInputException("Please select date.");
		} else {
			if (searchActivityRequest.getDateRangeFilter().getGte() == null
					|| searchActivityRequest.getDateRangeFilter().getLte() == null) {
				throw new UserInputException("Please select date.");
			}
		}
		return sqlRepository.searchDoctorActivityHistory(searchActivityRequest);
	}

	/**
	 * Fills the caller's result object instead of returning one; the page and the total come from
	 * two separate queries with the same date and vendor.
	 */
	public void searchAvailableDoctorsOnDate(final SearchAvailabilityRequest request,
			final DataTableResponse<List<SearchAvailabilityResponse>> result) {

		// The date uses the same day, abbreviated month, year pattern as the single-doctor search
		// below.
		Date searchDate = DateTimeUtility.dateFromDateString(request.getOnDate(), "dd-MMM-yyyy");

		// Find all doctors for the date
		List<DoctorEntity> availableDoctors = doctorRepository.findAllAvailableDoctorOnDate(searchDate,
				request.getVendorId(), request.getLimit(), request.getOffset());

		Long totalRecords = doctorRepository.countAllAvailableDoctorOnDate(searchDate, request.getVendorId());

		// Each entity is mapped to DoctorDetails first so the name and time fields come out in
		// their display form.
		List<SearchAvailabilityResponse> response = new ArrayList<>();
		for (DoctorEntity entity : availableDoctors) {
			DoctorDetails doctor = doctorMapper.toDoctorDetails(entity);
			response.add(SearchAvailabilityResponse.builder().doctorId(doctor.getDoctorId())
					.doctorName(doctor.getFullName()).availableFrom(doctor.getAvailableFromTime())
					.availableTo(doctor.getAvailableToTime()).build());
		}
		result.setData(response);
		result.setRecordsTotal(totalRecords);
	}

	public DataTableResponse<List<SearchAvailabilityResponse>> searchDoctorAvailability(
			final SearchAvailabilityRequest searchAvailabilityRequest) throws UserInputException {

		// Check Limit - Offset
		validateLimitOffset(searchAvailabilityRequest.getLimit(), searchAvailabilityRequest.getOffset());

		// Both branches fill this one response object, so its shape is the same whether one doctor
		// or a whole date is searched.
		DataTableResponse<List<SearchAvailabilityResponse>> result = new DataTableResponse<List<SearchAvailabilityResponse>>();

		// ==== If no doctor is have been selected then search all available doctors on date
		if (StringUtils.isBlank(searchAvailabilityRequest.getDoctorId())) {
			// With no doctor selected, the search covers every doctor available on the date under
			// the request's vendor.
			searchAvailableDoctorsOnDate(searchAvailabilityRequest, result);
			return result;
		}

		// Get Selected Doctor
		DoctorEntity doctorEntity = doctorRepository.findById(searchAvailabilityRequest.getDoctorId()).orElse(null);
		// An unknown selected doctor is a user error, not an empty result.
		if (doctorEntity == null) {
			throw new UserInputException("Selected Doctor not found");
		}
		DoctorDetails doctor = doctorMapper.toDoctorDetails(doctorEntity);
		// The date is taken at the start of day, so leave bounds are compared with midnight of
		// that day.
		LocalDateTime searchDate = LocalDate.parse(searchAvailabilityRequest.getOnDate(),
				DateTimeFormatter.ofPattern("dd-MMM-yyyy")).atStartOfDay();
		LocalDateTime onLeaveFrom = doctorEntity.getOnLeaveFrom();
		LocalDateTime onLeaveTo = doctorEntity.getOnLeaveTo();
		List<SearchAvailabilityResponse> responses = new ArrayList<SearchAvailabilityResponse>();
		// A false result means the date falls inside the leave, so only a not-available message is
		// returned, without name or times.
		if (!isOutOfLeave(searchDate, onLeaveFrom, onLeaveTo)) {
			responses.add(SearchAvailabilityResponse.builder().doctorId(doctor.getDoctorId())
					.message("Doctor is not available").build());
		} else {
			responses.add(SearchAvailabilityResponse.builder().doctorId(doctor.getDoctorId())
					.doctorName(doctor.getFullName()).availableFrom(doctor.getAvailableFromTime())
					.availableTo(doctor.getAvailableToTime()).build());
		}
		result.setData(responses);
		// A single-doctor search always reports one record, whether or not the doctor is
		// available.
		result.setRecordsTotal((long) 1);
		return result;
	}

	/**
	 * Returns true when searchDate is outside the leave window; either bound may be null for an
	 * open-ended range. E.g. with leave from day D 09:00 to day D+2 18:00, a search for D (00:00)
	 * is before the start and gives true, D+1 gives false, and D+3 is after the end and gives
	 * true. With only leaveFrom set, every date from the start onwards gives false.
	 */
	public static boolean isOutOfLeave(LocalDateTime searchDate, LocalDateTime leaveFrom, LocalDateTime leaveTo)
			throws UserInputException {
		if (searchDate == null) {
			throw new UserInputException("searchDate must not be null");
		}

		// If both null → doctor is available all the time
		if (leaveFrom == null && leaveTo == null) {
			return true;
		}

		// Search date is before the leave starts
		if (leaveFrom != null && searchDate.isBefore(leaveFrom)) {
			return true;
		}

		// Search date is after the leave ends
		if (leaveTo != null && searchDate.isAfter(leaveTo)) {
			return true;
		}

		return false;
	}


}
