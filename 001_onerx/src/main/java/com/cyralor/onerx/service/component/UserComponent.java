/*
 * Manages user accounts. It creates, updates, deletes and looks up users, changes and resets
 * passwords with a reuse history, handles OTP-based email and mobile verification with resend
 * limits, manages doctor staff accounts, account status and profile pictures, and logs doctors
 * out. Each operation loads a UserEntity through the user repository, checks the caller with the
 * inherited authorization and validation helpers, and then saves it. Each user has one OtpEntity
 * row, created alongside the user, which the verification and resend methods need. When the user's
 * role is the doctor role, changes to email, mobile and profile picture are copied to the
 * DoctorEntity with the same id.
 */
package com.cyralor.onerx.service.component;

import com.google.common.base.Objects;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.FileUploadException;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.authentication.ChangePasswordRequest;
import com.cyralor.onerx.model.authentication.OtpRequest;
import com.cyralor.onerx.model.authentication.OtpVerificationRequest;
import com.cyralor.onerx.model.authentication.PasswordResetLinkRequest;
import com.cyralor.onerx.model.authentication.PasswordResetRequest;
import com.cyralor.onerx.model.authentication.ResetPasswordRequest;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.doctor.DoctorDetails;
import com.cyralor.onerx.model.doctor.staff.CreateStaffRequest;
import com.cyralor.onerx.model.otp.OtpPurpose;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.cyralor.onerx.model.search.SearchUserRequest;
import com.cyralor.onerx.model.user.CreateUserRequest;
import com.cyralor.onerx.model.user.UpdateUserRequest;
import com.cyralor.onerx.model.user.UserDetails;
import com.cyralor.onerx.service.component.otp.OTPComponent;
import com.cyralor.onerx.service.component.verification.VerificationLinkComponent;
import com.cyralor.onerx.service.constant.VerificationLinkPurpose;
import com.cyralor.onerx.service.entity.DoctorEntity;
import com.cyralor.onerx.service.entity.OtpEntity;
import com.cyralor.onerx.service.entity.UserEntity;
import com.cyralor.onerx.service.entity.otp.OtpVerificationEntity;
import com.cyralor.onerx.service.entity.verification.VerificationLinkEntity;
import com.cyralor.onerx.service.mapper.SmsMapper;
import com.cyralor.onerx.service.mapper.UserMapper;
import com.cyralor.onerx.service.pojo.SMSMessage;
import com.cyralor.onerx.service.repository.DoctorActivityRepository;
import com.cyralor.onerx.service.repository.DoctorRepository;
import com.cyralor.onerx.service.repository.OtpRepository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.cyralor.onerx.service.repository.UserRepository;
import com.cyralor.onerx.service.repository.notification.SimpleSmSServiceRepository;
import com.cyralor.onerx.service.util.AesUtil;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import lombok.NonNull;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under the same name as BEAN_NAME. The caller's role, vendor and user id, and the
 * checks on authorization, email, mobile, limit, offset and ordering, come from UserContext.
 */
@Component("userComponent")
public class UserComponent extends UserContext {

    private static final Logger log = LogManager.getLogger(UserComponent.class);

    /**
     * Role name that marks a user whose id is also a DoctorEntity id. It decides whether updates
     * and profile pictures are copied to the doctor record and whether adminLogout does anything.
     */
    private static final String ONE_RX_DOCTOR = "ONE_RX_DOCTOR";

    public static final String BEAN_NAME = "userComponent";

    /**
     * Added to the current time when a verification OTP is issued. With the default, an OTP issued
     * at time T is stamped valid until T + 300000.
     */
    @Value("${onerx.login.otp.validity.millis:300000}")
    private long otpValidityMillis; // 5 minutes

    /**
     * Minimum gap between two resends. enforceResendLimits rejects a resend when the elapsed time
     * is less than or equal to this value.
     */
    @Value("${onerx.login.otp.resend.waittime:60000}")
    private long otpResendWaitTimeMillis; // 1 minute

    /**
     * Maximum number of resends per channel. With the default of 4, stored counts 0 to 3 are
     * allowed and a count of 4 is rejected.
     */
    @Value("${onerx.login.otp.resend.counter:4}")
    private int otpResendCounter; // 4 times

    /**
     * The property has no default, so it must be configured. It is the initial password of users
     * created by createUserFromDoctorDetails.
     */
    @Value("${onerx.doctor.default.password}")
    private String doctorDefaultPassword;

    @Resource(name = "otpComponent")
    private OTPComponent otpComponent;

    @Resource(name = "verificationLinkComponent")
    private VerificationLinkComponent verificationLinkComponent;

    @Resource(name = "userRepository")
    private UserRepository userRepository;

    @Resource(name = "doctorRepository")
    private DoctorRepository doctorRepository;

    @Resource(name = "otpRepository")
    private OtpRepository otpRepository;

    @Resource(name = "userMapper")
    private UserMapper userMapper;

    @Resource(name = "smsRespository")
    private SimpleSmSServiceRepository smsRepository;

    @Resource(name = "smsMapper")
    private SmsMapper smsMapper;

    @Resource(name = "sqlRepository")
    private SqlRepository sqlRepository;

    @Resource(name = "doctorActivityRepository")
    private DoctorActivityRepository doctorActivityRepository;

    @Resource(name = "assignmentComponent")
    private AssignmentComponent assignmentComponent;

    @Resource(name = "fileStorageComponent")
    private FileStorageComponent fileStorageComponent;

