/*
 * Turns incoming pharmacy orders into stored order, patient and prescription records, and serves
 * the later status, cancel, prioritize, search and export calls on them. Creation runs
 * sanitizeOrderRequest, then validateOrderRequest, then lookups keyed by vendor id and pharmacy
 * order id, so a repeated order returns the prescription already stored instead of making a new
 * one. The caller's vendor comes from the inherited getVendorId, and that scoping is shared by
 * most public methods. Prioritizing reopens an eligible prescription as a fresh Draft and
 * reassigns it, either through the prescription component or by a direct sync doctor pick. Search
 * and export both pass through validateSearchRequest, which remaps chemist vendors and bounds the
 * creation-date window before the SQL repository runs.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.order.OrderExportVO;
import com.cyralor.onerx.model.order.OrderRequest;
import com.cyralor.onerx.model.order.OrderResponseEntity;
import com.cyralor.onerx.model.order.OrderStatusResponseEntity;
import com.cyralor.onerx.model.order.OrderWebhookResponseEntity;
import com.cyralor.onerx.model.order.OrderedMedicine;
import com.cyralor.onerx.model.order.Patient;
import com.cyralor.onerx.model.order.SearchOrderResponseEntity;
import com.cyralor.onerx.model.order.VideoConsultationOrderResponseEntity;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.prescription.CreatePrescriptionRequest;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.model.prescription.PrescriptionMedicineDetails;
import com.cyralor.onerx.model.prescription.PrescriptionOrderExportPrelim;
import com.cyralor.onerx.model.prescription.procedure.Procedure;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.OrderSearchRequest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.chemist.component.ChemistComponent;
import com.cyralor.onerx.service.chemist.entity.ChemistEntity;
import com.cyralor.onerx.service.constant.GenderEnum;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.constant.OrderCancellationReasonEnum;
import com.cyralor.onerx.service.entity.OrderEntity;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.entity.PrescriptionEntity;
import com.cyralor.onerx.service.mapper.OrderMapper;
import com.cyralor.onerx.service.mapper.PrescriptionMapper;
import com.cyralor.onerx.service.repository.MedicineServiceRepository;
import com.cyralor.onerx.service.repository.OrderRepository;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.PrescriptionRepository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.cyralor.onerx.service.repository.WebhookAuditHistoryRepository;
import com.cyralor.onerx.service.util.ObjectToExcelConverter;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean registered under the same name held in BEAN_NAME; it extends UserContext, which
 * supplies vendor and user identity and the phone, paging and authorization checks used below.
 */
@Component("orderComponent")
public class OrderComponent extends UserContext {

    private static final Logger log = LogManager.getLogger(OrderComponent.class);

    public static final String BEAN_NAME = "orderComponent";

    /**
     * Written as the hold-or-rejection reason on a prescription that processPrioritizeOrderRequest
     * reopens, so the record shows why it went back to Draft.
     */
    static final String REVIVED_VIA_PRIORITIZE_API = "Revived via prioritised API";


    /**
     * Base used by OneRxUtil.getOnerxVcUrlFromRxId to build the consultation URL returned to the
     * vendor in place of the raw generated video URL.
     */
    @Value("${onerx.basepath}")
    private String basePath;

    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    @Resource(name = "patientRepository")
    private PatientRepository patientRepository;

    @Resource(name = "orderMapper")
    private OrderMapper orderMapper;

    @Resource(name = "orderRepository")
    private OrderRepository orderRepository;

    @Resource(name = "prescriptionComponent")
    private PrescriptionComponent prescriptionComponent;

    @Resource(name = "prescriptionRepository")
    private PrescriptionRepository prescriptionRepository;

    @Resource(name = "assignmentComponent")
    private AssignmentComponent assignmentComponent;

    @Resource(name = "callAuditComponent")
    private CallAuditComponent callAuditComponent;

    @Resource(name = "patientComponent")
    private PatientComponent patientComponent;

    @Resource(name = "doctorComponent")
    private DoctorComponent doctorComponent;

    @Resource(name = "chemistComponent")
    private ChemistComponent chemistComponent;

    @Resource(name = "commonUtilityComponent")
    private CommonUtilityComponent commonUtilityComponent;

    @Resource(name = "sqlRepository")
    private SqlRepository sqlRepository;

    @Resource(name = "prescriptionMapper")
    private PrescriptionMapper prescriptionMapper;

    /**
     * Package-private, unlike the other injected fields; used only for the file-upload and
     * page-count lookups in getOrderDetails.
     */
    @Resource(name = "webhookAuditHistoryRepository")
    WebhookAuditHistoryRepository webhookAuditHistoryRepository;

    @Resource(name = "medicineServiceRepository")
    MedicineServiceRepository medicineServiceRepository;

