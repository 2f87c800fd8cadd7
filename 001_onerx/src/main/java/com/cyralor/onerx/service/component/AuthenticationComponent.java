/*
 * Authenticates users and vendor clients and issues session tokens. Password login checks
 * credentials, inactivity, a whitelist and the MFA policy. It returns null when no challenge is
 * needed, or an MFA challenge that carries a short-lived security token.
 * verifyMfaAndGenerateSessionToken later turns that token and a TOTP code into a session. Other
 * paths handle SMS OTP login, refresh tokens, API-key vendor sessions, encrypted time-limited
 * client session URLs, token blacklisting and forgot-password requests. The shared state is each
 * user's UserEntity (status, last login, MFA secret) and OtpEntity (login OTP, validity, resend
 * counters), both saved through repositories.
 */
package com.cyralor.onerx.service.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.model.authentication.ClientSessionUrl;
import com.cyralor.onerx.model.authentication.CreateClientSessionUrlRequest;
import com.cyralor.onerx.model.authentication.ForgotPasswordLinkRequest;
import com.cyralor.onerx.model.authentication.GenerateTokenRequest;
import com.cyralor.onerx.model.authentication.LoginMfaChallangeResponse;
import com.cyralor.onerx.model.authentication.LoginRequest;
import com.cyralor.onerx.model.authentication.OtpRequest;
import com.cyralor.onerx.model.authentication.OtpVerificationRequest;
import com.cyralor.onerx.model.authentication.OtpVerificationResponse;
import com.cyralor.onerx.model.authentication.RefreshTokenRequest;
import com.cyralor.onerx.model.authentication.Session;
import com.cyralor.onerx.model.doctor.AvailabilityRequest;
import com.cyralor.onerx.model.otp.OtpPurpose;
import com.cyralor.onerx.service.component.otp.OTPComponent;
import com.cyralor.onerx.service.component.verification.VerificationLinkComponent;
import com.cyralor.onerx.service.constant.OnetimeEnum;
import com.cyralor.onerx.service.entity.BlackListEntity;
import com.cyralor.onerx.service.entity.OtpEntity;
import com.cyralor.onerx.service.entity.UserEntity;
import com.cyralor.onerx.service.entity.VendorEntity;
import com.cyralor.onerx.service.mapper.SmsMapper;
import com.cyralor.onerx.service.mapper.UserMapper;
import com.cyralor.onerx.service.pojo.JwtAuthToken;
import com.cyralor.onerx.service.pojo.SMSMessage;
import com.cyralor.onerx.service.repository.AuthenticationRepository;
import com.cyralor.onerx.service.repository.BlackListTokenRepository;
import com.cyralor.onerx.service.repository.OtpRepository;
import com.cyralor.onerx.service.repository.UserRepository;
import com.cyralor.onerx.service.repository.VendorRepository;
import com.cyralor.onerx.service.repository.notification.Msg91Repository;
import com.cyralor.onerx.service.repository.notification.SimpleSmSServiceRepository;
import com.cyralor.onerx.service.util.AesUtil;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.NonNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(AuthenticationComponent.BEAN_NAME)
@ConfigurationProperties
public class AuthenticationComponent extends UserContext {

  private static final Logger log = LogManager.getLogger(AuthenticationComponent.class);

  /**
   * Seconds, 60 * 60 = 3600, used as the token lifetime passed to generateSessionTokenForVendor.
   */
  private static final int ONE_HOUR = 60 * 60;

  public static final String BEAN_NAME = "authenticationComponent";

  /**
   * Role name compared with the user's role in generateSessionToken to decide whether a SIP agent
   * is registered.
   */
  private static final String ONE_RX_DOCTOR = "ONE_RX_DOCTOR";

  /**
   * Added to the current time to set the login OTP expiry in sendLoginOtp. The default of 300000
   * ms means a code stays valid for five minutes.
   */
  @Value("${onerx.login.otp.validity.millis:300000}") // 5 min
  private long otpValidityMillis;

  /**
   * Minimum gap between resends. resendLoginOtp rejects when the elapsed time is less than or
   * equal to this value, and its message divides by 1000, so the default shows 60 seconds.
   */
  @Value("${onerx.login.otp.resend.waittime:60000}") // 60 sec
  private long otpResendWaitTimeMillis;

  /**
   * Resend cap. resendLoginOtp rejects once the stored count is at least this value, so the
   * default of 4 allows counts 1 to 4 and refuses the fifth resend.
   */
  @Value("${onerx.login.otp.resend.counter:4}")
  private int otpResendCounter;

  /**
   * Lifetime in seconds for web sessions, MFA-verified sessions and client API-key sessions. The
   * default 86400 is one day.
   */
  @Value("${onerx.auth.sessioncookies.id_token.expiry.time:86400}")
  private int sessionCookieExpiryTimeSeconds;

