/*
 * Manages vendor records for the service: reading vendor details, adding and updating vendors and
 * their SIP, auth-server, webhook, click-to-call and property settings, uploading logos and
 * video-consultation backgrounds, and rotating API keys and webhook secrets. Most writes follow
 * the same order: load the entity through a repository, change it, save it, then evict the
 * matching entries in OnerxCacheManager so later cached reads see the new data. Evictions that
 * find nothing only log an error and never fail the write. File uploads are stored through
 * FileStorageComponent first and recorded on the vendor afterwards, and old files are removed
 * last. New vendors are also registered with the scheduler service, and updates re-register them
 * only when scheduling fields change.
 */
package com.cyralor.onerx.service.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.FileUploadException;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.vendor.AddVendorRequest;
import com.cyralor.onerx.model.vendor.SipConfigRequest;
import com.cyralor.onerx.model.vendor.UpdateVendorRequest;
import com.cyralor.onerx.model.vendor.VendorAuthServerConfigRequest;
import com.cyralor.onerx.model.vendor.VendorCallConfigsRequest;
import com.cyralor.onerx.model.vendor.VendorCallConfigurationDetailsRequest;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.model.vendor.VendorMedicineSearchEndpointConfig;
import com.cyralor.onerx.model.vendor.VendorPreventiveCareDetails;
import com.cyralor.onerx.model.vendor.VendorProcedureSearchEndpointConfig;
import com.cyralor.onerx.model.vendor.VendorPropertiesUpdateRequest;
import com.cyralor.onerx.model.vendor.VendorSearchRequest;
import com.cyralor.onerx.model.vendor.VendorSearchResponseEntity;
import com.cyralor.onerx.model.vendor.WebhookConfigUpdateRequest;
import com.cyralor.onerx.service.constant.VendorPropertiesEnum;
import com.cyralor.onerx.service.entity.PatientEntity;
import com.cyralor.onerx.service.entity.VendorApiKeyHistoryEntity;
import com.cyralor.onerx.service.entity.VendorAuthServerConfigEntity;
import com.cyralor.onerx.service.entity.VendorClickToCallConfigurationEntity;
import com.cyralor.onerx.service.entity.VendorEntity;
import com.cyralor.onerx.service.entity.VendorPreventiveCareEntity;
import com.cyralor.onerx.service.entity.VendorPropertiesEntity;
import com.cyralor.onerx.service.entity.VendorSecretHistoryEntity;
import com.cyralor.onerx.service.entity.WebhookConfigurationEntity;
import com.cyralor.onerx.service.mapper.VendorMapper;
import com.cyralor.onerx.service.mapper.VendorPreventiveCareMapper;
import com.cyralor.onerx.service.mapper.WebhookConfigMapper;
import com.cyralor.onerx.service.pojo.VendorClickToCallConfigurations;
import com.cyralor.onerx.service.pojo.VendorProperties;
import com.cyralor.onerx.service.pojo.Webhook;
import com.cyralor.onerx.service.repository.PatientRepository;
import com.cyralor.onerx.service.repository.SchedulerServiceRespository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.cyralor.onerx.service.repository.VendorApiKeyHistoryRepository;
import com.cyralor.onerx.service.repository.VendorClickToCallConfigurationRepository;
import com.cyralor.onerx.service.repository.VendorPreventiveCareRepository;
import com.cyralor.onerx.service.repository.VendorPropertiesRepository;
import com.cyralor.onerx.service.repository.VendorRepository;
import com.cyralor.onerx.service.repository.VendorSecretHistoryRepository;
import com.cyralor.onerx.service.repository.WebhookRepository;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.io.InputStream;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose public methods back the vendor admin and lookup operations. Authorization,
 * paging and order-by checks come from the inherited UserContext methods, and every collaborator
 * below is injected by bean name.
 */
@SuppressWarnings({"java:S107", "java:S1200", "java:S1118"})
@Component("vendorComponent")
public class VendorComponent extends UserContext {

    private static final Logger log = LogManager.getLogger(VendorComponent.class);

    // Same value as the @Component name above, so other beans can look this one up by a constant.
    public static final String BEAN_NAME = "vendorComponent";

    // Allowed background-image extensions, kept in lower case because validateImageExtension
    // lower-cases the uploaded extension before checking membership.
    private static final Set<String> VC_BACKGROUND_IMAGE_EXTENSIONS =
            new HashSet<>(Arrays.asList("png", "jpg", "jpeg"));

    // Cryptographically strong source for webhook secrets
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @Resource(name = "vendorRepository")
    private VendorRepository vendorRepository;

    @Resource(name = "webhookRepository")
    private WebhookRepository webhookRepository;

    @Resource(name = "sqlRepository")
    private SqlRepository sqlRepository;

    @Resource(name = "vendorPreventiveCareRepository")
    private VendorPreventiveCareRepository vendorPreventiveCareRepository;

    @Resource(name = "vendorClickToCallConfigurationRepository")
    private VendorClickToCallConfigurationRepository vendorClickToCallConfigurationRepository;

    @Resource(name = "patientRepository")
    private PatientRepository patientRepository;

    @Resource(name = "vendorPropertiesRepository")
    private VendorPropertiesRepository vendorPropertiesRepository;

    @Resource(name = "vendorMapper")
    private VendorMapper vendorMapper;

    @Resource(name = "webhookConfigMapper")
    private WebhookConfigMapper webhookConfigMapper;

    @Resource(name = "vendorPreventiveCareMapper")
    private VendorPreventiveCareMapper vendorPreventiveCareMapper;

    @Resource(name = "fileStorageComponent")
    private FileStorageComponent fileStorageComponent;

