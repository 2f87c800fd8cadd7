package com.cyralor.onerx.service.component;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.order.PrescriptionCallRating;
import com.cyralor.onerx.model.prescription.CreatePrescriptionRequest;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.cyralor.onerx.model.transcription.TranscriptionGroup;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.entity.CallAuditEntity;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.entity.PrescriptionAuditHistoryEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.entity.PrescriptionTranscriptionEntity;
import com.cyralor.onerx.service.mapper.DoctorMapper;
import com.cyralor.onerx.service.mapper.PrescriptionMapper;
import com.cyralor.onerx.service.pojo.OffsetBasedPageRequest;
import com.cyralor.onerx.service.pojo.PageFilter;
import com.cyralor.onerx.service.repository.CallAuditRepository;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.PrescriptionTranscriptionRepository;
import com.cyralor.onerx.service.repository.order.PrescriptionAuditRepository;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Component("prescriptionComponent")
public class PrescriptionComponent extends UserContext {

	private static final Logger log = LogManager.getLogger(PrescriptionComponent.class);

	@Resource(name = "prescriptionRepository")
	private PrescriptionRepository prescriptionRepository;

	@Resource(name = "patientRepository")
	private PatientRepository patientRepository;

	@Resource(name = "doctorRepository")
	private DoctorRepository doctorRepository;

	@Resource(name = "prescriptionMapper")
	private PrescriptionMapper prescriptionMapper;

	@Resource(name = "doctorMapper")
	private DoctorMapper doctorMapper;

	@Resource(name = "1rxCacheManager")
	private OnerxCacheManager onerxCacheManager;

	@Resource(name = "assignmentComponent")
	private AssignmentComponent assignmentComponent;

	@Resource(name = "commonUtilityComponent")
	private CommonUtilityComponent commonUtilityComponent;

	@Resource(name = "prescriptionAuditRepository")
	private PrescriptionAuditRepository prescriptionAuditRepository;

	@Resource(name = "callAuditRepository")
	private CallAuditRepository callAuditRepository;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private PrescriptionTranscriptionRepository prescriptionTranscriptionRepository;

	private static final DateTimeFormatter TRANSCRIPT_CALL_TIME = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm")
			.withZone(java.time.ZoneId.of("Asia/Kolkata"));

	private void attachComplianceData(final PrescriptionCallRating prescriptionCallRating,
			final List<TranscriptionGroup> transcriptionGroups,
			final List<PrescriptionTranscriptionEntity> transcriptions) {
		for (final TranscriptionGroup group : transcriptionGroups) {
			if (group.isDecision() && !StringUtils.isBlank(group.getTranscript())) {
				prescriptionCallRating.setTranscript(group.getTranscript());
			}
		}
		if (StringUtils.isBlank(prescriptionCallRating.getTranscript()) && !CollectionUtils.isEmpty(transcriptions)) {
			prescriptionCallRating.setTranscript(combineTranscripts(transcriptions));
		}
		resolveDecisionTranscript(transcriptionGroups, transcriptions).ifPresent(transcription -> {
			if (StringUtils.isBlank(transcription.getCompliance())) {
				return;
			}
			try {
				final PrescriptionCallRating.ComplianceResult compliance = objectMapper
						.readValue(transcription.getCompliance(), PrescriptionCallRating.ComplianceResult.class);
				prescriptionCallRating.setCompliance(compliance);
			} catch (final Exception e) {
				log.warn("Failed to parse compliance data for rx: {}", transcription.getPrescriptionId(), e);
			}
		});
	}

