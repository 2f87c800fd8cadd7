/*
 * Creates, reads, searches and deactivates appointments, including family appointments where one
 * request books several members under one shared family appointment id. Creation runs in a fixed
 * order: it validates the time and doctor, then checks that the family exists and flags missing
 * patients, then saves an appointment and its report documents for each found patient. Both of the
 * later steps write into the caller's FamilyAppointmentDetail, matching member entries by patient
 * id and appending new ones as needed. The caller reads each member's result or error from that
 * object afterwards. Reads compare the stored doctor id with the caller's, and cancellation
 * compares vendor ids.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.model.appointment.AppointmentSearchResponseEntity;
import com.cyralor.onerx.model.appointment.family.FamilyAppointmentDetail;
import com.cyralor.onerx.model.appointment.family.FamilyAppointmentRequest;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentDetail;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentDetailRequest;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentResponse;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.SearchAppointmentRequest;
import com.cyralor.onerx.service.constant.SortFieldEnum;
import com.cyralor.onerx.service.entity.AppointmentEntity;
import com.cyralor.onerx.service.entity.FamilyDetailEntity;
import com.cyralor.onerx.service.entity.PatientDocumentEntity;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.mapper.AppointmentMapper;
import com.cyralor.onerx.service.repository.AppointmentRepository;
import com.cyralor.onerx.service.repository.FamilyGroupRepository;
import com.cyralor.onerx.service.repository.PatientDocumentRepository;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.SqlRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(AppointmentComponent.BEAN_NAME)
public class AppointmentComponent extends UserContext {

	private static final Logger log = LogManager.getLogger(AppointmentComponent.class);

	public static final String BEAN_NAME = "appointmentComponent";

	@Resource(name = "patientRepository")
	private PatientRepository patientRepository;

	@Resource(name = "familyDetailRepository")
	private FamilyGroupRepository familyDetailRepository;

	@Resource(name = "appointmentRepository")
	private AppointmentRepository appointmentRepository;

	@Resource(name = "patientDocumentRepository")
	private PatientDocumentRepository patientDocumentRepository;

	@Resource(name = "appointmentMapper")
	private AppointmentMapper appointmentMapper;

	@Resource(name = "doctorComponent")
	private DoctorComponent doctorComponent;

	@Resource(name = "sqlRepository")
	private SqlRepository sqlRepository;

	/**
	 * familyAppointment is filled in place and acts as the response. The steps must keep this
	 * order, because the existence check creates member entries with errors before any save, and
	 * the save step reuses the same entries by patient id.
	 */
	public void createFamilyAppointment(final FamilyAppointmentRequest familyAppointmentRequest,
			final FamilyAppointmentDetail familyAppointment, final String vendorId, final String doctorId)
			throws UserInputException, SystemException, ForbiddenAccessException {
		log.info("Processing create a family appointment request. (family id={})", familyAppointmentRequest.getGroupId());
		sanitizeFamilyAppointmentData(familyAppointmentRequest);
		// Throws before anything is written when the time is missing or already past, or when the
		// doctor lookup throws.
		validateFamilyAppointmentRequest(familyAppointmentRequest, doctorId, vendorId);
		// Throws if the family is unknown. A missing patient does not throw; it only gets an error
		// entry, and the save step then skips that member.
		checkIfPatientExistInDb(familyAppointmentRequest, familyAppointment, vendorId);
		createFamilyAppointmentsInRds(familyAppointmentRequest, familyAppointment, vendorId);
	}

	/**
	 * Returns an appointment only to its own doctor. A found appointment with a different doctor
	 * id raises ForbiddenAccessException, and an unknown id raises UserInputException.
	 */
	public MemberAppointmentDetail getAppointmentDetails(final String appointmentId, final String doctorId)
			throws ForbiddenAccessException,UserInputException {
		Optional<AppointmentEntity> optionalAppointment=appointmentRepository.findById(appointmentId);
		if (optionalAppointment.isPresent()) {
			if (!doctorId.equals(optionalAppointment.get().getDoctorId())) {
				throw new ForbiddenAccessException("Requested user not allowed to view appointment details");
			}
			return appointmentMapper.toMemberAppointmentDetail(optionalAppointment.get());
		}
		throw new UserInputException("No appointment present for provided AppointmentId");
	}

	/**
	 * Expands one appointment to every appointment booked with it. When it carries a family
	 * appointment id, all appointments sharing that id are returned, the given one included;
	 * otherwise the list holds just the given appointment.
	 */
	public List<MemberAppointmentDetail> getFamilyAppointmentsFromSingleAppointment(final String appointmentId, final String doctorId)
			throws UserInputException, ForbiddenAccessException {
		List<MemberAppointmentDetail> appointments=new ArrayList<>();
		Optional<AppointmentEntity> optionalAppointment=appointmentRepository.findById(appointmentId);
		if (optionalAppointment.isPresent()) {
			if (!doctorId.equals(optionalAppointment.get().getDoctorId())) {
				throw new ForbiddenAccessException("Requested user not allowed to view appointment details");
			}
			String familyAppointmentId = optionalAppointment.get().getFamilyAppointmentId();
			if (StringUtils.isNotBlank(familyAppointmentId)) {
				Optional<List<AppointmentEntity>> allAppointments = appointmentRepository.findAllByFamilyAppointmentId(familyAppointmentId);
				// An absent repository result becomes an empty list, not an error.
				appointments = allAppointments.orElse(new ArrayList<>()).stream().map(app -> appointmentMapper.toMemberAppointmentDetail(app)).collect(Collectors.toList());
			}else{
				appointments.add(appointmentMapper.toMemberAppointmentDetail(optionalAppointment.get()));
			}
			return appointments;
		}
		throw new UserInputException("No appointment present for provided AppointmentId");
	}

	/**
	 * Saves one appointment per member whose patient exists under this vendor, and all of them
	 * share one new family appointment id. When the family row is found, its internal id becomes
	 * the group id. Each report link becomes its own document with a fresh document group id, so
	 * two links give two groups. The saved appointment is mapped back and set as that member's
	 * data in the response.
	 */
	private void createFamilyAppointmentsInRds(final FamilyAppointmentRequest familyAppointmentRequest,
			final FamilyAppointmentDetail familyAppointment, final String vendorId) {
		// Generated once, outside the loop, so that all members of this booking can later be found
		// together by this id.
		String familyAppointmentId = UUID.randomUUID().toString();
		for (MemberAppointmentDetailRequest memberRequest : familyAppointmentRequest.getMembers()) {
			PatientEntity patientEntity = patientRepository.findByVendorIdAndId(vendorId, memberRequest.getPatientId()).orElse(null);
			if (null != patientEntity) {
				FamilyDetailEntity savedFamilyEntity = familyDetailRepository.findByExternalFamilyId(familyAppointmentRequest.getGroupId()).orElse(null);
				String appointmentId = UUID.randomUUID().toString();
				AppointmentEntity appointmentEntity = appointmentMapper.toAppointmentEntity(familyAppointmentRequest, memberRequest);
				appointmentEntity.setId(appointmentId);
				appointmentEntity.setVendorId(vendorId);
				appointmentEntity.setIsActive(true);
				appointmentEntity.setFamilyAppointmentId(familyAppointmentId);
				if (null != savedFamilyEntity) {
					appointmentEntity.setGroupId(savedFamilyEntity.getId());
				}
				// Saved before its documents, which point at this entity through setAppointment.
				appointmentRepository.save(appointmentEntity);
				for (String report : memberRequest.getReportLinks()) {
					String documentGroupId = UUID.randomUUID().toString();
					PatientDocumentEntity documentEntity = appointmentMapper.toPatientDocumentEntity(familyAppointmentRequest, memberRequest, report);
					documentEntity.setDocumentGroupId(documentGroupId);
					documentEntity.setAppointment(appointmentEntity);
					patientDocumentRepository.save(documentEntity);
				}
				MemberAppointmentDetail memberAppointmentDetail = appointmentMapper.toMemberAppointmentDetail(appointmentEntity);
				memberAppointmentDetail.setExternalPatientId(patientEntity.getRemotePatientId());
				MemberAppointmentResponse response = getParticularResponseFromList(familyAppointment, memberRequest.getPatientId());
				response.setData(memberAppointmentDetail);
			}
		}
	}

	/**
	 * The whole request fails with UserInputException when the group id matches no family;
	 * otherwise the family's external id is copied into the response. Each member whose patient is
	 * not found under this vendor gets an ApiResponseStatus error on its entry, and the entry is
	 * added if needed. One bad member therefore does not stop the others.
	 */
	private void checkIfPatientExistInDb(final FamilyAppointmentRequest familyAppointmentRequest,
			final FamilyAppointmentDetail familyAppointmentResponse, final String vendorId)
			throws UserInputException {
		Optional<FamilyDetailEntity> savedFamilyEntity=familyDetailRepository.findByExternalFamilyId(familyAppointmentRequest.getGroupId());
		if(!savedFamilyEntity.isPresent()){
			throw new UserInputException("Family with ID "+familyAppointmentRequest.getGroupId()+" does not exist.");
		}
		familyAppointmentResponse.setGroupId(savedFamilyEntity.get().getExternalFamilyId());
		for(MemberAppointmentDetailRequest memberRequest:familyAppointmentRequest.getMembers()){
			Optional<PatientEntity> optionalEntity= patientRepository.findByVendorIdAndId(vendorId,memberRequest.getPatientId());
			if(!optionalEntity.isPresent()){
				MemberAppointmentResponse response = getParticularResponseFromList(familyAppointmentResponse, memberRequest.getPatientId());
				ApiResponseStatus error=new ApiResponseStatus(403,"Patient does not exists","Not Found");
				response.setError(error);
			}
		}

	}

	/**
	 * Rejects a null time, and any time earlier than now; for example, a value one second in the
	 * past fails. The doctor check uses the doctor id carried inside the request, and any
	 * exception from DoctorComponent propagates.
	 */
	private void validateFamilyAppointmentRequest(final FamilyAppointmentRequest familyAppointmentRequest,
			final String doctorId, final String vendorId)
			throws UserInputException, ForbiddenAccessException {
		if (null == familyAppointmentRequest.getAppointmentTimeMillis()) {
			log.error("No Appointment date time provided for . (Case Id={})", familyAppointmentRequest.getVendorAppointmentId());
			throw new UserInputException(
					"No Appointment date time provided for . (Case Id=" + familyAppointmentRequest.getVendorAppointmentId() + ")");
		}
		if (familyAppointmentRequest.getAppointmentTimeMillis() < System.currentTimeMillis()) {
			log.error("Appointment Date cannot be less then current . (Case Id={})", familyAppointmentRequest.getVendorAppointmentId());
			throw new UserInputException("Appointment Date cannot be less then current . (Case Id=" + familyAppointmentRequest.getVendorAppointmentId() + ")");
		}
		doctorComponent.getDoctorDetails(familyAppointmentRequest.getDoctorId(),vendorId);
	}

	private void sanitizeFamilyAppointmentData(final FamilyAppointmentRequest familyAppointmentRequest) {
	}

	/**
	 * Returns the member entry whose data has the given patient id. If none matches, it appends a
	 * new entry holding only that id and returns that. Repeated calls for the same patient
	 * therefore share one entry and never add duplicates.
	 */
	private MemberAppointmentResponse getParticularResponseFromList(final FamilyAppointmentDetail appointmentDetails, final String patientId) {
		for (MemberAppointmentResponse response : appointmentDetails.getMembers()) {
			if (patientId.equals(response.getData().getPatientId())) {
				return response;
			}
		}
		MemberAppointmentResponse response = new MemberAppointmentResponse();
		response.setData(new MemberAppointmentDetail());
		response.getData().setPatientId(patientId);
		appointmentDetails.getMembers().add(response);
		return response;

	}

	/**
	 * Validates paging and sort direction first, then maps the client sort key to a column through
	 * SortFieldEnum. If the mapping gives a blank name, sorting falls back to the appointment time
	 * column. The request is changed in place, and its doctor id is always overwritten with the
	 * caller's before the SQL search runs.
	 */
	public DataTableResponse<List<AppointmentSearchResponseEntity>> searchAppointment(final SearchAppointmentRequest appointmentRequest, final String doctorId)
			throws UserInputException, ForbiddenAccessException {
		validateLimitOffset(appointmentRequest.getLimit(), appointmentRequest.getOffset());
		validateOrderBy(appointmentRequest.getOrderBy());
		appointmentRequest.setSortBy(SortFieldEnum.getColumnNameFromSortBy(appointmentRequest.getSortBy()));
		if (StringUtils.isBlank(appointmentRequest.getSortBy())) {
			appointmentRequest.setSortBy(SortFieldEnum.APPOINTMENT_TIME.column());
		}
		appointmentRequest.setDoctorId(doctorId);
		return sqlRepository.searchAppointments(appointmentRequest);
	}

	/**
	 * Deactivates, rather than deletes, every appointment that shares the given vendor appointment
	 * id, all in one transaction. A blank id or an absent result raises UserInputException, while
	 * a present but empty list changes nothing. A null vendor id, or any appointment owned by
	 * another vendor, raises ForbiddenAccessException when the loop reaches it.
	 */
	@Transactional
	public void cancelGroupAppointment(final String refAppointmentId, final String vendorId)
			throws ForbiddenAccessException, UserInputException {
		if (StringUtils.isNotBlank(refAppointmentId)) {
			Optional<List<AppointmentEntity>> allAppointments = appointmentRepository.findAllByVendorAppointmentId(refAppointmentId);
			if (allAppointments.isPresent()) {
				for (AppointmentEntity entity : allAppointments.get()) {
					if (null != vendorId && vendorId.equals(entity.getVendorId())) {
						entity.setIsActive(false);
						appointmentRepository.save(entity);
					} else {
						throw new ForbiddenAccessException("User forbidden for updating appointment");
					}
				}
			}else{
				throw new UserInputException("No appointments found for appointment Id "+refAppointmentId);
			}
		}else{
			throw new UserInputException("No appointments Id provided");
		}
	}
}
