/*
 * Maps between incoming orders, stored order rows, draft prescriptions, outbound webhook payloads
 * and analytics export rows. An order request is stored as JSON in an entity and read back from
 * it, and the same request seeds a draft prescription. After a prescription changes, the original
 * request and the prescription are merged into a webhook response that splits medicines and
 * procedures into approved and rejected sets. Export rows flatten a prescription with its call
 * audits and prescription audits into fixed first, second, third and fourth slots. Two static
 * lookup maps are filled lazily from the cache manager and then shared by every instance.
 */
package com.cyralor.onerx.service.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.order.ApprovedOrderedMedicine;
import com.cyralor.onerx.model.order.AssignedDoctor;
import com.cyralor.onerx.model.order.OrderExportVO;
import com.cyralor.onerx.model.order.OrderRequest;
import com.cyralor.onerx.model.order.OrderWebhookResponseEntity;
import com.cyralor.onerx.model.order.OrderedMedicine;
import com.cyralor.onerx.model.order.Patient;
import com.cyralor.onerx.model.order.PreferredConsultationTime;
import com.cyralor.onerx.model.order.RejectedOrderedMedicine;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.prescription.CreatePrescriptionRequest;
import com.cyralor.onerx.model.prescription.PrescriptionAdviseDetails;
import com.cyralor.onerx.model.prescription.PrescriptionAuditHistory;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionDiagnosisDetails;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.model.prescription.PrescriptionOrderExportPrelim;
import com.cyralor.onerx.model.prescription.PrescriptionPatientBasicDetails;
import com.cyralor.onerx.model.prescription.PrescriptionProcedureDetails;
import com.cyralor.onerx.model.prescription.PrescriptionSymptomsDetails;
import com.cyralor.onerx.model.prescription.procedure.Procedure;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.component.CallAuditComponent;
import com.cyralor.onerx.service.component.CommonUtilityComponent;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.component.PatientDiagnosisReportComponent;
import com.cyralor.onerx.service.constant.OnetimeEnum;
import com.cyralor.onerx.service.constant.OrderCancellationReasonEnum;
import com.cyralor.onerx.service.entity.OrderEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("orderMapper")
public class OrderMapper {

	private static final Logger						log						= LogManager.getLogger(OrderMapper.class);
	private static final int						MAX_CALLS				= 4; // Maximum number of calls to consider
	private static final int						MAX_DOCTOR_ASSIGNMENTS	= 2; // Maximum number of doctor
																			// assignments

	private static final long						ONE_HOUR_MILLIS			= 3600000L;						// 1 hour in
																											// milliseconds

	private static final String						DOWNLOAD				= "/download";
	public static final String						BEAN_NAME				= "orderMapper";
	/**
	 * Stored value to display name for medicine frequencies, filled on the first lookup while
	 * empty and never refreshed afterwards.
	 */
	private static final Map<String, String>		FREQUENCY_MAP			= new HashMap<>();
	/**
	 * Stored value to display name for medicine preferences, loaded the same lazy way as the
	 * frequency map.
	 */
	private static final Map<String, String>		PREFERENCE_MAP			= new HashMap<>();
	@Value("${onerx.api.rx.download.base.url:}")
	private String									prescriptionUrlBase;
	@Autowired
	private ObjectMapper							objectMapper;
	@Resource(name = "1rxCacheManager")
	private OnerxCacheManager						onerxCacheManager;

	@Resource(name = "commonUtilityComponent")
	private CommonUtilityComponent					commonUtilityComponent;
	@Resource(name = "patientDiagnosisReportComponent")
	private PatientDiagnosisReportComponent			patientDiagnosisReportComponent;
	@Resource(name = "callAuditComponent")
	private CallAuditComponent						callAuditComponent;

	/**
	 * Builds the entity from the order's time, pharmacy order id and the given vendor, then stores
	 * the whole request as JSON so that toOrderRequest can rebuild it later. If serialization
	 * fails, the request's toString is stored instead; that text will most likely not parse back.
	 */
	public OrderEntity toOrderEntity(final OrderRequest orderRequest, final String vendorId) {
		OrderEntity entity = OrderEntity.builder().orderTimeMills(orderRequest.getOrderTimeMillis())
				.pharmacyOrderId(orderRequest.getPharmacyOrderId()).vendorId(vendorId).build();

		try {
			String orderRequestString = objectMapper.writeValueAsString(orderRequest);
			entity.setOrderRequest(orderRequestString);
		} catch (JsonProcessingException e) {
			log.error("Error while converting orderRequest to orderEntity", e);
			entity.setOrderRequest(orderRequest.toString());
		}
		return entity;
	}