	/**
	 * Groups the calls of a prescription into conversations, in order of call time:
	 * consecutive calls from the same doctor within 30 minutes of each other form one
	 * group. Each group gets its calls' transcripts merged (with a header per call when
	 * it has more than one call), a status inferred from the audit history, and exactly
	 * one group is marked as the decision group.
	 */
	 List<TranscriptionGroup> buildTranscriptionGroups(final List<CallAudit> calls,
			final List<PrescriptionTranscriptionEntity> transcriptions,
			final List<PrescriptionAuditHistoryEntity> rxAuditEntries, final String prescriptionStatus) {

		final List<TranscriptionGroup> transcriptionGroups = new ArrayList<>();
		if (CollectionUtils.isEmpty(calls)) {
			return transcriptionGroups;
		}
		final Map<String, PrescriptionTranscriptionEntity> transcriptsByCallAuditId = transcriptsByAuditId(
				transcriptions);

		final List<CallAudit> sortedCalls = new ArrayList<>(calls);
		sortedCalls.sort(Comparator.comparing(CallAudit::getInitTimeMillis, Comparator.nullsLast(Comparator.naturalOrder())));

		// A new conversation starts whenever the doctor changes, a call time is missing or the gap is too long.
		final List<List<CallAudit>> conversations = new ArrayList<>();
		List<CallAudit> current = new ArrayList<>();
		CallAudit previous = null;
		for (final CallAudit call : sortedCalls) {
			if (previous != null && !isSameConversation(previous, call)) {
				conversations.add(current);
				current = new ArrayList<>();
			}
			current.add(call);
			previous = call;
		}
		conversations.add(current);

		for (int index = 0; index < conversations.size(); index++) {
			final List<CallAudit> conversationCalls = conversations.get(index);
			final TranscriptionGroup group = new TranscriptionGroup();
			group.setGroupIndex(index);
			group.setDoctorId(conversationCalls.get(0).getDoctorId());
			group.setCallCount(conversationCalls.size());
			group.setFirstCallTimeMillis(conversationCalls.get(0).getInitTimeMillis());
			group.setLastCallTimeMillis(conversationCalls.get(conversationCalls.size() - 1).getInitTimeMillis());

			final StringBuilder merged = new StringBuilder();
			int transcribedCalls = 0;
			for (int i = 0; i < conversationCalls.size(); i++) {
				final CallAudit call = conversationCalls.get(i);
				group.getCallAuditIds().add(call.getId());
				call.setTranscriptionGroup(index);
				final PrescriptionTranscriptionEntity transcription = transcriptsByCallAuditId.get(call.getId());
				final String callTranscript = transcription == null ? null : transcription.getTranscript();
				if (!StringUtils.isBlank(callTranscript)) {
					call.setTranscript(callTranscript);
					transcribedCalls++;
				}
				if (conversationCalls.size() > 1) {
					if (merged.length() > 0) {
						merged.append("\n\n");
					}
					merged.append(callHeader(i + 1, conversationCalls.size(), call)).append("\n");
				}
				merged.append(StringUtils.isBlank(callTranscript) ? "(no transcription available for this call)"
						: callTranscript);
			}
			group.setTranscribedCallCount(transcribedCalls);
			group.setTranscript(transcribedCalls > 0 ? merged.toString() : null);
			group.setStatus(resolveGroupStatus(group, rxAuditEntries));
			transcriptionGroups.add(group);
		}

		// The decision group: the last one with an approved or rejected status, else the
		// last group if it has no status and the prescription has a decision status, else
		// the last group with a transcript, else the last group.
		TranscriptionGroup decision = null;
		for (final TranscriptionGroup group : transcriptionGroups) {
			if (isDecisionStatus(group.getStatus())) {
				decision = group;
			}
		}
		if (decision == null) {
			final TranscriptionGroup latest = transcriptionGroups.get(transcriptionGroups.size() - 1);
			if (latest.getStatus() == null && isDecisionStatus(prescriptionStatus)) {
				latest.setStatus(prescriptionStatus);
				decision = latest;
			}
		}
		if (decision == null) {
			for (final TranscriptionGroup group : transcriptionGroups) {
				if (group.getTranscript() != null) {
					decision = group;
				}
			}
		}
		if (decision == null) {
			decision = transcriptionGroups.get(transcriptionGroups.size() - 1);
		}
		decision.setDecision(true);
		return transcriptionGroups;
	}

