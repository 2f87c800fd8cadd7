/*
 * Supports the authenticator-app flow: generateSecret gives the secret to store for a user,
 * getOtpAuthURL and generateQrCodeImage turn it into what the app scans, and validate later
 * recomputes codes from that secret and the current time. Apart from the SecureRandom no state is
 * kept between calls; the secret is passed in every time, so the caller owns storing it.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.common.exception.model.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Second sign-in factor by time-based one-time passwords (RFC 6238: HMAC-SHA1, 6 digits, 30-second steps): a
 * user's Base32 secret, the otpauth:// URL and QR code an authenticator app registers it from, and the check of a
 * code, which also accepts the step before and after the current one for clock drift.
 */
@Component("mfaComponent")
public class MfaManagerComponent {

    private static final Logger log = LogManager.getLogger(MfaManagerComponent.class);

    /**
     * 160 bits, the SHA-1 output length; 160 / 5 bits per Base32 character gives exactly 32
     * characters, so no padding arises.
     */
    private static final int SECRET_BYTES = 20;
    private static final int DIGITS = 6;
    /**
     * Must equal 10 to the power DIGITS; codes are reduced modulo it.
     */
    private static final int MODULUS = 1_000_000;
    private static final long STEP_SECONDS = 30;
    /**
     * A code is accepted while the server's step is within one of the code's step, a span of 90
     * seconds.
     */
    private static final int DRIFT_STEPS = 1;
    private static final int QR_SIZE = 240;

    private final SecureRandom random = new SecureRandom();

    /** A new random secret, Base32 without padding (32 characters). */
    public String generateSecret() {
        final byte[] bytes = new byte[SECRET_BYTES];
        random.nextBytes(bytes);
        return new Base32().encodeAsString(bytes).replace("=", "");
    }

    /**
     * The otpauth:// URL of the secret for the account; an issuer given as a URL is shown by its host (e.g.
     * "localhost"), since a colon would split the app's label.
     */
    public String getOtpAuthURL(final String account, final String issuer, final String secret) {
        final String name = issuerName(issuer);
        // URLEncoder writes spaces as "+", which the replace turns into "%20" so a space in the
        // name survives as a space.
        return "otpauth://totp/" + encode(name + ":" + account) + "?secret=" + secret + "&issuer=" + encode(name)
                + "&algorithm=SHA1&digits=" + DIGITS + "&period=" + STEP_SECONDS;
    }

    /** The URL as a QR code, a PNG data URI. */
    public String generateQrCodeImage(final String otpAuthUrl) throws SystemException {
        try {
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(
                    new QRCodeWriter().encode(otpAuthUrl, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE), "PNG", png);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (final IOException | WriterException | IllegalArgumentException e) {
            throw new SystemException("Error while generating the MFA QR code", e);
        }
    }

    /** Whether the code is the secret's code of now, or of the step just before or after. */
    public boolean validate(final String secret, final int code) {
        // Out-of-range codes are refused before any hashing; as an int, a code typed as "012345"
        // arrives as 12345 and is compared as a number.
        if (StringUtils.isBlank(secret) || code < 0 || code >= MODULUS) {
            return false;
        }
        // Normalised to the case generateSecret produces, so a secret stored or typed in lower
        // case decodes the same way.
        final byte[] key = new Base32().decode(secret.trim().toUpperCase());
        // Unix time in 30-second steps: 1,000,000,000 ms is 1,000,000 s, which is step 33,333.
        final long step = System.currentTimeMillis() / 1000 / STEP_SECONDS;
        try {
            // Tries step - 1, step and step + 1 in turn; the first match returns true.
            for (long s = step - DRIFT_STEPS; s <= step + DRIFT_STEPS; s++) {
                if (codeAt(key, s) == code) {
                    return true;
                }
            }
        } catch (final GeneralSecurityException e) {
            // A cryptographic failure is logged and counts as a failed check instead of being
            // thrown.
            log.error("TOTP check failed", e);
        }
        return false;
    }

    private static int codeAt(final byte[] key, final long step) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // The step is hashed as an 8-byte big-endian counter, the byte order ByteBuffer uses by
        // default.
        final byte[] hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(step).array());
        // The low 4 bits of the last byte choose where to read 4 bytes; the largest offset, 15,
        // still keeps offset + 3 inside the 20-byte hash.
        final int offset = hash[hash.length - 1] & 0x0F;
        // Masking the top bit gives a non-negative 31-bit number, so the modulo below is never
        // negative.
        final int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
        // A result under 100000 stands for a code with leading zeros, matching how validate
        // compares ints.
        return binary % MODULUS;
    }

    private static String issuerName(final String issuer) {
        if (StringUtils.isBlank(issuer)) {
            // A blank issuer falls back to a fixed default name.
            return "1Rx";
        }
        try {
            final String host = URI.create(issuer.trim()).getHost();
            // A plain name has no host and keeps its text without colons: "Acme:Clinic" parses as
            // a scheme and gives "AcmeClinic".
            return StringUtils.isBlank(host) ? issuer.trim().replace(":", "") : host;
        } catch (final IllegalArgumentException e) {
            // Text that is not a valid URI, such as one with spaces, gets the same colon removal.
            return issuer.trim().replace(":", "");
        }
    }

    private static String encode(final String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