    /**
     * The order matters. Validation sees the raw input, trimming happens before the authorization
     * and duplicate-email checks, and the OTP row is created only after the user is saved, so a
     * rejected request leaves nothing behind. The returned details carry the vendorId argument,
     * not the value from the request.
     */
    public UserDetails createUser(final CreateUserRequest createUserRequest, final String vendorId) throws UserInputException, SystemException, ForbiddenAccessException {
        log.info("Processing create a user request. (email={})", createUserRequest.getEmail());
        validateCreateUserData(createUserRequest);
        sanitizeUserData(createUserRequest);
        checkAuthorizationContext(createUserRequest.getEmail(), vendorId);
        checkIfUserExistInDb(createUserRequest);
        UserDetails userDetails = createUserInRds(createUserRequest);
        userDetails.setVendorId(vendorId);
        createOtpEntity(userDetails.getId());
        return userDetails;
    }

    /**
     * Saves an empty OtpEntity keyed by the user id. verifyContact and resendVerificationOtp fail
     * without this row, so every account that needs OTP verification must get one.
     */
    private void createOtpEntity(final String userId) {
        OtpEntity otpEntity = new OtpEntity();
        otpEntity.setUserId(userId);
        otpRepository.save(otpEntity);
    }

    /**
     * The random UUID is set after mapping, so it replaces any id the mapper produced. Any failure
     * in mapping or saving is logged and turned into a SystemException, so callers never see the
     * underlying exception.
     */
    private UserDetails createUserInRds(final CreateUserRequest createUserRequest) throws SystemException {
        log.info("Processing create user. (userName={})", createUserRequest.getEmail());
        try {
            String userId = UUID.randomUUID().toString();
            UserEntity userEntity = userMapper.toUserEntity(createUserRequest);
            userEntity.setId(userId);
            userRepository.save(userEntity);
            return userMapper.toUserDetails(userEntity);
        } catch (Exception e) {
            log.error("Error while creating user in RDS. (userName={})", createUserRequest.getEmail(), e);
            throw new SystemException("Error while createing user.");
        }
    }

    /**
     * Duplicates are detected by email only. Staff creation also checks the mobile number.
     */
    private void checkIfUserExistInDb(final CreateUserRequest createUserRequest) throws UserInputException {
        Optional<UserEntity> optionalEntity = userRepository.findByEmail(createUserRequest.getEmail());
        if (optionalEntity.isPresent()) {
            throw new UserInputException("User with email " + createUserRequest.getEmail() + " already exist.");
        }
    }

    /**
     * Runs after validation, so a value that is valid only with surrounding spaces is still
     * accepted and then stored trimmed. A null email or name throws a NullPointerException, but
     * validation rejects those first.
     */
    private void sanitizeUserData(final CreateUserRequest createUserRequest) {
        createUserRequest.setEmail(createUserRequest.getEmail().trim());
        createUserRequest.setName(createUserRequest.getName().trim());
    }

    /**
     * Checks run in order and the first failure wins: email, mobile, name, vendor, both password
     * fields, equality, then the shared password rules. The length and history rules in
     * validatePasswordPolicy are not applied to new users.
     */
    private void validateCreateUserData(final CreateUserRequest createUserRequest) throws UserInputException {
        // Validate email id.
        validateEmail(createUserRequest.getEmail());
        // Validate mobile number.
        validateUserMobile(createUserRequest.getMobile());
        if (StringUtils.isBlank(createUserRequest.getName())) {
            throw new UserInputException("Name cannot be blank");
        }

        if (StringUtils.isBlank(createUserRequest.getVendorId())) {
            throw new UserInputException("Client cannot be blank");
        }
        if (StringUtils.isBlank(createUserRequest.getPassword())) {
            throw new UserInputException("password cannot be blank");
        }
        if (StringUtils.isBlank(createUserRequest.getConfirmPassword())) {
            throw new UserInputException("Confirm password cannot be blank");
        }
        if (!createUserRequest.getPassword().equals(createUserRequest.getConfirmPassword())) {
            throw new UserInputException("Password and confirm password mismatch");
        }
        if (!createUserRequest.getPassword().equals(createUserRequest.getConfirmPassword())) {
            throw new UserInputException("Password and confirm password mismatch");
        }
        OneRxUtil.validatePassword(createUserRequest.getPassword());
    }

