/*
 * Builds one AES key when the bean is created and passes it to AesUtil for every encryption,
 * together with an unpadded URL-safe Base64 encoder, so the text it returns needs no escaping in a
 * URL.
 */
package com.cyralor.onerx.service.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Encrypts the patient phone numbers a page shows (PrescriptionController), so that only a client holding the
 * mobile secret (onerx.secret.mobile.secret.key) can read them. The key is the SHA-256 of that secret; a value is
 * URL-safe Base64 of a random 12-byte IV followed by the AES/GCM ciphertext and its tag.
 */
@Component("mobileCryptoUtil")
public class MobileCryptoUtil {

    private final SecretKey key;

    public MobileCryptoUtil(@Value("${onerx.secret.mobile.secret.key}") final String secret)
            throws NoSuchAlgorithmException {
        // SHA-256 always gives 32 bytes, so a secret of any length becomes an AES-256 key. A
        // different secret gives a different key, and values encrypted before the change no longer
        // decrypt.
        this.key = new SecretKeySpec(
                MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /** The encrypted number, or null for a null text or when encryption fails. */
    public String encrypt(final String plainText) {
        return AesUtil.encrypt(plainText, key, Base64.getUrlEncoder().withoutPadding());
    }
}
