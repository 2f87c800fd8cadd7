/*
 * Encrypts and decrypts strings with AES/GCM under one process-wide key, which Spring injects
 * through setKey when it builds the aesUtil bean. Until then, encrypt throws
 * IllegalStateException, while decrypt logs the failure and returns null. encrypt draws a fresh IV
 * from a shared SecureRandom, puts it before the ciphertext and Base64-encodes the whole; decrypt
 * splits that same layout back apart. Cipher failures are logged and turned into null, so a caller
 * sees null both for a null input and for an error.
 */
package com.cyralor.onerx.service.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Encrypts the secrets the service stores (user passwords, doctors' bank details, one-time session URLs) with
 * AES/GCM under the key of the setting onerx.aes.key (Base64 of 16, 24 or 32 bytes). A value is Base64 of a random
 * 12-byte IV followed by the ciphertext and its tag, so one text encrypts differently each time. The methods are
 * static; the key is set when Spring builds this bean.
 */
@Component("aesUtil")
public class AesUtil {

    private static final Logger log = LogManager.getLogger(AesUtil.class);

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Static and volatile, so a key written once on Spring's thread is seen by every request
     * thread calling the static methods.
     */
    private static volatile SecretKey key;

    @Value("${onerx.aes.key}")
    public void setKey(final String base64Key) {
        // Whitespace around the value, such as a trailing newline in the setting, is trimmed
        // before decoding. Text that is not Base64 makes the decoder throw, which stops the bean
        // from being created.
        final byte[] bytes = Base64.getDecoder().decode(base64Key.trim());
        // AES accepts only these key sizes (128, 192 or 256 bits), so a bad setting is reported at
        // start-up rather than on the first encryption.
        if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32) {
            throw new IllegalStateException("onerx.aes.key must be Base64 of 16, 24 or 32 bytes");
        }
        AesUtil.key = new SecretKeySpec(bytes, "AES");
    }

    /** The Base64 ciphertext of the text, or null for a null text or when encryption fails. */
    public static String encrypt(final String plainText) {
        // currentKey runs before the try block of the three-argument encrypt, so a missing key
        // throws rather than returning null.
        return encrypt(plainText, currentKey(), Base64.getEncoder());
    }

    /** The text of a value encrypt made, or null for a null value or one that does not decrypt under the key. */
    public static String decrypt(final String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(cipherText.trim()));
            final byte[] iv = new byte[IV_BYTES];
            // The first 12 bytes are the IV. A value shorter than that underflows the buffer, and
            // that exception becomes null like any other failure.
            buffer.get(iv);
            final byte[] sealed = new byte[buffer.remaining()];
            buffer.get(sealed);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, currentKey(), new GCMParameterSpec(TAG_BITS, iv));
            return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            log.error("Value could not be decrypted: {}", e.getMessage());
            return null;
        }
    }

    /** AES/GCM with a random IV under the given key: IV and ciphertext in one value, in the given Base64. */
    static String encrypt(final String plainText, final SecretKey secretKey, final Base64.Encoder encoder) {
        if (plainText == null) {
            return null;
        }
        try {
            final byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv));
            final byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Worked layout: "hello" is 5 UTF-8 bytes, and GCM adds a 16-byte tag for 21. The IV
            // brings it to 33 bytes, and Base64 writes 33 bytes as 44 characters.
            return encoder.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (final Exception e) {
            log.error("Value could not be encrypted: {}", e.getMessage());
            return null;
        }
    }

    private static SecretKey currentKey() {
        if (key == null) {
            throw new IllegalStateException("AesUtil has no key yet: the aesUtil bean sets it from onerx.aes.key");
        }
        return key;
    }
}