  /**
   * Lifetime in seconds for non-web password sessions, OTP login and weblogin. The default 3600 is
   * one hour.
   */
  @Value("${onerx.auth.cookies.id_token.expiry.time:3600}")
  private int idTokenCookieExpiryTimeSeconds;

  /**
   * Added to the creation time to form the expiry timestamp inside a client session URL. The
   * default 30000 ms gives a link that lasts 30 seconds.
   */
  @Value("${onerx.auth.onetime.url.expiry.time.millis:30000}")
  private long oneTimeUrltimeExpiryMillis;
  
  /**
   * Prefix to which the URL-encoded, encrypted key is appended in
   * createClientUserSessionOneTimeUrl.
   */
  @Value("${onerx.app.client.session.url.basepath}")
  private String clientSessionBasePath;

  /**
   * Global MFA switch, combined with the vendor and role rules in isMfaEnabled.
   */
  @Value("${mfa.enabled:true}")
  private boolean mfaEnabled;

  /**
   * Seconds added to the current epoch second to form the expiry of the MFA security token
   * returned by login.
   */
  @Value("${onerx.auth.mfa.security.token.expiry.time:300}")
  private long mfaSecuirtyTokenExpiryTime;
  
  /**
   * Days allowed since the last login before validateLastLogin deactivates the account.
   */
  @Value("${onerx.auth.inactivity.threshold.days:30}")
  private long maxInactiveDaysAllowed;
  
  /**
   * Issuer passed into the otpauth URL that is encoded into the registration QR code.
   */
  @Value("${onerx.issuer}")
  private String issuer;

  /**
   * Serializes ClientSessionUrl to JSON before encryption and reads it back when the link is
   * redeemed.
   */
  @Autowired
  public ObjectMapper objectMapper;
  
  @Resource(name = "authenticationRepository")
  private AuthenticationRepository authenticationRepository; 
  
  @Resource(name = "doctorComponent")
  private DoctorComponent doctorComponent;
  
  @Resource(name = "otpComponent")
  private OTPComponent otpComponent;
  
  @Resource(name = "verificationLinkComponent")
  private VerificationLinkComponent verificationLinkComponent;
  
  @Resource(name = "commonUtilityComponent")
  private CommonUtilityComponent commonUtilityComponent;
  
  @Resource(name = "userRepository")
  private UserRepository userRepository;
  
  @Resource(name = "vendorRepository")
  private VendorRepository vendorRepository;
  
  @Resource(name = "userMapper")
  private UserMapper userMapper;

  @Resource(name = "otpRepository")
  private OtpRepository otpRepository;

  @Resource(name = "smsRespository")
  private SimpleSmSServiceRepository smsRepository;

  @Resource(name = "smsMapper")
  private SmsMapper smsMapper;

  /**
   * Holds the onetime lists for the MFA whitelist and the relaxed roles, and also the JTI
   * blacklist.
   */
  @Resource(name = "1rxCacheManager")
  private OnerxCacheManager onerxCacheManager;
  
  @Resource(name = "blackListTokenRepository")
  private BlackListTokenRepository blackListTokenRepository;

  @Resource(name = "msg91Repository")
  private Msg91Repository msg91Repository;

  @Resource(name = "mfaComponent")
  private MfaManagerComponent mfaManagerComponent;

