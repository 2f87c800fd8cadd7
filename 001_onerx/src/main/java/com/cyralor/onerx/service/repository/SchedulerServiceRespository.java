/*
 * Sends vendor, doctor-pool and prescription commands to a remote scheduler API and turns its
 * answers into log lines, doctor id lists or SystemException. Every public method builds one
 * request model from its arguments, takes a client from the injected SchedulerServiceFactory,
 * makes a single call and reads getData() from the reply. All but releaseDoctorForNextRx rethrow
 * failures as SystemException with a fixed message, so callers never see scheduler error details,
 * which go only to the log. Vendor timings are sent in seconds, got by integer division of
 * millisecond values, and no state is held besides the factory.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.model.vendor.VendorDetails;
import com.cyralor.onerx.scheduler.client.ApiException;
import com.cyralor.onerx.scheduler.model.AddDoctorResponseData;
import com.cyralor.onerx.scheduler.model.AddVendorResponseData;
import com.cyralor.onerx.scheduler.model.AssignDoctorRequest;
import com.cyralor.onerx.scheduler.model.AssignDoctorResponseData;
import com.cyralor.onerx.scheduler.model.BlockDoctorRequest;
import com.cyralor.onerx.scheduler.model.BlockDoctorResponseData;
import com.cyralor.onerx.scheduler.model.DeleteDoctorResponseData;
import com.cyralor.onerx.scheduler.model.DoctorRequest;
import com.cyralor.onerx.scheduler.model.DoctorResponseData;
import com.cyralor.onerx.scheduler.model.HoldPrescriptionRequest;
import com.cyralor.onerx.scheduler.model.HoldPrescriptionResponseData;
import com.cyralor.onerx.scheduler.model.ReassignDoctorResponseData;
import com.cyralor.onerx.scheduler.model.ReleaseDoctorRequest;
import com.cyralor.onerx.scheduler.model.ReleaseDoctorResponseData;
import com.cyralor.onerx.scheduler.model.UpdateVendorRequest;
import com.cyralor.onerx.scheduler.model.UpdateVendorResponseData;
import com.cyralor.onerx.service.config.SchedulerServiceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean registered under the name held in BEAN_NAME, which the annotation and any
 * by-name lookup of this bean share.
 */
@Repository(SchedulerServiceRespository.BEAN_NAME)
public class SchedulerServiceRespository {

	private static final Logger log = LogManager.getLogger(SchedulerServiceRespository.class);
	
	public static final String BEAN_NAME = "schedulerServiceRespository";
	
	/**
	 * Only dependency; each method asks it for schedulerServiceApi() on every call instead of
	 * keeping a client in a field.
	 */
	@Resource
	private SchedulerServiceFactory schedulerServiceFactory;
	
	/**
	 * Registers a doctor in the given vendor's pool. The broad catch turns any failure into the
	 * same SystemException, including one raised while reading getMessage from a null data part;
	 * the original exception is logged but not passed to SystemException.
	 */
	public void addDoctorToPool(final String doctorId, final String vendorId) throws SystemException {
		try {
			DoctorRequest doctroResquest = new DoctorRequest();
			doctroResquest.setId(doctorId);
			doctroResquest.setVendorId(vendorId);
			// getData() is read at once, and its message is used only for the success log line.
			AddDoctorResponseData response = schedulerServiceFactory.schedulerServiceApi().addDoctor(doctroResquest).getData();
			log.info("Add doctor to pool is successful. doctorId = {}, vendor = {} with message = {}", doctorId, vendorId, response.getMessage());
		} catch (Exception e) {
			log.error("Error while adding doctor to the pool. doctorId = {}, vendor = {}", doctorId, vendorId, e);
			throw new SystemException("Error while adding doctor to the pool.");
		}	
	}
	
	/**
	 * Mirror of addDoctorToPool that calls removeDoctor; its thrown message is the same text as
	 * the add failure, so only the log line shows which operation failed.
	 */
	public void removeDoctorFromPool(final String doctorId, final String vendorId) throws SystemException {
		try {
			DoctorRequest doctroResquest = new DoctorRequest();
			doctroResquest.setId(doctorId);
			doctroResquest.setVendorId(vendorId);
			DeleteDoctorResponseData response = schedulerServiceFactory.schedulerServiceApi().removeDoctor(doctroResquest).getData();
			log.info("Remove doctor to pool is successful. doctorId = {}, vendor = {} with message = {}", doctorId, vendorId, response.getMessage());
		} catch (Exception e) {
			log.error("Error while removing doctor to the pool. doctorId = {}, vendor = {}", doctorId, vendorId, e);
			throw new SystemException("Error while adding doctor to the pool."); 
		}
	}

