/*
 * Validates, serialises and deserialises DoctorBankDetails for storage. validate and encode both
 * pass the input through normalise, which builds a trimmed copy with blanks turned into null and
 * the IFSC code upper-cased. As a result the checks see exactly what encode writes, and the
 * caller's object is never changed. encode does not validate by itself, so callers run validate
 * first. decode reads JSON back through the same shared ObjectMapper without normalising or
 * checking it again.
 */
package com.cyralor.onerx.service.util;

import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.doctor.DoctorBankDetails;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rules and text form of a doctor's bank details, which are stored as this text, encrypted, on
 * the doctor row. The holder name, account number and IFSC code are required; bank and branch are
 * optional.
 */
public final class DoctorBankDetailsFormat {

    private static final Logger log = LogManager.getLogger(DoctorBankDetailsFormat.class);

    /** Indian bank account numbers: 9 to 18 digits. */
    private static final Pattern ACCOUNT_NUMBER = Pattern.compile("\\d{9,18}");

    /** IFSC: 4 letters (the bank), a zero, then 6 letters or digits (the branch). */
    private static final Pattern IFSC = Pattern.compile("[A-Z]{4}0[A-Z0-9]{6}");

    /** Longest holder, bank or branch name accepted. */
    private static final int MAX_NAME_LENGTH = 100;

    /**
     * One ObjectMapper serves all calls. Jackson mappers can be shared across threads once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DoctorBankDetailsFormat() {
    }

    /**
     * Checks the details as encode will store them: values are trimmed and the IFSC code is
     * upper-cased first, so " sbin0001234 " passes.
     *
     * @throws UserInputException naming the first field that is missing or malformed
     */
    public static void validate(final DoctorBankDetails details) throws UserInputException {
        if (null == details) {
            throw new UserInputException("Bank details are required");
        }
        DoctorBankDetails normalised = normalise(details);
        // Because normalise turns blank into null, a holder name of only spaces fails as missing.
        requireName("Account holder name", normalised.getAccountHolderName(), true);
        if (null == normalised.getAccountNumber()) {
            throw new UserInputException("Account number is required");
        }
        // matches() needs the whole value to be digits. "1234 5678 90" fails on its inner spaces,
        // and "12345678" fails with only 8 digits.
        if (!ACCOUNT_NUMBER.matcher(normalised.getAccountNumber()).matches()) {
            throw new UserInputException("Account number must be 9 to 18 digits");
        }
        if (null == normalised.getIfscCode()) {
            throw new UserInputException("IFSC code is required");
        }
        // The value is already upper-cased, so "sbin0001234" passes. "SBIN1001234" fails because
        // its fifth character must be 0.
        if (!IFSC.matcher(normalised.getIfscCode()).matches()) {
            throw new UserInputException("IFSC code must be 11 characters: 4 letters, 0, then 6 letters or digits");
        }
        // Bank and branch may be absent; when present, only the 100-character limit applies.
        requireName("Bank name", normalised.getBankName(), false);
        requireName("Branch name", normalised.getBranchName(), false);
    }

    /**
     * The stored text: the normalised details as JSON, blank fields left out. Validate first.
     */
    public static String encode(final DoctorBankDetails details) {
        try {
            // details must not be null here, because normalise dereferences it at once.
            return MAPPER.writeValueAsString(normalise(details));
        } catch (JsonProcessingException e) {
            // Five strings always serialise.
            throw new IllegalStateException("Bank details could not be encoded", e);
        }
    }

    /**
     * Reads stored text back; null for blank or unreadable text (logged without the text).
     */
    public static DoctorBankDetails decode(final String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return MAPPER.readValue(text, DoctorBankDetails.class);
        } catch (JsonProcessingException e) {
            // Only the exception's class name is logged, because Jackson's messages can quote the
            // input.
            log.error("Stored bank details are unreadable: {}", e.getClass().getSimpleName());
            return null;
        }
    }

    private static DoctorBankDetails normalise(final DoctorBankDetails details) {
        // Locale.ROOT keeps upper-casing independent of the server's default locale.
        String ifsc = StringUtils.trimToNull(details.getIfscCode());
        return new DoctorBankDetails(StringUtils.trimToNull(details.getAccountHolderName()),
                StringUtils.trimToNull(details.getAccountNumber()),
                null == ifsc ? null : ifsc.toUpperCase(Locale.ROOT),
                StringUtils.trimToNull(details.getBankName()),
                StringUtils.trimToNull(details.getBranchName()));
    }

    /**
     * value arrives already trimmed and null for blank, so null alone means absent. length()
     * counts UTF-16 units.
     */
    private static void requireName(final String what, final String value, final boolean required)
            throws UserInputException {
        if (null == value) {
            if (required) {
                throw new UserInputException(what + " is required");
            }
            return;
        }
        if (value.length() > MAX_NAME_LENGTH) {
            throw new UserInputException(what + " is too long (at most " + MAX_NAME_LENGTH + " characters)");
        }
    }
}