  @Transactional
  public LoginMfaChallangeResponse login(@NonNull final LoginRequest loginRequest, final boolean isWebSession)
      throws UserInputException, SystemException {
    // Format checks run before the lookup, so blank usernames, blank passwords and usernames that
    // are neither email nor mobile never reach the repository.
    validateLoginRequest(loginRequest);
    UserEntity entity = getUser(loginRequest.getUsername());
    if(null == entity) {
      log.error("No user found for username : {}.", loginRequest.getUsername());
      throw new UserInputException("Invalid Username or password. Login failed!!!");
    }
    
    // isFalse is true only for Boolean.FALSE, so a user with a null status is treated as active.
    if (BooleanUtils.isFalse(entity.getStatus())) {
      log.error("User account is deactivated. Please activate to login.");
      throw new UserInputException("User account is deactivated. Please contact support@helpdesk.example for reactivation.");
    }
    
    // The stored password is AES-encrypted. It is decrypted and compared with the submitted value
    // using case-sensitive equals.
    String password = AesUtil.decrypt(entity.getPassword());
    
    if (!password.equals(loginRequest.getPassword())) {
      throw new UserInputException("Invalid Username or password. Login failed!!!");
    }
    
    // Inactivity is evaluated only after the password matches. A stale account is deactivated here
    // and the call fails.
    validateLastLogin(entity);
    
    // Whitelisted usernames skip MFA completely and get the same null result as users with MFA
    // off.
    if(isWhiteListedUser(loginRequest.getUsername())) {
      return null;
    }

    if (isMfaEnabled(entity.getVendorId(), entity.getRoleName())) {
      long timenow = Instant.now().getEpochSecond();
      // Example: with the current time at 1,000,000 epoch seconds and the default of 300, the
      // token expires at 1,000,300.
      long expiry = timenow + mfaSecuirtyTokenExpiryTime;
      String securityToken = authenticationRepository.buildMfaSecurityToken(entity.getId(), expiry);

      // isNotTrue covers both null and false, so a user who never finished registration gets the
      // registration challenge again on every login.
      if (BooleanUtils.isNotTrue(entity.getMfaVerified())) {
        // An existing secret is reused so that a QR code scanned earlier still matches. A new
        // secret is generated only when the stored one is blank.
        String mfaSecret = StringUtils.isBlank(entity.getMfaSecret())
            ? mfaManagerComponent.generateSecret()
            : entity.getMfaSecret();
        
        // verifyMfaAndGenerateSessionToken validates codes against the secret it reloads from the
        // user, so this secret must be the same one encoded in the QR code below.
        entity.setMfaSecret(mfaSecret);
        entity.setMfaVerified(false);
        String qrCodeUrl = mfaManagerComponent.getOtpAuthURL(entity.getEmail(), issuer, mfaSecret);
        String qrCode = mfaManagerComponent.generateQrCodeImage(qrCodeUrl);
        // The challenge string must match a case in verifyMfaAndGenerateSessionToken, which
        // compares it in lower case.
        return LoginMfaChallangeResponse.builder()
          .challange("mfa_registration")
          .totpQrCode(qrCode)
          .securityToken(securityToken)
          .build();
      }

      // A registered user only needs to supply a code from the authenticator, together with the
      // security token.
      return LoginMfaChallangeResponse.builder()
        .challange("mfa_token_requested")
        .securityToken(securityToken)
        .build();
    }

    // MFA is not required for this user, so no challenge is returned.
    return null;
  }

  private boolean isWhiteListedUser(String username) {
    
    // The match is exact and case-sensitive against the values of the MFA_WHITELIST_USERS onetime
    // list. A null or empty list whitelists nobody.
    List<OneTime> list = onerxCacheManager.getOnetimes(OnetimeEnum.MFA_WHITELIST_USERS.getName()).getOnetimes();
    
    if(CollectionUtils.isEmpty(list)) {
      return false;
    }
    Set<String> whitelistedUsernames = list.stream().map(OneTime::getValue).collect(Collectors.toSet());
    
    return whitelistedUsernames.contains(username);
  }

  private void validateLastLogin(final UserEntity entity) throws UserInputException {
    // A null last login time never triggers this. Example: with 30 days allowed, the limit is 30
    // times MS_IN_ONE_DAY, so a user last seen 31 days ago goes over it. The status is set to
    // false and saved before the throw, so later logins stop at the status check.
    if (null != entity.getLastLoginTimeMillis()
        && (maxInactiveDaysAllowed * DateTimeUtility.MS_IN_ONE_DAY) < (System.currentTimeMillis() - entity.getLastLoginTimeMillis())) {
      log.error("User {} is being mark inactive for no action since long time ", entity.getId());
      entity.setStatus(Boolean.FALSE);
      userRepository.save(entity);
      throw new UserInputException("User is Inactive due to no login for more than " + maxInactiveDaysAllowed + " Days. Please contact support@helpdesk.example for reactivation of your account.");
    }
  }

  private boolean isMfaEnabled(final String vendorId, final String roleName) {
    // Users without a vendor require MFA whenever the global switch is on. If the switch is off
    // they fall through to the rules below.
    if (StringUtils.isBlank(vendorId) && mfaEnabled) {
      return true;
    }
    
    List<OneTime> list = onerxCacheManager.getOnetimes(OnetimeEnum.MFA_RELAXED_ROLES.getName()).getOnetimes();
    Set<String> relaxedRoles = list.stream().map(OneTime::getValue).collect(Collectors.toSet());
    
    // A non-empty relaxed-role list forces MFA for every role not in it, even when the global
    // switch is off. Example: relaxed {Y} and role X gives true, while role Y goes on to the
    // vendor property.
    if(CollectionUtils.isNotEmpty(relaxedRoles) && !relaxedRoles.contains(roleName)) {
      return true;
    }

    // Vendors without the property default to true, so the result then depends only on the global
    // switch.
    boolean isMfaEnabledForVendor = commonUtilityComponent.getVendorBooleanPropertyOrDefault(vendorId, "@_@mfa.enabled", true);
    
    return isMfaEnabledForVendor && mfaEnabled;
  }
  