	/**
	 * Asks the scheduler to block one doctor for a prescription. The ApiException status code
	 * picks the message: 400 reports the prescription as taken by another doctor, 404 names the
	 * prescription id, and any other code gives a generic message.
	 */
	public void blockDoctorForRx(final String doctorId, final String vendorId, final String prescriptionId) throws SystemException{
		try {
			BlockDoctorRequest request = new BlockDoctorRequest();
			request.setBlockDoctorId(doctorId);
			request.setVendorId(vendorId);
			request.setPrescriptionId(prescriptionId);
			BlockDoctorResponseData response = schedulerServiceFactory.schedulerServiceApi().blockDoctor(request).getData();
			log.info("Blocking doctor for a prescription is successful. doctorId = {}, vendor = {} prescriptionId ={}, message = {}", doctorId, vendorId, prescriptionId, response.getMessage());
		} catch (ApiException e) {
			log.error("Error while blocking doctor for a prescription. doctorId = {}, vendor = {} prescriptionId ={}", doctorId, vendorId, prescriptionId, e);
			if(e.getCode() == 400){
				throw new SystemException("The prescription is already accepted by another doctor. Please ignore.");
			}else if(e.getCode() == 404){
				throw new SystemException("No doctors blocked for Prescription " + prescriptionId + ". Blocking of Doctor failed.");
			}else{
				throw new SystemException("Error while blocking doctor for a prescription.");
			}
		}catch (Exception e) {
			log.error("Error while blocking doctor for a prescription. doctorId = {}, vendor = {} prescriptionId ={}", doctorId, vendorId, prescriptionId, e);
			throw new SystemException("The prescription is already accepted by another doctor. Please ignore.");
		}
	}
	

	/**
	 * Marks a prescription as held for the vendor; this call carries no doctor id.
	 */
	public void	holdRx(final String prescriptionId, final String vendorId) throws SystemException{
		
		try {
			HoldPrescriptionRequest request = new HoldPrescriptionRequest();
			request.setVendorId(vendorId);
			request.setPrescriptionId(prescriptionId);
			HoldPrescriptionResponseData response = schedulerServiceFactory.schedulerServiceApi().hold(request).getData();
			log.info("Hold prescription is successful. vendor = {} prescriptionId ={}, message = {}", vendorId, prescriptionId, response.getMessage());
		} catch (Exception e) {
			log.error("Error while holding prescription .  vendor = {} prescriptionId ={}", vendorId, prescriptionId, e);
			throw new SystemException("Error while updating prescription status to hold.");
		}	
	}

	/**
	 * Frees the doctor after a prescription review. It declares no checked exception, so a caller
	 * carries on even when the scheduler call failed and gets no signal of it.
	 */
	public void	releaseDoctorForNextRx(final String doctorId,final String vendorId, final String prescriptionId) {
		try {
			ReleaseDoctorRequest request = new ReleaseDoctorRequest();
			request.setDoctorId(doctorId);
			request.setVendorId(vendorId);
			request.setPrescriptionId(prescriptionId);
			ReleaseDoctorResponseData response = schedulerServiceFactory.schedulerServiceApi().releaseDoctor(request).getData();
			log.info("Release doctor after prescription reviewed is successful. doctorId = {}, vendor = {} prescriptionId = {}, message = {}",doctorId, vendorId, prescriptionId, response.getMessage());
		} catch (Exception e) {
			log.error("Error while releasing doctor after prescription reviewed. doctorId = {}, vendor = {} prescriptionId ={}, message",  doctorId, vendorId, prescriptionId, e.getMessage());
			// failure is only logged, not rethrown
		}
	}

	/**
	 * Sends an assign request and returns the doctor id list from the reply as given, without
	 * copying it or checking it for null.
	 */
	public List<String> getAvailableDoctors(final String vendorId, final String prescriptionId) throws SystemException{
		try {
			AssignDoctorRequest request = new AssignDoctorRequest();
			request.setVendorId(vendorId);
			request.setPrescriptionId(prescriptionId);
			AssignDoctorResponseData response = schedulerServiceFactory.schedulerServiceApi().assignDoctor(request).getData();
			log.info("Get All available doctor present in the pool for vendor = {} prescriptionId = {}, doctroIds = {} ", vendorId, prescriptionId, response.getDoctorIds());
			return response.getDoctorIds();
		} catch (ApiException e) {
			log.error("Error while getAvailableDoctors to review prescription. vendor = {} prescriptionId ={}, error Code = {}", vendorId, prescriptionId, e.getCode(), e);
			throw new SystemException("Error while fetching all available doctor to reviewing the new prescription.");
		}
	}

