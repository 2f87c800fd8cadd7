package com.cyralor.onerx.service.component;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.order.OrderStatusResponseEntity;
import com.cyralor.onerx.model.order.PrescriptionCallRating;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.model.prescription.PrescriptionPatient;
import com.cyralor.onerx.model.prescription.PrescriptionPatientBasicDetails;
import com.cyralor.onerx.service.entity.PrescriptionAttributeAuditEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.entity.PrescriptionMedicineEntity;
import com.cyralor.onerx.service.entity.order.PrescriptionCallRatingEntity;
import com.cyralor.onerx.service.mapper.PrescriptionMapper;
import com.cyralor.onerx.service.repository.PrescriptionAttributeAuditRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.order.PrescriptionCallRatingRepository;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("prescriptionComponent")
@Transactional
public class PrescriptionComponent extends UserContext {

	private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);

	@Resource(name = "prescriptionRepository")
	private PrescriptionRepository prescriptionRepository;

	@Resource(name = "prescriptionMapper")
	private PrescriptionMapper prescriptionMapper;

	@Resource(name = "commonUtilityComponent")
	private CommonUtilityComponent commonUtilityComponent;

	@Resource(name = "prescriptionCallRatingRepository")
	private PrescriptionCallRatingRepository prescriptionCallRatingRepository;

	@Resource(name = "prescriptionAttributeAuditRepository")
	private PrescriptionAttributeAuditRepository attributeAuditRepository;

	@Resource(name = "videoCallAuditComponent")
	private VideoCallAuditComponent videoCallAuditComponent;

	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * Update the attributes of the patient whose id matches {@code request}'s
	 * patientId, inside the prescription's {@code allPatients} json column. Only
	 * Approved prescriptions can be edited. Only the supplied non-null fields
	 * (name, age, month, gender) are updated and only actual changes are audited.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updatePatientAttributes(final String prescriptionId,
			final PrescriptionPatientBasicDetails request)
			throws UserInputException, ForbiddenAccessException, SystemException {
		if (StringUtils.isBlank(prescriptionId) || request == null) {
			throw new UserInputException("Invalid patient attributes update request.");
		}
		PrescriptionEntity prxEntity = prescriptionRepository.findById(prescriptionId)
				.orElseThrow(() -> new ResourceNotFoundException("Prescription not found."));
		// Editing is limited to Approved prescriptions, compared case-insensitively.
		if (!"Approved".equalsIgnoreCase(prxEntity.getStatus())) {
			throw new UserInputException("Only Approved prescriptions can be updated.");
		}

		ArrayNode allPatientsNode = loadAllPatientsNode(prxEntity);
		ObjectNode patientNode = findPatientNode(allPatientsNode, request.getPatientId());

		// bind the target patient through the DTO to compare against the request
		PrescriptionPatient patient;
		try {
			patient = objectMapper.treeToValue(patientNode, PrescriptionPatient.class);
		} catch (JsonProcessingException e) {
			// A stored patient that cannot bind to PrescriptionPatient aborts the edit and leaves
			// the data unchanged.
			log.error("Unreadable patient in allPatients for prescription {}", prescriptionId, e);
			throw new SystemException("Something went wrong while reading patient attributes.");
		}

		String userId = getUserId();
		long now = System.currentTimeMillis();
		final String TYPE_PATIENT = "PATIENT";
		// Audits carry the stored patient's own "id" as text. When the node has no "id" (an index
		// match), the requested patientId is used instead; for example, request id 2 gives "2".
		String auditPatientId = patientNode.path("id").asText(String.valueOf(request.getPatientId()));
		List<PrescriptionAttributeAuditEntity> audits = new ArrayList<>();

		if (StringUtils.isNotBlank(request.getName())) {
			String newName = request.getName().trim();
			if (newName.length() > 100) {
				throw new UserInputException("Name cannot exceed 100 characters.");
			}
			// A null stored name compares as "". Because the new name is never blank, a null name
			// always counts as a change.
			if (!StringUtils.equals(StringUtils.defaultString(patient.getName()), newName)) {
				audits.add(buildAudit(prescriptionId, TYPE_PATIENT, auditPatientId, null, null,
						"Name", patient.getName(), newName, userId, now));
				patient.setName(newName);
			}
		}
		if (request.getAge() != null) {
			// Ages run from 0 to 120 years inclusive.
			if (request.getAge() < 0 || request.getAge() > 120) {
				throw new UserInputException("Please provide valid age.");
			}
			if (!Objects.equals(patient.getAgeYear(), request.getAge())) {
				audits.add(buildAudit(prescriptionId, TYPE_PATIENT, auditPatientId, null, null,
						"Age Year", String.valueOf(patient.getAgeYear()),
						String.valueOf(request.getAge()), userId, now));
				patient.setAgeYear(request.getAge());
			}
		}
		if (request.getMonth() != null) {
			// Months are the remainder beyond whole years, 0 to 11.
			if (request.getMonth() < 0 || request.getMonth() > 11) {
				throw new UserInputException("Please provide valid age months (0-11).");
			}
			if (!Objects.equals(patient.getAgeMonth(), request.getMonth())) {
				audits.add(buildAudit(prescriptionId, TYPE_PATIENT, auditPatientId, null, null,
						"Age Month", String.valueOf(patient.getAgeMonth()),
						String.valueOf(request.getMonth()), userId, now));
				patient.setAgeMonth(request.getMonth());
			}
		}
		if (StringUtils.isNotBlank(request.getGender())) {
			// Gender is uppercased before comparing, so "m" against a stored "M" is not a change.
			String newGender = request.getGender().trim().toUpperCase();
			if (!StringUtils.equals(StringUtils.defaultString(patient.getGender()), newGender)) {
				audits.add(buildAudit(prescriptionId, TYPE_PATIENT, auditPatientId, null, null,
						"Gender", patient.getGender(), newGender, userId, now));
				patient.setGender(newGender);
			}
		}

		// This is reached before the tree is modified. Rejecting here means nothing is saved or
		// audited for an unchanged request.
		if (audits.isEmpty()) {
			throw new UserInputException("No changes detected in patient attributes.");
		}

		// write only the editable fields back onto the original node so the
		// other properties of the stored patient are kept
		patientNode.put("name", patient.getName());
		patientNode.put("gender", patient.getGender());
		if (patient.getAgeYear() != null) {
			patientNode.put("ageYear", patient.getAgeYear());
		}
		if (patient.getAgeMonth() != null) {
			patientNode.put("ageMonth", patient.getAgeMonth());
		}
		try {
			prxEntity.setAllPatients(objectMapper.writeValueAsString(allPatientsNode));
		} catch (JsonProcessingException e) {
			log.error("Failed to serialise allPatients for prescription {}", prescriptionId, e);
			throw new SystemException("Something went wrong while updating patient attributes.");
		}
		prxEntity.setUpdateBy(userId);
		prxEntity.setUpdatedTimeMillis(now);
		// The prescription and its audits are saved in one transaction, so both roll back
		// together.
		prescriptionRepository.save(prxEntity);
		attributeAuditRepository.saveAll(audits);
	}

	/**
	 * Load the prescription's allPatients json column as a mutable ArrayNode. If it
	 * does not contain a patients array, it is rebuilt through the prescription
	 * mapper.
	 */
	private ArrayNode loadAllPatientsNode(final PrescriptionEntity prxEntity) throws SystemException {
		try {
			if (StringUtils.isNotBlank(prxEntity.getAllPatients())) {
				JsonNode node = objectMapper.readTree(prxEntity.getAllPatients());
				// A stored value that parses but is not an array, such as an object, falls through
				// and is rebuilt from the mapper.
				if (node != null && node.isArray()) {
					return (ArrayNode) node;
				}
			}
			// This is used when the column is blank or not an array.
			return (ArrayNode) objectMapper.valueToTree(
					prescriptionMapper.toPrescriptionDetails(prxEntity).getAllPatients());
		} catch (JsonProcessingException e) {
			log.error("Invalid allPatients JSON for prescription {}", prxEntity.getId(), e);
			throw new SystemException("Stored patient data of this prescription is invalid.");
		}
	}

	/**
	 * Find the patient object within the allPatients array matching the id. When
	 * no patient carries an id, the id is taken as the index in the array.
	 */
	private ObjectNode findPatientNode(final ArrayNode allPatients, final Integer patientId)
			throws UserInputException {
		if (allPatients == null || allPatients.size() == 0) {
			throw new UserInputException("No patient found on this prescription.");
		}
		if (patientId == null) {
			// A missing patientId is accepted only when the prescription has exactly one patient.
			if (allPatients.size() == 1 && allPatients.get(0).isObject()) {
				return (ObjectNode) allPatients.get(0);
			}
			throw new UserInputException("Please select the patient to update.");
		}
		ObjectNode match = null;
		boolean anyId = false;
		for (JsonNode node : allPatients) {
			if (node.isObject() && node.has("id")) {
				anyId = true;
				// A non-numeric id reads as -1, so it never equals a non-negative patientId.
				if (node.get("id").asInt(-1) == patientId.intValue()) {
					if (match != null) {
						// Duplicate ids are rejected rather than resolved to the first match, so
						// an edit never lands on an arbitrary patient.
						throw new UserInputException("Duplicate patient id " + patientId + " on this prescription.");
					}
					match = (ObjectNode) node;
				}
			}
		}
		// The index fallback applies only when no element carries an "id". For example, with
		// [{"name":"A"},{"name":"B"}], patientId 1 selects B. Once any element has an id, only id
		// matches count.
		if (match == null && !anyId && patientId >= 0 && patientId < allPatients.size()
				&& allPatients.get(patientId.intValue()).isObject()) {
			match = (ObjectNode) allPatients.get(patientId.intValue());
		}
		if (match == null) {
			throw new UserInputException("Patient not found on this prescription.");
		}
		return match;
	}

	/**
	 * Update Dosage, Days, Quantity, Frequency, Preference and Type of medicines of
	 * an Approved prescription. Every change is audited.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updateMedicineAttributes(final String prescriptionId,
			final List<PrescriptionMedicineDetails> requestMedicines)
			throws UserInputException, ForbiddenAccessException, SystemException {
		if (StringUtils.isBlank(prescriptionId) || CollectionUtils.isEmpty(requestMedicines)) {
			throw new UserInputException("Invalid medicine attributes update request.");
		}
		PrescriptionEntity prxEntity = prescriptionRepository.findById(prescriptionId)
				.orElseThrow(() -> new ResourceNotFoundException("Prescription not found."));
		if (!"Approved".equalsIgnoreCase(prxEntity.getStatus())) {
			throw new UserInputException("Only Approved prescriptions can be updated.");
		}

		String userId = getUserId();
		long now = System.currentTimeMillis();
		final String TYPE_MEDICINE = "MEDICINE";
		// The upper limit on days depends on the prescription's vendor.
		int maxDays = commonUtilityComponent.getMaxDaysRxWritingAllowed(prxEntity.getVendorId());
		List<PrescriptionAttributeAuditEntity> audits = new ArrayList<>();

		// Medicines without an id cannot be edited. Two medicines sharing an id make toMap throw
		// IllegalStateException.
		Map<Long, PrescriptionMedicineEntity> existingMap = prxEntity.getMedicines().stream()
				.filter(m -> m.getId() != null)
				.collect(Collectors.toMap(PrescriptionMedicineEntity::getId, m -> m));

		for (PrescriptionMedicineDetails reqMed : requestMedicines) {
			// One unknown medicine rejects the whole request. Entities already modified earlier in
			// the loop are discarded by the rollback.
			if (reqMed == null || reqMed.getId() == null || !existingMap.containsKey(reqMed.getId())) {
				throw new UserInputException("Medicine " + (reqMed == null ? null : reqMed.getId())
						+ " not found on this prescription.");
			}
			PrescriptionMedicineEntity existing = existingMap.get(reqMed.getId());
			boolean medChanged = false;
			// Text fields are trimmed before comparing. A blank value compares as "" against a
			// null stored value, so it changes nothing there, but it clears a non-empty stored
			// value.
			if (reqMed.getDosage() != null
					&& !StringUtils.equals(StringUtils.defaultString(existing.getDosage()), reqMed.getDosage().trim())) {
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Dosage", existing.getDosage(), reqMed.getDosage().trim(),
						userId, now));
				existing.setDosage(reqMed.getDosage().trim());
				medChanged = true;
			}
			// Days are validated only when they change, so an existing out-of-range value passes
			// if left untouched.
			if (reqMed.getDays() != null && !Objects.equals(existing.getDays(), reqMed.getDays())) {
				validateMedicineDays(existing, reqMed.getDays(), maxDays);
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Days", String.valueOf(existing.getDays()),
						String.valueOf(reqMed.getDays()), userId, now));
				existing.setDays(reqMed.getDays());
				medChanged = true;
			}
			if (reqMed.getQuantity() != null && !Objects.equals(existing.getQuantity(), reqMed.getQuantity())) {
				// Negative quantity is checked only for a changed value.
				if (reqMed.getQuantity() < 0) {
					throw new UserInputException(
							"Quantity of " + existing.getMedicineName() + " cannot be negative.");
				}
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Quantity", String.valueOf(existing.getQuantity()),
						String.valueOf(reqMed.getQuantity()), userId, now));
				existing.setQuantity(reqMed.getQuantity());
				medChanged = true;
			}
			if (reqMed.getFrequency() != null && !StringUtils.equals(
					StringUtils.defaultString(existing.getFrequency()), reqMed.getFrequency().trim())) {
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Frequency", existing.getFrequency(),
						reqMed.getFrequency().trim(), userId, now));
				existing.setFrequency(reqMed.getFrequency().trim());
				medChanged = true;
			}
			if (reqMed.getPreference() != null && !StringUtils.equals(
					StringUtils.defaultString(existing.getPreference()), reqMed.getPreference().trim())) {
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Preference", existing.getPreference(),
						reqMed.getPreference().trim(), userId, now));
				existing.setPreference(reqMed.getPreference().trim());
				medChanged = true;
			}
			if (reqMed.getType() != null && !StringUtils.equals(StringUtils.defaultString(existing.getType()),
					reqMed.getType().trim())) {
				audits.add(buildAudit(prescriptionId, TYPE_MEDICINE, null, existing.getId(),
						existing.getMedicineName(), "Type", existing.getType(), reqMed.getType().trim(),
						userId, now));
				existing.setType(reqMed.getType().trim());
				medChanged = true;
			}
			if (medChanged) {
				existing.setUpdateBy(userId);
				existing.setUpdatedTimeMillis(now);
			}
		}

		// Throwing after modifying the managed entities rolls the transaction back, so none of
		// those changes persist.
		if (audits.isEmpty()) {
			throw new UserInputException("No changes detected.");
		}
		prxEntity.setUpdateBy(userId);
		prxEntity.setUpdatedTimeMillis(now);
		prescriptionRepository.save(prxEntity);
		attributeAuditRepository.saveAll(audits);
	}

	/**
	 * Check the days of a medicine against the allowed range; chronic medicines
	 * need at least 30 days.
	 */
	private void validateMedicineDays(final PrescriptionMedicineEntity medicine, final int days, final int maxDays)
			throws UserInputException {
		if (days < 0) {
			throw new UserInputException("Days of " + medicine.getMedicineName() + " cannot be negative.");
		}
		if (days > maxDays) {
			throw new UserInputException("Medicine " + StringUtils.defaultString(medicine.getMedicineName())
					+ " cannot be prescribed for more than " + maxDays + " days.");
		}
		// Chronic medicines need at least 30 days. If maxDays is below 30, no value passes for a
		// chronic medicine.
		if (BooleanUtils.isTrue(medicine.getChronic()) && days < 30) {
			throw new UserInputException("Chronic medicine " + StringUtils.defaultString(medicine.getMedicineName())
					+ " must be prescribed for at least " + 30 + " days.");
		}
	}

	/**
	 * Patient audits pass null medicine fields, and medicine audits pass a null patientId.
	 */
	private PrescriptionAttributeAuditEntity buildAudit(final String rxId, final String type,
			final String patientId, final Long medId, final String medName, final String field,
			final String oldVal, final String newVal, final String userId, final long now) {
		return PrescriptionAttributeAuditEntity.builder().prescriptionId(rxId).updateType(type)
				.patientId(patientId).medicineId(medId).medicineName(medName).fieldName(field)
				.oldValue(oldVal).newValue(newVal).updatedBy(userId).updatedTimeMillis(now).build();
	}

	/**
	 * Update the Call Rating for a prescription order in the database so that it
	 * can be used for audit later
	 * 
	 * @param prescriptionId         The id of the {@link PrescriptionEntity} to rate
	 * @param prescriptionCallRating The call rating to store
	 * @throws UserInputException
	 * @throws SystemException
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updateCallRating(final String prescriptionId,
			final PrescriptionCallRating prescriptionCallRating) throws UserInputException, SystemException {
		log.info("Received Call Rating request for order {}", prescriptionId);
		Optional<PrescriptionEntity> prxEntity = prescriptionRepository.findById(prescriptionId);
		if (!prxEntity.isPresent()) {
			throw new ResourceNotFoundException(
					"No Prescription found for the order with Prescription code " + prescriptionId);
		}

		// Ratings are refused only for in-progress prescriptions. This check is case-sensitive,
		// unlike the "Approved" check above.
		if ("Draft".equals(prxEntity.get().getStatus())
				|| "Hold".equals(prxEntity.get().getStatus())) {
			throw new UserInputException("The prescription " + prescriptionId
					+ " is in progress with status " + prxEntity.get().getStatus().toLowerCase()
					+ " and cannot be audited");
		}

		try {
			// Only the newest rating (highest id) is overwritten, and older rows are left as they
			// are. With none stored, a new row is created.
			List<PrescriptionCallRatingEntity> existingRatings = prescriptionCallRatingRepository.findAllByPrescriptionIdOrderByIdDesc(prescriptionId);
			PrescriptionCallRatingEntity entity = existingRatings.isEmpty() ? new PrescriptionCallRatingEntity() : existingRatings.get(0);
			
			if (entity.getId() == null) {
				entity.setPrescriptionId(prescriptionId);
			}

			// Populate or overwrite the entity
			entity.setOrderApplicable(prescriptionCallRating.getOrderApplicable());
			entity.setInvalidForAudit(prescriptionCallRating.getInvalidForAudit());
			entity.setOrderInvalidType(prescriptionCallRating.getOrderInvalidType());
			entity.setCallQuality(prescriptionCallRating.getCallQuality());
			entity.setDecisionAndAction(prescriptionCallRating.getDecisionAndAction());
			entity.setFacialSnapshotAudit(prescriptionCallRating.getFacialSnapshotAudit());
			
			// Match percentage and evidence reason keep their stored values when omitted. Every
			// other rating field is overwritten, with null if absent.
			if (prescriptionCallRating.getMatchPercentage() != null) {
				entity.setMatchPercentage(prescriptionCallRating.getMatchPercentage());
			}
			if (prescriptionCallRating.getEvidenceReason() != null) {
				entity.setEvidenceReason(prescriptionCallRating.getEvidenceReason());
			}
			
			entity.setTotalPoints(prescriptionCallRating.getTotalPoints());
			entity.setRemarks(prescriptionCallRating.getRemarks());
			entity.setImprovement(prescriptionCallRating.getImprovement());
			entity.setParameters(prescriptionCallRating.getParameters());
			entity.setAuditedBy(getUserId());
			// The create time is reset on every update, so it records the latest rating.
			entity.setCreateTimeMillis(System.currentTimeMillis());

			prescriptionCallRatingRepository.save(entity);
			
			saveComplianceDataToDb(prescriptionId, prescriptionCallRating.getCompliance());
		} catch (Exception e) {
			log.error("Error while Rating call of order {}", prescriptionId, e);
			String cause = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
			throw new SystemException("Something went wrong while Rating call of order: " + cause, e);
		}
	}

	/**
	 * API that triggers webhook for video consultation status sent by the doctor
	 *
	 * @param orderStatusResponseEntity
	 * @throws ForbiddenAccessException
	 * @throws UserInputException
	 */
	public void sendVideoConsultationStatusAsWebhook(final OrderStatusResponseEntity orderStatusResponseEntity)
			throws ForbiddenAccessException, UserInputException {
		// Only a caller with a doctor identity may trigger the webhook.
		if (getUserContext() == null) {
			throw new ForbiddenAccessException("You donot have permission to trigger webhook");
		}
		String doctorId = getDoctorId();
		if (StringUtils.isBlank(doctorId)) {
			throw new ForbiddenAccessException("You donot have permission to trigger webhook");
		}

		Optional<PrescriptionEntity> prxEntity = prescriptionRepository
				.findById(orderStatusResponseEntity.getMyrxPrescriptionReferenceId());
		if (!prxEntity.isPresent()) {
			throw new ResourceNotFoundException("No Prescription found for the order");
		}
		// The caller must be the prescription's doctor. Ids are compared case-insensitively.
		if (!doctorId.equalsIgnoreCase(prxEntity.get().getDoctorId())) {
			log.error("Doctor donot have permission to access the prescription");
			throw new ForbiddenAccessException("You donot have permission to access the prescription");
		}

		// Webhooks are allowed only while the prescription is Draft or Hold, which is the opposite
		// of the rating rule.
		if (!"Draft".equals(prxEntity.get().getStatus())
				&& !"Hold".equals(prxEntity.get().getStatus())) {
			String message = "The prescription has already been " + prxEntity.get().getStatus().toLowerCase()
					+ " and webhook cannot be sent";
			String event = orderStatusResponseEntity.getStatus();
			// Leave events arriving after completion are logged at info and not error, though they
			// are still rejected.
			if ("PATIENT_LEFT".equals(event) || "DOCTOR_LEFT".equals(event)) {
				log.info("{} for rx {}: {}", event, prxEntity.get().getId(), message);
			} else {
				log.error(message);
			}
			throw new UserInputException(message);
		}
		String status = orderStatusResponseEntity.getStatus();
		// The event is validated after the status check, so a completed prescription reports its
		// status even for an unknown event.
		if (!StringUtils.equals("PATIENT_JOINED", status)
				&& !StringUtils.equals("PATIENT_LEFT", status)
				&& !StringUtils.equals("DOCTOR_JOINED", status)
				&& !StringUtils.equals("DOCTOR_LEFT", status)) {
			throw new UserInputException("Invalid Status sent.");
		}
		// The call timing is recorded before the webhook is sent.
		videoCallAuditComponent.updateDoctorCallTiming(prxEntity.get().getVideoConsultationUrl(), status);

		sendOrderStatusWebhook(prxEntity.get().getVendorId(), prxEntity.get().getId(),
				prxEntity.get().getVendorPrescriptionRefrenceId(), orderStatusResponseEntity.getStatus(), null,
				System.currentTimeMillis(), getAssignedDoctorFromDoctorId(doctorId, prxEntity.get().getId()),
				null, null);
	}
}