  public Session generateSessionToken(@NonNull String userName, final boolean isWebSession)
      throws SystemException, UserInputException, ForbiddenAccessException {
    // getUser throws when the user is unknown, so entity is never null here.
    UserEntity entity = getUser(userName);

    Session session = generateSessionToken(entity, isWebSession);

    // The last login time is stamped and saved again after the overload below has already done so.
    entity.setLastLoginTimeMillis(System.currentTimeMillis());
    userRepository.save(entity);

    return session;
  }

  private Session generateSessionToken(final UserEntity entity, final boolean isWebSession) throws SystemException,
      UserInputException, ForbiddenAccessException {
    VendorEntity vendorEntity = null;
    // The vendor ROOT skips vendor validation. vendorEntity then stays null, which also skips both
    // doctor steps below.
    if(!"ROOT".equals(entity.getVendorId())) {
      // This call is outside the try, so its ForbiddenAccessException reaches the caller
      // unchanged.
      vendorEntity = validateVendorByVendorId(entity.getVendorId());
    }
    try {
      // Web sessions get sessionCookieExpiryTimeSeconds (default one day). Others get
      // idTokenCookieExpiryTimeSeconds (default one hour).
      Session session = authenticationRepository.createTokens(userMapper.toUserDetails(entity),
        isWebSession ? sessionCookieExpiryTimeSeconds : idTokenCookieExpiryTimeSeconds);

      // Stamping the login time restarts the inactivity window that validateLastLogin checks.
      entity.setLastLoginTimeMillis(System.currentTimeMillis());
      userRepository.save(entity);

      // A SIP agent is registered only for doctor-role users whose vendor has SIP calling enabled.
      if (ONE_RX_DOCTOR.equals(entity.getRoleName()) && vendorEntity != null
          && BooleanUtils.isTrue(vendorEntity.isSipCallingEnabled())) {
        doctorComponent.ensureSipAgentRegistered(entity.getAssignedDoctor());
      }
      
      // When the vendor does not use async doctor assignment and the user has an assigned doctor,
      // that doctor's availability is updated with action "A".
      if (vendorEntity != null && !vendorEntity.isUseAsyncDoctorAssignemnt()
          && StringUtils.isNotBlank(entity.getAssignedDoctor())) {
        final AvailabilityRequest availabilityRequest = AvailabilityRequest.builder().action("A").build();
        doctorComponent.updateAvailability(entity.getAssignedDoctor(), availabilityRequest, entity.getVendorId());
      }
      return session;
    } catch (Exception e) {
      log.error("Error while login ", e);
      throw new SystemException("Invalid Username or password. Login failed!!!", e);
    }
  }

  public Session otpLogin(final OtpVerificationRequest otpLoginRequest) throws UserInputException, SystemException {

    validateOtpLoginRequest(otpLoginRequest);
    UserEntity entity = getUser(otpLoginRequest.getUsername());
    // The try wraps the OTP checks too, so an invalid or expired OTP reaches the caller as a
    // SystemException rather than a UserInputException.
    try {
      Optional<OtpEntity> otpEntityOptional = otpRepository.findByUserId(entity.getId());
      OtpEntity otpEntity = otpEntityOptional.get();
      // The code is compared before expiry is checked, so a wrong code is reported as invalid even
      // when it has also expired.
      if (!otpLoginRequest.getOtp().equals(otpEntity.getLoginOtp())) {
        throw new UserInputException("Invalid Otp. Login failed!!!");
      }
      if (System.currentTimeMillis() > otpEntity.getLoginOtpValidityMillis()) {
        throw new UserInputException("Otp Expired. Login failed!!!");
      }
      // Clearing the code stops it being reused. Resetting the count and validity lets the next
      // sendLoginOtp issue a fresh code with the full resend allowance.
      otpEntity.setLoginOtp(null);
      otpEntity.setLoginOtpResendCount(0);
      otpEntity.setLoginOtpValidityMillis(null);
      otpRepository.save(otpEntity);
      Session session = authenticationRepository.createTokens(userMapper.toUserDetails(entity),
          idTokenCookieExpiryTimeSeconds);
      return session;
    } catch (Exception e) {
      log.error("Error while login ", e);
      throw new SystemException("Invalid Username or password. Login failed!!!", e);
    }
  }

