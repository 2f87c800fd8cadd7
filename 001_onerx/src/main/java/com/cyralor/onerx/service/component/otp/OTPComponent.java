/*
 * Issues and checks one-time codes. sendOtp makes sure the target is the user's own email or
 * phone. It then applies the wait and the daily cap against the rows already in otp_verification,
 * persists a new row and hands the code to Msg91Repository by email or SMS. verifyOtp reads the
 * same newest row through latest and returns it without writing anything. Only markOtpVerified
 * stamps it, so callers must call it after a successful verify for the code to be used up. The
 * rows of one user and purpose are the shared state: only the newest one can be verified, while
 * older unverified ones still count toward the cap.
 */
package com.cyralor.onerx.service.component.otp;

import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.authentication.OtpVerificationResponse;
import com.cyralor.onerx.model.otp.OtpPurpose;
import com.cyralor.onerx.service.entity.otp.OtpVerificationEntity;
import com.cyralor.onerx.service.pojo.Msg91EmailMessage;
import com.cyralor.onerx.service.pojo.Msg91OtpMessage;
import com.cyralor.onerx.service.repository.notification.Msg91Repository;
import com.cyralor.onerx.service.util.OneRxUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * One-time codes for a purpose (e.g. a password reset), sent to the user's own email or mobile and kept in
 * otp_verification. A code is valid for onerx.login.otp.validity.millis; a new one may be asked for after
 * onerx.login.otp.resend.waittime, and at most 1 + onerx.login.otp.resend.counter unused codes per user and purpose in
 * 24 hours. Only the latest code of a user and purpose counts, and only once.
 */
@Component("otpComponent")
public class OTPComponent {

    private static final Logger log = LogManager.getLogger(OTPComponent.class);

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. It is the sliding window of the
     * send cap.
     */
    private static final long LIMIT_WINDOW_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * The default 300000 ms is five minutes. Users are told the validity in whole minutes,
     * truncated, so 90000 ms would show as 1.
     */
    @Value("${onerx.login.otp.validity.millis:300000}")
    private long otpValidityMillis;

    @Value("${onerx.login.otp.resend.waittime:60000}")
    private long otpResendWaitTimeMillis;

    /**
     * With the default 4, sendOtp refuses once 5 unverified codes exist within the last 24 hours.
     */
    @Value("${onerx.login.otp.resend.counter:4}")
    private int otpResendCounter;

    @Value("${onerx.otp.sms.template.id:}")
    private String smsTemplateId;

    @Value("${onerx.email.template.otp:}")
    private String emailTemplateId;

    @Value("${onerx.email.from.address:}")
    private String fromAddress;

    @Value("${onerx.email.from.name:1Rx}")
    private String fromName;

    @Value("${onerx.email.domain:}")
    private String emailDomain;

    @PersistenceContext
    private EntityManager entityManager;

    @Resource(name = "msg91Repository")
    private Msg91Repository msg91Repository;

    /**
     * Sends a new code to the identifier (the user's email or mobile as in metaData "email" / "phone"; blank means
     * the email). metaData "name" greets the user.
     */
    @Transactional(rollbackFor = Exception.class)
    public OtpVerificationResponse sendOtp(final String userId, final String identifier, final OtpPurpose purpose,
                                           final Map<String, String> metaData) throws UserInputException {
        // A null map becomes empty, so email and phone are null and every call without metadata is
        // refused by the ownership check below.
        final Map<String, String> meta = metaData == null ? Collections.emptyMap() : metaData;
        final String email = meta.get("email");
        final String phone = meta.get("phone");
        final String target = StringUtils.isBlank(identifier) ? email : identifier.trim();
        final boolean toEmail = StringUtils.isNotBlank(target) && target.equalsIgnoreCase(email);
        if (StringUtils.isBlank(target) || (!toEmail && !target.equals(phone))) {
            throw new UserInputException("An OTP can only be sent to the user's own email or mobile number.");
        }
        final long now = System.currentTimeMillis();
        final OtpVerificationEntity last = latest(userId, purpose);
        // The wait is measured from the newest row of this user and purpose, verified or not. With
        // 60000 ms, a request 45 s after the last one fails, and the message shows 60 seconds
        // through integer division.
        if (last != null && now - last.getCreateTimeMillis() < otpResendWaitTimeMillis) {
            throw new UserInputException("Please wait " + (otpResendWaitTimeMillis / 1000)
                    + " seconds before asking for a new OTP.");
        }
        // Counts only unverified codes created in the last 24 hours, so verified codes never use
        // up the cap.
        final Long sent = entityManager.createQuery("SELECT COUNT(o) FROM OtpVerificationEntity o WHERE o.userId = "
                        + ":userId AND o.purpose = :purpose AND o.verifiedTimeMillis IS NULL AND o.createTimeMillis > :since",
                Long.class).setParameter("userId", userId).setParameter("purpose", purpose.name())
                .setParameter("since", now - LIMIT_WINDOW_MILLIS).getSingleResult();
        // Allows the first code plus otpResendCounter resends. With the default 4, a request made
        // when 5 are already counted is refused.
        if (sent >= 1 + otpResendCounter) {
            throw new UserInputException("OTP limit reached. Please try again later.");
        }
        final OtpVerificationEntity otp = new OtpVerificationEntity();
        otp.setUserId(userId);
        otp.setIdentifier(target);
        otp.setPurpose(purpose.name());
        otp.setOtp(OneRxUtil.generateOtp());
        otp.setCreateTimeMillis(now);
        otp.setExpiryTimeMillis(now + otpValidityMillis);
        // The row is persisted before sending. If delivery fails, the exception below rolls it
        // back under rollbackFor, so a failed send neither counts toward the cap nor starts the
        // wait.
        entityManager.persist(otp);
        // The channel follows the ownership check: email only when the target equals the email,
        // otherwise SMS to the phone.
        if (!(toEmail ? sendByEmail(otp.getOtp(), target, meta.get("name")) : sendBySms(otp.getOtp(), target,
                meta.get("name")))) {
            throw new IllegalStateException("The OTP could not be sent. Please try again.");
        }
        log.info("OTP sent. (userId={}, purpose={}, channel={})", userId, purpose, toEmail ? "email" : "sms");
        // The response is built without the code, which reaches the user only through the message.
        return new OtpVerificationResponse();
    }

