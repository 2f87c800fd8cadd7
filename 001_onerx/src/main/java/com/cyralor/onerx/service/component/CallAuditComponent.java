/*
 * Writes call_audit rows from CallAudit models by property copy and reads them back through
 * CallAuditRepository, whose queries return a prescription's calls oldest first; the newest-first
 * views reverse that list in memory. Partner status updates arrive keyed either by row id or by
 * call UUID, the latter found by a JPQL query on the EntityManager, and both paths end in
 * applyUpdate. applyUpdate merges the update's non-blank values into the stored row and then fills
 * the incoming model from the row. Both update methods run in one transaction that rolls back on
 * any exception.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.model.call.CallAudit;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.entity.CallAuditEntity;
import com.cyralor.onerx.service.repository.CallAuditRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records the doctor-to-patient calls of prescriptions (call_audit) and reads them back: the
 * latest call's ids, the calls of a prescription, and the updates the calling partners send.
 */
@Component(CallAuditComponent.BEAN_NAME)
public class CallAuditComponent {

    private static final Logger log = LogManager.getLogger(CallAuditComponent.class);

    public static final String BEAN_NAME = "callAuditComponent";

    /**
     * Newest first by init time, so with setMaxResults(1) the newest of several calls sharing a
     * UUID is the one updated.
     */
    private static final String BY_CALL_UUID =
            "select c from CallAuditEntity c where c.callUuid = :callUuid order by c.initTimeMillis desc";

    @Resource(name = CallAuditRepository.BEAN_NAME)
    private CallAuditRepository callAuditRepository;

    @PersistenceContext
    private EntityManager entityManager;

    /** Saves a new call; a call without an id gets a random one. */
    public void createCallAuditrecord(final CallAudit record) {
        final CallAuditEntity entity = new CallAuditEntity();
        // Copies same-named properties; the id is checked after the copy, so an id the caller
        // supplied is kept.
        BeanUtils.copyProperties(record, entity);
        if (StringUtils.isBlank(entity.getId())) {
            entity.setId(UUID.randomUUID().toString());
            // The generated id is written back so the caller's model refers to the saved row.
            record.setId(entity.getId());
        }
        callAuditRepository.save(entity);
    }

    /**
     * The call id the status webhooks carry as callerId (the partner's call id) of the
     * prescription's latest call; null when it has none.
     */
    public String getLatestCallerIdbyPrescriptionId(final String prescriptionId) {
        final List<CallAuditEntity> calls = callsNewestFirst(prescriptionId);
        if (calls.isEmpty()) {
            return null;
        }
        // Index 0 is the newest call because callsNewestFirst reversed the ascending list.
        final CallAuditEntity latest = calls.get(0);
        // A call with no call UUID yet still yields an id: its own row id.
        return StringUtils.defaultIfBlank(latest.getCallUuid(), latest.getId());
    }

    /** The number the prescription's latest call was placed from; null when no call has one. */
    public String getLatestDialledFromByPrescriptionId(final String prescriptionId) {
        // Unlike the method above, newer calls with a blank caller id are skipped: calls [newest:
        // blank, older: "X"] give "X".
        return callsNewestFirst(prescriptionId).stream().map(CallAuditEntity::getCallerId)
                .filter(StringUtils::isNotBlank).findFirst().orElse(null);
    }

    /**
     * The calls of the prescription placed for the vendor, oldest first when ascending, else
     * newest first.
     */
    public List<CallAudit> getAllByRxIdAndVendorId(final String prescriptionId, final String vendorId,
            final boolean ascending) {
        final List<CallAudit> calls = new ArrayList<>();
        // A blank prescription gives an empty, modifiable list without querying.
        if (StringUtils.isBlank(prescriptionId)) {
            return calls;
        }
        for (final CallAuditEntity entity : callAuditRepository
                .findAllByPrescriptionIdAndVendorIdOrderByInitTimeMillisAsc(prescriptionId, vendorId)) {
            calls.add(toCallAudit(entity));
        }
        if (!ascending) {
            // The repository only sorts ascending, so newest first is made by reversing in memory.
            Collections.reverse(calls);
        }
        return calls;
    }

    /**
     * The call of the prescription with the given id, with the partner's recording URL where it
     * can be derived from the call (MSG91).
     */
    public CallAudit getCallAuditUrlAndCallingPartner(final String callAuditId, final String prescriptionId)
            throws ResourceNotFoundException {
        final CallAuditEntity entity = StringUtils.isBlank(callAuditId) ? null
                : callAuditRepository.findById(callAuditId).orElse(null);
        // A real call id paired with another prescription is reported as not found, the same as a
        // missing id.
        if (entity == null || !StringUtils.equals(entity.getPrescriptionId(), prescriptionId)) {
            throw new ResourceNotFoundException("No call " + callAuditId + " found for prescription " + prescriptionId);
        }
        final CallAudit callAudit = toCallAudit(entity);
        // Only this partner's recordings are built from the call UUID; for any other partner
        // audioFileUrl stays as copied from the row.
        if ("MSG91".equals(entity.getCallingPartner()) && StringUtils.isNotBlank(entity.getCallUuid())) {
            callAudit.setAudioFileUrl(OnerxConstants.MSG91_AUDIO_URL_PREFIX + entity.getCallUuid());
        }
        return callAudit;
    }