    // Cache layer for vendor, webhook, call-config and property lookups; every write in this class
    // clears the affected keys here after saving.
    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    @Resource(name = "schedulerServiceRespository")
    private SchedulerServiceRespository schedulerServiceRespository;

    @Resource(name = "apiKeyHistoryRepository")
    private VendorApiKeyHistoryRepository apiKeyHistoryRepository;

    @Resource(name = "secretHistoryRepository")
    private VendorSecretHistoryRepository secretHistoryRepository;

    // Serializes the medicine and procedure search endpoint configs into the JSON strings stored
    // on the vendor entity.
    @Autowired
    public ObjectMapper objectMapper;

    // Loads a vendor for callers that must not see inactive vendors: a missing id throws
    // ResourceNotFoundException and an inactive one throws ForbiddenAccessException. URLs are
    // filled in only after the active check, so no storage lookups happen for rejected vendors.
    public VendorDetails getVendorDetails(final String vendorId)
            throws ResourceNotFoundException, ForbiddenAccessException {
        log.info("Fetching vendor details. (vendor={})", vendorId);
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("No vendor present for vendorId: " + vendorId));

        VendorDetails details = vendorMapper.toVendorDetails(entity);
        if (!details.isActive()) {
            throw new ForbiddenAccessException("Vendor is inactive");
        }
        // Logo URLs are built under the "/vendor/" storage folder, the same folder addVendorLogo
        // writes to.
        details.setLogoUrl(fileStorageComponent.getFileUrl(details.getLogo(), "/vendor/"));
        details.setVcBackgroundImageUrl(vcBackgroundImageUrl(details.getVcBackgroundImage()));
        return details;
    }

    // Resolves a vendor from its API key, the value generateApiKey produces, with the same active
    // check as getVendorDetails. Only the logo URL is filled in here; the background image URL is
    // left as the mapper returns it.
    public VendorDetails getVendorByApiKey(final String apiKey) throws ResourceNotFoundException, ForbiddenAccessException {
        VendorEntity entity = vendorRepository.findByOnerxApiKey(apiKey)
                .orElseThrow(() -> new ResourceNotFoundException("No vendor found"));

        VendorDetails details = vendorMapper.toVendorDetails(entity);
        if (!details.isActive()) {
            throw new ForbiddenAccessException("Vendor is inactive");
        }
        details.setLogoUrl(fileStorageComponent.getFileUrl(details.getLogo(), "/vendor/"));
        return details;
    }

    // Loads a vendor without the active check, so inactive vendors can still be read and edited.
    // Missing search endpoint configs are replaced with empty objects, so callers can read their
    // fields without null checks, and both logo URLs and the background URL are resolved.
    public VendorDetails loadVendorDetails(final String vendorId) throws ResourceNotFoundException {
        log.info("Fetching vendor details. (vendor={})", vendorId);
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("No vendor present for vendorId: " + vendorId));

        VendorDetails details = vendorMapper.toVendorDetails(entity);
        if (details.getVendorMedicineSearchEndpointConfig() == null) {
            details.setVendorMedicineSearchEndpointConfig(new VendorMedicineSearchEndpointConfig());
        }
        if (details.getVendorProcedureSearchEndpointConfig() == null) {
            details.setVendorProcedureSearchEndpointConfig(new VendorProcedureSearchEndpointConfig());
        }
        // Always set logo URL
        details.setLogoUrl(fileStorageComponent.getFileUrl(details.getLogo(), "/vendor/"));
        details.setLogoPrescriptionUrl(fileStorageComponent.getFileUrl(details.getLogoPrescription(), "/vendor/"));
        details.setVcBackgroundImageUrl(vcBackgroundImageUrl(details.getVcBackgroundImage()));

        return details;
    }

    // Returns null for a blank file name instead of asking storage for a URL; otherwise the file
    // is looked up in the "/banners/" folder, where addVendorVcBackgroundImage stores it.
    private String vcBackgroundImageUrl(final String fileName) {
        return StringUtils.isBlank(fileName) ? null : fileStorageComponent.getFileUrl(fileName, "/banners/");
    }

    // Finds preventive care entries for a patient's gender and current age. An unknown patient, a
    // blank vendorId or a missing birth date all give an empty list rather than an error.
    public List<VendorPreventiveCareDetails> getVendorPreventiveMeasuresForPatients(final String patientId,
                                                                                    final String vendorId) {
        List<VendorPreventiveCareDetails> details = new ArrayList<>();
        PatientEntity patientEntity = patientRepository.findById(patientId).orElse(null);
        if (null != patientEntity && StringUtils.isNotBlank(vendorId) && patientEntity.getDobMillis() != null) {
            // Age comes from the stored birth date in milliseconds and is then passed as both age
            // arguments of the repository query.
            int ageYears = DateTimeUtility.getYearsBetweenDates(new Date(patientEntity.getDobMillis()));
            List<VendorPreventiveCareEntity> preventiveEntities =
                    vendorPreventiveCareRepository.findByVendorIdAndGenderAndAge(vendorId,
                            patientEntity.getGender(),
                            ageYears,
                            ageYears);
            for (VendorPreventiveCareEntity preventiveEntity : preventiveEntities) {
                details.add(vendorPreventiveCareMapper.toVendorPreventiveCareDetails(preventiveEntity));
            }
        }
        return details;
    }

    // Same lookup as above, but the age arguments come from the caller instead of the birth date,
    // so a patient without a birth date still gets results. Note the order: maxAge is passed
    // before minAge, matching the repository parameter order used above.
    public List<VendorPreventiveCareDetails> getVendorPreventiveMeasuresForPatientsFiltered(final String patientId,
                                                                                            final String vendorId,
                                                                                            final Integer minAge,
                                                                                            final Integer maxAge) {
        List<VendorPreventiveCareDetails> details = new ArrayList<>();
        PatientEntity patientEntity = patientRepository.findById(patientId).orElse(null);
        if (null != patientEntity && StringUtils.isNotBlank(vendorId)) {
            List<VendorPreventiveCareEntity> preventiveEntities =
                    vendorPreventiveCareRepository.findByVendorIdAndGenderAndAge(vendorId,
                            patientEntity.getGender(), maxAge, minAge);
            for (VendorPreventiveCareEntity preventiveEntity : preventiveEntities) {
                details.add(vendorPreventiveCareMapper.toVendorPreventiveCareDetails(preventiveEntity));
            }
        }
        return details;
    }

    // Sets the active flag that getVendorDetails and getVendorByApiKey check before returning a
    // vendor; an unknown id throws ResourceNotFoundException.
    public void activate(final String vendorId, final boolean active) throws ResourceNotFoundException {
        log.info("Fetching vendor details. (vendor={})", vendorId);
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("No vendor found vendorId: " + vendorId));

        entity.setActive(active);
        vendorRepository.save(entity);
    }

    // Maps every vendor, active or not, without resolving logo or background URLs.
    public List<VendorDetails> getAllVendors() {
        Iterable<VendorEntity> allvendors = vendorRepository.findAll();
        List<VendorDetails> result = new ArrayList<>();
        for (VendorEntity entity : allvendors) {
            result.add(vendorMapper.toVendorDetails(entity));
        }
        return result;
    }

    // Stores the medicine search endpoint config as JSON on the vendor. A null config or blank
    // endpoint is rejected before any lookup, and an unknown vendor throws
    // ResourceNotFoundException before the authorization check runs.
    public void saveMedicineSearchEndpointConfig(final String vendorId,
                                                 final VendorMedicineSearchEndpointConfig config)
            throws UserInputException, ForbiddenAccessException, SystemException {
        if (config == null || StringUtils.isBlank(config.getEndPoint())) {
            throw new UserInputException("Config endpoint is invalid.");
        }
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("No vendor present for vendorId: " + vendorId));
        // The authorization check receives the vendor's name and id and is declared to throw
        // ForbiddenAccessException, so nothing is written for an unauthorized caller.
        checkAuthorizationContext(entity.getName(), entity.getId());

        // Serialization, saving and cache eviction share one try block, so any failure among them
        // reaches the caller as a SystemException and the cause is only logged.
        try {
            String medicineSearchEndpointConfig = objectMapper.writeValueAsString(config);
            entity.setMedicineSearchEndPointConfig(medicineSearchEndpointConfig);
            vendorRepository.save(entity);
            clearVendorCache(entity);

        } catch (Exception e) {
            log.error("Error while saving medicine search config", e);
            throw new SystemException("Something went wrong while saving medicine search config details");
        }
    }

    // Same flow as saveMedicineSearchEndpointConfig, writing the procedure search config field
    // instead.
    public void saveProcedureSearchEndpointConfig(final String vendorId,
                                                  final VendorProcedureSearchEndpointConfig config)
            throws UserInputException, ForbiddenAccessException, SystemException {
        if (config == null || StringUtils.isBlank(config.getEndPoint())) {
            throw new UserInputException("Config endpoint is invalid.");
        }
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("No vendor present for vendorId: " + vendorId));
        checkAuthorizationContext(entity.getName(), entity.getId());

        try {
            String procedureConfig = objectMapper.writeValueAsString(config);
            entity.setProcedureSearchEndPointConfig(procedureConfig);
            vendorRepository.save(entity);
            clearVendorCache(entity);

        } catch (Exception e) {
            log.error("Error while save Procedure Search Endpoint Config", e);
            throw new SystemException("Something went wrong while saving procedure search config details");
        }
    }

    // Runs the inherited limit/offset and order-by checks before the SQL search, so bad paging
    // input fails with UserInputException without touching the database.
    @SuppressWarnings("java:S2259")
    public DataTableResponse<List<VendorSearchResponseEntity>> searchVendors(
            final VendorSearchRequest vendorSearchRequest) throws UserInputException {
        validateLimitOffset(vendorSearchRequest.getLimit(), vendorSearchRequest.getOffset());
        validateOrderBy(vendorSearchRequest.getOrderBy());
        return sqlRepository.searchVendors(vendorSearchRequest);
    }

    // Copies the stored webhook config into the Webhook view. Auth headers are excluded from the
    // bean copy because the entity keeps them as a single string, which OneRxUtil.stringToMap
    // turns into a map.
    public Webhook getVendorWebhookConfig(final String vendorId) throws ResourceNotFoundException {
        WebhookConfigurationEntity webhookEntity = webhookRepository.findByVendorId(vendorId).orElse(null);
        if (null == webhookEntity) {
            throw new ResourceNotFoundException("Webhook details not found for vendor " + vendorId);
        }
        Webhook webhook = new Webhook();
        BeanUtils.copyProperties(webhookEntity, webhook, "authHeaders");
        webhook.setAuthHeaders(OneRxUtil.stringToMap(webhookEntity.getAuthHeaders()));
        return webhook;
    }

    // Reads through the cache manager. A vendor with no call configuration gets an empty
    // VendorClickToCallConfigurations instead of an exception, so callers can always read the
    // result.
    public VendorClickToCallConfigurations getVendorClickToCallConfigs(final String vendorId) {
        try {
            return onerxCacheManager.getVendorClickToCallConfigurations(vendorId);
        } catch (ResourceNotFoundException e) {
            log.error("Call config not found for vendorId = {} ", vendorId, e);
            return new VendorClickToCallConfigurations();
        }
    }

    // Returns an empty list, never null, when the vendor has no properties.
    public List<VendorProperties> getVendorPropertiesConfigs(final String vendorId) {
        List<VendorProperties> properties = new ArrayList<>();
        List<VendorPropertiesEntity> entities = vendorPropertiesRepository.findByVendorId(vendorId);
        if (CollectionUtils.isNotEmpty(entities)) {
            for (VendorPropertiesEntity entity : entities) {
                VendorProperties property = vendorMapper.propertiesEntityToVO(entity);
                properties.add(property);
            }
        }
        return properties;
    }

    // Creates a vendor and its webhook config, then optionally clones settings from a reference
    // vendor, and returns the vendor id. A duplicate id throws UserInputException before anything
    // is saved.
    public String addVendorDetails(@Valid final AddVendorRequest request) throws UserInputException {
        if (StringUtils.isBlank(request.getId())) {
            // A blank id is derived from the name by upper-casing the first letter and removing
            // all whitespace. For example, "acme health care" becomes "Acme health care" and then
            // "Acmehealthcare".
            request.setId(StringUtils.capitalize(request.getName()).replaceAll("\\s+", ""));
        }
        Optional<VendorEntity> entityOpt = vendorRepository.findById(request.getId());
        if (entityOpt.isPresent()) {
            throw new UserInputException("Vendor already exists");
        }
        VendorEntity entity = new VendorEntity();
        vendorMapper.vendorAddRequestToVendorEntity(request, entity);
        vendorRepository.save(entity);
        // Every new vendor gets a webhook config with a 64-character alphanumeric secret from
        // SECURE_RANDOM, so generateSecret later finds a row to rotate.
        WebhookConfigurationEntity webhookConfigurationEntity = new WebhookConfigurationEntity();
        webhookConfigurationEntity.setSecret(RandomStringUtils.random(64, 0, 0, true, true, null, SECURE_RANDOM));
        webhookConfigurationEntity.setVendorId(request.getId());
        webhookRepository.save(webhookConfigurationEntity);

        // If reference vendor is provided, copy details and properties
        if (StringUtils.isNotBlank(request.getReferenceVendor())) {
            log.info("Copying vendor details and properties from reference vendor {}", request.getReferenceVendor());
            // An unknown reference vendor id is silently ignored, and the new vendor keeps only
            // the request's values.
            VendorEntity refEntity = vendorRepository.findById(request.getReferenceVendor()).orElse(null);
            if (null != refEntity) {
                // Copy all non-identity properties
                vendorMapper.referenceVendorDetailsToNewVendor(refEntity, entity);
                vendorRepository.save(entity);

                // Copy all vendor properties
                List<VendorPropertiesEntity> existingProperties =
                        vendorPropertiesRepository.findByVendorId(request.getReferenceVendor());
                if (CollectionUtils.isNotEmpty(existingProperties)) {
                    List<VendorPropertiesEntity> propertiesToSave = new ArrayList<>();
                    for (VendorPropertiesEntity property : existingProperties) {
                        VendorPropertiesEntity newProperty = new VendorPropertiesEntity();
                        // The id is excluded from the copy so each cloned property becomes a new
                        // row; the vendor id is then pointed at the new vendor.
                        BeanUtils.copyProperties(property, newProperty, "id");
                        newProperty.setVendorId(request.getId());
                        propertiesToSave.add(newProperty);
                    }
                    if (CollectionUtils.isNotEmpty(propertiesToSave)) {
                        vendorPropertiesRepository.saveAll(propertiesToSave);
                    }
                }
            }
        }

        // Scheduler registration runs last, using the final entity including any cloned settings.
        // A failure is only logged, so the vendor still exists even if the scheduler never learned
        // about it.
        try {
            addVendorInScheduler(entity);
        } catch (SystemException e) {
            log.error("Error Adding Vendor in Scheduler: {}", entity.getId());
        }
        return request.getId();
    }

    // Applies an update request and saves it. When no vendor has the given id, a fresh entity is
    // filled from the request instead, so this call also creates vendors.
    public void updateVendorDetails(@Valid final UpdateVendorRequest request) {
        VendorEntity entity = vendorRepository.findById(request.getId()).orElse(new VendorEntity());
        // flag to check if update to job scheduler needed, if data is not present then jobs
        // wont be started
        boolean isSchedulerUpdateRequired = isSchedulerUpdateRequired(entity, request);

        vendorMapper.vendorUpdateRequestToVendorEntity(request, entity);
        vendorRepository.save(entity);
        try {
            // Both cache keys are cleared; the API key is read after the update, so it is the key
            // stored on the entity now.
            onerxCacheManager.clearCacheByKey("VENDOR_ID_CACHE", request.getId());
            onerxCacheManager.clearCacheByKey("VENDOR_APIKEY_CACHE", entity.getOnerxApiKey());
        } catch (ResourceNotFoundException e) {
            log.error("No vendor cache found for clearance: {}", request.getId());
        }

        try {
            // The scheduler call is made only when scheduling inputs changed or the vendor is new,
            // and any failure is logged rather than rethrown.
            if (isSchedulerUpdateRequired) {
                updateVendorInScheduler(entity);
            }
        } catch (SystemException e) {
            log.error("Error updating Vendor in Scheduler: {}", entity.getId());
        }

    }

    // Validates the request before loading the vendor, so enabling SIP with no caller ids fails
    // even for an unknown vendor.
    public void updateSipConfig(final String vendorId, final SipConfigRequest request) throws UserInputException {
        if (request.isSipCallingEnabled() && CollectionUtils.isEmpty(request.getSipCallingCallerIds())) {
            throw new UserInputException("At least one SIP caller ID is required when SIP calling is enabled.");
        }

        VendorEntity entity = vendorRepository.findById(vendorId).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException("Vendor not found: " + vendorId);
        }

        entity.setSipCallingEnabled(request.isSipCallingEnabled());
        // Caller ids are stored as one comma-joined string, for example ["1001", "1002"] becomes
        // "1001,1002"; an empty list is stored as null.
        entity.setSipCallingCallerIds(CollectionUtils.isEmpty(request.getSipCallingCallerIds())
                ? null : String.join(",", request.getSipCallingCallerIds()));
        // A blank gateway name is stored as null; otherwise it is trimmed.
        entity.setSipGatewayName(StringUtils.isBlank(request.getSipGatewayName()) ? null
                : request.getSipGatewayName().trim());
        vendorRepository.save(entity);

        try {
            onerxCacheManager.clearCacheByKey("VENDOR_ID_CACHE", vendorId);
            onerxCacheManager.clearCacheByKey("VENDOR_APIKEY_CACHE", entity.getOnerxApiKey());
        } catch (ResourceNotFoundException e) {
            log.error("No vendor cache found for clearance: {}", vendorId);
        }
    }

    private void addVendorInScheduler(final VendorEntity entity) throws SystemException {
        schedulerServiceRespository.addVendorToScheduler(vendorMapper.toVendorDetails(entity));
    }

    private void updateVendorInScheduler(final VendorEntity entity) throws SystemException {
        schedulerServiceRespository.updateVendorToScheduler(vendorMapper.toVendorDetails(entity));
    }

    // Returns true for a new entity (blank id) or when concurrent doctors, max block time, max
    // hold time, Rx notification interval or delay after hold time differ from the request. For
    // example, changing only the vendor name returns false and skips the scheduler update.
    private boolean isSchedulerUpdateRequired(final VendorEntity entity, final UpdateVendorRequest request) {
        return (StringUtils.isBlank(entity.getId())
                || !Objects.equals(entity.getConcurrentDoctors(), request.getConcurrentDoctors())
                || entity.getMaxBlockTimeMillis() != request.getMaxBlockTimeMillis()
                || entity.getMaxHoldTimeMillis() != request.getMaxHoldTimeMillis()
                || entity.getRxNotificationInterval() != request.getRxNotificationInterval()
                || entity.getDelayAfterHoldTimeMillis() != request.getDelayAfterHoldTimeMillis());
    }

    // Creates the auth server config on first use, then copies every request property onto it, so
    // fields missing from the request overwrite stored values with whatever the request holds.
    public void updateVendorAuthServerConfig(
            @Valid final VendorAuthServerConfigRequest request) throws ResourceNotFoundException {
        VendorEntity entity = vendorRepository.findById(request.getVendorId())
                .orElseThrow(() -> new ResourceNotFoundException("No vendor present for vendorId: "
                        + request.getVendorId()));
        if (entity.getVendorAuthServerConfig() == null) {
            entity.setVendorAuthServerConfig(new VendorAuthServerConfigEntity());
        }

        BeanUtils.copyProperties(request, entity.getVendorAuthServerConfig());
        // Sets the back-reference from the config to its vendor so the child points at the owning
        // vendor when the vendor is saved.
        entity.getVendorAuthServerConfig().setVendor(entity);

        vendorRepository.save(entity);
        try {
            onerxCacheManager.clearCacheByKey("VENDOR_ID_CACHE", request.getVendorId());
            onerxCacheManager.clearCacheByKey("VENDOR_APIKEY_CACHE", entity.getOnerxApiKey());
        } catch (ResourceNotFoundException e) {
            log.error("No vendor cache found for clearance: {}", request.getVendorId());
        }
    }

    // Upserts the vendor's webhook config: an existing row is updated in place, otherwise a new
    // entity is filled by the mapper. The webhook cache entry is cleared afterwards.
    public void updateVendorWebhookConfigDetails(@Valid final WebhookConfigUpdateRequest request) {
        WebhookConfigurationEntity entity = webhookRepository.findByVendorId(request.getVendorId())
                .orElse(new WebhookConfigurationEntity());
        webhookConfigMapper.requestToWebhookConfigEntity(request, entity);
        webhookRepository.save(entity);
        try {
            onerxCacheManager.clearCacheByKey("WEBHOOK_CACHE", request.getVendorId());
        } catch (ResourceNotFoundException e) {
            log.error("No vendor webhook config cache found for clearance: {}", request.getVendorId());
        }
    }

    // Replaces the vendor's whole click-to-call config set with the request. Entries whose id
    // matches a stored config update that row, entries without a known id become new rows, and
    // stored rows not named in the request are deleted. For example, stored ids {5, 7} with a
    // request for id 5 and one entry without an id update 5, insert one row and delete 7.
    public void updateVendorCallConfigDetails(@Valid final VendorCallConfigsRequest request) {
        List<VendorClickToCallConfigurationEntity> existingConfigs =
                vendorClickToCallConfigurationRepository.findAllByVendorId(request.getVendorId(),
                Sort.by(Sort.Direction.DESC, "primary"));

        // Map of existing configs for reuse
        Map<Long, VendorClickToCallConfigurationEntity> existingConfigMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(existingConfigs)) {
            for (VendorClickToCallConfigurationEntity entity : existingConfigs) {
                existingConfigMap.put(entity.getId(), entity);
            }
        }

        List<VendorClickToCallConfigurationEntity> toSave = new ArrayList<>();
        // Tracks which stored rows the request kept; everything else is treated as removed.
        Set<Long> processedIds = new HashSet<>();

        if (CollectionUtils.isNotEmpty(request.getCallConfigs())) {
            for (VendorCallConfigurationDetailsRequest configDto : request.getCallConfigs()) {
                VendorClickToCallConfigurationEntity entity;
                // An id that does not match any stored config for this vendor is treated as a new
                // record, so ids from other vendors are never updated here.
                if (null != configDto.getId() && existingConfigMap.containsKey(configDto.getId())) {
                    // Update existing entity
                    entity = existingConfigMap.get(configDto.getId());
                    processedIds.add(entity.getId());
                } else {
                    // New record
                    entity = new VendorClickToCallConfigurationEntity();
                    entity.setVendorId(request.getVendorId());
                    entity.setCreateTimeMIllis(System.currentTimeMillis());
                }
                // Timestamps are set before the bean copy, and the copy excludes them along with
                // id and vendorId, so request values cannot overwrite identity or timing fields.
                entity.setUpdateTimeMillis(System.currentTimeMillis());
                BeanUtils.copyProperties(configDto, entity, "id", "vendorId", "", "createTimeMIllis",
                        "updateTimeMillis");
                // Runs after the copy so it always wins: partner "VOITEKK" gets the trimmed
                // gateway name or "defaultGateway" when blank, and every other partner gets null.
                entity.setGatewayName("VOITEKK".equals(configDto.getCallingPartner())
                        ? (StringUtils.isBlank(configDto.getGatewayName())
                            ? "defaultGateway" : configDto.getGatewayName().trim()) : null);
                toSave.add(entity);
            }
        }

        // Delete configs that were not included in the request
        List<VendorClickToCallConfigurationEntity> toDelete = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(existingConfigs)) {
            for (VendorClickToCallConfigurationEntity existing : existingConfigs) {
                if (!processedIds.contains(existing.getId())) {
                    toDelete.add(existing);
                }
            }
        }
        // Deletes run before saves, and the cache is cleared only after both.
        if (CollectionUtils.isNotEmpty(toDelete)) {
            vendorClickToCallConfigurationRepository.deleteAll(toDelete);
        }
        if (CollectionUtils.isNotEmpty(toSave)) {
            vendorClickToCallConfigurationRepository.saveAll(toSave);
        }
        try {
            onerxCacheManager.clearCacheByKey("CALL_CONFIG_CACHE", request.getVendorId());
        } catch (ResourceNotFoundException e) {
            log.error("No vendor click to call config cache found for clearance: {}", request.getVendorId());
        }
    }

    // Syncs the vendor's properties by name with the request: named properties are updated or
    // created, properties missing from the request are deleted, and entries with a blank name are
    // skipped, so they neither save nor protect a stored row.
    public void updateVendorProperties(@Valid final VendorPropertiesUpdateRequest request) {
        String vendorId = request.getVendorId();

        List<VendorPropertiesEntity> existingEntities = vendorPropertiesRepository.findByVendorId(vendorId);
        Map<String, VendorPropertiesEntity> existingMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(existingEntities)) {
            for (VendorPropertiesEntity entity : existingEntities) {
                existingMap.put(entity.getPropertyName(), entity);
            }
        }

        List<VendorPropertiesEntity> toSave = new ArrayList<>();
        Set<String> processedNames = new HashSet<>();
        // Cache keys take the form vendorId + "@_@" + property name, for example "Acme@_@theme",
        // and cover both saved and deleted names.
        Set<String> cacheKeys = new HashSet<>();
        if (CollectionUtils.isNotEmpty(request.getProperties())) {
            for (VendorProperties propDto : request.getProperties()) {
                String propName = propDto.getPropertyName();

                if (StringUtils.isBlank(propName)) {
                    continue;
                }
                cacheKeys.add(vendorId + "@_@" +propName);
                VendorPropertiesEntity entity;

                // An existing property changes only its value; name and code stay as stored.
                if (existingMap.containsKey(propName)) {
                    entity =  existingMap.get(propName);
                    entity.setPropertyValue(propDto.getPropertyValue());
                } else {
                    entity = new VendorPropertiesEntity();
                    entity.setVendorId(vendorId);
                    entity.setPropertyName(propName);
                    VendorPropertiesEnum propertiesEnum = VendorPropertiesEnum.getByName(propName);
                    // A new property's code is the enum constant name when VendorPropertiesEnum
                    // recognizes the property name, and the raw name otherwise.
                    entity.setPropertyCode(null != propertiesEnum ? propertiesEnum.name() : propName);
                    entity.setPropertyValue(propDto.getPropertyValue());
                }

                toSave.add(entity);
                processedNames.add(propName);
            }
        }

        // Example: stored {A, B} and request {A, C} update A, create C and delete B, then evict
        // the keys for A, B and C.
        List<VendorPropertiesEntity> toDelete = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(existingEntities)) {
            for (VendorPropertiesEntity existing : existingEntities) {
                if (!processedNames.contains(existing.getPropertyName())) {
                    toDelete.add(existing);
                    cacheKeys.add(vendorId + "@_@" + existing.getPropertyName());
                }
            }
        }

        if (CollectionUtils.isNotEmpty(toDelete)) {
            vendorPropertiesRepository.deleteAll(toDelete);
        }
        if (CollectionUtils.isNotEmpty(toSave)) {
            vendorPropertiesRepository.saveAll(toSave);
        }

        try {
            // Only the affected keys are evicted, not the whole properties cache.
            onerxCacheManager.clearCacheByKeys("VENDOR_PROPERTIES_CACHE", cacheKeys);
        } catch (ResourceNotFoundException e) {
            log.error("No vendor click to call config cache found for clearance: {}", request.getVendorId());
        }
    }

    // Replaces the vendor logo and returns its new URL. The new file is stored under a random UUID
    // name before the vendor is updated, so a failed upload leaves the vendor and old logo
    // untouched as a SystemException.
    public String addVendorLogo(final InputStream uploadedInputStream,
                                final FormDataContentDisposition fileDetail,
                                final String vendorId)
            throws ResourceNotFoundException, SystemException {
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("Vendor not found"));

        String oldLogo = entity.getLogo();
        String fileName;
        try {
            fileName = fileStorageComponent.storeFile(uploadedInputStream, fileDetail, UUID.randomUUID().toString(),
                    "/vendor/");
        } catch (FileUploadException e) {
            throw new SystemException("Error while uploading Vendor Logo", e);
        }
        entity.setLogo(fileName);

        vendorRepository.save(entity);

        // The old file is deleted only after the new name is saved; a failed delete is only logged
        // and does not undo the upload.
        if (StringUtils.isNotBlank(oldLogo)) {
            try {
                fileStorageComponent.deleteFile(FilenameUtils.getName(oldLogo), "/vendor/");
            } catch (Exception e) {
                log.warn("Failed to delete old logo for vendorId={}", vendorId, e);
            }
        }
        return fileStorageComponent.getFileUrl(fileName, "/vendor/");
    }

    // Clears the logo field and removes the stored file from "/vendor/", using only the file-name
    // part of the stored value.
    public void deleteVendorLogo(final String vendorId) throws ResourceNotFoundException {
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("Vendor not found"));

        String logoImageUrl = entity.getLogo();
        entity.setLogo(null);
        fileStorageComponent.deleteFile(FilenameUtils.getName(logoImageUrl), "/vendor/");
        vendorRepository.save(entity);
    }

    // Stores a prescription logo and returns its URL. When one already exists, its base name is
    // reused, so the upload is written under that same name instead of a new UUID.
    public String addVendorPrescriptionLogo(final InputStream uploadedInputStream,
                                            final FormDataContentDisposition fileDetail,
                                            @Valid @NotBlank(message = "VendorId not provided") final String vendorId)
            throws ResourceNotFoundException, SystemException {
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("Vendor not found"));

        String nameToSave;
        if (org.apache.commons.lang3.StringUtils.isNotBlank(entity.getLogoPrescription())) {
            nameToSave = FilenameUtils.getBaseName(entity.getLogoPrescription());
        } else {
            nameToSave = UUID.randomUUID().toString();
        }

        String fileName;
        try {
            fileName = fileStorageComponent.storeFile(uploadedInputStream, fileDetail, nameToSave, "/vendor/");
        } catch (FileUploadException e) {
            throw new SystemException("Error while uploading Vendor Prescription Logo");
        }
        String fileUrl = fileStorageComponent.getFileUrl(fileName, "/vendor/");
        entity.setLogoPrescription(fileName);
        vendorRepository.save(entity);
        return fileUrl;
    }

    // Replaces the video-consultation background image. The extension is checked before storing,
    // so rejected files never reach storage; the old file is deleted only after the new name is
    // saved and the cache cleared.
    public String addVendorVcBackgroundImage(final InputStream uploadedInputStream,
                                             final FormDataContentDisposition fileDetail,
                                             @Valid @NotBlank(message = "VendorId not provided") final String vendorId)
            throws ResourceNotFoundException, SystemException, UserInputException {
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("Vendor not found"));

        validateImageExtension(fileDetail);

        String oldFileName = entity.getVcBackgroundImage();

        String fileName;
        try {
            fileName = fileStorageComponent.storeFile(uploadedInputStream,
                    fileDetail,
                    UUID.randomUUID().toString(),
                    "/banners/");
        } catch (FileUploadException e) {
            throw new SystemException("Error while uploading video consultation background", e);
        }
        entity.setVcBackgroundImage(fileName);
        vendorRepository.save(entity);

        clearVendorCache(entity);
        deleteVcBackgroundFileQuietly(oldFileName, vendorId);

        return fileStorageComponent.getFileUrl(fileName, "/banners/");
    }

    // Clears the background image field, evicts the vendor cache, then removes the old file; a
    // blank stored name skips the file delete.
    public void deleteVendorVcBackgroundImage(final String vendorId) throws ResourceNotFoundException {
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("Vendor not found"));

        String fileName = entity.getVcBackgroundImage();
        entity.setVcBackgroundImage(null);

        vendorRepository.save(entity);

        clearVendorCache(entity);
        deleteVcBackgroundFileQuietly(fileName, vendorId);
    }

    // Rejects a missing file detail or blank file name, then compares the lower-cased extension
    // with the allowed set. For example, "Banner.JPG" passes as "jpg", while "banner.gif" and
    // "banner" (extension "") are rejected.
    private void validateImageExtension(final FormDataContentDisposition fileDetail) throws UserInputException {
        String uploadedName = fileDetail == null ? null : fileDetail.getFileName();
        if (StringUtils.isBlank(uploadedName)) {
            throw new UserInputException("No file provided");
        }
        String extension = FilenameUtils.getExtension(uploadedName)
                .toLowerCase(Locale.ROOT);
        if (!VC_BACKGROUND_IMAGE_EXTENSIONS.contains(extension)) {
            throw new UserInputException("Only PNG or JPG images are allowed");
        }
    }

    // Skips blank names, and any storage failure is logged rather than thrown, so a cleanup
    // problem cannot fail a request whose database change is already saved.
    private void deleteVcBackgroundFileQuietly(final String fileName, final String vendorId) {
        if (StringUtils.isBlank(fileName)) {
            return;
        }
        try {
            fileStorageComponent.deleteFile(FilenameUtils.getName(fileName), "/banners/");
        } catch (Exception e) {
            log.warn("Failed to delete old video consultation background for vendorId={}", vendorId, e);
        }
    }

    // Evicts both vendor cache entries, by id and by the API key currently on the entity; a
    // missing entry is only logged.
    private void clearVendorCache(final VendorEntity entity) {
        try {
            onerxCacheManager.clearCacheByKey("VENDOR_ID_CACHE", entity.getId());
            onerxCacheManager.clearCacheByKey("VENDOR_APIKEY_CACHE", entity.getOnerxApiKey());
        } catch (ResourceNotFoundException e) {
            log.error("No vendor cache found for clearance: {}", entity.getId());
        }
    }

    // Same steps as deleteVendorLogo, applied to the prescription logo field.
    public void deleteVendorPrescriptionLogo(final String vendorId) throws ResourceNotFoundException {
        VendorEntity entity = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("Vendor not found"));

        String prescriptionLogoImageUrl = entity.getLogoPrescription();
        entity.setLogoPrescription(null);
        fileStorageComponent.deleteFile(FilenameUtils.getName(prescriptionLogoImageUrl), "/vendor/");
        vendorRepository.save(entity);
    }

    // Rotates the vendor's API key and returns the new one. An unknown vendor throws
    // ResourceNotFoundException, and the authorization check receives the vendor id for both
    // arguments.
    public String generateApiKey(final String vendorId) throws ResourceNotFoundException, ForbiddenAccessException {
        log.info("Generating API key for vendorId={}", vendorId);

        VendorEntity vendor = vendorRepository.findById(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("No vendor found for vendorId: " + vendorId));

        checkAuthorizationContext(vendorId, vendorId);

        // save old API key in API key history
        Optional.ofNullable(vendor.getOnerxApiKey())
                .filter(StringUtils::isNotBlank)
                .map(oldKey -> {
                    VendorApiKeyHistoryEntity history = VendorApiKeyHistoryEntity.builder()
                            .vendorId(vendorId)
                            .apiKey(oldKey)
                            .createdAt(LocalDateTime.now())
                            .build();
                    log.info("Previous API key saved in history for vendorId={}", vendorId);
                    return history;

                })
                .ifPresent(apiKeyHistoryRepository::save);

        // The old key is kept so its API-key cache entry can be evicted; clearing by the new key
        // would leave the old key still resolving from cache.
        String oldApiKey = vendor.getOnerxApiKey();
        // New keys take the form "<vendorId>_<random UUID>", for example "Acme_" followed by a
        // 36-character UUID.
        String newApiKey = vendor.getId() + "_" + UUID.randomUUID();
        vendor.setOnerxApiKey(newApiKey);
        vendorRepository.save(vendor);

        try {
            onerxCacheManager.clearCacheByKey("VENDOR_ID_CACHE", vendor.getId());
            onerxCacheManager.clearCacheByKey("VENDOR_APIKEY_CACHE", oldApiKey);
        } catch (ResourceNotFoundException e) {
            log.error("No vendor cache found for clearance: {}", vendor.getId());
        }

        log.info("New API key set for vendorId={}", vendorId);
        return newApiKey;
    }

    // Rotates the webhook secret stored on the vendor's webhook config. A vendor without a webhook
    // config row throws ResourceNotFoundException, even if the vendor itself exists.
    public String generateSecret(final String vendorId) throws ResourceNotFoundException, ForbiddenAccessException {
        log.info("Generating Secret for vendorId={}", vendorId);

        WebhookConfigurationEntity entity = webhookRepository.findByVendorId(vendorId)
                .orElseThrow(() -> new ResourceNotFoundException("No vendor found for vendorId: " + vendorId));

        checkAuthorizationContext(vendorId, vendorId);

        // backup old secret in secret history
        Optional.ofNullable(entity.getSecret())
                .filter(StringUtils::isNotBlank)
                .map(secret -> {
                    VendorSecretHistoryEntity history = VendorSecretHistoryEntity.builder()
                            .vendorId(vendorId)
                            .secret(secret)
                            .createdAt(LocalDateTime.now())
                            .build();
                    log.info("Previous secret saved in history for vendorId={}", vendorId);
                    return history;
                })
                .ifPresent(secretHistoryRepository::save);

        // Same generator as addVendorDetails: 64 letters and digits drawn from SECURE_RANDOM.
        String newSecret = RandomStringUtils.random(64, 0, 0, true, true, null, SECURE_RANDOM);
        entity.setSecret(newSecret);
        webhookRepository.save(entity);

        try {
            onerxCacheManager.clearCacheByKey("WEBHOOK_CACHE", vendorId);
        } catch (ResourceNotFoundException e) {
            log.error("No vendor webhook config cache found for clearance: {}", vendorId);
        }

        log.info("New secret set for vendorId={}", vendorId);
        return newSecret;
    }

    // Returns name/value pairs for a vendor picker, taken from the first page only and sorted by
    // id ascending. A null or non-positive length gives a page size of 10.
    public List<OneTime> autoSuggestVendor(final String vendorSearchParam, Integer length) {
        Pageable pageable = PageRequest.of(
                0,
                length != null && length > 0 ? length : 10,
                Sort.by(Sort.Direction.ASC, "id")
        );

        // A blank search returns the first vendors by id; otherwise a vendor matches when the text
        // occurs anywhere in its id or name, ignoring case.
        List<VendorEntity> vendors = StringUtils.isBlank(vendorSearchParam)
                ? vendorRepository.findAll(pageable).getContent()
                : vendorRepository.findByIdContainingIgnoreCaseOrNameContainingIgnoreCase(vendorSearchParam,
                vendorSearchParam, pageable);
        return vendors.stream()
                .map(v -> OneTime.builder()
                        .name(v.getName())
                        .value(v.getId())
                        .build())
                .collect(Collectors.toList());
    }

}