    /**
     * Idempotent on the pair (vendor id, pharmacy order id): the order row is written only if
     * absent, and the prescription is created only if absent, otherwise the stored prescription's
     * id is returned. The request object is changed in place along the way (time stamp, ids,
     * phones, video URL).
     */
    public OrderResponseEntity saveOrderAndCreatePrescription(final OrderRequest orderRequest)
            throws UserInputException, SystemException, ForbiddenAccessException {
        log.info("Received order to create prescription. (order ={})", orderRequest);
        // Taken once so the prescription's creation time matches the moment this request began,
        // not the time after validation and patient writes.
        long currentTime = System.currentTimeMillis();
        String vendorId = getVendorId();
        String createBy = getLoggedInUserOrVendorId();
        // Passed to validation; when true the phone-format and missing-phone checks are skipped
        // for this vendor.
        Boolean vendorsOwnCallingPartnerEnabled = onerxCacheManager.getVendor(vendorId)
                .isVendorsOwnCallingPartnerEnabled();

        // Controls whether the raw video URL stored on the prescription is echoed back as
        // videoRoomUrl; defaults to false when the vendor property is absent.
        boolean sendDailyVideoUrl = commonUtilityComponent.getVendorBooleanPropertyOrDefault(vendorId,
                "@_@send.daily.video.url.in.create.order.response", false);

        // Sanitizing must come first: it fills a default patient from the customer when none is
        // given, and validation then reads getPatients() without a null check.
        sanitizeOrderRequest(orderRequest);
        validateOrderRequest(orderRequest, vendorsOwnCallingPartnerEnabled);
        // An existing order row means this pharmacy order id was seen before; its stored patients
        // are not touched again on this path.
        OrderEntity orderEntity = orderRepository.findByVendorIdAndPharmacyOrderId(vendorId, orderRequest.getPharmacyOrderId())
                .orElse(null);
        // Only a new order gets its patients matched or created here, which also writes the
        // patient ids back into the request before the order entity is mapped.
        if (orderEntity == null) {
            validateAndCreatePatient(orderRequest.getPatients(), vendorId, createBy);
            orderRepository.save(orderMapper.toOrderEntity(orderRequest, vendorId));
        }
        // Checked separately from the order so that an order saved earlier without a prescription
        // still gets one on a retry.
        PrescriptionEntity prxEntity = prescriptionRepository.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(vendorId,
                orderRequest.getPharmacyOrderId()).orElse(null);
        if (prxEntity == null) {
            // Covers the retry case: the order existed, so the block above skipped patient
            // creation and the request's patient has no id yet. Validation guarantees exactly one
            // patient, so index 0 is safe.
            if (StringUtils.isBlank(orderRequest.getPatients().get(0).getId())) {
                validateAndCreatePatient(orderRequest.getPatients(), vendorId, createBy);
            }
            CreatePrescriptionRequest cpr = orderMapper.toCreatePrescriptionRequest(orderRequest, vendorId, createBy);
            // Only the two video-consultation order types get a generated calling URL; it is set
            // on both the request and the prescription request so the saved prescription stores
            // it.
            if ("POST_ORDER_VC".equals(orderRequest.getType()) || "PRE_ORDER_VC"
                    .equals(orderRequest.getType())) {
                String url = prescriptionComponent.generateVideoCallingUrl(orderRequest.getPharmacyOrderId(), vendorId,
                        cpr.getPreferredConsultationTime());
                orderRequest.setVideoConsultationUrl(url);
                cpr.setVideoConsultationUrl(url);
            }
            // Overrides whatever creation time the mapper set with the time captured at entry.
            cpr.setCreateTimeMillis(currentTime);
            PrescriptionDetails savedPrescriptionDetails = prescriptionComponent.savePrescription(cpr, vendorId, createBy,
                    null);
            // The vendor never receives the generated URL directly here; it gets the URL built
            // from basePath and the new prescription id instead.
            if (StringUtils.isNotBlank(orderRequest.getVideoConsultationUrl())) {
                orderRequest.setVideoConsultationUrl(
                        OneRxUtil.getOnerxVcUrlFromRxId(basePath, savedPrescriptionDetails.getId()));
            }

            // If the saved prescription holds a different number of medicines than were requested,
            // e.g. 3 requested and 2 saved, updateMedicineDetails is asked to reconcile them. Any
            // exception in this check is logged and the response is still returned.
            try {
                if (CollectionUtils.isNotEmpty(savedPrescriptionDetails.getMedicines()) && CollectionUtils.isNotEmpty(
                        cpr.getMedicines()) && !Objects.equals(savedPrescriptionDetails.getMedicines().size(),
                        cpr.getMedicines().size())) {
                    log.info("Created prescription and Order count mismatch for Order Id {} prescription id {}",
                            savedPrescriptionDetails.getVendorPrescriptionRefrenceId(), savedPrescriptionDetails.getId());

                    prescriptionComponent.updateMedicineDetails(savedPrescriptionDetails, cpr);
                }
            } catch (Exception e) {
                log.error("While checking medicine size.");
            }

            // Medicine names from the saved prescription, not the raw request, are handed to the
            // repository for prefetching.
            if (CollectionUtils.isNotEmpty(savedPrescriptionDetails.getMedicines())) {
                List<String> medicineNames = savedPrescriptionDetails.getMedicines().stream()
                        .map(PrescriptionMedicineDetails::getMedicineName)
                        .collect(Collectors.toList());
                medicineServiceRepository.prefetchMedicines(medicineNames);
            }

            // consultationUrl is the basePath-built URL (null for non-video orders), while
            // videoRoomUrl is the stored raw URL only when the vendor property allows it.
            return OrderResponseEntity.builder().pharmacyOrderId(orderRequest.getPharmacyOrderId()).myrxPrescriptionReferenceId(
                            savedPrescriptionDetails.getId()).consultationUrl(orderRequest.getVideoConsultationUrl())
                    .videoRoomUrl(sendDailyVideoUrl ? savedPrescriptionDetails.getVideoConsultationUrl() : null).build();
        } else {
            // Same response shape for a repeated order: the consultation URL is rebuilt from the
            // existing prescription id when that prescription has a video URL.
            if (StringUtils.isNotBlank(prxEntity.getVideoConsultationUrl())) {
                orderRequest.setVideoConsultationUrl(OneRxUtil.getOnerxVcUrlFromRxId(basePath, prxEntity.getId()));
            }
            return OrderResponseEntity.builder().pharmacyOrderId(orderRequest.getPharmacyOrderId()).myrxPrescriptionReferenceId(
                    prxEntity.getId()).consultationUrl(orderRequest.getVideoConsultationUrl()).videoRoomUrl(
                    sendDailyVideoUrl ? prxEntity.getVideoConsultationUrl() : null).build();
        }
    }

    /**
     * Saves the order and creates a prescription.
     *
     * @param orderRequest The order request.
     * @return VideoConsultationOrderResponseEntity
     * @throws UserInputException
     * @throws SystemException
     * @throws ForbiddenAccessException
     */

    public VideoConsultationOrderResponseEntity saveOrderAndCreatePrescriptionWithVideoUrl(
            final OrderRequest orderRequest) throws UserInputException, SystemException, ForbiddenAccessException {
        // All creation, idempotency and validation rules come from saveOrderAndCreatePrescription;
        // this method only reshapes the result.
        OrderResponseEntity orderResponseEntity = saveOrderAndCreatePrescription(orderRequest);
        VideoConsultationOrderResponseEntity vcResponseEntity = new VideoConsultationOrderResponseEntity();
        // Spring copies properties whose names and types match between the two response classes;
        // fields without a match stay at their defaults.
        BeanUtils.copyProperties(orderResponseEntity, vcResponseEntity);
        return vcResponseEntity;
    }