    /**
     * Email and mobile must be non-blank, and the name is checked after them. A doctor login may
     * resend the same email or mobile but cannot change either one. Other callers get the new
     * value validated before it is saved.
     */
    @Transactional
    public void updateUser(@NonNull final UpdateUserRequest updateUserRequest) throws ForbiddenAccessException, UserInputException, SystemException {
        Optional<UserEntity> optionalEntity = userRepository.findById(updateUserRequest.getId());
        if (!optionalEntity.isPresent()) {
            throw new ResourceNotFoundException("User not found");
        }
        UserEntity entity = optionalEntity.get();
        if (StringUtils.isBlank(updateUserRequest.getEmail())) {
            throw new UserInputException("Email cannot be blank");
        }

        if (StringUtils.isBlank(updateUserRequest.getMobile())) {
            throw new UserInputException("Mobile cannot be blank");
        }
        if (!Objects.equal(entity.getEmail(), updateUserRequest.getEmail())) {
            if (isDoctorLogin()) {
                throw new UserInputException("Email cannot be changed. To change get in touch with 1rx admin");
            }
            validateEmail(updateUserRequest.getEmail());
        }

        if (!Objects.equal(entity.getMobile(), updateUserRequest.getMobile())) {
            if (isDoctorLogin()) {
                throw new UserInputException("Mobile number cannot be changed. To change get in touch with 1rx admin.");
            }
            validateUserMobile(updateUserRequest.getMobile());
        }
        if (StringUtils.isBlank(updateUserRequest.getName())) {
            throw new UserInputException("Name cannot be blank");
        }
        // Check auth context.
        checkAuthorizationContext(entity.getId(), entity.getVendorId());
        // Authorization is checked against both the stored vendor and the requested vendor, so
        // moving a user to another vendor needs access to both.
        checkAuthorizationContext(entity.getId(), updateUserRequest.getVendorId());
        // Role id "1" is treated as admin. Only an admin may set the role name to "1", and a blank
        // role name leaves the stored role unchanged.
        boolean adminUser = "1".equalsIgnoreCase(this.getRoleId());
        if (!adminUser && "1".equals(updateUserRequest.getRoleName())) {
            throw new ForbiddenAccessException("Role cannot be upgrade to Admin");
        }
        try {

            entity.setName(updateUserRequest.getName());
            entity.setEmail(updateUserRequest.getEmail());
            entity.setMobile(updateUserRequest.getMobile());
            entity.setVendorId(updateUserRequest.getVendorId());
            if (!StringUtils.isBlank(updateUserRequest.getRoleName())) {
                entity.setRoleName(updateUserRequest.getRoleName());
            }
            userRepository.save(entity);
        } catch (Exception e) {
            log.error("Error while updating user in DB. (userId={})", entity.getId(), e);
            throw new SystemException("User update failed.");
        }
        // The user row is already saved at this point. Any failure while copying email and mobile
        // to the doctor record is only logged, so the two records can differ afterwards.
        if(ONE_RX_DOCTOR.equals(entity.getRoleName())){
            try {
                DoctorEntity doctorEntity = doctorRepository.findById(entity.getId()).orElse(null);
                doctorEntity.setEmail(updateUserRequest.getEmail());
                doctorEntity.setPhone(updateUserRequest.getMobile());
                doctorRepository.save(doctorEntity);
            }catch(Exception e){
                log.error("Error while updating doctor email and mobile.");
            }

        }
    }

    /**
     * Authorization is checked with the requested id and the stored vendor before any details are
     * mapped, so a missing user is reported before a forbidden one.
     */
    public UserDetails getUserDetails(final String userId) throws ForbiddenAccessException, ResourceNotFoundException {
        Optional<UserEntity> optionalEntity = userRepository.findById(userId);
        if (!optionalEntity.isPresent()) {
            throw new ResourceNotFoundException("User not found");
        }
        UserEntity entity = optionalEntity.get();
        checkAuthorizationContext(userId, entity.getVendorId());
        UserDetails details = userMapper.toUserDetails(entity);
        return details;
    }

    /**
     * The OTP row is deleted before the user row, in one transaction. Any failure in either delete
     * is logged at fatal level and rethrown as a SystemException.
     */
    @Transactional
    public void deleteUser(final String userId) throws SystemException, ForbiddenAccessException, ResourceNotFoundException {
        log.info("Processing delete user. (userId={})", userId);
        Optional<UserEntity> optionalEntity = userRepository.findById(userId);
        if (!optionalEntity.isPresent()) {
            throw new ResourceNotFoundException("User not found");
        }
        UserEntity entity = optionalEntity.get();
        checkAuthorizationContext(userId, entity.getVendorId());
        try {
            otpRepository.deleteByUserId(userId);
            userRepository.deleteById(userId);
            log.info("User deleted from RDS. (userId={})", userId);
        } catch (Exception e) {
            log.fatal("Error while deleting user in RDS. (userId={})", userId, e);
            throw new SystemException("Error while deleting user from RDS.");
        }
    }

    /**
     * The old password is checked against the decrypted stored value, then the new password is
     * encrypted and the change time is stamped. The save also writes the updated recent-password
     * list, which validatePasswordPolicy prepared.
     */
    public void changePassword(final ChangePasswordRequest passwordRequest, final String userId) throws UserInputException, ForbiddenAccessException, SystemException {
        Optional<UserEntity> optionalEntity = userRepository.findById(userId);
        if (!optionalEntity.isPresent()) {
            throw new ResourceNotFoundException("User not found");
        }
        UserEntity entity = optionalEntity.get();
        validateChangePasswordRequest(userId, entity, passwordRequest);
        try {
            log.info("Processing change password request. (email={})", entity.getId());
            entity.setPassword(AesUtil.encrypt(passwordRequest.getNewPassword()));
            entity.setLastPasswordChangeTimeMillis(System.currentTimeMillis());
            userRepository.save(entity);

        } catch (Exception e) {
            log.error("Error while changing user password", e);
            throw new SystemException("Error while changing user password", e);
        }
    }