	/**
	 * Inverse of toOrderEntity. It returns null instead of throwing when the stored text is not
	 * valid JSON for OrderRequest, so callers must check for null.
	 */
	public OrderRequest toOrderRequest(final OrderEntity orderEntity) {
		try {
			return objectMapper.readValue(orderEntity.getOrderRequest(), OrderRequest.class);
		} catch (JsonProcessingException e) {
			log.error("Error while converting orderEntity to orderRequest", e);
			return null;
		}
	}

	/**
	 * Seeds a Draft prescription from an order, reading patient id, complaints, diagnoses,
	 * procedures and name only from the first patient. The request must have at least one patient
	 * with a non-null name, and a customer. The medicine, symptom, diagnosis and procedure lists
	 * are filled through their getters, so the new request has to expose them as non-null lists.
	 */
	public CreatePrescriptionRequest toCreatePrescriptionRequest(final OrderRequest orderRequest, final String vendorId, final String createdBy) {

		CreatePrescriptionRequest cpr = new CreatePrescriptionRequest();
		cpr.setStatus("Draft");
		cpr.setVendorPrescriptionRefrenceId(orderRequest.getPharmacyOrderId());
		cpr.setCreateTimeMillis(System.currentTimeMillis());
		// A missing order time falls back to the creation time set just above, so both timestamps
		// are always present.
		cpr.setOrderTimeMillis(orderRequest.getOrderTimeMillis() != null ? orderRequest.getOrderTimeMillis() : cpr.getCreateTimeMillis());
		cpr.setCreateBy(createdBy);
		cpr.setVendorId(vendorId);
		cpr.setPharmacyId(orderRequest.getPharmacyId());
		cpr.setPatientId(orderRequest.getPatients().get(0).getId());
		cpr.setOrderedBy(orderRequest.getCustomer().getName());
		cpr.setType(orderRequest.getType());
		cpr.setSubType(orderRequest.getSubType());
		cpr.setVideoConsultationUrl(orderRequest.getVideoConsultationUrl());
		cpr.setDocumentLinksPresent(CollectionUtils.isNotEmpty(orderRequest.getDocumentLinks()));
		// Must run after the vendor id is set, since the scheduling flags are looked up by vendor.
		checkAndSetPreferredConsultationTime(orderRequest, cpr);

		if (CollectionUtils.isNotEmpty(orderRequest.getMedicines())) {

			for (OrderedMedicine om : orderRequest.getMedicines()) {

				// Each ordered medicine keeps its uuid as orderedMedicineUuid. The webhook mapping
				// later matches prescription medicines back to ordered ones by this uuid, falling
				// back to the name.
				PrescriptionMedicineDetails pcm = PrescriptionMedicineDetails.builder().medicineName(om.getName())
						.composition(om.getComposition()).createBy(createdBy).createTimeMillis(cpr.getCreateTimeMillis())
						.dosage(om.getDosage()).preference(om.getPreference()).days(om.getDays())
						.frequency(om.getFrequency()).quantity(om.getQuantity()).type(om.getType())
						.orderedMedicineUuid(om.getUuid()).url(om.getUrl()).category(om.getCategory())
			            .chronic(om.getChronic()).build();

				cpr.getMedicines().add(pcm);
			}
		}

		if (CollectionUtils.isNotEmpty(orderRequest.getPatients().get(0).getComplains())) {
			for (String complain : orderRequest.getPatients().get(0).getComplains()) {
				PrescriptionSymptomsDetails psd = new PrescriptionSymptomsDetails(complain);
				cpr.getSymptoms().add(psd);
			}
		}

		if (CollectionUtils.isNotEmpty(orderRequest.getPatients().get(0).getDiagnoses())) {
			for (String diagnosis : orderRequest.getPatients().get(0).getDiagnoses()) {
				PrescriptionDiagnosisDetails psd = new PrescriptionDiagnosisDetails(diagnosis);
				cpr.getDiagnosis().add(psd);
			}
		}
		if (CollectionUtils.isNotEmpty(orderRequest.getPatients().get(0).getProcedures())) {
			for (Procedure procedure : orderRequest.getPatients().get(0).getProcedures()) {
				PrescriptionProcedureDetails psd = new PrescriptionProcedureDetails();
				psd.setProcedureCode(procedure.getCode());
				psd.setProcedureName(procedure.getName());
				cpr.getProcedures().add(psd);
			}
		}
		cpr.setPatientBasicDetails(new PrescriptionPatientBasicDetails());
		String name = orderRequest.getPatients().get(0).getName();
		String firstName;
		String lastName;

		// The name is split at the last space: "A B C" gives first name "A B" and last name "C". A
		// single word becomes the first name with an empty last name.
		int index = name.lastIndexOf(" ");
		if (index != -1) {
			lastName = name.substring(index + 1);
			firstName = name.substring(0, index);
		} else {
			firstName = name;
			lastName = "";
		}
		cpr.getPatientBasicDetails().setFirstName(firstName);
		cpr.getPatientBasicDetails().setLastName(lastName);
		return cpr;
	}