    /**
     * Splits each patient's name at the last space, reuses the first stored patient with the same
     * vendor, phone and split name, or creates a new one, and writes the chosen id back onto the
     * request patient.
     */
    private void validateAndCreatePatient(final List<Patient> patients, final String vendorId, final String createBy)
            throws SystemException {
        try {
            for (Patient orderForPatient : patients) {
                String lastName;
                String firstName;
                // Example: "Asha Rani Verma" gives first name "Asha Rani" and last name "Verma"; a
                // name with no space, such as "Ravi", gives first name "Ravi" and an empty last
                // name, which is also what the lookup below must match.
                int index = orderForPatient.getName().lastIndexOf(" ");
                if (index != -1) {
                    lastName = orderForPatient.getName().substring(index + 1);
                    firstName = orderForPatient.getName().substring(0, index);
                } else {
                    firstName = orderForPatient.getName();
                    lastName = "";
                }

                // Matching is exact on all four values, so the same person sent with a different
                // phone or name spelling becomes a separate patient.
                List<PatientEntity> patientEntities = patientRepository.findByVendorIdAndPhoneAndFirstNameAndLastName(
                        vendorId, orderForPatient.getPhone(), firstName, lastName);

                if (CollectionUtils.isNotEmpty(patientEntities)) {
                    // use the first matching patient
                    orderForPatient.setId(patientEntities.get(0).getId());
                    // Overwritten unconditionally, so a request with no alternate phone clears the
                    // stored one, whereas the address is only replaced when a non-blank one is
                    // sent.
                    patientEntities.get(0).setAlternatePhone(orderForPatient.getAlternatePhone());
                    if (StringUtils.isNotBlank(orderForPatient.getAddress())) {
                        patientEntities.get(0).setAddress(orderForPatient.getAddress());
                    }
                    patientRepository.save(patientEntities.get(0));
                } else {
                    // New patients get a random UUID id, age month 0, and a date of birth derived
                    // from the age in years; the id is assigned before saving so it can be copied
                    // back to the request afterwards.
                    PatientEntity newPatientEntity = PatientEntity.builder().email(orderForPatient.getEmail()).phone(
                            orderForPatient.getPhone()).alternatePhone(orderForPatient.getAlternatePhone()).id(
                            UUID.randomUUID().toString()).vendorId(vendorId).gender(orderForPatient.getGender()).dobMillis(
                            DateTimeUtility.convertAgeInYearsToMillis(orderForPatient.getAge())).ageYear(
                            orderForPatient.getAge()).ageMonth(0).createBy(createBy).createTimeMillis(
                            System.currentTimeMillis()).firstName(firstName).lastName(lastName).address(
                            orderForPatient.getAddress()).build();
                    patientRepository.save(newPatientEntity);
                    orderForPatient.setId(newPatientEntity.getId());
                }
            }
        } catch (Exception e) {
            // Any failure in matching or saving, for any patient, is logged with its cause and
            // surfaced to the caller only as a SystemException with a fixed message.
            log.error("Error while creating patients for the given order.", e);
            throw new SystemException("Error while creating patients for the given order.");
        }
    }

    /**
     * Runs after sanitizeOrderRequest, so defaults such as the patient list, swapped phones and
     * filtered procedures are already in place when these rules are checked; each failure throws
     * UserInputException with a message for the vendor.
     */
    private void validateOrderRequest(final OrderRequest orderRequest, final Boolean vendorsOwnCallingPartnerEnabled)
            throws UserInputException {
        if (orderRequest == null) {
            throw new UserInputException("Empty or null order request payload");
        }

        if (StringUtils.isBlank(orderRequest.getPharmacyOrderId())) {
            throw new UserInputException("Pharmacy Order id cannot be empty or null.");
        }

        if (orderRequest.getCustomer() == null) {
            throw new UserInputException("No customer details found in the given order.");
        }

        // Together with the default patient added during sanitizing, this leaves exactly one
        // patient on any request that passes, which the creation path relies on with get(0).
        if (orderRequest.getPatients().size() > 1) {
            throw new UserInputException("One patient per order is allowed.");
        }

        for (Patient patient : orderRequest.getPatients()) {
            // A null flag counts as not enabled, so phone checks apply unless the vendor
            // explicitly uses its own calling partner.
            if (BooleanUtils.isNotTrue(vendorsOwnCallingPartnerEnabled)) {
                if (!isValidTenDigitMobileNumber(patient.getPhone())) {
                    throw new UserInputException(
                            "Invalid patient phone number for order id " + orderRequest.getPharmacyOrderId()
                                    + ". Supported format is xxxxxxxxxx. ");
                }
                // An invalid alternate phone is dropped rather than rejected, so the order still
                // goes through with only the primary number.
                if (!isValidTenDigitMobileNumber(patient.getAlternatePhone())) {
                    log.info("Invalid patient alternate mobile number. Supported format is xxxxxxxxxx. order id {}",
                            orderRequest.getPharmacyOrderId());
                    //allow if mobile number is incorrect.
                    patient.setAlternatePhone(null);
                }
            }
            // A null age is allowed; otherwise the bounds are inclusive, so 0 and 120 pass while
            // -1 and 121 are rejected. Sanitizing has already turned an age of 0 into the default
            // age.
            if (patient.getAge() != null && (patient.getAge() < 0 || patient.getAge() > 120)) {
                throw new UserInputException("Please provide valid age.");
            }
        }

        // Sanitizing copies the customer name into blank patient names, so this fires only when
        // the customer name was also unusable for that patient.
        List<Patient> patientsWithoutName = orderRequest.getPatients().stream().filter(
                it -> StringUtils.isBlank(it.getName())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(patientsWithoutName)) {
            throw new UserInputException("Please provide name for all the patients.");
        }

        if (BooleanUtils.isNotTrue(vendorsOwnCallingPartnerEnabled)) {
            List<Patient> patientsWithoutPhone = orderRequest.getPatients().stream().filter(
                    it -> StringUtils.isBlank(it.getPhone())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(patientsWithoutPhone)) {
                throw new UserInputException("Please provide contact number for the patient/s.");
            }
        }
        // Any type other than the two pre-order types, including a null or blank type, is treated
        // as post-order and must carry items.
        if (!"PRE_ORDER".equals(orderRequest.getType()) && !"PRE_ORDER_VC"
                .equals(orderRequest.getType())) {
            // Diagnostic post-orders are judged only by the first patient's procedures (already
            // stripped of blank names), and the medicine checks below are skipped by returning
            // early.
            if ("DIAGNOSTIC".equalsIgnoreCase(orderRequest.getSubType())) {
                log.warn("This is a postorder diagnostic request. medicine list not needed");
                if (CollectionUtils.isEmpty(orderRequest.getPatients().get(0).getProcedures())) {
                    throw new UserInputException("Please provide atleast one procedure in the given diagnostic order.");
                }
                return;
            }

            if (CollectionUtils.isEmpty(orderRequest.getMedicines())) {
                throw new UserInputException("Please provide atleast one medicine in the given order.");
            }
            List<OrderedMedicine> medicinesWithoutNameOrComposition = orderRequest.getMedicines().stream().filter(
                    it -> StringUtils.isBlank(it.getName())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(medicinesWithoutNameOrComposition)) {
                throw new UserInputException("Please provide name for all the medicines in the order.");
            }
        } else {
            if (CollectionUtils.isNotEmpty(orderRequest.getMedicines())) {
                log.warn("This is a pre-order request with medicines in the cart.");
            }
        }
    }

