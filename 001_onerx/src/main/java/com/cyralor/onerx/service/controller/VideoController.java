/*
 * Opens the patient-side video call page for an order. initiateVideoCall loads the order through
 * PrescriptionComponent and checks, in turn, that it is still open, is of a video-consultation
 * type and carries a video URL. It then loads the patient through PatientComponent and asks
 * VideoCallingRepository for a meeting token for that patient and the room named in the URL. Each
 * failed check, and a UserInputException from the lookups, yields the 400 view with its own
 * errorMessage; any other exception yields the 500 view.
 */
package com.cyralor.onerx.service.controller;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.patient.PatientDetails;
import com.cyralor.onerx.model.prescription.PrescriptionDetails;
import com.cyralor.onerx.service.component.PatientComponent;
import com.cyralor.onerx.service.component.PrescriptionComponent;
import com.cyralor.onerx.service.repository.video.VideoCallingRepository;
import com.cyralor.onerx.service.util.OneRxUtil;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class VideoController extends ParentController {

  private static final Logger log = LogManager.getLogger(VideoController.class);

  @Resource(name = "patientComponent")
  private PatientComponent patientComponent;

  @Resource(name = "prescriptionComponent")
  private PrescriptionComponent prescriptionComponent;

  @Resource(name = "videoCallingRepository")
  private VideoCallingRepository videoCallingRepository;

  /**
   * The path segment prescriptionVideoId is bound to prescriptionId and used directly as the order
   * id for the lookup.
   */
  @RequestMapping(value = "/app/videos/{prescriptionVideoId}/initiate-video-call", method = RequestMethod.GET)
  public ModelAndView initiateVideoCall(@PathVariable("prescriptionVideoId") final String prescriptionId)
          throws UserInputException, SystemException, ForbiddenAccessException {
    ModelAndView mav = new ModelAndView();
    try {
      PrescriptionDetails prescriptionDetails = prescriptionComponent.getPrescriptionDetails(prescriptionId);
      // Only orders in Draft or Hold status may start a call. Any other status, including null,
      // falls through to the closed-state 400 at the end.
      if ("Draft".equals(prescriptionDetails.getStatus()) || "Hold".equals(prescriptionDetails.getStatus())) {
        // The type must be exactly POST_ORDER_VC or PRE_ORDER_VC. This check runs before the
        // patient lookup, so a wrong type triggers no further calls.
        if (!"POST_ORDER_VC".equals(prescriptionDetails.getType()) && !"PRE_ORDER_VC".equals(prescriptionDetails.getType())) {
          mav.setViewName("400");
          mav.addObject("errorMessage", "Attached order for the video consultation order Id is not a video consulataion type");
          return mav;
        }
        // Both the patient id and the vendor id for this lookup come from the stored order, not
        // from the request.
        PatientDetails patientDetails = patientComponent.getPatientDetails(prescriptionDetails.getPatientId(), prescriptionDetails.getVendorId());
        String videoUrl = prescriptionDetails.getVideoConsultationUrl();
        if (StringUtils.isNotBlank(videoUrl)) {
          // The room name is derived from the stored URL and is used both to scope the meeting
          // token and as a model value, so the token and the room shown always match.
          String roomName = OneRxUtil.getRoomNameFromDailyUrl(videoUrl);
          mav.addObject("meetingToken", videoCallingRepository.generateMeetingTokenForPatient(patientDetails, roomName));
          mav.addObject("roomName", roomName);
          mav.addObject("videoUrl", videoUrl);
          mav.setViewName("initiate-video-call");
          return mav;
        }
        else {
          mav.setViewName("400");
          mav.addObject("errorMessage", "No video consultation attached to the video consultation order Id ");
          return mav;
        }
      }
      else {
        mav.setViewName("400");
        mav.addObject("errorMessage", "Attached order for the video consultation order Id is already in closed state.");
        return mav;
      }
    }
    catch (UserInputException rfe) {
        log.error("Error while initate video calling. message={}", rfe.getMessage(), rfe);
        mav.setViewName("400");
        mav.addObject("errorMessage", "Invalid video consultation order Id.");
        return mav;
    } catch (Exception rfe) {
      log.error("Error while initate video calling. message={}", rfe.getMessage(), rfe);
      // All other failures, including any from token generation, show the 500 view with the raw
      // exception message.
      mav.setViewName("500");
      mav.addObject("errorMessage", rfe.getMessage());
      return mav;
    }
  }
}