    /**
     * Copies the order's preferred consultation window only when the vendor allows it. Both vendor
     * flags default to false, and with neither set the window is dropped. If only the
     * outside-working-hours flag is set, the window is kept only when the order falls outside the
     * doctor working hours, and it is dropped if the vendor cannot be loaded.
     */
    private void checkAndSetPreferredConsultationTime(OrderRequest orderRequest, CreatePrescriptionRequest cpr) {
        PreferredConsultationTime preferredTime = orderRequest.getPreferredConsultationTime();
        if (preferredTime == null) return;

		String vendorId = cpr.getVendorId();
        boolean allowScheduling = commonUtilityComponent.getVendorBooleanPropertyOrDefault(vendorId, "@_@allow.rx.order.scheduling", false);
        boolean allowSchedulingOutsideWorkingHours = commonUtilityComponent.getVendorBooleanPropertyOrDefault(vendorId, "@_@allow.order.scheduling.outside.dr.working.hour", false);

        if (!allowScheduling && !allowSchedulingOutsideWorkingHours)
            return;

        // Only outside-working-hour scheduling allowed: skip if the order falls within working hours
        if (!allowScheduling && allowSchedulingOutsideWorkingHours) {
            try {
				VendorDetails vendor = onerxCacheManager.getVendor(vendorId);
				if (commonUtilityComponent.checkIfOrderWithinWorkingHour(vendor)) {
					return;
				}
			} catch (Exception e) {
				log.error("Vendor Details not found");
				return;
			}

		}
		// A new object is built so that normalization changes the prescription's copy, not the
		// order request's own window.
		cpr.setPreferredConsultationTime(new PreferredConsultationTime(preferredTime.getStartTimeInMillis(), preferredTime.getEndTimeInMillis()));
        normalizePreferredConsultationTime(cpr);
    }

    /**
     * Fills in a missing bound with a one-hour window, then clears the window if it is inverted or
     * already started. For example, start = now + 2h with end null gives end = now + 3h. A start
     * of now - 5min is cleared even if the end lies in the future.
     */
    private void normalizePreferredConsultationTime(final CreatePrescriptionRequest cpr) {
        PreferredConsultationTime pct = cpr.getPreferredConsultationTime();
        if (pct == null) {
            return;
        }

        Long start = pct.getStartTimeInMillis();
        Long end = pct.getEndTimeInMillis();

        // With no bounds at all there is nothing to derive, so the window is removed rather than
        // kept empty.
        if (start == null && end == null) {
            cpr.setPreferredConsultationTime(null);
            return;
        }

        if (start == null) {
            start = end - ONE_HOUR_MILLIS;
        } else if (end == null) {
            end = start + ONE_HOUR_MILLIS;
        }

        if (start > end) {
            cpr.setPreferredConsultationTime(null);
            return;
        }

        long currentTime = System.currentTimeMillis();
        // A start equal to the current millisecond also counts as past.
        if (start <= currentTime) {
            cpr.setPreferredConsultationTime(null);
            return;
        }

        pct.setStartTimeInMillis(start);
        pct.setEndTimeInMillis(end);
    }