    /**
     * The token must belong to a password-reset or new-user-activation link; any other purpose is
     * rejected as an invalid link. The link is marked consumed only after the new password is
     * saved. If marking it fails, the password stays changed but the caller gets a
     * SystemException.
     */
    public void changePasswordWithLink(final PasswordResetLinkRequest request) throws UserInputException, SystemException {
        if (request == null || StringUtils.isBlank(request.getToken()) || StringUtils.isBlank(request.getPassword())
                || StringUtils.isBlank(request.getConfirmPassword())) {
            throw new UserInputException("Invalid password reset request");
        }
        if (!StringUtils.equals(request.getPassword(), request.getConfirmPassword())) {
            throw new UserInputException("Passwords do not match");
        }
        VerificationLinkEntity link = verificationLinkComponent.validateToken(request.getToken(), null);
        if (link.getPurpose() != VerificationLinkPurpose.PASSWORD_RESET
                && link.getPurpose() != VerificationLinkPurpose.NEW_USER_ACTIVATION) {
            throw new UserInputException("Invalid link");
        }
        Optional<UserEntity> userOpt = userRepository.findById(link.getUserId());
        if (!userOpt.isPresent()) {
            throw new ResourceNotFoundException("User not found");
        }

        UserEntity entity = userOpt.get();
        validatePasswordPolicy(request.getPassword(), entity);
        try {
            log.info("Processing change password via link. (userId={})", entity.getId());
            entity.setPassword(AesUtil.encrypt(request.getPassword()));
            entity.setLastPasswordChangeTimeMillis(System.currentTimeMillis());
            userRepository.save(entity);
            verificationLinkComponent.markConsumed(link);
        } catch (Exception e) {
            log.error("Error while changing user password via link", e);
            throw new SystemException("Error while changing user password", e);
        }
    }

    /**
     * Looks the user up by email only. The OTP is checked before the password policy, and the OTP
     * is marked verified only after the save succeeds. An unknown email is reported as wrong input
     * rather than not found.
     */
    public void changePasswordWithOtp(final PasswordResetRequest request) throws UserInputException, SystemException {
        Optional<UserEntity> userOpt = userRepository.findByEmail(request.getUsername());
        if (userOpt.isPresent()) {
            UserEntity entity = userOpt.get();
            OtpVerificationEntity otp = otpComponent.verifyOtp(entity.getId(), request.getIdentifier(), OtpPurpose.PASSWORD_RESET, request.getOtp());
            validatePasswordPolicy(request.getPassword(), entity);
            try {
                log.info("Processing change password request via OTP. (email={})", entity.getId());
                entity.setPassword(AesUtil.encrypt(request.getPassword()));
                entity.setLastPasswordChangeTimeMillis(System.currentTimeMillis());
                userRepository.save(entity);
                otpComponent.markOtpVerified(otp);
            } catch (Exception e) {
                log.error("Error while changing user password", e);
                throw new SystemException("Error while changing user password", e);
            }
        } else {
            throw new UserInputException("Wrong user provided");
        }
    }

    /**
     * Decrypts the stored password before anything else. The checks then run in order: blank
     * username, wrong current password, confirm mismatch, new equal to current, and finally the
     * full policy with its history check.
     */
    private void validateChangePasswordRequest(final String username, final UserEntity entity, final ChangePasswordRequest passwordRequest) throws UserInputException, ForbiddenAccessException {
        String storedPassword = AesUtil.decrypt(entity.getPassword());
        if (StringUtils.isBlank(username)) {
            throw new UserInputException("Invalid username provided.");
        }
        if (!storedPassword.equals(passwordRequest.getOldPassword())) {
            throw new UserInputException("Current password didnt match.");
        }
        if (!passwordRequest.getNewPassword().equals(passwordRequest.getConfirmPassword())) {
            throw new UserInputException("New password and confirm password is not same.");
        }
        if (storedPassword.equals(passwordRequest.getNewPassword())) {
            throw new UserInputException("New password is same as old password.");
        }
        validatePasswordPolicy(passwordRequest.getNewPassword(), entity);
    }

    /**
     * Length must be 8 to 40 inclusive, so 7 characters fail and 40 pass. The method also rewrites
     * entity.recentPasswords in memory, and callers must save the entity for the history to
     * persist. If the final rule check throws, the rewritten list is simply not saved by the
     * callers shown.
     */
    public void validatePasswordPolicy(final String password, final UserEntity entity) throws UserInputException {
        if (!(password.length() >= 8 && password.length() <= 40)) {
            throw new UserInputException("Password length should be between 8 to 40.");
        }
        // Recent passwords are kept encrypted as a comma separated list; the current one is checked too.
        LinkedList<String> oldPasswords = Optional.ofNullable(entity.getRecentPasswords())
                .map(s -> Stream.of(s.split(",")).map(String::trim).collect(Collectors.toCollection(LinkedList::new)))
                .orElseGet(LinkedList::new);
        // The current encrypted password is added as the newest entry, so it is checked too and
        // becomes part of the history once the new password replaces it.
        oldPasswords.addLast(entity.getPassword());
        for (String recentPassword : oldPasswords) {
            // Blank entries, for example from an empty stored list, are skipped instead of being
            // decrypted.
            if (StringUtils.isNotBlank(recentPassword)) {
                String decryptedPassword = AesUtil.decrypt(recentPassword);
                if (password.equals(decryptedPassword)) {
                    throw new UserInputException("New password cannot be one of last 5 passwords.");
                }
            }
        }
        // Keeps the history bounded. With four stored entries a,b,c,d plus current e, the list has
        // five, a is dropped and "b,c,d,e" is stored. The next change then checks those four plus
        // the then-current password.
        if (oldPasswords.size() >= 5) {
            oldPasswords.removeFirst(); // remove oldest password in list
        }
        entity.setRecentPasswords(String.join(",", oldPasswords));
        OneRxUtil.validatePassword(password);
    }