    /**
     * Normalizes the request in place before validation; a null request or null customer returns
     * early so validation can report it.
     */
    private void sanitizeOrderRequest(final OrderRequest orderRequest) {
        if (orderRequest == null) {
            // will be handled in validation
            return;
        }

        // The order time is always the server's receive time; any value sent by the vendor is
        // replaced.
        orderRequest.setOrderTimeMillis(System.currentTimeMillis());

        if (CollectionUtils.isNotEmpty(orderRequest.getMedicines())) {
            for (OrderedMedicine om : orderRequest.getMedicines()) {
                om.setUuid(UUID.randomUUID().toString());
                // Each medicine gets a fresh UUID. Chronic medicines get at least 30 days: days
                // null or 10 becomes 30, while 45 stays 45.
                if (BooleanUtils.isTrue(om.getChronic()) && (om.getDays() == null || om.getDays() < 30)){
                    om.setDays(30);
                }
            }
        }
        // A blank type is left as is; only a non-blank value outside ORDER_TYPE_LIST is replaced.
        if (StringUtils.isNotBlank(orderRequest.getType()) && !OnerxConstants.ORDER_TYPE_LIST.contains(
                orderRequest.getType())) {
            orderRequest.setType("POST_ORDER");
            // set post order if bad data for order type comes.
        }

        // Gives a placeholder customer name so a patient built from the customer below is never
        // nameless.
        if (orderRequest.getCustomer() != null && StringUtils.isBlank(orderRequest.getCustomer().getName())) {
            orderRequest.getCustomer().setName("Not-Available");
        }

        if (orderRequest.getCustomer() == null) {
            // will be handled in validation
            return;
        }

        //if primary is invalid but secondary is valid phone then swap the two.
        boolean isPrimaryValid = isValidTenDigitMobileNumber(orderRequest.getCustomer().getPhone());
        boolean isSecondaryValid = isValidTenDigitMobileNumber(orderRequest.getCustomer().getAlternatePhone());
        // Example: phone "12345" and alternate "9876543210" are swapped so the valid number
        // becomes primary; if both or neither are valid nothing changes. This runs before the
        // default patient is built, so that patient inherits the swapped order.
        if (isSecondaryValid && !isPrimaryValid) {
            String phone = orderRequest.getCustomer().getPhone();
            orderRequest.getCustomer().setPhone(orderRequest.getCustomer().getAlternatePhone());
            orderRequest.getCustomer().setAlternatePhone(phone);
        }

        // With no patients sent, a single patient is made from the customer's details with an
        // unspecified gender and no age.
        if (CollectionUtils.isEmpty(orderRequest.getPatients())) {
            orderRequest.setPatients(new ArrayList<>());
            orderRequest.getPatients().add(
                    Patient.builder().name(orderRequest.getCustomer().getName()).phone(
                            orderRequest.getCustomer().getPhone()).alternatePhone(
                            orderRequest.getCustomer().getAlternatePhone()).email(
                            orderRequest.getCustomer().getEmail()).gender(GenderEnum.UNSPECIFIED.name()).address(
                            orderRequest.getCustomer().getAddress()).build());
        } else {
            for (Patient patient : orderRequest.getPatients()) {
                if (StringUtils.isBlank(patient.getPhone())) {
                    patient.setPhone(orderRequest.getCustomer().getPhone());
                }
                if (StringUtils.isBlank(patient.getAlternatePhone())) {
                    patient.setAlternatePhone(orderRequest.getCustomer().getAlternatePhone());
                }
                if (StringUtils.isBlank(patient.getName())) {
                    patient.setName(orderRequest.getCustomer().getName());
                }

                // Any gender value that GenderEnum does not accept, including null, becomes
                // UNSPECIFIED.
                if (!GenderEnum.validGender(patient.getGender())) {
                    patient.setGender(GenderEnum.UNSPECIFIED.name());
                }

                // An age of exactly 0 is read as not given and replaced with the default age; a
                // null age stays null.
                if (patient.getAge() != null && patient.getAge() == 0) {
                    patient.setAge(OnerxConstants.DEFAULT_AGE);
                }

                if (StringUtils.isBlank(patient.getAddress())) {
                    patient.setAddress(orderRequest.getCustomer().getAddress());
                }
                boolean isPrimaryPhoneValid = isValidTenDigitMobileNumber(patient.getPhone());
                boolean isSecondaryPhoneValid = isValidTenDigitMobileNumber(patient.getAlternatePhone());
                if (isSecondaryPhoneValid && !isPrimaryPhoneValid) {
                    String phone = patient.getPhone();
                    patient.setPhone(patient.getAlternatePhone());
                    patient.setAlternatePhone(phone);
                }
                // Removes null procedures and those whose name is null or only whitespace; if all
                // are removed the list becomes empty, and a diagnostic post-order then fails
                // validation.
                if (CollectionUtils.isNotEmpty(
                        patient.getProcedures())) { // clean procedures that don't have proper procedure name
                    List<Procedure> filteredProcedures = patient.getProcedures().stream().filter(
                            Objects::nonNull).filter(p -> p.getName() != null && !p.getName().trim().isEmpty()).collect(
                            Collectors.toList());
                    patient.setProcedures(filteredProcedures);
                }
            }
        }
    }

    /**
     * Mark this order as delivered
     *
     * @param vendorPrescriptionRefrenceId order id
     * @param delivered                    status
     * @throws ResourceNotFoundException
     */
    public void markOrderDelivered(final String vendorPrescriptionRefrenceId, final Boolean delivered)
            throws ResourceNotFoundException {
        // The lookup is scoped to the caller's vendor, so another vendor's order with the same id
        // is reported as not found.
        String vendorId = getVendorId();
        Optional<OrderEntity> optOrder = orderRepository.findByVendorIdAndPharmacyOrderId(vendorId,
                vendorPrescriptionRefrenceId);

        if (!optOrder.isPresent()) {
            throw new ResourceNotFoundException(
                    "No Order found with order code " + vendorPrescriptionRefrenceId);
        }
        OrderEntity entity = optOrder.get();
        // A null flag is treated like false, so passing null clears the delivery status rather
        // than leaving it unchanged.
        if (BooleanUtils.isTrue(delivered)) {
            entity.setDeliveryStatus("D");
        } else {
            entity.setDeliveryStatus(null);
        }

        orderRepository.save(entity);

    }