	/**
	 * Same doctor and within 30 minutes of the previous call: the call continues the
	 * conversation in progress; anything else starts a new one.
	 */
	private static boolean isSameConversation(final CallAudit previous, final CallAudit call) {
		if (!Objects.equals(previous.getDoctorId(), call.getDoctorId())) {
			return false;
		}
		if (previous.getInitTimeMillis() == null || call.getInitTimeMillis() == null) {
			return false;
		}
		return call.getInitTimeMillis() - previous.getInitTimeMillis() <= 1800000L;
	}

	private static boolean isDecisionStatus(final String status) {
		return "Approved".equalsIgnoreCase(status) || "Rejected".equalsIgnoreCase(status);
	}

	/**
	 * Infers a conversation's status from the prescription history: the earliest
	 * audit with a status by that doctor at or after the conversation's first call.
	 * Null when the history holds no such action.
	 */
	private static String resolveGroupStatus(final TranscriptionGroup group,
			final List<PrescriptionAuditHistoryEntity> rxAuditEntries) {
		if (CollectionUtils.isEmpty(rxAuditEntries) || group.getDoctorId() == null) {
			return null;
		}
		final long conversationStart = group.getFirstCallTimeMillis() == null ? 0 : group.getFirstCallTimeMillis();
		PrescriptionAuditHistoryEntity match = null;
		long matchTime = Long.MAX_VALUE;
		for (final PrescriptionAuditHistoryEntity audit : rxAuditEntries) {
			if (!group.getDoctorId().equals(audit.getDoctorId()) || StringUtils.isBlank(audit.getStatus())) {
				continue;
			}
			final Long actionTime = audit.getApprovedTimeMillis() != null ? audit.getApprovedTimeMillis()
					: audit.getUpdatedTimeMillis();
			if (actionTime != null && actionTime >= conversationStart && actionTime < matchTime) {
				matchTime = actionTime;
				match = audit;
			}
		}
		return match == null ? null : match.getStatus();
	}

	/**
	 * Banner placed above each call's dictation in a conversation's transcript: its
	 * position in the conversation, when it happened, its duration and status.
	 */
	private static String callHeader(final int index, final int total, final CallAudit call) {
		final StringBuilder header = new StringBuilder("----- Call ").append(index).append(" of ").append(total);
		if (call.getInitTimeMillis() != null) {
			header.append(" | ").append(TRANSCRIPT_CALL_TIME.format(Instant.ofEpochMilli(call.getInitTimeMillis())));
		}
		if (call.getDuration() != null) {
			header.append(" | ").append(call.getDuration()).append(" s");
		}
		if (StringUtils.isNotBlank(call.getStatus())) {
			header.append(" | ").append(call.getStatus());
		}
		return header.append(" -----").toString();
	}

	private static Map<String, PrescriptionTranscriptionEntity> transcriptsByAuditId(
			final List<PrescriptionTranscriptionEntity> transcriptions) {
		final Map<String, PrescriptionTranscriptionEntity> transcriptsByCallAuditId = new HashMap<>();
		if (transcriptions != null) {
			for (final PrescriptionTranscriptionEntity transcription : transcriptions) {
				if (transcription.getAuditId() != null) {
					transcriptsByCallAuditId.put(transcription.getAuditId(), transcription);
				}
			}
		}
		return transcriptsByCallAuditId;
	}

	private void resolveGroupDoctorNames(final List<TranscriptionGroup> transcriptionGroups) {
		final Map<String, String> doctorNames = new HashMap<>();
		for (final TranscriptionGroup group : transcriptionGroups) {
			final String doctorId = group.getDoctorId();
			if (StringUtils.isBlank(doctorId)) {
				continue;
			}
			if (!doctorNames.containsKey(doctorId)) {
				String name = null;
				try {
					final Optional<DoctorEntity> doctor = doctorRepository.findById(doctorId);
					if (doctor.isPresent()) {
						name = doctorMapper.toDoctorDetails(doctor.get()).getFullName();
					}
				} catch (final Exception e) {
					log.warn("Could not resolve doctor name for {}", doctorId, e);
				}
				doctorNames.put(doctorId, name);
			}
			group.setDoctorName(doctorNames.get(doctorId));
		}
	}