    /**
     * The username must be this user's email or mobile, as enforced by validateUser. Email takes
     * precedence when it matches both patterns. Each branch refuses an already verified channel,
     * stores a fresh OTP with its expiry, and only the mobile branch sends a message from this
     * method.
     */
    public void verifyContact(@NonNull final OtpRequest otpRequest, final String userId) throws UserInputException, ForbiddenAccessException {
        UserEntity entity = validateUser(otpRequest.getUsername(), userId);
        boolean isEmail = isEmail(otpRequest.getUsername());
        boolean isMobile = isMobile(otpRequest.getUsername());

        Optional<OtpEntity> otpEntityOptional = otpRepository.findByUserId(userId);
        if (!otpEntityOptional.isPresent()) {
            throw new ResourceNotFoundException("User not found");
        }
        OtpEntity otpEntity = otpEntityOptional.get();
        if (isEmail) {
            if (BooleanUtils.isTrue(entity.isEmailVerified())) {
                throw new UserInputException("Email already verified");
            }
            otpEntity.setEmailVerificationOtpValidityMillis(System.currentTimeMillis() + otpValidityMillis);
            otpEntity.setEmailVerificationOtp(OneRxUtil.generateOtp());
            otpRepository.save(otpEntity);
        } else if (isMobile) {
            if (BooleanUtils.isTrue(entity.isMobileVerified())) {
                throw new UserInputException("Mobile already verified");
            }
            otpEntity.setMobileVerificationOtpValidityMillis(System.currentTimeMillis() + otpValidityMillis);
            otpEntity.setMobileVerificationOtp(OneRxUtil.generateOtp());
            otpRepository.save(otpEntity);
            sendSmsOtp(otpEntity.getMobileVerificationOtp(), "mobile verification", entity);
        }
    }

    /**
     * Resolves the username by email or by mobile and requires the found user's id to equal
     * userId. A known contact that belongs to someone else gives ForbiddenAccessException, and an
     * unknown one gives ResourceNotFoundException.
     */
    private UserEntity validateUser(final String userName, final String userId) throws UserInputException, ForbiddenAccessException {
        if (StringUtils.isBlank(userName)) {
            throw new UserInputException("Invalid username");
        }
        boolean isEmail = isEmail(userName);
        boolean isMobile = isMobile(userName);
        if (!isEmail && !isMobile) {
            throw new UserInputException("Invalid username. Email or mobile number supported.");
        }
        Optional<UserEntity> optionalEntity = Optional.empty();
        if (isEmail) {
            optionalEntity = userRepository.findByEmail(userName);
            if (!optionalEntity.isPresent()) {
                throw new ResourceNotFoundException("User not found");
            }
        } else if (isMobile) {
            optionalEntity = userRepository.findByMobile(userName);
            if (!optionalEntity.isPresent()) {
                throw new ResourceNotFoundException("User not found");
            }
        }
        if (!optionalEntity.get().getId().equals(userId)) {
            throw new ForbiddenAccessException("Access forbidden");
        }
        return optionalEntity.get();
    }

