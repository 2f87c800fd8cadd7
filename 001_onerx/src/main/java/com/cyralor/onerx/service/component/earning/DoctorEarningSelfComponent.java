package com.cyralor.onerx.service.component.earning;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.earning.DoctorEarningBreakdown;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.repository.DoctorRepository;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** The calling doctor's own earnings, across every login of that doctor linked by the same onboard doctor id. */
@Log4j2
@Component(DoctorEarningSelfComponent.BEAN_NAME)
public class DoctorEarningSelfComponent extends UserContext {
    
    public static final String BEAN_NAME = "doctorEarningSelfComponent";
    
    @Resource(name = "doctorRepository")
    private DoctorRepository doctorRepository;
    
    @Resource(name = "doctorEarningComponent")
    private DoctorEarningComponent doctorEarningComponent;
    
    /** the month built for the calling doctor.
     *
     *  @param yearMonthKey the IST month, {@code yyyy-MM}
     *
     *  @param vendorId the optional vendor
     *
     *  @return the doctor's own month breakdown */
    @Transactional(rollbackFor = Exception.class, readOnly = true)
    public DoctorEarningBreakdown myMonth(final String yearMonthKey, final String vendorId) throws UserInputException, ResourceNotFoundException,
            ForbiddenAccessException {
        // The doctor scope is the set from myDoctorIds(), so earnings under every linked login
        // show up in this one breakdown.
        return doctorEarningComponent.breakdownForDoctorIds(yearMonthKey, myDoctorIds(), vendorId);
    }
    
    /** every id under which the calling doctor has earned: their own login id, plus - when the calling login carries an onboard
     *  doctor id - every other login carrying that same onboard doctor id. */
    private Set<String> myDoctorIds() throws ForbiddenAccessException, ResourceNotFoundException {
        // A blank id means the session is not a doctor's. The call is refused before any lookup,
        // so no breakdown is built with an empty scope.
        final String doctorId = getDoctorId();
        if (StringUtils.isBlank(doctorId)) {
            throw new ForbiddenAccessException("This login is not a doctor");
        }
        
        // A LinkedHashSet keeps the calling login's own id first. The sibling query can return
        // that same login again, and the set drops the duplicate.
        final Set<String> doctorIds = new LinkedHashSet<>();
        doctorIds.add(doctorId);
        
        final Optional<DoctorEntity> doctor = doctorRepository.findById(doctorId);
        // A doctor login with no profile row is a missing resource, not an empty result.
        if (!doctor.isPresent()) {
            throw new ResourceNotFoundException("No doctor profile for this login");
        }
        
        final String onboardDoctorId = doctor.get().getOnboardDoctorId();
        // Without an onboard doctor id there is nothing to link by, so the scope is this login
        // alone.
        if (StringUtils.isBlank(onboardDoctorId)) {
            return doctorIds;
        }
        for (final DoctorEntity sibling : doctorRepository.findAllByOnboardDoctorId(onboardDoctorId)) {
            doctorIds.add(sibling.getId());
        }
        return doctorIds;
    }
}