    /**
     * The user's latest code for the purpose when it matches, is unused and unexpired (and was sent to the
     * identifier, when one is given). markOtpVerified uses it up.
     */
    public OtpVerificationEntity verifyOtp(final String userId, final String identifier, final OtpPurpose purpose,
                                           final String otp) throws UserInputException {
        // Blank input fails before any query is run.
        if (StringUtils.isBlank(otp)) {
            throw new UserInputException("Invalid OTP.");
        }
        final OtpVerificationEntity last = latest(userId, purpose);
        // Only the newest row is considered. Once a newer code is sent, older ones can't verify
        // even if unexpired, and a verified newest row means nothing is pending.
        if (last == null || last.getVerifiedTimeMillis() != null) {
            throw new UserInputException("No OTP to verify. Please ask for a new one.");
        }
        // The identifier check ignores case and is skipped when no identifier is given.
        if (StringUtils.isNotBlank(identifier) && !identifier.trim().equalsIgnoreCase(last.getIdentifier())) {
            throw new UserInputException("Invalid OTP.");
        }
        // A code checked exactly at its expiry time still passes; only later times fail.
        if (System.currentTimeMillis() > last.getExpiryTimeMillis()) {
            throw new UserInputException("OTP expired. Please ask for a new one.");
        }
        // MessageDigest.isEqual compares the whole arrays without stopping at the first
        // difference. The input is trimmed, the stored code is not.
        if (!MessageDigest.isEqual(otp.trim().getBytes(StandardCharsets.UTF_8),
                last.getOtp().getBytes(StandardCharsets.UTF_8))) {
            throw new UserInputException("Invalid OTP.");
        }
        // Nothing is written here, so the row stays verifiable until markOtpVerified.
        return last;
    }

    /**
     * Stamps the verified time and merges the entity. From then on verifyOtp fails for this user
     * and purpose until a new code is sent, and the code drops out of the daily count.
     */
    @Transactional(rollbackFor = Exception.class)
    public void markOtpVerified(final OtpVerificationEntity otp) {
        otp.setVerifiedTimeMillis(System.currentTimeMillis());
        entityManager.merge(otp);
    }

    /**
     * Returns the newest row of the user and purpose, with ties on create time broken by the
     * higher id; null when there is none.
     */
    private OtpVerificationEntity latest(final String userId, final OtpPurpose purpose) {
        final List<OtpVerificationEntity> rows = entityManager.createQuery("SELECT o FROM OtpVerificationEntity o "
                        + "WHERE o.userId = :userId AND o.purpose = :purpose ORDER BY o.createTimeMillis DESC, o.id DESC",
                OtpVerificationEntity.class).setParameter("userId", userId).setParameter("purpose", purpose.name())
                .setMaxResults(1).getResultList();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private boolean sendBySms(final String otp, final String mobile, final String name) {
        final Map<String, String> params = new HashMap<>();
        params.put("name", StringUtils.defaultString(name));
        params.put("otp", otp);
        // The repository has closed the response already; only its status is read.
        final Response response = msg91Repository.sendOTP(new Msg91OtpMessage(mobile, smsTemplateId, otp,
                (double) (otpValidityMillis / 60000), 0, params));
        // A null response or a status outside 200–299 counts as a failed send.
        return response != null && response.isSuccessful();
    }

    private boolean sendByEmail(final String otp, final String email, final String name) {
        final Map<String, String> variables = new HashMap<>();
        variables.put("name", StringUtils.defaultString(name));
        variables.put("otp", otp);
        // Whole minutes by integer division: the default 300000 ms gives "5".
        variables.put("validity_minutes", String.valueOf(otpValidityMillis / 60000));
        final Msg91EmailMessage message = new Msg91EmailMessage(
                Collections.singletonList(new Msg91EmailMessage.Recipient(
                        Collections.singletonList(new Msg91EmailMessage.Address(name, email)), variables)),
                new Msg91EmailMessage.Address(fromName, fromAddress), emailDomain, emailTemplateId);
        // Only a null result counts as failure; the content of a non-null result is not inspected.
        return msg91Repository.sendEmail(message) != null;
    }
}