  public void sendLoginOtp(final OtpRequest otpRequest) throws UserInputException, SystemException {

    // An OtpEntity row must already exist for the user, because this method never creates one.
    UserEntity entity = getUser(otpRequest.getUsername());
    OtpEntity otpEntity = otpRepository.findByUserId(entity.getId()).orElse(null);
    if (otpEntity == null) {
      throw new UserInputException("Last send Otp details not found.");
    }

    // A new code is issued only when none is outstanding or the last one has expired. Example:
    // with validity at T+300000, a request at T+100000 is rejected.
    if (otpEntity.getLoginOtpValidityMillis() != null
        && System.currentTimeMillis() <= otpEntity.getLoginOtpValidityMillis()) {
      throw new UserInputException("PLease wait 5 min for SMS.");
    }

    // The expiry and the code are saved before the SMS goes out, so otpLogin can verify the code
    // as soon as it arrives.
    otpEntity.setLoginOtpValidityMillis(System.currentTimeMillis() + otpValidityMillis);
    otpEntity.setLoginOtp(OneRxUtil.generateOtp());
    otpRepository.save(otpEntity);
    sendOtp(otpEntity.getLoginOtp(), "Login", entity);
  }

  /**
   * Resends the stored code without changing its validity, so a resend never extends the
   * five-minute window.
   */
  public void resendLoginOtp(final OtpRequest otpRequest) throws UserInputException {

    UserEntity entity = getUser(otpRequest.getUsername());
    OtpEntity otpEntity = otpRepository.findByUserId(entity.getId()).orElse(null);
    // A missing OtpEntity and an exhausted count both produce the same error message.
    if (otpEntity == null
        || (otpEntity.getLoginOtpResendCount() != null && otpEntity.getLoginOtpResendCount() >= otpResendCounter)) {
      throw new UserInputException("Resend limit exhausted.");
    }
    // The first resend has no stored timestamp, so it skips the wait check.
    if (otpEntity.getLoginOtpResendTimeMillis() != null) {
      long resendTime = System.currentTimeMillis();
      long lastResendTime = otpEntity.getLoginOtpResendTimeMillis();
      // Example: last resend at 10,000 ms and now 70,000 ms gives a gap of 60,000, which is not
      // greater than the default and is rejected. At 70,001 the resend passes.
      if ((resendTime - lastResendTime) <= otpResendWaitTimeMillis) {
        throw new UserInputException(
            "Please wait " + (otpResendWaitTimeMillis / 1000) + " seconds for resnding the otp");
      }
    }

    // A null count starts at 1. Otherwise the count goes up by one.
    otpEntity
        .setLoginOtpResendCount(otpEntity.getLoginOtpResendCount() == null ? 1 : otpEntity.getLoginOtpResendCount() + 1);
    otpEntity.setLoginOtpResendTimeMillis(System.currentTimeMillis());
    otpRepository.save(otpEntity);
    sendOtp(otpEntity.getLoginOtp(), "Login", entity);
  }

  private void sendOtp(final String loginOtp, final String reason, final UserEntity entity) {

    // MessageFormat puts the reason into {0} and the code into {1}. smsMapper builds the recipient
    // from the user entity.
    String message = MessageFormat.format("Dear user,\n Your one time passcode for {0} is {1}\n\n-MyRx.", reason,
        loginOtp);

    SMSMessage smsMessage = smsMapper.toSmsMessage(entity, message);

    smsRepository.sendSms(smsMessage);
  }

  private UserEntity getUser(final String username) throws UserInputException {
    // Anything that is not an email is looked up as a mobile number. Only the validate methods
    // reject strings that match neither pattern.
    boolean isEmail = isEmail(username);
    Optional<UserEntity> userEntityOptional = isEmail ? userRepository.findByEmail(username)
        : userRepository.findByMobile(username);

    if (!userEntityOptional.isPresent()) {
      log.error("User not found. username={}", username);
      throw new UserInputException("User Not found");
    }

    UserEntity entity = userEntityOptional.get();
    return entity;
  }


  public Session refreshTokens(@NonNull final RefreshTokenRequest refreshTokenRequest)
      throws SystemException, UserInputException, ForbiddenAccessException {

    // The token is checked before any lookup. Its subject is treated as the user's id.
    JwtAuthToken token = validateRefreshTokenRequest(refreshTokenRequest);

    Optional<UserEntity> userEntityOptional = userRepository.findById(token.getSubject());
    if (!userEntityOptional.isPresent()) {
      throw new SystemException("Invalid refresh token.");
    }
    
    log.info("Processing refresh token request.");
    Session session = authenticationRepository.refreshToken(userMapper.toUserDetails(userEntityOptional.get()), token);
    // The original refresh token is copied back into the session, so the client keeps using the
    // same refresh token.
    session.setRefreshToken(refreshTokenRequest.getRefreshToken());
    return session;
  }