    public boolean isEmail(final String email) {
        Pattern pattern = Pattern.compile(
                "^(?=.{1,64}@)[A-Za-z0-9\\+_-]+(\\.[A-Za-z0-9\\+_-]+)*@"
                        + "[^-][A-Za-z0-9\\+-]+(\\.[A-Za-z0-9\\+-]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Three alternatives are accepted, each with an optional +country code of 1 to 3 digits: 3-3-4
     * digits with optional space, dot or dash separators or a bracketed area code, such as "555
     * 123 4567"; three groups of three, such as "123 456 789"; or a group of three followed by
     * three pairs, such as "123 45 67 89".
     */
    public boolean isMobile(final String mobile) {
        Pattern pattern = Pattern.compile("^(\\+\\d{1,3}( )?)?((\\(\\d{3}\\))|\\d{3})[- .]?\\d{3}[- .]?\\d{4}$" +
                "|^(\\+\\d{1,3}( )?)?(\\d{3}[ ]?){2}\\d{3}$" +
                "|^(\\+\\d{1,3}( )?)?(\\d{3}[ ]?)(\\d{2}[ ]?){2}\\d{2}$");
        Matcher matcher = pattern.matcher(mobile);
        return matcher.matches();
    }

    /**
     * Only a blank OTP is rejected. A missing OTP row or a code that does not match leaves the
     * verified flags unchanged and returns normally, so callers cannot tell success from failure
     * by exceptions.
     */
    public void verifyOtp(@NonNull final OtpVerificationRequest otpRequest, final String userId) throws UserInputException, ForbiddenAccessException {
        if (StringUtils.isBlank(otpRequest.getOtp())) {
            throw new UserInputException("Invailid otp");
        }
        UserEntity entity = validateUser(otpRequest.getUsername(), userId);
        boolean isEmail = isEmail(otpRequest.getUsername());
        boolean isMobile = isMobile(otpRequest.getUsername());
        if (isEmail) {
            OtpEntity otpEntity = otpRepository.findByUserId(entity.getId()).orElse(null);
            if (otpEntity != null && otpEntity.getEmailVerificationOtp().equals(otpRequest.getOtp())) {
                entity.setEmailVerified(true);
                userRepository.save(entity);
            }
        } else if (isMobile) {
            OtpEntity otpEntity = otpRepository.findByUserId(entity.getId()).orElse(null);
            if (otpEntity != null && otpEntity.getMobileVerificationOtp().equals(otpRequest.getOtp())) {
                entity.setMobileVerified(true);
                userRepository.save(entity);
            }
        }
    }

    /**
     * The stored OTP is not regenerated, so the same mobile code is sent again. For an email
     * username, only the counters are updated here. The limits are enforced before the counters
     * change, so a rejected attempt does not use up a resend.
     */
    public void resendVerificationOtp(@NonNull final OtpRequest otpRequest, final String userId) throws UserInputException, ForbiddenAccessException {
        UserEntity entity = validateUser(otpRequest.getUsername(), userId);
        OtpEntity otpEntity = otpRepository.findByUserId(entity.getId())
                .orElseThrow(() -> new UserInputException("Please retry from the start. Last sent details not found"));

        boolean isEmail = isEmail(otpRequest.getUsername());

        int count = getResendCount(otpEntity, isEmail);
        Long lastResendTime = getLastResendTime(otpEntity, isEmail);

        enforceResendLimits(count, lastResendTime);
        updateResendMetadata(otpEntity, isEmail, count + 1);

        otpRepository.save(otpEntity);

        if (!isEmail) {
            sendSmsOtp(otpEntity.getMobileVerificationOtp(), "mobile verification", entity);
        }
    }

    /**
     * A null count, meaning never resent, is treated as 0.
     */
    private int getResendCount(final OtpEntity otpEntity, final boolean isEmail) {
        Integer count = isEmail ? otpEntity.getEmailVerificationOtpResendCount()
                : otpEntity.getMobileVerificationOtpResendCount();
        return count != null ? count : 0;
    }

    /**
     * A null result means there has been no resend yet, and enforceResendLimits then applies no
     * wait.
     */
    private Long getLastResendTime(final OtpEntity otpEntity, final boolean isEmail) {
        return isEmail ? otpEntity.getEmailVerificationOtpResendTimeMillis()
                : otpEntity.getMobileVerificationOtpResendTimeMillis();
    }

    /**
     * The count limit is checked before the time gap. With the defaults, a resend 60000 ms after
     * the last one is rejected because the check is less than or equal, and 60001 ms is allowed.
     * The message reports 60000 / 1000 = 60 seconds.
     */
    private void enforceResendLimits(final int count, final Long lastResendTime) throws UserInputException {
        if (count >= otpResendCounter) {
            throw new UserInputException("Resend limit exhausted.");
        }
        if (lastResendTime == null) {
            return;
        }
        long elapsed = System.currentTimeMillis() - lastResendTime;
        if (elapsed <= otpResendWaitTimeMillis) {
            throw new UserInputException("Please wait " + otpResendWaitTimeMillis / 1000 + " seconds before resending the OTP");
        }
    }

    /**
     * Writes the count and the current time only for the channel being resent, so email and mobile
     * limits are tracked separately.
     */
    private void updateResendMetadata(final OtpEntity otpEntity, final boolean isEmail, final int newCount) {
        long now = System.currentTimeMillis();
        if (isEmail) {
            otpEntity.setEmailVerificationOtpResendCount(newCount);
            otpEntity.setEmailVerificationOtpResendTimeMillis(now);
        } else {
            otpEntity.setMobileVerificationOtpResendCount(newCount);
            otpEntity.setMobileVerificationOtpResendTimeMillis(now);
        }
    }

    private void sendSmsOtp(final String loginOtp, final String reason, final UserEntity entity) {
        // MessageFormat puts the reason at {0} and the passcode at {1}.
        String message = MessageFormat.format("Dear user,\n Your one time passcode for {0} is {1}\n\n-MyRx.", reason, loginOtp);
        SMSMessage smsMessage = smsMapper.toSmsMessage(entity, message);
        smsRepository.sendSms(smsMessage);
    }

    /**
     * The user id is set to the doctor id, and the doctor-mirroring lookups in updateUser and
     * persistUserProfilePic rely on this. The configured default password is stored encrypted. No
     * OtpEntity row is created here, unlike createUser.
     */
    public void createUserFromDoctorDetails(final DoctorDetails doctorDetails, final String vendorId) {
        UserEntity userEntity = userMapper.toUserEntityFromDoctor(doctorDetails);
        userEntity.setId(doctorDetails.getDoctorId());
        userEntity.setVendorId(vendorId);
        userEntity.setPassword(AesUtil.encrypt(doctorDefaultPassword));
        userEntity.setLastPasswordChangeTimeMillis(System.currentTimeMillis());
        userRepository.save(userEntity);
    }

    /**
     * Rejects duplicate email or mobile before mapping. The staff member gets a random UUID and an
     * OTP row, and the returned details carry the vendorId argument.
     */
    public UserDetails createStaffFromDoctorDetails(final DoctorDetails doctorDetails, final CreateStaffRequest createRequest, final String vendorId) throws UserInputException {
        checkIfStaffUserExistInDb(createRequest);
        UserEntity userEntity = userMapper.toUserEntityFromDoctorStaff(doctorDetails, createRequest);
        String staffId = UUID.randomUUID().toString();
        userEntity.setId(staffId);
        userEntity.setVendorId(vendorId);
        userRepository.save(userEntity);
        UserDetails userDetails = userMapper.toUserDetails(userEntity);
        userDetails.setVendorId(vendorId);
        createOtpEntity(userDetails.getId());
        return userDetails;
    }

    /**
     * Returns only users whose role is "ONE_RX_ASSISTANT" and who are assigned to this doctor. The
     * list is empty when there are none.
     */
    public List<UserDetails> getAllStaffUsersForDoctor(final String doctorId) {
        List<UserDetails> staffUsers = new ArrayList<>();
        Iterable<UserEntity> entityIterable = userRepository.findAllByAssignedDoctorAndRoleName(doctorId,
                "ONE_RX_ASSISTANT");
        for (UserEntity entity : entityIterable) {
            UserDetails userDetails = userMapper.toUserDetails(entity);
            staffUsers.add(userDetails);
        }
        return staffUsers;
    }

    /**
     * The staff user must be assigned to doctorId. The delete then goes through deleteUser, which
     * also runs the authorization check and removes the OTP row.
     */
    public void deleteStaffUserForDoctor(final String doctorId, final String staffId) throws SystemException, UserInputException, ForbiddenAccessException {
        Optional<UserEntity> optionalUser = userRepository.findById(staffId);
        if (optionalUser.isPresent() ) {
            if(doctorId.equals(optionalUser.get().getAssignedDoctor())){
                deleteUser(staffId);
            } else{
                throw new UserInputException("Staff user not assigned to respective doctor");
            }
        } else {
            throw new UserInputException("No Staff user present for given ID");
        }
    }

    /**
     * Email is checked first, so a request that clashes on both fields reports the email.
     */
    private void checkIfStaffUserExistInDb(final CreateStaffRequest createRequest) throws UserInputException {
        Optional<UserEntity> optionalEntity = userRepository.findByEmail(createRequest.getEmail());
        if (optionalEntity.isPresent()) {
            throw new UserInputException("Staff with email " + createRequest.getEmail() + " already exist.");
        }
        optionalEntity = userRepository.findByMobile(createRequest.getPhone());
        if (optionalEntity.isPresent()) {
            throw new UserInputException("Staff with mobile " + createRequest.getPhone() + " already exist.");
        }
    }

    /**
     * Limit and offset are validated before the query runs.
     */
    public List<AutoSuggest> autoSuggestSearch(final DataTableSearchRequest dataTableSearchRequest) throws UserInputException {
        validateLimitOffset(dataTableSearchRequest.getLimit(), dataTableSearchRequest.getOffset());
        return sqlRepository.userAutoSuggestSearch(dataTableSearchRequest);
    }

    /**
     * Uses the id from the current user context. No vendor authorization check runs, because it
     * only returns the caller's own record.
     */
    public UserDetails getUserByUserContext() throws ForbiddenAccessException, ResourceNotFoundException {
        Optional<UserEntity> optionalEntity = userRepository.findById(getUserId());
        if (!optionalEntity.isPresent()) {
            throw new ResourceNotFoundException("User not found");
        }
        UserEntity entity = optionalEntity.get();
        return userMapper.toUserDetails(entity);
    }

    /**
     * A missing user is skipped without error. Email, mobile and vendor are overwritten from the
     * doctor details without the validation that updateUser applies.
     */
    public void updateUserFromDoctorDetails(final DoctorDetails doctorDetails) {
        UserEntity entity = userRepository.findById(doctorDetails.getDoctorId()).orElse(null);
        if(entity==null){
            return;
        }
        entity.setName(doctorDetails.getFullName());
        entity.setEmail(doctorDetails.getEmail());
        entity.setMobile(doctorDetails.getPhone());
        entity.setVendorId(doctorDetails.getVendorId());
        userRepository.save(entity);
    }

    /**
     * Checks authorization before applying the change. updateStatusFromIntegration below applies
     * the same change without that check.
     */
    public void updateStatus(final String userId, final boolean status) throws ForbiddenAccessException, ResourceNotFoundException {
        UserEntity entity = userRepository.findById(userId).orElse(null);
        if(entity==null){
            throw new ResourceNotFoundException("User not found");
        }
        checkAuthorizationContext(userId, entity.getVendorId());
        applyUserStatusChange(entity, status);
    }

    public void updateStatusFromIntegration(final String userId, final boolean status) throws ResourceNotFoundException {
        UserEntity entity = userRepository.findById(userId).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException("User not found");
        }
        applyUserStatusChange(entity, status);
    }

    /**
     * Also stamps lastLoginTimeMillis with the current time. When the user has an assigned doctor,
     * that doctor's record receives the same status, and a missing doctor record is skipped.
     */
    private void applyUserStatusChange(final UserEntity entity, final boolean status) {
        entity.setStatus(status);
        entity.setLastLoginTimeMillis(System.currentTimeMillis());
        userRepository.save(entity);
        if(StringUtils.isNotBlank(entity.getAssignedDoctor())){
            DoctorEntity doctorEntity = doctorRepository.findById(entity.getAssignedDoctor()).orElse(null);
            if(doctorEntity==null){
                return;
            }
            doctorEntity.setStatus(status);
            doctorRepository.save(doctorEntity);
        }

    }

    /**
     * Limit, offset and ordering are validated before the search runs.
     */
    public DataTableResponse<List<UserDetails>> searchUsers(final SearchUserRequest searchUserRequest) throws UserInputException {
        validateLimitOffset(searchUserRequest.getLimit(), searchUserRequest.getOffset());
        validateOrderBy(searchUserRequest.getOrderBy());
        return sqlRepository.searchUsers(searchUserRequest);
    }

    /**
     * The user is looked up by id, using the request's userName value as that id. The new password
     * only has to be non-blank here: no length, rule or history check runs, and recentPasswords is
     * left unchanged.
     */
    public void resetPassword(final ResetPasswordRequest resetPasswordRequest) throws ForbiddenAccessException, ResourceNotFoundException, UserInputException {
        if (resetPasswordRequest == null || StringUtils.isBlank(resetPasswordRequest.getNewPassword())) {
            throw new UserInputException("Password cannot be empty.");
        }
        UserEntity entity = userRepository.findById(resetPasswordRequest.getUserName()).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException("User not found");
        }
        checkAuthorizationContext(entity.getId(), entity.getVendorId());
        entity.setPassword(AesUtil.encrypt(resetPasswordRequest.getNewPassword()));
        entity.setLastPasswordChangeTimeMillis(System.currentTimeMillis());
        userRepository.save(entity);
    }