    /**
     * Returns the Order status for the order Code
     *
     * @param vendorPrescriptionRefrenceId vendorPrescriptionRefrenceId
     * @return OrderStatusResponseEntity
     * @throws ResourceNotFoundException
     */
    public OrderStatusResponseEntity getPrxStatusByVendorPrescriptionReferenceId(final String vendorPrescriptionRefrenceId)
            throws ResourceNotFoundException, ForbiddenAccessException {
        // Status and reason are read from the prescription, not the order row, so an order saved
        // without a prescription is reported as not found.
        String vendorId = getVendorId();
        Optional<PrescriptionEntity> prxEntity = prescriptionRepository.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(
                vendorId, vendorPrescriptionRefrenceId);
        if (!prxEntity.isPresent()) {
            throw new ResourceNotFoundException(
                    "No Prescription found for the order with order code " + vendorPrescriptionRefrenceId);
        }
        return OrderStatusResponseEntity.builder().pharmacyOrderId(
                        prxEntity.get().getVendorPrescriptionRefrenceId()).myrxPrescriptionReferenceId(
                        prxEntity.get().getId()).status(prxEntity.get().getStatus()).reason(
                        prxEntity.get().getHoldOrRejectionReason()).build();
    }

    /**
     * Cancel a order if the prescription is not yet approved, rejected or canceled.
     * Otherwise the cancellation fails.
     *
     * @param vendorPrescriptionRefrenceId
     * @throws UserInputException
     * @throws SystemException
     */
    public void cancelOrder(final String vendorPrescriptionRefrenceId) throws UserInputException, SystemException {
        log.info("Received cancel request for order {}", vendorPrescriptionRefrenceId);
        String vendorId = getVendorId();

        Optional<PrescriptionEntity> prxEntity = prescriptionRepository.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(
                vendorId, vendorPrescriptionRefrenceId);
        // ResourceNotFoundException is thrown here although only UserInputException and
        // SystemException are declared.
        if (!prxEntity.isPresent()) {
            throw new ResourceNotFoundException(
                    "No Prescription found for the order with order code " + vendorPrescriptionRefrenceId);
        }

        // Status comparison is exact and case-sensitive; any other status, including Draft, Hold
        // or null, can be cancelled.
        if (!"Approved".equals(prxEntity.get().getStatus()) && !"Rejected"
                .equals(prxEntity.get().getStatus()) && !"Canceled"
                .equals(prxEntity.get().getStatus())) {
            // Doctor release happens before the try block, so a failure here reaches the caller as
            // thrown rather than as the generic SystemException below.
            assignmentComponent.releaseDoctor(prxEntity.get().getDoctorId(), vendorId, prxEntity.get().getId(),
                    prxEntity.get().getVendorPrescriptionRefrenceId());
            // The prescription is saved as Canceled first, then the webhook is sent with the same
            // time stamp, the latest caller id and the assigned doctor; a failure in any of these
            // steps is reported as SystemException.
            try {
                PrescriptionEntity prescriptionEntity = prxEntity.get();
                final long cancelTime = System.currentTimeMillis();
                prescriptionEntity.setUpdatedTimeMillis(cancelTime);
                prescriptionEntity.setStatus("Canceled");
                prescriptionEntity.setHoldOrRejectionReason(OrderCancellationReasonEnum.CANCELLED_BY_VENDOR.getReason());
                prescriptionRepository.save(prescriptionEntity);
                final String callerId = callAuditComponent.getLatestCallerIdbyPrescriptionId(prescriptionEntity.getId());
                prescriptionComponent.sendOrderStatusWebhook(vendorId, prescriptionEntity.getId(),
                        vendorPrescriptionRefrenceId, "CANCELLED",
                        OrderCancellationReasonEnum.CANCELLED_BY_VENDOR.getReason(), cancelTime,
                        prescriptionComponent.getAssignedDoctorFromDoctorId(prescriptionEntity.getDoctorId(),
                                prescriptionEntity.getId()), callerId, null);
            } catch (Exception e) {
                log.error("Error while cancelling order {}", vendorPrescriptionRefrenceId, e);
                throw new SystemException("Something went wrong while cancelling order.");
            }
        } else {
            // Reached only for Approved, Rejected or Canceled, so the status is non-null; for
            // example "Approved" produces "has already been approved and cannot be canceled".
            throw new UserInputException("The prescription for order code " + vendorPrescriptionRefrenceId
                    + " has already been " + prxEntity.get().getStatus().toLowerCase() + " and cannot be canceled");
        }
    }

    /**
     * @param orderRequest OrderSearchRequest
     * @return DataTableResponse of SearchOrderResponseEntity
     * @throws UserInputException
     * @throws ForbiddenAccessException
     */
    public DataTableResponse<List<SearchOrderResponseEntity>> getOrdersList(final OrderSearchRequest orderRequest)
            throws UserInputException, ForbiddenAccessException {
        // Paging and sort inputs are checked before any vendor remapping or date bounding.
        log.info("Received list request for order. Requested By {} vendor {}", getUserId(), getVendorId());
        validateLimitOffset(orderRequest.getLimit(), orderRequest.getOffset());
        validateOrderBy(orderRequest.getOrderBy());

        // Only the ROOT vendor keeps whatever vendor id the request carries, which lets it search
        // across vendors; every other caller is pinned to its own vendor.
        if (!"ROOT".equals(getVendorId())) {
            orderRequest.setVendorId(getVendorId());
        }

        // Mutates the request: chemist vendor remap and a bounded creation-date window are applied
        // before the query runs.
        validateSearchRequest(orderRequest);
        return sqlRepository.fetchPaginatedGroupedOrderByFilters(orderRequest);
    }