    /**
     * Applies a partner's status update to the call with the update's id and returns the call's
     * prescription id. See {@link #applyUpdate}.
     */
    @Transactional(rollbackFor = Exception.class)
    public String updateCallAuditRecord(final CallAudit callAudit) throws ResourceNotFoundException {
        // A blank id skips the lookup and ends in the not-found exception.
        final CallAuditEntity entity = StringUtils.isBlank(callAudit.getId()) ? null
                : callAuditRepository.findById(callAudit.getId()).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException("No call audit found with id " + callAudit.getId());
        }
        return applyUpdate(entity, callAudit);
    }

    /**
     * As {@link #updateCallAuditRecord}, for the latest call with the update's call UUID.
     */
    @Transactional(rollbackFor = Exception.class)
    public String updateCallAuditRecordByCallUuid(final CallAudit callAudit) throws ResourceNotFoundException {
        // A blank call UUID never reaches the query and is reported as not found.
        final List<CallAuditEntity> matches = StringUtils.isBlank(callAudit.getCallUuid()) ? Collections.emptyList()
                : entityManager.createQuery(BY_CALL_UUID, CallAuditEntity.class)
                        .setParameter("callUuid", callAudit.getCallUuid()).setMaxResults(1).getResultList();
        if (matches.isEmpty()) {
            throw new ResourceNotFoundException("No call audit found with call uuid " + callAudit.getCallUuid());
        }
        return applyUpdate(matches.get(0), callAudit);
    }

    /**
     * Stores the values the update carries (status, failure reason, call times, duration, who
     * hung up) without clearing stored ones, then fills the update's missing values from the
     * stored call, so it carries the call's vendor, prescription, doctor, partner and init time.
     */
    private String applyUpdate(final CallAuditEntity entity, final CallAudit update) {
        // Each field is overwritten only when the update has a value, so an update carrying just a
        // status keeps earlier times and duration.
        if (StringUtils.isNotBlank(update.getStatus())) {
            entity.setStatus(update.getStatus());
        }
        if (StringUtils.isNotBlank(update.getFailureReason())) {
            entity.setFailureReason(update.getFailureReason());
        }
        if (StringUtils.isNotBlank(update.getCallStartTime())) {
            entity.setCallStartTime(update.getCallStartTime());
        }
        if (StringUtils.isNotBlank(update.getCallEndTime())) {
            entity.setCallEndTime(update.getCallEndTime());
        }
        if (update.getDuration() != null) {
            entity.setDuration(update.getDuration());
        }
        if (StringUtils.isNotBlank(update.getDisconnectedBy())) {
            entity.setDisconnectedBy(update.getDisconnectedBy());
        }
        // The update time is stamped on every update, even when no other field changed.
        entity.setUpdateTimeMillis(System.currentTimeMillis());
        callAuditRepository.save(entity);

        // From here the model becomes the full call: identity fields keep the update's own
        // non-blank values, others come from the merged row.
        update.setId(entity.getId());
        update.setVendorId(StringUtils.defaultIfBlank(update.getVendorId(), entity.getVendorId()));
        // Always taken from the row, matching the id this method returns.
        update.setPrescriptionId(entity.getPrescriptionId());
        update.setPharmacyOrderId(StringUtils.defaultIfBlank(update.getPharmacyOrderId(), entity.getPharmacyOrderId()));
        update.setDoctorId(StringUtils.defaultIfBlank(update.getDoctorId(), entity.getDoctorId()));
        update.setCallUuid(StringUtils.defaultIfBlank(update.getCallUuid(), entity.getCallUuid()));
        update.setCallerId(StringUtils.defaultIfBlank(update.getCallerId(), entity.getCallerId()));
        update.setCallingPartner(StringUtils.defaultIfBlank(update.getCallingPartner(), entity.getCallingPartner()));
        // Read back from the row after the merge, so fields the update left blank show the stored
        // values.
        update.setStatus(entity.getStatus());
        update.setFailureReason(entity.getFailureReason());
        update.setCallStartTime(entity.getCallStartTime());
        update.setCallEndTime(entity.getCallEndTime());
        update.setDuration(entity.getDuration());
        update.setDisconnectedBy(entity.getDisconnectedBy());
        update.setInitTimeMillis(entity.getInitTimeMillis());
        update.setUpdateTimeMillis(entity.getUpdateTimeMillis());
        log.info("Call audit {} of prescription {} updated to status {}", entity.getId(), entity.getPrescriptionId(),
                entity.getStatus());
        return entity.getPrescriptionId();
    }

    private List<CallAuditEntity> callsNewestFirst(final String prescriptionId) {
        if (StringUtils.isBlank(prescriptionId)) {
            return Collections.emptyList();
        }
        // Copied into a new list because Collections.reverse changes the list it is given.
        final List<CallAuditEntity> calls = new ArrayList<>(
                callAuditRepository.findAllByPrescriptionIdOrderByInitTimeMillisAsc(prescriptionId));
        Collections.reverse(calls);
        return calls;
    }

    private static CallAudit toCallAudit(final CallAuditEntity entity) {
        final CallAudit callAudit = new CallAudit();
        // Properties are matched by name; row fields with no such model property are not carried
        // over.
        BeanUtils.copyProperties(entity, callAudit);
        return callAudit;
    }
}
