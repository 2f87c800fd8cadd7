/*
 * Issues and checks e-mailed single-use links. issueAndSend applies the resend wait, ends the
 * user's pending links of the purpose, draws a random token, stores its hash and mails the full
 * URL. validateToken hashes the incoming token to find the row but writes nothing. Callers must
 * call markConsumed after acting on a valid link, or the link stays usable until it expires. The
 * two public issue methods differ only in purpose, validity and template.
 */
package com.cyralor.onerx.service.component.verification;

import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.service.constant.VerificationLinkPurpose;
import com.cyralor.onerx.service.entity.UserEntity;
import com.cyralor.onerx.service.entity.verification.VerificationLinkEntity;
import com.cyralor.onerx.service.pojo.Msg91EmailMessage;
import com.cyralor.onerx.service.repository.notification.Msg91Repository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Single-use links e-mailed to a user: a password reset (valid onerx.verification.link.password.reset.expiry.minutes)
 * or a new user's activation, where the user sets a first password (valid
 * onerx.verification.link.activation.expiry.hours). The link carries a random token; only its SHA-256 is stored, in
 * verification_links. Issuing a link ends the user's earlier unused links of the same purpose.
 */
@Component("verificationLinkComponent")
public class VerificationLinkComponent {

    private static final Logger log = LogManager.getLogger(VerificationLinkComponent.class);

    /**
     * 32 random bytes, which Base64url without padding encodes as 43 characters.
     */
    private static final int TOKEN_BYTES = 32;
    /**
     * 60 × 1000 = 60,000 ms.
     */
    private static final long MINUTE_MILLIS = 60 * 1000L;

    /** The page the link opens; the token is appended. */
    @Value("${onerx.verification.link.basepath}")
    private String linkBasePath;

    /**
     * The default of 30 minutes reaches issueAndSend as 1,800,000 ms.
     */
    @Value("${onerx.verification.link.password.reset.expiry.minutes:30}")
    private long passwordResetExpiryMinutes;

    /**
     * The default of 72 hours is 72 × 60 × 60000 = 259,200,000 ms, shown to the user as 4320
     * minutes.
     */
    @Value("${onerx.verification.link.activation.expiry.hours:72}")
    private long activationExpiryHours;

    /** How long after a link a user must wait for the next one of the same purpose. */
    @Value("${onerx.verification.link.resend.waittime.millis:60000}")
    private long resendWaitMillis;

    @Value("${onerx.email.template.password.reset:}")
    private String passwordResetTemplateId;

    @Value("${onerx.email.template.user.activation:}")
    private String activationTemplateId;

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
     * One generator shared by every link this component issues.
     */
    private final SecureRandom random = new SecureRandom();