  private JwtAuthToken validateRefreshTokenRequest(final RefreshTokenRequest refreshTokenRequest)
      throws UserInputException, ForbiddenAccessException {
    // Blank tokens are rejected here, before the repository tries to parse them.
    if (StringUtils.isBlank(refreshTokenRequest.getRefreshToken())) {
      throw new UserInputException("Invalid refresh token");
    }
    return authenticationRepository.validateRefreshToken(refreshTokenRequest.getRefreshToken());
  }

  private void validateLoginRequest(final LoginRequest loginRequest) throws UserInputException {
    if (StringUtils.isBlank(loginRequest.getUsername())) {
      throw new UserInputException("Invalid username");
    }
    if (StringUtils.isBlank(loginRequest.getPassword())) {
      throw new UserInputException("Invailid password");
    }

    boolean isEmail = isEmail(loginRequest.getUsername());
    boolean isMobile = isMobile(loginRequest.getUsername());

    // Usernames are accepted only if they match the email pattern or one of the mobile patterns.
    if (!isEmail && !isMobile) {
      throw new UserInputException("Invalid username. Email or mobile number supported.");
    }
  }

  private void validateOtpLoginRequest(final OtpVerificationRequest otpLoginRequest) throws UserInputException {
    if (StringUtils.isBlank(otpLoginRequest.getUsername())) {
      throw new UserInputException("Invalid username");
    }
    if (StringUtils.isBlank(otpLoginRequest.getOtp())) {
      throw new UserInputException("Invalid otp");
    }

    boolean isEmail = isEmail(otpLoginRequest.getUsername());
    boolean isMobile = isMobile(otpLoginRequest.getUsername());

    // Applies the same username rule as password login, after checking that the username and OTP
    // are not blank.
    if (!isEmail && !isMobile) {
      throw new UserInputException("Invalid username. Email or mobile number supported.");
    }
  }

  public boolean isEmail(final String email) {
    Pattern pattern = Pattern
        .compile("^(?=.{1,64}@)[A-Za-z0-9\\+_-]+(\\.[A-Za-z0-9\\+_-]+)*@[^-][A-Za-z0-9\\+-]+(\\.[A-Za-z0-9\\+-]+)*(\\.[A-Za-z]{2,})$");

    Matcher matcher = pattern.matcher(email);
    return matcher.matches();
  }

  public boolean isMobile(final String mobile) {
    // Three alternatives, each with an optional country code: 3-3-4 digits with optional
    // separators or parentheses, three groups of 3, or 3+2+2+2 digits. Example: +91 987-654-3210
    // and 9876543210 both match the first alternative.
    Pattern pattern = Pattern.compile(
        "^(\\+\\d{1,3}( )?)?((\\(\\d{3}\\))|\\d{3})[- .]?\\d{3}[- .]?\\d{4}$|^(\\+\\d{1,3}( )?)?(\\d{3}[ ]?){2}\\d{3}$|^(\\+\\d{1,3}( )?)?(\\d{3}[ ]?)(\\d{2}[ ]?){2}\\d{2}$");
    Matcher matcher = pattern.matcher(mobile);
    return matcher.matches();
  }

  public Session createClientUserSession(final String apiKey, final String userId) throws ForbiddenAccessException {

    VendorEntity entity = validateVendorByApiKey(apiKey);

    // The lookup is scoped to the vendor that owns the API key, so a userId belonging to another
    // vendor is forbidden.
    UserEntity userEntity = userRepository.findByVendorIdAndUserId(entity.getId(), userId).orElse(null);

    if (userEntity == null) {
      log.info("No user found for client. (userId={})", userId);
      throw new ForbiddenAccessException("Access Forbidden");
    }

    // Client sessions always get the longer session cookie lifetime.
    Session session = authenticationRepository.createTokens(userMapper.toUserDetails(userEntity),
        sessionCookieExpiryTimeSeconds);

    return session;
  }

	public Session weblogin(@NonNull final LoginRequest loginRequest)
			throws SystemException, UserInputException {

		validateLoginRequest(loginRequest);
		UserEntity entity = getUser(loginRequest.getUsername());
		try {

			String password = AesUtil.decrypt(entity.getPassword());
			if (!password.equals(loginRequest.getPassword())) {
				throw new UserInputException("Invalid credentials. Login failed!!!");
			}
			validateLastLogin(entity);
			// Web login cannot answer an MFA challenge, so users who need MFA and are not
			// whitelisted are refused outright.
			if (isMfaEnabled(entity.getVendorId(), entity.getRoleName()) && !isWhiteListedUser(loginRequest.getUsername())) {
				throw new UserInputException("Multi-factor authentication is required. Login failed!!!");
			}
			Session session = authenticationRepository.createTokens(userMapper.toUserDetails(entity),
					idTokenCookieExpiryTimeSeconds);
			return session;
		} catch (Exception e) {
			log.error("Error while login ", e);
			throw new SystemException("Invalid Username or password. Login failed!!!", e);
		}
	}
	