	private Optional<PrescriptionTranscriptionEntity> resolveDecisionTranscript(
			final List<TranscriptionGroup> transcriptionGroups,
			final List<PrescriptionTranscriptionEntity> transcriptions) {
		if (CollectionUtils.isEmpty(transcriptions)) {
			return Optional.empty();
		}
		final Map<String, PrescriptionTranscriptionEntity> transcriptsByCallAuditId = transcriptsByAuditId(transcriptions);
		for (final TranscriptionGroup group : transcriptionGroups) {
			if (!group.isDecision()) {
				continue;
			}
			for (int index = group.getCallAuditIds().size() - 1; index >= 0; index--) {
				final PrescriptionTranscriptionEntity transcription = transcriptsByCallAuditId
						.get(group.getCallAuditIds().get(index));
				if (transcription != null && !StringUtils.isBlank(transcription.getTranscript())) {
					return Optional.of(transcription);
				}
			}
		}
		return Optional.of(resolveComplianceTarget(transcriptions));
	}

	private Optional<PrescriptionTranscriptionEntity> loadDecisionTranscript(final String prescriptionId) {
		final List<PrescriptionTranscriptionEntity> transcriptions = prescriptionTranscriptionRepository
				.findAllByPrescriptionIdOrderByCreateTimeMillisAsc(prescriptionId);
		if (CollectionUtils.isEmpty(transcriptions)) {
			return Optional.empty();
		}
		// Rebuild the transcription groups to find the decision group's transcript.
		final List<CallAudit> calls = new ArrayList<>();
		for (final CallAuditEntity entity : callAuditRepository
				.findAllByPrescriptionIdOrderByInitTimeMillisAsc(prescriptionId)) {
			final CallAudit call = new CallAudit();
			BeanUtils.copyProperties(entity, call);
			calls.add(call);
		}
		final String prescriptionStatus = prescriptionRepository.findById(prescriptionId)
				.map(com.cyralor.onerx.service.entity.PrescriptionEntity::getStatus).orElse(null);
		final List<TranscriptionGroup> groups = buildTranscriptionGroups(calls, transcriptions,
				prescriptionAuditRepository.findAllByPrescriptionId(prescriptionId), prescriptionStatus);
		return resolveDecisionTranscript(groups, transcriptions);
	}

	private void saveComplianceDataToDb(final String prescriptionId,
			PrescriptionCallRating.ComplianceResult complianceResult) {
		if (complianceResult == null) {
			return;
		}
		loadDecisionTranscript(prescriptionId).ifPresent(prxTranscription -> {
			try {
				prxTranscription.setCompliance(objectMapper.writeValueAsString(complianceResult));
				if (complianceResult.getComplianceScore() != null) {
					prxTranscription.setComplianceTotalDone(complianceResult.getComplianceScore().getTotalDone());
					prxTranscription
							.setComplianceTotalApplicable(complianceResult.getComplianceScore().getTotalApplicable());
					prxTranscription.setComplianceScorePct(
							BigDecimal.valueOf(complianceResult.getComplianceScore().getPercentage().intValue()));
				}
				prescriptionTranscriptionRepository.save(prxTranscription);
			} catch (Exception e) {
				throw new RuntimeException("Failed to save transcription compliance data", e);
			}
		});
	}