	/**
	 * Merges the original order with the current prescription into the webhook payload. Medicines
	 * are split into approved and rejected lists matched back to the ordered ones, procedures are
	 * split by name, and the status is normalized to upper case at the end. The prescription must
	 * be non-null and the order must have at least one patient, while the doctor and patient
	 * details may be null.
	 */
	public OrderWebhookResponseEntity toOrderWebhookResponseEntity(final OrderRequest orderRequest, final PrescriptionDetails prescriptionDetails,
			final PatientDetails patientDetails, final DoctorDetails doctorDetails) {

		AssignedDoctor assignedDoctor = null;
		if (doctorDetails != null) {
			assignedDoctor = AssignedDoctor.builder().name(doctorDetails.getFullName()).email(doctorDetails.getEmail())
			    .phone(callAuditComponent.getLatestDialledFromByPrescriptionId(prescriptionDetails.getId()))
			    .registrationNumber(doctorDetails.getRegistrationNumber()).address(doctorDetails.getAddress())
			    .hprId(doctorDetails.getHprId()).profilePicture(doctorDetails.getProfilePicUrl())
			    .education(doctorDetails.getEducation()).build();
		}
		Patient patient = null;
		if (patientDetails != null) {
			patient = Patient.builder().name(patientDetails.getFullName()).age(patientDetails.getAgeYear()).email(patientDetails.getEmail())
					.phone(patientDetails.getPhone()).gender(patientDetails.getGender()).id(orderRequest.getPatients().get(0).getId())
					.address(patientDetails.getAddress()).build();
		}
		boolean allowNewMedicineInWebhook = false;
		try {
			// A missing webhook configuration is logged and leaves the flag false, which drops
			// unmatched medicines whenever the order listed any medicines.
			allowNewMedicineInWebhook = onerxCacheManager.getWebhookByVendorId(prescriptionDetails.getVendorId()).isAllowNewMedicinesInWebhook();
		} catch (ResourceNotFoundException e) {
			log.error("Webhook config not found for vendorId = {} ", prescriptionDetails.getVendorId(), e);
		}
		Map<String, OrderedMedicine> mapOfOrderedMedicine = new HashMap<>();
		if (CollectionUtils.isNotEmpty(orderRequest.getMedicines())) {
			for (OrderedMedicine om : orderRequest.getMedicines()) {
				// The key is the uuid, or the name when the uuid is blank. Two ordered medicines
				// with the same key leave only the later one in the map.
				String key = StringUtils.isNotBlank(om.getUuid()) ? om.getUuid() : om.getName();
				mapOfOrderedMedicine.put(key, om);
			}
		}
		List<ApprovedOrderedMedicine> approvedMedicines = new ArrayList<>();
		List<RejectedOrderedMedicine> rejectedMedicines = new ArrayList<>();
		// Hold and Draft prescriptions report no approved or rejected medicines at all. Statuses
		// are compared ignoring case.
		if (!"Hold".equalsIgnoreCase(prescriptionDetails.getStatus()) && !"Draft".equalsIgnoreCase(prescriptionDetails.getStatus())) {
			// For a Canceled prescription, medicines that are not flagged rejected match neither
			// filter, so both lists end up empty. For a Rejected prescription, every medicine goes
			// to the rejected list.
			List<PrescriptionMedicineDetails> approvedRxMedicines = prescriptionDetails.getMedicines().stream().filter(it -> !it.getRejected() && !"Rejected".equalsIgnoreCase(prescriptionDetails.getStatus())
					&& !"Canceled".equalsIgnoreCase(prescriptionDetails.getStatus())).collect(Collectors.toList());
			List<PrescriptionMedicineDetails> rejectedRxMedicines = prescriptionDetails.getMedicines().stream()
					.filter(it -> it.getRejected() || "Rejected".equalsIgnoreCase(prescriptionDetails.getStatus()))
					.collect(Collectors.toList());
			for (PrescriptionMedicineDetails approvedRxMedicine : approvedRxMedicines) {
				ApprovedOrderedMedicine am = new ApprovedOrderedMedicine();
				// Copies same-named properties first, then overrides name and uuid, because those
				// use different property names on the prescription side.
				BeanUtils.copyProperties(approvedRxMedicine, am);
				am.setName(approvedRxMedicine.getMedicineName());
				am.setUuid(approvedRxMedicine.getOrderedMedicineUuid());
				String key = StringUtils.isNotBlank(approvedRxMedicine.getOrderedMedicineUuid()) ? approvedRxMedicine.getOrderedMedicineUuid() : approvedRxMedicine.getMedicineName();

				// A matched medicine takes the order's id. An unmatched one is skipped when the
				// order had medicines and new medicines are not allowed. Otherwise, such as when
				// the order listed no medicines, it takes the prescription's medicine id as a
				// string.
				if (mapOfOrderedMedicine.containsKey(key)) {
					am.setId(mapOfOrderedMedicine.get(key).getId());
				} else if(CollectionUtils.isNotEmpty(orderRequest.getMedicines()) && BooleanUtils.isNotTrue(allowNewMedicineInWebhook)){
					continue;
				} else {
					am.setId(approvedRxMedicine.getMedicineId() != null ? approvedRxMedicine.getMedicineId().toString() : null);
				}
				am.setPreference(getPreferenceName(am.getPreference()));
				am.setFrequency(getFrequencyName(am.getFrequency()));
				// Returns an empty list when there is no ordered counterpart, so medicines added
				// by the prescriber report no changed attributes.
				am.setChangedAttributes(getListOfChangedAttributes(mapOfOrderedMedicine.get(key), approvedRxMedicine));
				approvedMedicines.add(am);
			}

			for (PrescriptionMedicineDetails rejectedRxMedicine : rejectedRxMedicines) {
				RejectedOrderedMedicine rm = new RejectedOrderedMedicine();
				BeanUtils.copyProperties(rejectedRxMedicine, rm);
				rm.setUuid(rejectedRxMedicine.getOrderedMedicineUuid());
				// A medicine without its own reason inherits the prescription-level hold or
				// rejection reason.
				if(StringUtils.isBlank(rm.getRejectionReason())){
					rm.setRejectionReason(prescriptionDetails.getHoldOrRejectionReason());
				}
				rm.setName(rejectedRxMedicine.getMedicineName());
				String key = StringUtils.isNotBlank(rejectedRxMedicine.getOrderedMedicineUuid()) ? rejectedRxMedicine.getOrderedMedicineUuid() : rejectedRxMedicine.getMedicineName();

				// Unlike approved medicines, rejected ones that match no ordered medicine are
				// always left out, whatever the webhook flag says.
				if (mapOfOrderedMedicine.containsKey(key)) {
					rm.setId(mapOfOrderedMedicine.get(key).getId());
					rm.setPreference(getPreferenceName(rm.getPreference()));
					rm.setFrequency(getFrequencyName(rm.getFrequency()));
					rm.setChangedAttributes(getListOfChangedAttributes(mapOfOrderedMedicine.get(key), rejectedRxMedicine));
					rejectedMedicines.add(rm);
				}

			}
		}

		OrderWebhookResponseEntity response = OrderWebhookResponseEntity.builder().pharmacyOrderId(orderRequest.getPharmacyOrderId())
			    .shipmentCode(orderRequest.getShipmentCode()).myrxReferenceId(prescriptionDetails.getId()).status(prescriptionDetails.getStatus())
			    .orderTimeMillis(orderRequest.getOrderTimeMillis()).createTimeMillis(prescriptionDetails.getCreateTimeMillis())
			    .updateTimeMillis(prescriptionDetails.getUpdatedTimeMillis())
			    .approveTimeMillis(prescriptionDetails.getApprovedTimeMillis())
			    .medicines(orderRequest.getMedicines()).doctor(assignedDoctor).patient(patient).approvedMedicines(approvedMedicines).rejectedMedicines(rejectedMedicines)
			    .doctorPrescriptionUrl(orderRequest.getRxUploadUrl())
			    .rxDownloadUrl(prescriptionUrlBase + prescriptionDetails.getId() + DOWNLOAD)
			    .rxAbsolutePath(orderRequest.getRxAbsolutePath())
                .customAttributes(orderRequest.getCustomAttributes())
			    .build();
		// When the prescription holds a patient list, that list replaces the single patient built
		// above as the response's patients.
		if (CollectionUtils.isNotEmpty(prescriptionDetails.getAllPatients())) {
			response.setPatients(prescriptionDetails.getAllPatients());
		}

		if (!"Approved".equalsIgnoreCase(prescriptionDetails.getStatus())) {
			response.setRxDownloadUrl(null);
		}
		// The order's own document links come first and the diagnosis report URLs are appended
		// after them. The list is created only when at least one of the two sources is non-empty.
		if (CollectionUtils.isNotEmpty(orderRequest.getDocumentLinks())) {
			response.setDocumentLinks(new ArrayList<>());
			response.getDocumentLinks().addAll(orderRequest.getDocumentLinks());
		}
		List<String> diagnosisReportUrls = patientDiagnosisReportComponent.getReportUrlsForPrescription(prescriptionDetails.getVendorId(), prescriptionDetails.getId(),
				prescriptionDetails.getVendorPrescriptionRefrenceId(), patientDetails == null ? null : patientDetails.getPhone());
		if (CollectionUtils.isNotEmpty(diagnosisReportUrls)) {
			if(response.getDocumentLinks()==null)
			response.setDocumentLinks(new ArrayList<>());
			response.getDocumentLinks().addAll(diagnosisReportUrls);
		}
		if (CollectionUtils.isNotEmpty(prescriptionDetails.getAdvises())) {
			// LinkedHashSet drops duplicate names while keeping the prescription's order.
			Set<String> advises = new LinkedHashSet<>();
			for (PrescriptionAdviseDetails pad : prescriptionDetails.getAdvises()) {
				advises.add(pad.getAdviseName());
			}
			response.setAdvises(advises);
		}
		if (CollectionUtils.isNotEmpty(prescriptionDetails.getSymptoms())) {
			Set<String> symptoms = new LinkedHashSet<>();
			for (PrescriptionSymptomsDetails pad : prescriptionDetails.getSymptoms()) {
				symptoms.add(pad.getSymptomName());
			}
			response.setSymptoms(symptoms);
		}
		if (CollectionUtils.isNotEmpty(prescriptionDetails.getDiagnosis())) {
			Set<String> diagnosis = new LinkedHashSet<>();
			for (PrescriptionDiagnosisDetails pad : prescriptionDetails.getDiagnosis()) {
				diagnosis.add(pad.getDiagnosisName());
			}
			response.setDiagnosis(diagnosis);
		}
		// The ordered procedures are always echoed back, even when the prescription has none, in
		// which case the approved and rejected procedure lists stay unset.
		response.setOrderedProcedures(orderRequest.getPatients().get(0).getProcedures());
		if (CollectionUtils.isNotEmpty(prescriptionDetails.getProcedures())) {
			List<Procedure> approvedProcedures = new ArrayList<>();
			List<Procedure> rejectedProcedures = new ArrayList<>();
			Set<String> approvedProcedureNames = new HashSet<>();
			for (PrescriptionProcedureDetails pad : prescriptionDetails.getProcedures()) {
				Procedure procedure = new Procedure(pad.getProcedureName(),pad.getProcedureCode());
				approvedProcedureNames.add(pad.getProcedureName());
				approvedProcedures.add(procedure);
			}
			if (CollectionUtils.isNotEmpty(response.getOrderedProcedures())) {
				for (Procedure op : response.getOrderedProcedures()) {
					// Matching uses procedure names only, so an ordered procedure counts as
					// approved if any prescription procedure has the same name, whatever its code.
					if (!approvedProcedureNames.contains(op.getName())) {
						rejectedProcedures.add(op);
					}
				}
			}
			response.setApprovedProcedures(approvedProcedures);
			response.setRejectedProcedures(rejectedProcedures);
		}
		if ("Canceled".equalsIgnoreCase(prescriptionDetails.getStatus())||"Rejected".equalsIgnoreCase(prescriptionDetails.getStatus())) {
			response.setOrderCancelReason(prescriptionDetails.getHoldOrRejectionReason());
			// The cancel code is looked up from the free-text reason, so it depends on the reason
			// matching a known cancellation reason.
			response.setOrderCancelCode(OrderCancellationReasonEnum.getNameFromReason(prescriptionDetails.getHoldOrRejectionReason()));
			if ("Canceled".equalsIgnoreCase(prescriptionDetails.getStatus())) {
				response.setStatus("CANCELLED");
			}
		}
		// A Canceled prescription ends as CANCELLED and every other status is upper-cased as is,
		// for example Approved becomes APPROVED. The status must be non-null here.
		response.setStatus(response.getStatus().toUpperCase());
		return response;
	}