    /**
     * @param orderRequest OrderSearchRequest
     * @return Workbook
     * @throws UserInputException
     * @throws SystemException
     * @throws ForbiddenAccessException
     */
    public Workbook exportOrdersList(final OrderSearchRequest orderRequest)
            throws UserInputException, SystemException, ForbiddenAccessException {
        log.info("Received list export request for order ");
        validateLimitOffset(orderRequest.getLimit(), orderRequest.getOffset());
        validateOrderBy(orderRequest.getOrderBy());

        if (!"ROOT".equals(getVendorId())) {
            orderRequest.setVendorId(getVendorId());
        }
        // The property is read for the vendor id after the ROOT pinning above; export is allowed
        // by default when the property is absent.
        boolean isExportAllowed = commonUtilityComponent.getVendorBooleanPropertyOrDefault(
                orderRequest.getVendorId(), "@_@prescription.export.allowed",
                true);
        if (!isExportAllowed) {
            log.info("Orders Export Not Allowed for: {}, VendorId:{}", getUserId(), orderRequest.getVendorId());
            throw new ForbiddenAccessException("Orders Export not Allowed. Please contact Admin.");
        }

        validateSearchRequest(orderRequest);
        DataTableResponse<List<PrescriptionOrderExportPrelim>> paginatedOrders = sqlRepository.fetchOrdersForExportByFilters(
                orderRequest);

        List<OrderExportVO> masterList = new ArrayList<>();
        List<PrescriptionOrderExportPrelim> allRx = paginatedOrders.getData();
        for (PrescriptionOrderExportPrelim rx : allRx) {
            masterList.add(orderMapper.orderExportVOFromOrderAnalytics(rx));
        }

        String sheetName = "Orders";
        // Title is picked before the placeholder row is added, so an empty result is titled "No
        // Orders found.".
        String title = masterList.isEmpty() ? "No Orders found." : "Orders Status & Assignment";

        // A single empty VO is added so the sheet still has a data row for the converter to write
        // when nothing matched.
        if (masterList.isEmpty()) {
            masterList.add(new OrderExportVO());
        }
        try {
            return ObjectToExcelConverter.writeReportToExcelXlsx(masterList, null, orderRequest.getExportFields(),
                    sheetName, title, false, null);
        } catch (Exception e) {
            log.error("Error while generating excel for order export.", e);
            throw new SystemException("Error while generating excel for order export.");
        }
    }


    /***
     * Prioritizes the order of the given prescription.
     * @param prescriptionId
     * @param alternatePhone
     * @throws SystemException
     * @throws UserInputException
     * @throws ForbiddenAccessException
     */

    @Transactional
    public void prioritizeOrderByPrescriptionId(final String prescriptionId, final String alternatePhone)
            throws SystemException, UserInputException, ForbiddenAccessException {
        // Looked up by prescription id with no vendor scoping; the authorization check below uses
        // the prescription's own vendor to cover that.
        PrescriptionEntity prxEntity = prescriptionRepository.findById(prescriptionId).orElse(null);
        if (prxEntity == null) {
            throw new ResourceNotFoundException("No Prescription found for the prescription Id " + prescriptionId);
        }
        // The alternate phone is handled only when non-blank; the patient must exist and the
        // number must pass the ten-digit check, otherwise the call fails before any status change.
        if (StringUtils.isNotBlank(alternatePhone)) {
            PatientEntity patient = patientRepository.findById(prxEntity.getPatientId()).orElse(null);
            if (patient == null) {
                throw new ResourceNotFoundException("Patient not found");
            }
            if (!isValidTenDigitMobileNumber(alternatePhone)) {
                throw new UserInputException("Invalid patient alternate phone number provided for update for order id "
                        + prxEntity.getVendorPrescriptionRefrenceId() + ". Supported format is xxxxxxxxxx. ");
            }
            patient.setAlternatePhone(alternatePhone);
        }
        // Runs after the phone handling and before any status change.
        checkAuthorizationContext(prescriptionId, prxEntity.getVendorId());
        processPrioritizeOrderRequest(prxEntity);
    }

    /**
     * Prioritizes an existing order
     *
     * @param vendorPrescriptionReferenceId vendorPrescriptionReferenceId
     * @throws SystemException
     * @throws UserInputException
     * @throws ForbiddenAccessException
     */
    @Transactional
    public void prioritizeOrder(final String vendorPrescriptionReferenceId, final String alternatePhone)
            throws SystemException, UserInputException, ForbiddenAccessException {
        // Same flow as prioritizeOrderByPrescriptionId, but the lookup is by the caller's vendor
        // and order id, so no separate authorization check is made.
        log.info("Received prioritize request for order {}", vendorPrescriptionReferenceId);
        String vendorId = getVendorId();
        PrescriptionEntity prxEntity = prescriptionRepository.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(
                vendorId, vendorPrescriptionReferenceId).orElse(null);
        if (prxEntity == null) {
            throw new ResourceNotFoundException(
                    "No Prescription found for the order with order code " + vendorPrescriptionReferenceId);
        }
        if (StringUtils.isNotBlank(alternatePhone)) {
            PatientEntity patient = patientRepository.findById(prxEntity.getPatientId()).orElse(null);
            if (patient == null) {
                throw new ResourceNotFoundException("Patient not found");
            }
            if (!isValidTenDigitMobileNumber(alternatePhone)) {
                throw new UserInputException("Invalid patient alternate phone number provided for update for order id "
                        + vendorPrescriptionReferenceId + ". Supported format is xxxxxxxxxx. ");
            }
            patient.setAlternatePhone(alternatePhone);
        }
        // The alternate phone has already been set on the patient entity before eligibility is
        // checked.
        processPrioritizeOrderRequest(prxEntity);
    }

    /**
     * Approved and Rejected (case-insensitive) count as closed and are refused. Others are
     * reopened only if isReadyForPrioritize allows, resetting assignment and timing so the
     * prescription is treated as newly created and prioritized.
     */
    private void processPrioritizeOrderRequest(final PrescriptionEntity prxEntity)
            throws SystemException, UserInputException, ForbiddenAccessException {
        if (!"Approved".equalsIgnoreCase(prxEntity.getStatus()) && !"Rejected"
                .equalsIgnoreCase(prxEntity.getStatus())) {
            // Example: a Hold prescription with hold count 3 and vendor threshold 3 is eligible;
            // with count 2 and assigned true it is not, and the message lists status, assignment,
            // non-working-hour, hold count and hold-after-cancellation values.
            if (isReadyForPrioritize(prxEntity)) {
                prxEntity.setStatus("Draft");
                prxEntity.setOnHoldCount(0);
                prxEntity.setHoldOrRejectionReason(OrderComponent.REVIVED_VIA_PRIORITIZE_API);
                prxEntity.setDoctorId(null);
                prxEntity.setAssigned(false);
                prxEntity.setCreatedInNonWorkingHour(false);
                prxEntity.setHoldAfterCancellation(false);
                // Create time is reset to now and the update time copies it, so both show the
                // moment of revival.
                prxEntity.setCreateTimeMillis(System.currentTimeMillis());
                prxEntity.setFirstAssignmentTimeMillis(null);
                prxEntity.setAssignmentTimeMillis(null);
                prxEntity.setPrioritized(Boolean.TRUE);
                prxEntity.setUpdatedTimeMillis(prxEntity.getCreateTimeMillis());
                // Doctor id and assignment flags were cleared just above, so assignAndNotify
                // starts from an unassigned prescription.
                assignAndNotify(prxEntity);
            } else {
                //not eligible for prioritization, report the details.
                StringBuilder sb = new StringBuilder();
                sb.append("Order ").append(prxEntity.getVendorPrescriptionRefrenceId()).append(
                        " is not eligible for prioritization. Details : ").append("Prescription status is ").append(
                        prxEntity.getStatus()).append(", assigned to doctor ").append(prxEntity.getAssigned()).append(
                        ", is created after working Hour ").append(prxEntity.isCreatedInNonWorkingHour()).append(
                        ", hold count ").append(prxEntity.getOnHoldCount()).append(
                        ", is order Hold after cancellation ").append(prxEntity.isHoldAfterCancellation());
                log.error(sb.toString());
                throw new UserInputException(sb.toString());
            }
        } else {
            // Status is shown as stored, so the message may read e.g. "Order is in  Approved".
            throw new UserInputException(
                    "Order is in  " + prxEntity.getStatus() + ". Cannot be prioritize as its in closed state.");
        }
    }