    /** In a transaction of its own, so that a failure here leaves a caller's transaction (e.g. a new user) alone. */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void issueAndSendPasswordResetLink(final UserEntity user) throws UserInputException {
        issueAndSend(user, VerificationLinkPurpose.PASSWORD_RESET, passwordResetExpiryMinutes * MINUTE_MILLIS,
                passwordResetTemplateId);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void issueAndSendUserActivationLink(final UserEntity user) throws UserInputException {
        // Hours times 60 gives minutes, then times MINUTE_MILLIS gives milliseconds.
        issueAndSend(user, VerificationLinkPurpose.NEW_USER_ACTIVATION, activationExpiryHours * 60 * MINUTE_MILLIS,
                activationTemplateId);
    }

    /** The unused, unexpired link of the token, of the purpose when one is given; markConsumed uses it up. */
    public VerificationLinkEntity validateToken(final String token, final VerificationLinkPurpose purpose)
            throws UserInputException {
        if (StringUtils.isBlank(token)) {
            throw new UserInputException("Invalid link");
        }
        // Looks up by the hash of the trimmed token, so the plain token is never stored or
        // queried. If several rows match, the first is taken.
        final List<VerificationLinkEntity> links = entityManager.createQuery(
                "SELECT l FROM VerificationLinkEntity l WHERE l.token = :token", VerificationLinkEntity.class)
                .setParameter("token", hash(token.trim())).getResultList();
        // A purpose mismatch gets the same message as an unknown token. A null purpose accepts a
        // link of any purpose.
        if (links.isEmpty() || (purpose != null && links.get(0).getPurpose() != purpose)) {
            throw new UserInputException("Invalid link");
        }
        final VerificationLinkEntity link = links.get(0);
        // Use is checked before expiry, so a consumed link reports as used even after it has
        // expired.
        if (link.getConsumedTimeMillis() != null) {
            throw new UserInputException("This link was used already.");
        }
        // A link checked exactly at its expiry time still passes.
        if (System.currentTimeMillis() > link.getExpiryTimeMillis()) {
            throw new UserInputException("This link has expired. Please ask for a new one.");
        }
        return link;
    }

    /**
     * Stamps consumption, so any later validateToken with the same token fails with "used
     * already".
     */
    @Transactional(rollbackFor = Exception.class)
    public void markConsumed(final VerificationLinkEntity link) {
        link.setConsumedTimeMillis(System.currentTimeMillis());
        entityManager.merge(link);
    }

    private void issueAndSend(final UserEntity user, final VerificationLinkPurpose purpose, final long validityMillis,
                              final String templateId) throws UserInputException {
        // Checked before any query, so no row is written for a user without an email.
        if (user == null || StringUtils.isBlank(user.getEmail())) {
            throw new UserInputException("The user has no email to send the link to.");
        }
        final long now = System.currentTimeMillis();
        // Any link of this user and purpose created within resendWaitMillis blocks a new one, used
        // or not. With 60000 ms, a request 30 s after the last one fails.
        final Long recent = entityManager.createQuery("SELECT COUNT(l) FROM VerificationLinkEntity l WHERE "
                        + "l.userId = :userId AND l.purpose = :purpose AND l.createTimeMillis > :since", Long.class)
                .setParameter("userId", user.getId()).setParameter("purpose", purpose)
                .setParameter("since", now - resendWaitMillis).getSingleResult();
        if (recent > 0) {
            throw new UserInputException("A link was sent a moment ago. Please wait before asking again.");
        }
        // Pending links are ended by moving their expiry to now, not by deletion, so their rows
        // stay and still count in the resend check. This runs before the new link is persisted, so
        // the new link is not affected.
        entityManager.createQuery("UPDATE VerificationLinkEntity l SET l.expiryTimeMillis = :now WHERE l.userId = "
                        + ":userId AND l.purpose = :purpose AND l.consumedTimeMillis IS NULL AND l.expiryTimeMillis > :now")
                .setParameter("now", now).setParameter("userId", user.getId()).setParameter("purpose", purpose)
                .executeUpdate();
        final byte[] bytes = new byte[TOKEN_BYTES];
        random.nextBytes(bytes);
        // The URL-safe alphabet without padding needs no escaping when appended to linkBasePath.
        final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        final VerificationLinkEntity link = new VerificationLinkEntity();
        link.setUserId(user.getId());
        link.setPurpose(purpose);
        // Only the hash is persisted; the plain token exists only in the URL built below.
        link.setToken(hash(token));
        link.setCreateTimeMillis(now);
        link.setExpiryTimeMillis(now + validityMillis);
        entityManager.persist(link);
        // A failed send throws, and rollbackFor undoes both the new row and the expiry update in
        // this REQUIRES_NEW transaction, so the earlier links are usable again.
        if (!send(user, linkBasePath + token, validityMillis, templateId)) {
            throw new IllegalStateException("The link could not be sent. Please try again.");
        }
        log.info("Verification link sent. (userId={}, purpose={})", user.getId(), purpose);
    }

    private boolean send(final UserEntity user, final String url, final long validityMillis, final String templateId) {
        final Map<String, String> variables = new HashMap<>();
        variables.put("name", StringUtils.defaultString(user.getName()));
        variables.put("link", url);
        // Whole minutes: with the defaults, 30 for a password reset and 4320 for an activation.
        variables.put("validity_minutes", String.valueOf(validityMillis / MINUTE_MILLIS));
        final Msg91EmailMessage message = new Msg91EmailMessage(
                Collections.singletonList(new Msg91EmailMessage.Recipient(Collections.singletonList(
                        new Msg91EmailMessage.Address(user.getName(), user.getEmail())), variables)),
                new Msg91EmailMessage.Address(fromName, fromAddress), emailDomain, templateId);
        // Only a null result counts as failure.
        return msg91Repository.sendEmail(message) != null;
    }

    /**
     * Lowercase hex of SHA-256, 64 characters. The same function hashes on store and on lookup, so
     * any change to it makes existing links unfindable.
     */
    private static String hash(final String token) {
        try {
            return Hex.encodeHexString(
                    MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
