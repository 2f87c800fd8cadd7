/*
 * Builds user entities for plain users, doctors and doctor staff, and maps entities back to
 * UserDetails. Passwords are always stored through AesUtil.encrypt. Doctor and staff accounts get
 * a password from OneRxUtil.generateOtp and a fixed role name. Outgoing details never copy the
 * password and add a vendor name looked up through the cache manager.
 */
package com.cyralor.onerx.service.mapper;

import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.doctor.staff.CreateStaffRequest;
import com.cyralor.onerx.model.user.CreateUserRequest;
import com.cyralor.onerx.model.user.UserDetails;
import com.cyralor.onerx.service.component.OnerxCacheManager;
import com.cyralor.onerx.service.entity.UserEntity;
import com.cyralor.onerx.service.util.AesUtil;
import com.cyralor.onerx.service.util.OneRxUtil;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * Mapper for user data
 *
 */
@Component(UserMapper.BEAN_NAME)
public class UserMapper {

    private static final Logger log = LogManager.getLogger(UserMapper.class);

    public static final String BEAN_NAME = "userMapper";
    /**
     * The cache manager is used only to resolve vendor names for toUserDetails.
     */
    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    /**
     * Maps user details for a particular user
     */
    public UserDetails toUserDetails(final UserEntity userEntity) {
        UserDetails userDetails = new UserDetails();
        // "password" is excluded so the stored value never reaches the details object.
        BeanUtils.copyProperties(userEntity, userDetails, "password");
        // "ROOT" in any letter case skips the vendor lookup; any failure in the lookup is logged
        // and leaves the vendor name unset without failing the mapping.
        if (!"ROOT".equalsIgnoreCase(userEntity.getVendorId())) {
            try {
                String name = onerxCacheManager.getVendor(userEntity.getVendorId()).getName();
                userDetails.setVendorName(name);
            } catch (Exception e) {
                log.error("Errpr while getting vendor details", e);
            }
        }
        return userDetails;
    }

    /**
     * Maps a create user request to a user entity
     */
    public UserEntity toUserEntity(final CreateUserRequest createUserRequest) {
        UserEntity entity = new UserEntity();
        entity.setCreatedTimeMillis(System.currentTimeMillis());
        // Both the creation time and the password-change time are set on creation, so a new
        // account starts with a fresh password age.
        entity.setPassword(AesUtil.encrypt(createUserRequest.getPassword()));
        entity.setLastPasswordChangeTimeMillis(System.currentTimeMillis());
        entity.setMobile(createUserRequest.getMobile());
        entity.setName(createUserRequest.getName());
        entity.setRoleName(createUserRequest.getRoleName());
        entity.setEmail(createUserRequest.getEmail());
        entity.setVendorId(createUserRequest.getVendorId());
        return entity;
    }

    /**
     * Creating user entity from doctor details
     */
    public UserEntity toUserEntityFromDoctor(final DoctorDetails doctorDetails) {
        UserEntity entity = new UserEntity();
        entity.setCreatedTimeMillis(System.currentTimeMillis());
        // The request carries no password, so one is generated and stored encrypted; vendorId is
        // left unset for doctor accounts.
        entity.setPassword(AesUtil.encrypt(OneRxUtil.generateOtp()));
        entity.setLastPasswordChangeTimeMillis(System.currentTimeMillis());
        entity.setMobile(doctorDetails.getPhone());
        entity.setName(doctorDetails.getFullName());
        entity.setRoleName("ONE_RX_DOCTOR");
        entity.setEmail(doctorDetails.getEmail());
        // vendorUid holds the remote doctor id, and assignedDoctor links the user to the doctor's
        // own id.
        entity.setVendorUid(doctorDetails.getRemoteDoctorId());
        entity.setAssignedDoctor(doctorDetails.getDoctorId());
        return entity;
    }

    /**
     * Creating user entity from doctor staff details
     */
    public UserEntity toUserEntityFromDoctorStaff(final DoctorDetails doctorDetails, final CreateStaffRequest createRequest) {
        UserEntity entity = new UserEntity();
        entity.setCreatedTimeMillis(System.currentTimeMillis());
        entity.setPassword(AesUtil.encrypt(OneRxUtil.generateOtp()));
        entity.setLastPasswordChangeTimeMillis(System.currentTimeMillis());
        entity.setMobile(createRequest.getPhone());
        // Only the first name is used as the user's name.
        entity.setName(createRequest.getFirstName());
        entity.setRoleName("ONE_RX_ASSISTANT");
        entity.setEmail(createRequest.getEmail());
        entity.setVendorUid(createRequest.getRefStaffId());
        // The staff user is linked to the doctor passed in, not to any id in the staff request,
        // and gets the fixed role "ONE_RX_ASSISTANT".
        entity.setAssignedDoctor(doctorDetails.getDoctorId());
        return entity;
    }
}