	/**
	 * Uses the same AssignDoctorRequest shape as getAvailableDoctors but calls reassignDoctor and
	 * returns the new doctor id list; any failure becomes SystemException.
	 */
	public List<String> reassignDoctorToRx(final String vendorId, final String prescriptionId) throws SystemException{
		try {
			AssignDoctorRequest request = new AssignDoctorRequest();
			request.setVendorId(vendorId);
			request.setPrescriptionId(prescriptionId);
			ReassignDoctorResponseData response = schedulerServiceFactory.schedulerServiceApi().reassignDoctor(request).getData();
			log.info("Reassigning process initiated for hold rx initiated for vendor = {} prescriptionId = {}, doctorIds = {} ", vendorId, prescriptionId, response.getDoctorIds());
			return response.getDoctorIds();
		} catch (Exception e) {
			log.error("Error while reassigning the hold rx to new doctor. vendor = {} prescriptionId ={}", vendorId, prescriptionId, e);
			throw new SystemException("Error while reassigning the hold rx to new doctor.");
		}		
	}

	/**
	 * Registers the vendor with an empty doctor list, so its pool starts empty and is filled by
	 * later addDoctorToPool calls.
	 */
	public void	addVendorToScheduler(final VendorDetails vendorDetails) throws SystemException {
		try {
			// A DoctorResponseData object serves as the request body for addVendor.
			DoctorResponseData vendorRequest = new DoctorResponseData();
			vendorRequest.setVendor(vendorDetails.getId());
			vendorRequest.setDoctors(new ArrayList<>());
			vendorRequest.setImmediateUnblock(vendorDetails.isImmediateUnblock());
			vendorRequest.setConcurrentDoctors(vendorDetails.getConcurrentDoctors());
			// Optional limits are sent only when set; integer division truncates, so 90500 ms
			// becomes 90 seconds and 999 ms becomes 0.
			if(vendorDetails.getMaxHoldTimeMillis() != null) {
				vendorRequest.setRxMaxHoldTime(vendorDetails.getMaxHoldTimeMillis().intValue() / 1000);
			}
			if(vendorDetails.getMaxBlockTimeMillis() != null) {
				vendorRequest.setRxMaxBlockTime(vendorDetails.getMaxBlockTimeMillis().intValue() / 1000);
			}
			// These two values are set on every request without a null check, also in whole
			// seconds.
			vendorRequest.setRxNotificationInterval(vendorDetails.getRxNotificationInterval() / 1000);
			vendorRequest.setDelayAfterHold(vendorDetails.getDelayAfterHoldTimeMillis() / 1000);

			AddVendorResponseData response = schedulerServiceFactory.schedulerServiceApi().addVendor(vendorRequest).getData();
			log.info("Add vendor to pool is successful. vendor = {} with message = {}", vendorDetails.getId(), response.getMessage());
		} catch (Exception e) {
			// For API errors the scheduler's response body is logged first, since the general log
			// line after it does not include it.
			if(e instanceof ApiException) {
				log.error("Response Error From Scheduler: {}",((ApiException)e).getResponseBody());
			}
			log.error("Error while adding vendor to the pool. vendor = {}", vendorDetails.getId(), e);
			throw new SystemException("Error while Adding vendor to the pool.");
		}	
	}
	
	/**
	 * Sends the same timing fields as addVendorToScheduler, converted the same way, but omits the
	 * doctor list and the immediate-unblock flag.
	 */
	public void	updateVendorToScheduler(final VendorDetails vendorDetails) throws SystemException {
		try {
			UpdateVendorRequest vendorRequest = new UpdateVendorRequest();
			vendorRequest.setVendorId(vendorDetails.getId());
			vendorRequest.setConcurrentDoctors(vendorDetails.getConcurrentDoctors());
			if(vendorDetails.getMaxHoldTimeMillis() != null) {
				vendorRequest.setRxMaxHoldTime(vendorDetails.getMaxHoldTimeMillis().intValue() / 1000);
			}
			if(vendorDetails.getMaxBlockTimeMillis() != null) {
				vendorRequest.setRxMaxBlockTime(vendorDetails.getMaxBlockTimeMillis().intValue() / 1000);
			}
			vendorRequest.setRxNotificationInterval(vendorDetails.getRxNotificationInterval() / 1000);
			vendorRequest.setDelayAfterHold(vendorDetails.getDelayAfterHoldTimeMillis() / 1000);
			UpdateVendorResponseData response = schedulerServiceFactory.schedulerServiceApi().updateVendor(vendorRequest).getData();
			log.info("Update vendor to pool is successful. vendor = {} with message = {}", vendorDetails.getId(), response.getMessage());
		} catch (Exception e) {
			log.error("Error while Updating vendor to the pool. vendor = {}", vendorDetails.getId(), e);
			throw new SystemException("Error while Updating vendor to the pool.");
		}	
	}
	
}