    /**
     * Picks the assignment route by vendor: async vendors go through the prescription component
     * with the prescription id, others get a doctor chosen synchronously and written straight onto
     * the entity. The admin WhatsApp message is sent on both routes.
     */
    private void assignAndNotify(final PrescriptionEntity prxEntity)
            throws SystemException, UserInputException, ForbiddenAccessException {
        String vendorId = prxEntity.getVendorId();
        String orderId = prxEntity.getVendorPrescriptionRefrenceId();
        String patientName = patientComponent.getPatientName(prxEntity.getPatientId());
        if (assignmentComponent.isAsyncSupported(vendorId)) {
            prescriptionComponent.assignDoctorToPrescription(prxEntity.getId(), vendorId, orderId, patientName);
        } else {
            // On the sync route the first-assignment and assignment times are the same instant,
            // since the first is copied from the second.
            String docId = assignmentComponent.getSyncAssignedDoctor(vendorId);
            prxEntity.setAssignmentTimeMillis(System.currentTimeMillis());
            prxEntity.setFirstAssignmentTimeMillis(prxEntity.getAssignmentTimeMillis());
            prxEntity.setDoctorId(docId);
            prxEntity.setAssigned(true);
        }

        prescriptionComponent.sendWhatsappToAdmin(patientName, orderId, vendorId);
    }

    /**
     * Eligible when Canceled; when Draft and isDraftReady holds; or when Hold and isHoldReady
     * holds. Status comparisons ignore case, and the vendor lookup happens even when status alone
     * decides.
     */
    private boolean isReadyForPrioritize(final PrescriptionEntity prxEntity)
            throws ResourceNotFoundException, ForbiddenAccessException {
        VendorDetails vendor = onerxCacheManager.getVendor(prxEntity.getVendorId());
        String status = prxEntity.getStatus();
        boolean isCancelled = "Canceled".equalsIgnoreCase(status);
        boolean isDraft = "Draft".equalsIgnoreCase(status);
        boolean isHold = "Hold".equalsIgnoreCase(status);
        return isCancelled || (isDraft && isDraftReady(prxEntity)) || (isHold && isHoldReady(prxEntity, vendor));
    }

    /**
     * A Draft qualifies if it was held after a cancellation or was created outside working hours;
     * null flags count as false.
     */
    private boolean isDraftReady(final PrescriptionEntity prxEntity) {
        return BooleanUtils.isTrue(prxEntity.isHoldAfterCancellation()) || BooleanUtils.isTrue(
                prxEntity.isCreatedInNonWorkingHour());
    }

    /**
     * A Hold qualifies when its hold count equals the vendor's threshold exactly, or when assigned
     * is explicitly false; a null assigned flag does not qualify.
     */
    private boolean isHoldReady(final PrescriptionEntity prxEntity, final VendorDetails vendor) {
        return Objects.equals(prxEntity.getOnHoldCount(), vendor.getHoldCountThreshold()) || BooleanUtils.isFalse(
                prxEntity.getAssigned());
    }

    @Transactional
    public void retriggerWebhook(final String vendorPrescriptionRefrenceId)
            throws UserInputException, SystemException, ForbiddenAccessException {
        // Only logs and delegates; the lookup by order id and the resend happen in the
        // prescription component.
        log.info("Received retrigger webhook request for order {}", vendorPrescriptionRefrenceId);
        prescriptionComponent.resendPrescriptionDetailsByOrderId(vendorPrescriptionRefrenceId);
    }

    @Transactional
    public OrderWebhookResponseEntity getOrderDetails(final String vendorPrescriptionRefrenceId)
            throws UserInputException, ForbiddenAccessException, SystemException {
        // Both the order row and its prescription must exist for the caller's vendor; each missing
        // one raises ResourceNotFoundException with its own message.
        if (StringUtils.isBlank(vendorPrescriptionRefrenceId)) {
            throw new UserInputException("Order id is empty or null.");
        }
        String vendorId = getVendorId();
        Optional<OrderEntity> orderEntityOptional = orderRepository.findByVendorIdAndPharmacyOrderId(vendorId,
                vendorPrescriptionRefrenceId);
        if (!orderEntityOptional.isPresent()) {
            log.info("Order details not found while preparing order details for pharmacyOrderId = {}",
                    vendorPrescriptionRefrenceId);
            throw new ResourceNotFoundException(
                    "Order with orderId " + vendorPrescriptionRefrenceId + " not found.");
        }

        // Uses a second getVendorId() call, which is expected to match vendorId read above.
        PrescriptionEntity entity = prescriptionRepository.getPrescriptionByVendorIdAndVendorPrescriptionRefrenceId(
                getVendorId(), vendorPrescriptionRefrenceId).orElse(null);

        if (entity == null) {
            throw new ResourceNotFoundException(
                    "Rx with orderId " + vendorPrescriptionRefrenceId + " not found.");
        }

        PrescriptionDetails prescriptionDetails = prescriptionMapper.toPrescriptionDetails(entity);
        OrderRequest orderRequest = orderMapper.toOrderRequest(orderEntityOptional.get());
        PatientDetails patientDetails = patientComponent.getPatientDetails(prescriptionDetails.getPatientId(),
                vendorId);
        DoctorDetails doctorDetails = null;
        // Doctor details are fetched only when a doctor is assigned; otherwise null is passed to
        // the mapper.
        if (StringUtils.isNotBlank(prescriptionDetails.getDoctorId())) {
            doctorDetails = doctorComponent.getDoctorDetails(prescriptionDetails.getDoctorId(), vendorId);
        }
        OrderWebhookResponseEntity owre = orderMapper.toOrderWebhookResponseEntity(orderRequest, prescriptionDetails,
                patientDetails, doctorDetails);
        // The upload flag is looked up by prescription id while the page count is looked up by the
        // vendor's order id.
        owre.setFileUploaded(isFileUploadSuccess(prescriptionDetails.getVendorId(), prescriptionDetails.getId()));
        owre.setPrescriptionPages(
                getRxPagecount(prescriptionDetails.getVendorId(), prescriptionDetails.getVendorPrescriptionRefrenceId()));
        return owre;
    }