	/**
	 * Reports which fields the prescriber changed from the ordered medicine. Days and quantity are
	 * compared only when the prescription sets them, so a null there means unchanged. The string
	 * fields are compared null-safely, so null against an empty string counts as a change.
	 */
	private List<String> getListOfChangedAttributes(final OrderedMedicine om, final PrescriptionMedicineDetails rxMedicine) {
		if (om == null) {
			return Collections.emptyList();
		}
		List<String> list = new ArrayList<>();

		if (rxMedicine.getDays() != null && !rxMedicine.getDays().equals(om.getDays())) {
			list.add("days");
		}
		if (rxMedicine.getQuantity() != null && !rxMedicine.getQuantity().equals(om.getQuantity())) {
			list.add("quantity");
		}
		if (!StringUtils.equals(rxMedicine.getDosage(), om.getDosage())) {
			list.add("dosage");
		}
		if (!StringUtils.equals(rxMedicine.getType(), om.getType())) {
			list.add("type");
		}
		if (!StringUtils.equals(rxMedicine.getFrequency(), om.getFrequency())) {
			list.add("frequency");
		}
		if (!StringUtils.equals(rxMedicine.getPreference(), om.getPreference())) {
			list.add("preference");
		}
		return list;
	}

	/**
	 * Translates a stored frequency value to its display name, returning blank or unknown values
	 * unchanged. The map is filled only while it is empty, so an empty one-time list causes a
	 * reload on every call.
	 */
	private String getFrequencyName(final String frequency) {
		if (FREQUENCY_MAP.isEmpty()) {
			List<OneTime> list = onerxCacheManager.getOnetimes(OnetimeEnum.FREQUENCIES.getName()).getOnetimes();
			for (OneTime oneTime : list) {
				FREQUENCY_MAP.put(oneTime.getValue(), oneTime.getName());
			}
		}
		if (StringUtils.isBlank(frequency)) {
			return frequency;
		} else if (FREQUENCY_MAP.containsKey(frequency)) {
			return FREQUENCY_MAP.get(frequency);
		}
		return frequency;

	}