	public DataTableResponse<List<PrescriptionDetails>> getPreviousPrescriptionsForPatientAndDoctorId(
			final String patientId, final String doctorId, final DataTableSearchRequest dataTableRequest)
			throws UserInputException, SystemException {

		final PageFilter pageFilter = new PageFilter(dataTableRequest.getOffset(), dataTableRequest.getLimit(),
				dataTableRequest.getSortBy(), dataTableRequest.getOrderBy());
		validatePageFilter(pageFilter);
		validateOrderBy(dataTableRequest.getOrderBy());

		final DataTableResponse<List<PrescriptionDetails>> dataTableResponse = new DataTableResponse<>();
		final List<PrescriptionDetails> prescriptionDetailsList = new ArrayList<>();

		try {
			final Page<PrescriptionEntity> resultPage = prescriptionRepository
					.fetchPaginatedGroupedPrescriptionByPatientId(patientId, doctorId,
							new OffsetBasedPageRequest(pageFilter));

			for (final PrescriptionEntity prescriptionEntity : resultPage) {
				prescriptionDetailsList.add(prescriptionMapper.toPrescriptionDetails(prescriptionEntity));
			}

			dataTableResponse.setData(prescriptionDetailsList);
			dataTableResponse.setRecordsTotal(resultPage.getTotalElements());
			dataTableResponse.setRecordsFiltered(resultPage.getTotalElements());
		} catch (Exception e) {
			log.error("Failed to get Patient Prescription Details list", e);
			dataTableResponse.setError("Failed to load Patient Prescription Details list");
		}
		return dataTableResponse;
	}

	public PrescriptionDetails checkAndGetLastPrescriptionForAppointment(final String patientId,
			final String appointmentId) {
		if (StringUtils.isNotBlank(patientId) && StringUtils.isNotBlank(appointmentId)) {
			final Optional<PrescriptionEntity> prescription = prescriptionRepository
					.getLastActivePrescriptionForPatientAppointment(patientId, appointmentId);
			if (prescription.isPresent()) {
				return prescriptionMapper.toPrescriptionDetails(prescription.get());
			}
		}
		return null;
	}

	public PrescriptionDetails getPrescriptionsForPatientAndAppointmentId(final String patientId,
			final String appointmentId) throws UserInputException {
		if (StringUtils.isNotBlank(patientId) && StringUtils.isNotBlank(appointmentId)) {
			final Iterable<PrescriptionEntity> prescriptionEntities = prescriptionRepository
					.findAllByPatientIdAndAppointmentId(patientId, appointmentId);
			for (final PrescriptionEntity prescriptionEntity : prescriptionEntities) {
				if (prescriptionEntity.getIsValid()) {
					return prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
				}
			}
			throw new UserInputException("No active prescription present");
		} else {
			throw new UserInputException("Patient Id or AppointmentId not Present");
		}
	}

	public PrescriptionDetails getLastPrescriptionsForPatientAndDoctorId(final String patientId, final String doctorId)
			throws UserInputException {
		if (StringUtils.isNotBlank(patientId)) {
			final Optional<PrescriptionEntity> prescription = prescriptionRepository
					.getLastActivePrescriptionForPatient(patientId, doctorId);
			if (prescription.isPresent()) {
				return prescriptionMapper.toPrescriptionDetails(prescription.get());
			} else {
				throw new UserInputException("No active prescription present");
			}
		} else {
			throw new UserInputException("Patient Id or AppointmentId not Present");
		}
	}

