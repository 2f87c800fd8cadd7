/*
 * Chooses doctors for a vendor and forwards doctor-pool and prescription scheduling calls to a
 * scheduler repository. Synchronous assignment rotates through the vendor's active doctors using
 * one shared counter. Most asynchronous calls first check the vendor's cached async flag. Each
 * scheduler call then routes to a pool id chosen from the vendor's settings: the full-consultation
 * pool, the vendor's own pool, or the master pool.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.repository.SchedulerServiceRespository;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(AssignmentComponent.BEAN_NAME)
public class AssignmentComponent {

	private static final Logger log = LogManager.getLogger(AssignmentComponent.class);

	/**
	 * Monitor that serializes calls to getSyncAssignedDoctor on this instance.
	 */
	private final Object $lock = new Object[0];

	public static final String BEAN_NAME = "assignmentComponent";

	/**
	 * Static, so one rotation position, starting at 1, is shared by all vendors.
	 */
	private final static AtomicInteger counter = new AtomicInteger(1);

	@Value("${onerx.lequid.pool.vendor.id:onerx}")
	private String                     masterPoolId;

	@Value("${onerx.ffc.pool.vendor.id:onerx-ffc}")
	private String                     ffcPoolId;

	@Resource(name = "doctorRepository")
	private DoctorRepository           doctorRepository;

	@Resource(name = "schedulerServiceRespository")
	private SchedulerServiceRespository schedulerServiceRespository;

	@Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

	/**
	 * Assigns doctors round-robin over the active doctors. With three doctors, counter values 1, 2
	 * and 3 give indexes 1, 2 and 0. No doctors returns null, and a single doctor is returned
	 * without moving the counter.
	 */
	@Transactional
	public String getSyncAssignedDoctor(final String vendorId) {
		synchronized ($lock) {
			List<DoctorEntity> doctors = doctorRepository.findAllActiveDoctorsByVendorId(vendorId);
			if (CollectionUtils.isEmpty(doctors)) {
			    return null; 
			} else if (doctors.size() == 1) {
				return doctors.get(0).getId();
			}
			int         value  = counter.getAndIncrement();
			int         index  = value % doctors.size();
			return doctors.get(index).getId();
		}
    }

	public void releaseDoctor(final String doctroId, final String vendorId, final String rxId, final String orderId) {	
		if(!isAsyncSupported(vendorId)) {
			return;
		}
		schedulerServiceRespository.releaseDoctorForNextRx(doctroId, getVendorIdOrMasterVendorId(vendorId), rxId);
	}

	/**
	 * Not gated by the async flag. The HashSet drops duplicate doctor ids.
	 */
	public Set<String> getAsyncAssignedDoctor(final String vendorId, final String rxId) throws SystemException {	
		List<String> doctors = schedulerServiceRespository.getAvailableDoctors(getVendorIdOrMasterVendorId(vendorId), rxId);
		return new HashSet<>(doctors);
	}
	
	public void addDoctorToPool(final String doctorId, final String vendorId) throws SystemException {
		if(!isAsyncSupported(vendorId)) {
			return;
		}
		schedulerServiceRespository.addDoctorToPool(doctorId, getVendorIdOrMasterVendorId(vendorId));
	}

	public void removeDoctorFromPool(final String doctorId, final String vendorId) throws SystemException {	
		if(!isAsyncSupported(vendorId)) {
			return;
		}
		schedulerServiceRespository.removeDoctorFromPool(doctorId, getVendorIdOrMasterVendorId(vendorId));
	}

	public void blockDoctorForRx(final String doctorId, final String vendorId, final String prescriptionId) throws SystemException {
		if(!isAsyncSupported(vendorId)) {
			return;
		}
		 schedulerServiceRespository.blockDoctorForRx(doctorId, getVendorIdOrMasterVendorId(vendorId), prescriptionId);
	}

	public void holdRx(final String prescriptionId, final String vendorId) throws SystemException {
		if(!isAsyncSupported(vendorId)) {
			return;
		}
		schedulerServiceRespository.holdRx(prescriptionId, getVendorIdOrMasterVendorId(vendorId));
	}

	/**
	 * Returns an empty set for a vendor without async support; otherwise returns the scheduler's
	 * reassigned doctors without duplicates.
	 */
	public Set<String> releaseAndreassignRx(final String prescriptionId, final String vendorId) throws SystemException {
		if(!isAsyncSupported(vendorId)) {
			return Collections.emptySet();
		}
		List<String> doctors = schedulerServiceRespository.reassignDoctorToRx(getVendorIdOrMasterVendorId(vendorId), prescriptionId);
		return new HashSet<>(doctors);
	}

	/**
	 * Full-consultation vendors come first and map to ffcPoolId even when they also have a
	 * dedicated pool. Otherwise a vendor with a dedicated pool keeps its own id, and all others
	 * share masterPoolId. If the vendor lookup throws, the checks below answer
	 * not-full-consultation and dedicated, so the vendor's own id is returned.
	 */
	public String getVendorIdOrMasterVendorId(final String vendorId) {
		if(isFullFledgeConsultation(vendorId)) {
			return ffcPoolId;
		}
		return hasDedicatedDoctorPool(vendorId) ? vendorId : masterPoolId;
	}

	/**
	 * Any failure to read the vendor, including a null vendor from the cache, counts as not async,
	 * and that turns the gated calls into no-ops.
	 */
	public boolean isAsyncSupported(final String vendorId) {
		try {
            VendorDetails vendor = onerxCacheManager.getVendor(vendorId);
            return vendor.isUseAsyncDoctorAssignemnt();
        } catch(Exception e) {
            log.error("Error while checking async status of vendor. vendorId= {}", vendorId);
            return false;
        }
    }

	/**
	 * Unlike the other two checks, a lookup failure answers true here. A null flag counts as
	 * false.
	 */
	public boolean hasDedicatedDoctorPool(final String vendorId) {
		try {
            VendorDetails vendor = onerxCacheManager.getVendor(vendorId);
            return BooleanUtils.isTrue(vendor.getHasDedicatedDoctorPool());
        } catch(Exception e) {
            log.error("Error while checking async status of vendor. vendorId= {}", vendorId);
            return true;
        }
	}

	public boolean isFullFledgeConsultation(final String vendorId) {
		try {
            VendorDetails vendor = onerxCacheManager.getVendor(vendorId);
            return BooleanUtils.isTrue(vendor.getFullFledgeConsultation());
        } catch(Exception e) {
            log.error("Error while checking full fledge consultation status of vendor. vendorId= {}", vendorId);
            return false;
        }
	}

}