	/**
	 * Same lookup as for frequencies, over the preference one-time list.
	 */
	private String getPreferenceName(final String preference) {
		if (PREFERENCE_MAP.isEmpty()) {
			List<OneTime> list = onerxCacheManager.getOnetimes(OnetimeEnum.PREFERENCES.getName()).getOnetimes();
			for (OneTime oneTime : list) {
				PREFERENCE_MAP.put(oneTime.getValue(), oneTime.getName());
			}
		}
		if (StringUtils.isBlank(preference)) {
			return preference;
		} else if (PREFERENCE_MAP.containsKey(preference)) {
			return PREFERENCE_MAP.get(preference);
		}
		return preference;

	}

	/**
	 * Flattens one order and its prescription into an export row. Times are formatted as
	 * yyyy-MM-dd HH:mm:ss and durations are in seconds, for example a 90500 ms gap gives 90.5.
	 * Status checks here are case-sensitive, unlike the webhook mapping.
	 */
	public OrderExportVO orderExportVOFromOrderAnalytics(final PrescriptionOrderExportPrelim order) {
		PrescriptionDetails rxDetails = order.getPrescriptionDetails();
		OrderExportVO vo = new OrderExportVO();

		vo.setOrderId(order.getPharmacyOrderId());
		vo.setStatus(rxDetails.getStatus());
		vo.setHoldOrRejectionReason(rxDetails.getHoldOrRejectionReason());
		vo.setRejectReasonLanguage(rxDetails.getRejectReasonLanguage());
		vo.setRejectPatientReason(rxDetails.getRejectPatientReason());
		vo.setHoldCount(rxDetails.getOnHoldCount());
		vo.setPatientName(rxDetails.getPatientName());
		vo.setOrderTime(DateTimeUtility.milliSecsToDateStringFormat(order.getOrderTimeMills(), "yyyy-MM-dd HH:mm:ss"));
		if ("Approved".equals(rxDetails.getStatus())) {
			vo.setApprovalTime(DateTimeUtility.milliSecsToDateStringFormat(rxDetails.getApprovedTimeMillis(), "yyyy-MM-dd HH:mm:ss"));

			// The time to approve is measured from the latest assignment, not from the order time,
			// and only when both timestamps are positive.
			if (rxDetails.getAssignmentTimeMillis() != null && rxDetails.getApprovedTimeMillis() != null && rxDetails.getAssignmentTimeMillis() > 0
					&& rxDetails.getApprovedTimeMillis() > 0) {
				long approvalRime = (rxDetails.getApprovedTimeMillis() - rxDetails.getAssignmentTimeMillis());
				vo.setApprovalTime(DateTimeUtility.milliSecsToDateStringFormat((rxDetails.getApprovedTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
				vo.setTimeTakenToApprovedByDoctor(approvalRime / 1000.0);
			}
		}
		if ("Rejected".equals(rxDetails.getStatus())) {
			vo.setRejectionTime(DateTimeUtility.milliSecsToDateStringFormat(rxDetails.getUpdatedTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		}
		if ("Canceled".equals(rxDetails.getStatus())) {
			vo.setCancelledTime(DateTimeUtility.milliSecsToDateStringFormat(rxDetails.getUpdatedTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		}

		// The time to assign is measured from the order time to the first assignment, so
		// reassignments do not reset it.
		if (order.getOrderTimeMills() != null && rxDetails.getFirstAssignmentTimeMillis() != null && rxDetails.getFirstAssignmentTimeMillis() > 0) {
			long assignmentTime = (rxDetails.getFirstAssignmentTimeMillis() - order.getOrderTimeMills());
			vo.setAssignedTime(DateTimeUtility.milliSecsToDateStringFormat(rxDetails.getFirstAssignmentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			vo.setTimeTakenToAssigned(assignmentTime / 1000.0);
		}

		// The finish time prefers the finished timestamp and falls back to the last update time
		// when no finish is recorded.
		if (order.getOrderTimeMills() != null && rxDetails.getFinishedTimeMillis() != null && rxDetails.getFinishedTimeMillis() > 0) {

			long finishTime = (rxDetails.getFinishedTimeMillis() - order.getOrderTimeMills());
			vo.setFinishTime(DateTimeUtility.milliSecsToDateStringFormat(rxDetails.getFinishedTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			vo.setTimeTakenToComplete(finishTime / 1000.0);
		} else if (order.getOrderTimeMills() != null && rxDetails.getUpdatedTimeMillis() != null && rxDetails.getUpdatedTimeMillis() > 0) {

			long finishTime = (rxDetails.getUpdatedTimeMillis() - order.getOrderTimeMills());
			vo.setFinishTime(DateTimeUtility.milliSecsToDateStringFormat(rxDetails.getUpdatedTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			vo.setTimeTakenToComplete(finishTime / 1000.0);
		}

		// The call and prescription audit maps must be non-null. Only their values are used, since
		// each helper re-sorts them by time.
		populateCallAudits(order.getCallAudits().values(), vo);
		populateRxAudits(order.getPrescriptionAudits().values(), vo);

		return vo;

	}

	/**
	 * The total counts every call, but only the earliest four by start time are written into the
	 * numbered call columns.
	 */
	private void populateCallAudits(final Collection<CallAudit> callAudits, final OrderExportVO vo) {
		if (CollectionUtils.isEmpty(callAudits)) {
			return;
		}

		vo.setTotalCalls(callAudits.size());

		// Sort and limit in stream
		List<CallAudit> sortedCalls = callAudits.stream().sorted(Comparator.comparingLong(CallAudit::getInitTimeMillis)).limit(MAX_CALLS)
				.collect(Collectors.toList());

		// Call numbers are 1-based, so the earliest call fills the first-call fields.
		for (int i = 0; i < sortedCalls.size(); i++) {
			setCallDetails(vo, sortedCalls.get(i), i + 1);

		}

	}

	private void setCallDetails(final OrderExportVO vo, final CallAudit audit, final int callNumber) {
		final String disconnectedBy;
		// Source and destination are shown as Doctor and Patient, other values pass through, and a
		// blank value becomes an empty string.
		if (StringUtils.isNotBlank(audit.getDisconnectedBy())) {
			if ("source".equals(audit.getDisconnectedBy())) {
				disconnectedBy = "Doctor";
			} else if ("destination".equals(audit.getDisconnectedBy())) {
				disconnectedBy = "Patient";
			} else {
				disconnectedBy = audit.getDisconnectedBy();
			}
		} else {
			disconnectedBy = "";
		}
		switch (callNumber) {
		case 1:
			vo.setFirstCallTime(audit.getCallStartTime());
			vo.setFirstCallEndTime(audit.getCallEndTime());
			vo.setFirstCallStatus(audit.getStatus());
			vo.setFirstCallDuration(audit.getDuration());
			vo.setFirstCallDisconnectedBy(disconnectedBy);
			break;
		case 2:
			vo.setSecondCallTime(audit.getCallStartTime());
			vo.setSecondCallEndTime(audit.getCallEndTime());
			vo.setSecondCallStatus(audit.getStatus());
			vo.setSecondCallDuration(audit.getDuration());
			vo.setSecondCallDisconnectedBy(disconnectedBy);

			break;
		case 3:
			vo.setThirdCallTime(audit.getCallStartTime());
			vo.setThirdCallEndTime(audit.getCallEndTime());
			vo.setThirdCallStatus(audit.getStatus());
			vo.setThirdCallDuration(audit.getDuration());
			vo.setThirdCallDisconnectedBy(disconnectedBy);
			break;
		case 4:
			vo.setFourthCallTime(audit.getCallStartTime());
			vo.setFourthCallEndTime(audit.getCallEndTime());
			vo.setFourthCallStatus(audit.getStatus());
			vo.setFourthCallDuration(audit.getDuration());
			vo.setFourthCallDisconnectedBy(disconnectedBy);
			break;
		default:
			break;
		}

	}

	/**
	 * Sorts the audits by update time and counts each run of consecutive assigned audits as one
	 * assignment. For example, the sequence assigned, assigned, unassigned, assigned gives two
	 * assignments, taken from the first and fourth audits. Only the first two assignments are
	 * written to the row.
	 */
	private void populateRxAudits(final Collection<PrescriptionAuditHistory> rxAudits, final OrderExportVO vo) {
		if (CollectionUtils.isEmpty(rxAudits)) {
			return;
		}
		List<PrescriptionAuditHistory> sortedAudits = rxAudits.stream().sorted(Comparator.comparingLong(PrescriptionAuditHistory::getUpdatedTimeMillis))
				.collect(Collectors.toList());
		// Count each new run of consecutive assigned audits as one doctor assignment
		boolean assignedFlag = false;
		int assignedCount = 0;
		for (PrescriptionAuditHistory audit : sortedAudits) {
			if (audit.getAssigned() && !assignedFlag) {
				assignedFlag = true;
				if (++assignedCount <= MAX_DOCTOR_ASSIGNMENTS) {
					setDoctorDetails(vo, audit, assignedCount);
				}
			} else if (!audit.getAssigned()) {
				assignedFlag = false;
			}
		}
	}

	/**
	 * Numbers above two are ignored. The assignment time comes from the audit's own assignment
	 * timestamp, not its update time.
	 */
	private void setDoctorDetails(final OrderExportVO vo, final PrescriptionAuditHistory audit, final int assignmentNumber) {
		switch (assignmentNumber) {
		case 1:
			vo.setFirstDoctorId(audit.getDoctorId());
			vo.setFirstDoctorName(audit.getDoctorName());
			vo.setFirstDoctorAssignmentTime(DateTimeUtility.milliSecsToDateStringFormat(audit.getAssignmentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			break;
		case 2:
			vo.setSecondDoctorId(audit.getDoctorId());
			vo.setSecondDoctorName(audit.getDoctorName());
			vo.setSecondDoctorAssignmentTime(DateTimeUtility.milliSecsToDateStringFormat(audit.getAssignmentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
			break;
		default:
			break;
		}
	}

}