  public String createClientUserSessionOneTimeUrl(final String apiKey, final CreateClientSessionUrlRequest createClientSessionUrl) 
     throws ForbiddenAccessException, UserInputException, SystemException {

    // The payload is checked before the API key, so a blank userId fails with a UserInputException
    // even when the key is unknown.
    if (createClientSessionUrl == null || StringUtils.isBlank(createClientSessionUrl.getUserId())) {
      log.info("No client registered against apikey.");
      throw new UserInputException("Invalid payload.");
    }

    VendorEntity entity = validateVendorByApiKey(apiKey);

    UserEntity userEntity = userRepository.findByVendorIdAndUserId(entity.getId(), createClientSessionUrl.getUserId())
        .orElse(null);

    if (userEntity == null) {
      log.info("No user found for client. (userId={})", createClientSessionUrl.getUserId());
      throw new ForbiddenAccessException("Access Forbidden");
    }

    ClientSessionUrl clientSessionUrl = new ClientSessionUrl();

    // Copies the properties with matching names, such as userId, from the request into the URL
    // payload.
    BeanUtils.copyProperties(createClientSessionUrl, clientSessionUrl);
    // The stored timestamp is the expiry time, not the creation time. Example: created at
    // 1,000,000 ms with the default 30000, the link is valid until 1,030,000.
    clientSessionUrl.setTimestamp(System.currentTimeMillis() + oneTimeUrltimeExpiryMillis);
    // The API key is embedded so that redemption can validate the vendor again.
    clientSessionUrl.setApiKey(apiKey);
    
    try {

      // The payload is turned into JSON, encrypted, then URL-encoded so that ciphertext characters
      // reserved in URLs survive in the link.
      String payload = objectMapper.writeValueAsString(clientSessionUrl);
      String urlKey = AesUtil.encrypt(payload);
      urlKey = URLEncoder.encode(urlKey, StandardCharsets.UTF_8.toString());
      return clientSessionBasePath + urlKey;
    } catch (Exception e) {
      // The cause is logged, and the caller gets only a generic SystemException.
      log.error(e);
      throw new SystemException("Error while generating onetime session url");
    }
  }

  /** The session of the user whose one-time URL key createClientUserSessionOneTimeUrl made, until its timestamp. */
  public Session createClientUserSessionFromOneTimeUrl(final String urlKey) throws ForbiddenAccessException {
    ClientSessionUrl clientSessionUrl = null;
    // A failure to decrypt or parse leaves clientSessionUrl null, so every unreadable key gets the
    // same forbidden response.
    try {
      String payload = AesUtil.decrypt(urlKey);
      clientSessionUrl = payload == null ? null : objectMapper.readValue(payload, ClientSessionUrl.class);
    } catch (Exception e) {
      log.info("Unreadable client session url key.");
    }
    // A link is rejected only when its timestamp is strictly earlier than now, so a timestamp
    // equal to the current millisecond still passes.
    if (clientSessionUrl == null || clientSessionUrl.getTimestamp() == null
        || clientSessionUrl.getTimestamp() < System.currentTimeMillis()) {
      throw new ForbiddenAccessException("This link is invalid or has expired.");
    }
    // Delegating to createClientUserSession checks again, at redemption time, that the vendor is
    // active and that the user belongs to it.
    return createClientUserSession(clientSessionUrl.getApiKey(), clientSessionUrl.getUserId());
  }

  private VendorEntity validateVendorByApiKey(final String apiKey) throws ForbiddenAccessException {
    // Throws ForbiddenAccessException when no vendor has this API key or the vendor is inactive.
    // Otherwise it returns the vendor.
    VendorEntity entity = vendorRepository.findByOnerxApiKey(apiKey).orElse(null);

    if (entity == null) {
      log.info("No client registered against apikey.");
      throw new ForbiddenAccessException("Access Forbidden");
    }
    
    if(!entity.isActive()) {
      throw new ForbiddenAccessException("Your account is inactive.");
    }
    return entity;
  }
  
  private VendorEntity validateVendorByVendorId(final String vendorId) throws ForbiddenAccessException {
    // Has the same rules as validateVendorByApiKey but looks the vendor up by id.
    VendorEntity entity = vendorRepository.findById(vendorId).orElse(null);

    if (entity == null) {
      log.info("No client registered against vendorId. (vendorId=={})", vendorId);
      throw new ForbiddenAccessException("Access Forbidden");
    }
    
    if(!entity.isActive()) {
      throw new ForbiddenAccessException("Your account is inactive.");
    }
    return entity;
  }