    /**
     * Clears the MFA secret and verified flag on the loaded entity inside the transaction. There
     * is no explicit save call.
     */
    @Transactional
    public void resetMfa(final String userId) throws ResourceNotFoundException, ForbiddenAccessException {
        UserEntity entity = userRepository.findById(userId).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException("User not found");
        }
        checkAuthorizationContext(userId, entity.getVendorId());
        entity.setMfaSecret(null);
        entity.setMfaVerified(false);
    }

    /**
     * Returns whole days since the last password change, or -1 when the user does not exist.
     */
    public int getLastPasswordChangeDays(final String userId) {
        Optional<UserEntity> userOpt = userRepository.findById(userId);
        if (userOpt.isPresent()) {
            UserEntity user = userOpt.get();
            Long days = DateTimeUtility.getDaysDifferenceFromMS(user.getLastPasswordChangeTimeMillis(),
                    System.currentTimeMillis());
            return days.intValue();
        } else {
            return -1;
        }
    }

    /**
     * Does nothing for users without the doctor role. For doctors, it removes the activity record
     * if one exists and removes the doctor from the assignment pool. Failures in those steps are
     * only logged, so the caller sees success.
     */
    public void adminLogout(final String userId) throws ResourceNotFoundException, ForbiddenAccessException, SystemException {
        UserEntity userEntity = userRepository.findById(userId).orElse(null);
        if (userEntity == null) {
            throw new ResourceNotFoundException("User not found");
        }
        if(!ONE_RX_DOCTOR.equals(userEntity.getRoleName())){
            return;
        }
        // A root context acts on behalf of the doctor's own vendor.
        String vendorId = getVendorId();
        // A "ROOT" vendor context is replaced with the doctor's stored vendor, so the pool removal
        // uses a real vendor id.
        if ("ROOT".equalsIgnoreCase(vendorId)) {
            vendorId = userEntity.getVendorId();
        }
        try {
            doctorActivityRepository.findById(userId).ifPresent(entity -> doctorActivityRepository.deleteById(userId));
            assignmentComponent.removeDoctorFromPool(userId, vendorId);
        } catch (Exception e) {
            log.error("Error while removing doctor from the pool, message: {}", e.getMessage());
        }
    }
	
	/**
	 * When the current picture is already stored under "/user/", its base name is reused so the
	 * upload takes the same name. Otherwise the user id is used as the name. An upload failure
	 * becomes a SystemException, and the stored URL is then saved through persistUserProfilePic.
	 */
	public String addUserProfilePic(final InputStream uploadedInputStream, final FormDataContentDisposition fileDetail, final String userId)
            throws ResourceNotFoundException, SystemException {
        UserEntity entity = userRepository.findById(userId).orElseThrow(() -> new ResourceNotFoundException("User not found"));
        String nameToSave = fileStorageComponent.isStoredUrl(entity.getProfilePic(), "/user/")
                ? fileStorageComponent.fileBaseNameFromUrl(entity.getProfilePic(), "/user/")
                : userId;
        String fileName;
        try {
            fileName = fileStorageComponent.storeFile(uploadedInputStream, fileDetail, nameToSave, "/user/");
        } catch (FileUploadException e) {
            throw new SystemException("Error while uploading Profile Pic");
        }
        String fileUrl = fileStorageComponent.getFileUrl(fileName, "/user/");
        return persistUserProfilePic(entity, fileUrl);
    }

    /**
     * Saves the given URL as it is, without storing a file or checking where it points.
     */
    public String setProfilePicUrl(final String userId,
                                   final String profilePicUrl) throws ResourceNotFoundException {
        UserEntity entity = userRepository.findById(userId)
                .orElseThrow(() -> new ResourceNotFoundException("User not found"));
        return persistUserProfilePic(entity, profilePicUrl);
    }

    /**
     * The user row is saved first. For doctor-role users, the same URL is copied to the doctor
     * record, and a failure there is only logged. The URL is returned to the caller either way.
     */
    private String persistUserProfilePic(final UserEntity entity, final String profilePicUrl) {
        entity.setProfilePic(profilePicUrl);
        userRepository.save(entity);
        if (ONE_RX_DOCTOR.equals(entity.getRoleName())) {
            try {
                DoctorEntity doctorEntity = doctorRepository.findById(entity.getId()).orElse(null);
                if (doctorEntity != null) {
                    doctorEntity.setProfilePic(profilePicUrl);
                    doctorRepository.save(doctorEntity);
                }
            } catch (Exception e) {
                log.error("Error while mirroring profile pic to doctor. (doctorId={})", entity.getId(), e);
            }
        }
        return profilePicUrl;
    }

}