	private PrescriptionDetails createPrescriptionInRds(final CreatePrescriptionRequest prescriptionRequest,
			final String vendorId) throws UserInputException, ForbiddenAccessException {
		final VendorDetails vendorDetails = onerxCacheManager.getVendor(vendorId);
		PrescriptionEntity prescriptionEntity = null;
		if (StringUtils.isBlank(prescriptionRequest.getId())) {
			prescriptionEntity = prescriptionMapper.toPrescriptionEntity(prescriptionRequest, vendorDetails);
			final String prescriptionId = UUID.randomUUID().toString();
			prescriptionEntity.setId(prescriptionId);
			prescriptionEntity.setVendorId(vendorId);
			prescriptionEntity.setIsValid(true);
			if (vendorDetails.isUseAsyncDoctorAssignemnt() == false && prescriptionEntity.getDoctorId() != null) {
				prescriptionEntity.setAssigned(true);
			}
			prescriptionRepository.save(prescriptionEntity);
		} else {
			prescriptionEntity = prescriptionRepository.findById(prescriptionRequest.getId()).orElse(null);
			if (prescriptionEntity == null) {
				throw new ResourceNotFoundException("Prescription not found.");
			}
			if ("platinumrx".equals(vendorId)) {
				if ((CollectionUtils.isNotEmpty(prescriptionEntity.getMedicines())
						&& CollectionUtils.isNotEmpty(prescriptionRequest.getMedicines())
						&& prescriptionEntity.getMedicines().size() > prescriptionRequest.getMedicines().size())
						|| (CollectionUtils.isNotEmpty(prescriptionEntity.getMedicines())
								&& CollectionUtils.isEmpty(prescriptionRequest.getMedicines()))) {
					throw new UserInputException(
							"Medicine list mismatch between ordered and approved found. REFRESH the PAGE and RETRY!!! Or Please check with Admin immedeatly");
				}
			}
			// canceled at origin ignore
			if ("Canceled".equals(prescriptionEntity.getStatus())) {
				assignmentComponent.releaseDoctor(prescriptionEntity.getDoctorId(), vendorId,
						prescriptionEntity.getId(), prescriptionEntity.getVendorPrescriptionRefrenceId());
				throw new UserInputException("Prescription already cancelled at origin. Please ignore.");
			}
			// approve can only be done once.
			if (!"Approved".equals(prescriptionEntity.getStatus())) {
				prescriptionEntity.setStatus(prescriptionRequest.getStatus());
				if (prescriptionEntity.getDoctorId() == null) {
					prescriptionEntity.setDoctorId(prescriptionRequest.getDoctorId());
				}
				if ("Approved".equals(prescriptionEntity.getStatus())) {
					prescriptionEntity.setAssigned(false);
					prescriptionEntity.setApprovedTimeMillis(System.currentTimeMillis());
					prescriptionEntity.setHoldOrRejectionReason(null);
				}
				prescriptionRequest.setCreateBy(prescriptionEntity.getDoctorId());
				prescriptionRequest.setUpdateBy(prescriptionEntity.getDoctorId());
				if (BooleanUtils.isFalse(vendorDetails.isAllowRejection())) {
					for (final PrescriptionMedicineDetails medicineDetails : prescriptionRequest.getMedicines()) {
						medicineDetails.setRejected(false);
						medicineDetails.setRejectionReason(null);
					}
				}
				prescriptionMapper.updatePrx(prescriptionRequest, prescriptionEntity);
				prescriptionEntity.setFinishingTimeMillis(System.currentTimeMillis());
				prescriptionRepository.save(prescriptionEntity);
			}
		}
		return prescriptionMapper.toPrescriptionDetails(prescriptionEntity);
	}

	private PatientEntity getPatientEntity(final String patientId) throws UserInputException {
		final PatientEntity patientEntity = patientRepository.findById(patientId).orElse(null);
		if (patientEntity == null) {
			throw new UserInputException("Patient with Id " + patientId + " not Present");
		}
		return patientEntity;
	}

	public void validateRxWritingDays(CreatePrescriptionRequest prescriptionRequest, String sessionVendorId)
			throws UserInputException {
		if (prescriptionRequest == null || CollectionUtils.isEmpty(prescriptionRequest.getMedicines())) {
			return;
		}

		String vendorIdToUse = sessionVendorId;
		if (StringUtils.isNotBlank(prescriptionRequest.getId())) {
			PrescriptionEntity existingPrescription = prescriptionRepository.findById(prescriptionRequest.getId())
					.orElse(null);
			if (existingPrescription != null && StringUtils.isNotBlank(existingPrescription.getVendorId())) {
				vendorIdToUse = existingPrescription.getVendorId();
			}
		}

		int maxDaysAllowed = commonUtilityComponent.getMaxDaysRxWritingAllowed(vendorIdToUse);

		for (PrescriptionMedicineDetails medicine : prescriptionRequest.getMedicines()) {
			if (medicine == null || BooleanUtils.isTrue(medicine.getRejected())) {
				continue;
			}
			if (medicine.getDays() != null && medicine.getDays() > maxDaysAllowed) {
				throw new UserInputException("Medicine " + StringUtils.defaultIfBlank(medicine.getMedicineName(), "")
						+ " cannot be prescribed for more than " + maxDaysAllowed + " days.");
			}
		}
	}
}