  private void markBlackListed(final String jti, final Long expiry) {
    try {
      // The JTI goes into the cache first and the database second. Failures are logged and
      // swallowed, so callers never see them.
      onerxCacheManager.addJtiToBlacklistCache(jti, expiry);
      blackListTokenRepository.save(new BlackListEntity(jti, expiry));
    } catch (Exception e) {
      log.error("Error while updating blacklist token cache and DB", e);
    }
  }
  
  @Async
  public void markBlackListed(final String idToken) {
    try {
      JwtAuthToken jwtAuthToken = authenticationRepository.validateIdToken(idToken);
      markBlackListed(jwtAuthToken.getJti(), jwtAuthToken.getExpiry());
    } catch(Exception fe) {
      log.error("Error while blacklisting expired token", fe);
    }
    
  }

  public OtpVerificationResponse requestForgotPassword(final OtpVerificationRequest request) throws UserInputException {
    // Only email lookup is used here, unlike getUser, which also accepts mobile numbers.
    final Optional<UserEntity> userOpt = userRepository.findByEmail(request.getUsername());
    if (userOpt.isPresent()) {
      UserEntity user = userOpt.get();
      // User details passed to the OTP component with the PASSWORD_RESET purpose and the caller's
      // identifier.
      final Map<String, String> metaData = new HashMap<>();
      metaData.put("userId", user.getId());
      metaData.put("email", user.getEmail());
      metaData.put("phone", user.getMobile());
      metaData.put("name", user.getName());
      return this.otpComponent.sendOtp(user.getId(), request.getIdentifier(), OtpPurpose.PASSWORD_RESET, metaData);
    } else {
      throw new ResourceNotFoundException("No user found for given email ID");
    }
  }
  
  public void requestForgotPasswordLink(final ForgotPasswordLinkRequest request) throws UserInputException {
    // Uses the same email-only lookup and delegates issuing and sending the reset link.
    final Optional<UserEntity> userOpt = userRepository.findByEmail(request.getUsername());
    if (userOpt.isPresent()) {
      this.verificationLinkComponent.issueAndSendPasswordResetLink(userOpt.get());
    } else {
      throw new ResourceNotFoundException("No user found for given email ID");
    }
  }

  @Transactional
  public Session verifyMfaAndGenerateSessionToken(final String securityToken, final String challange, int code)
    throws ForbiddenAccessException, UserInputException, SystemException {

    // The subject is the user id that login placed in the token through buildMfaSecurityToken.
    String userId = authenticationRepository.validateMfaSecurityToken(securityToken).getSubject();

    UserEntity entity = userRepository.findById(userId).orElse(null);

    if (entity == null) {
      throw new ResourceNotFoundException("User not found for the given secret token");
    }

    // Status is checked again because the account may have been deactivated between the challenge
    // and this call.
    if (BooleanUtils.isFalse(entity.getStatus())) {
      log.error("User account is deactivated. Please activate to login.");
      throw new UserInputException("User account is deactivated. Please contact support@helpdesk.example for reactivation.");
    }

    boolean isValidCode = false;
    // The challenge is lower-cased, so matching it is case-insensitive.
    switch (challange.toLowerCase()) {
      case "mfa_registration":
        isValidCode = mfaManagerComponent.validate(entity.getMfaSecret(), code);
        // Once a user is verified they stay verified. A failed registration code never clears an
        // earlier true.
        entity.setMfaVerified(BooleanUtils.isTrue(entity.getMfaVerified()) || isValidCode);
        break;

      case "mfa_token_requested":
        // The code is validated against the secret stored during registration.
        isValidCode = mfaManagerComponent.validate(entity.getMfaSecret(), code);
        break;

      default:
        log.error("Invalid Challenge. Login failed.");
        throw new UserInputException("Invalid Challenge. Login Failed!");
    }

    if (!isValidCode) {
      log.error("Invalid mfa token. Login failed.");
      throw new UserInputException("Invalid mfa token. Login failed!!!");
    }
    
    // Always issues a web session, so it gets the session cookie lifetime, and stamps the last
    // login time.
    return generateSessionToken(entity, true);
  }

  public String generateTokenUsingApiKey(final GenerateTokenRequest generateTokenRequest) throws ForbiddenAccessException, UserInputException, SystemException {

    // A null request or blank API key is rejected before the vendor lookup.
    if (generateTokenRequest == null || StringUtils.isBlank(generateTokenRequest.getApiKey())) {
      throw new UserInputException("Empty or invalid request payload.");
    }

    VendorEntity entity = validateVendorByApiKey(generateTokenRequest.getApiKey());

    // Issues a vendor token that lasts ONE_HOUR, which is 3600 seconds.
    return authenticationRepository.generateSessionTokenForVendor(entity, ONE_HOUR);
  }
}