    /**
     * Any repository error, and a null result, are reported as false so the details response still
     * builds.
     */
    private boolean isFileUploadSuccess(final String vendorId, final String rxId) {
        try {
            return BooleanUtils.isTrue(webhookAuditHistoryRepository.isFileUploadSuccess(vendorId, rxId));
        } catch (Exception e) {
            log.error("Error while checking file upload.", e);
            return false;
        }
    }

    /**
     * Returns null, not zero, when the lookup fails, so callers cannot tell an error from a
     * missing count.
     */
    private Integer getRxPagecount(final String vendorId, final String orderId) {
        try {
            return webhookAuditHistoryRepository.getPrescriptionPageCount(vendorId, orderId);
        } catch (Exception e) {
            log.error("Error while getting rx page count.", e);
            return null;
        }
    }

    /**
     * Mutates the search request into a bounded query: remaps chemist vendors, reads the vendor's
     * day limit, then makes sure both creation-date bounds are set in the "dd-MMM-yyyy, HH:mm"
     * format and span at most that many days.
     */
    private void validateSearchRequest(final OrderSearchRequest orderRequest) throws UserInputException {
        // if there is chemist mapped to this vendor remap and load chemist orders
        if (StringUtils.isNotBlank(orderRequest.getVendorId()) && orderRequest.getVendorId()
                .startsWith("chemist-")) {
            // When a chemist exists for a "chemist-" prefixed vendor id, the search runs against
            // the "onerx-ffc" vendor filtered by the chemist's id as pharmacy id; if none exists
            // the vendor id is left as given.
            Optional<ChemistEntity> chemists = chemistComponent.findByVendorId(orderRequest.getVendorId());
            if (chemists.isPresent()) {
                orderRequest.setVendorId("onerx-ffc");
                orderRequest.setPharmacyId(chemists.get().getId());
            }
        }
        // Limit comes from the vendor property for export or search, read after the remap above; a
        // blank or missing value falls back to 7 days for export and 14 for search.
        int maxDaysAllowed = Optional.ofNullable(onerxCacheManager.getVendorProperty(
                orderRequest.getVendorId() + (orderRequest.getIsExport()
                        ? "@_@max.order.export.days"
                        : "@_@max.order.search.days"))).filter(StringUtils::isNotBlank).map(
                Integer::parseInt).orElse(orderRequest.getIsExport() ? 7 : 14);
        // With no dates given, the window is the last maxDaysAllowed days ending now; the branches
        // below then see both bounds set.
        if (StringUtils.isBlank(orderRequest.getCreationDateAfter()) && StringUtils.isBlank(
                orderRequest.getCreationDateBefore())) {
            orderRequest.setCreationDateBefore(
                    DateTimeUtility.formattedStringFromDate(new Date(), "dd-MMM-yyyy, HH:mm"));
            Date startDate = DateTimeUtility.addDaysToDate(new Date(), -1 * maxDaysAllowed);
            orderRequest.setCreationDateAfter(
                    DateTimeUtility.formattedStringFromDate(startDate, "dd-MMM-yyyy, HH:mm"));
        }
        // Both bounds set: a start after the end is rejected, and a window too long is shortened
        // by moving the start. Example with limit 14: end on day 30 and start on day 5 is 25 days
        // apart, so the start becomes day 16.
        if (StringUtils.isNotBlank(orderRequest.getCreationDateAfter()) && StringUtils.isNotBlank(
                orderRequest.getCreationDateBefore())) {
            Date dateAfter = DateTimeUtility.dateFromDateString(orderRequest.getCreationDateAfter(),
                    "dd-MMM-yyyy, HH:mm");
            Date dateBefore = DateTimeUtility.dateFromDateString(orderRequest.getCreationDateBefore(),
                    "dd-MMM-yyyy, HH:mm");
            // A start equal to the end passes, since only a strictly later start is rejected.
            if (dateAfter.after(dateBefore)) {
                throw new UserInputException("End Date can not be less than Start Date");
            }
            if (Math.abs(DateTimeUtility.getDaysDifferenceFromMS(dateBefore.getTime(), dateAfter.getTime()))
                    > maxDaysAllowed) {
                Date newDateAfter = DateTimeUtility.addDaysToDate(dateBefore, -1 * maxDaysAllowed);
                orderRequest.setCreationDateAfter(
                        DateTimeUtility.formattedStringFromDate(newDateAfter, "dd-MMM-yyyy, HH:mm"));
            }
        } else if (StringUtils.isBlank(orderRequest.getCreationDateAfter())) {
            // Only the end was given, so the start is set to exactly maxDaysAllowed days before
            // it.
            Date dateBefore = DateTimeUtility.dateFromDateString(orderRequest.getCreationDateBefore(),
                    "dd-MMM-yyyy, HH:mm");
            Date newDateAfter = DateTimeUtility.addDaysToDate(dateBefore, -1 * maxDaysAllowed);
            orderRequest.setCreationDateAfter(
                    DateTimeUtility.formattedStringFromDate(newDateAfter, "dd-MMM-yyyy, HH:mm"));
        } else {
            //setting dateBefore = dateAfter + maxDaysAllowed;
            Date dateAfter = DateTimeUtility.dateFromDateString(orderRequest.getCreationDateAfter(),
                    "dd-MMM-yyyy, HH:mm");
            // The end can land in the future when the start is recent, since nothing caps it at
            // the current time.
            Date newDateBefore = DateTimeUtility.addDaysToDate(dateAfter, maxDaysAllowed);
            orderRequest.setCreationDateBefore(
                    DateTimeUtility.formattedStringFromDate(newDateBefore, "dd-MMM-yyyy, HH:mm"));
        }
    }
}
