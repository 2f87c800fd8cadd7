/*
 * Stateless helpers; the only shared objects are the SecureRandom and ObjectMapper, created once
 * with the class. Dates go through DateTimeUtility.IST in both directions, so text from
 * timeToString reads back through stringDateToTime with the same pattern, at that pattern's
 * precision. Input a user can correct fails with UserInputException, while unreadable stored maps
 * or URLs are logged and become an empty map or null.
 */
package com.cyralor.onerx.service.util;

import com.cyralor.onerx.auth.util.DateTimeUtility;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Small static helpers shared across the service: cookies, OTPs, password policy, IST dates, masking, URLs. */
public final class OneRxUtil {

    private static final Logger log = LogManager.getLogger(OneRxUtil.class);

    /**
     * One SecureRandom serves every code and may be used from several threads at once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int OTP_DIGITS = 6;
    private static final int PASSWORD_MIN = 8;
    private static final int PASSWORD_MAX = 40;
    private static final Pattern UPPER = Pattern.compile("[A-Z]");
    private static final Pattern LOWER = Pattern.compile("[a-z]");
    private static final Pattern DIGIT = Pattern.compile("[0-9]");
    /**
     * Anything that is not an ASCII letter, digit or whitespace counts as special, so '!' or 'é'
     * qualify but a space does not. The letter and digit patterns are ASCII only.
     */
    private static final Pattern SPECIAL = Pattern.compile("[^A-Za-z0-9\\s]");
    /** "A" (available) is the only doctor action under which a doctor may take work. */
    private static final String AVAILABLE = "A";

    private OneRxUtil() {
    }

    /** The value of the named cookie of the request, or null when it has none. */
    public static String getCookieValue(final HttpServletRequest request, final String name) {
        // getCookies() returns null when the request carries no cookies, hence the check. The name
        // must not be null, and when names repeat the first matching cookie wins.
        if (request == null || request.getCookies() == null) {
            return null;
        }
        for (final Cookie cookie : request.getCookies()) {
            if (cookie != null && name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /** A random six-digit code, leading zeros kept. */
    public static String generateOtp() {
        // 10^6 = 1,000,000, so nextInt yields 0 to 999999, and "%06d" pads the result: 4821
        // becomes "004821", so the code always has six characters.
        return String.format("%0" + OTP_DIGITS + "d", RANDOM.nextInt((int) Math.pow(10, OTP_DIGITS)));
    }

    /** 8 to 40 characters with an upper-case letter, a lower-case letter, a digit and a special character. */
    public static void validatePassword(final String password) throws UserInputException {
        // A null password fails with the length message. Length counts UTF-16 units, and both
        // bounds are inclusive, so 7 or 41 characters fail.
        if (password == null || password.length() < PASSWORD_MIN || password.length() > PASSWORD_MAX) {
            throw new UserInputException("Password length should be between 8 to 40.");
        }
        if (!UPPER.matcher(password).find() || !LOWER.matcher(password).find() || !DIGIT.matcher(password).find()
                || !SPECIAL.matcher(password).find()) {
            throw new UserInputException("Password must have an upper case letter, a lower case letter, a digit and"
                    + " a special character.");
        }
    }

    /** The instant as text in IST with the pattern (English month names), or null for a null instant. */
    public static String timeToString(final Long epochMillis, final String pattern) {
        if (epochMillis == null) {
            return null;
        }
        // Locale.ENGLISH fixes month and day names whatever the server locale is, and the instant
        // is moved into DateTimeUtility.IST before formatting.
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)
                .format(Instant.ofEpochMilli(epochMillis).atZone(DateTimeUtility.IST));
    }

    /**
     * The instant of a date (or date and time) written with the pattern, read in IST, month names in any case; a
     * date alone is its IST midnight. Null for a blank text.
     */
    public static Long stringDateToTime(final String text, final String pattern) throws UserInputException {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // The formatter is built on every call. An invalid pattern throws IllegalArgumentException
        // here, outside the try, so it is not turned into UserInputException.
        final DateTimeFormatter formatter = new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern(pattern).toFormatter(Locale.ENGLISH);
        try {
            // Only the pattern decides: an H, h or lowercase m means a time part. "dd-MMM-yyyy"
            // has none, because MMM is upper case, so a matching text in any letter case parses as
            // a date and becomes its IST midnight.
            final boolean hasTime = pattern.contains("H") || pattern.contains("h") || pattern.contains("m");
            final LocalDateTime dateTime = hasTime ? LocalDateTime.parse(text.trim(), formatter)
                    : LocalDate.parse(text.trim(), formatter).atStartOfDay();
            return dateTime.atZone(DateTimeUtility.IST).toInstant().toEpochMilli();
        } catch (final DateTimeParseException e) {
            throw new UserInputException("Invalid date " + text + ": expected the format " + pattern + ".");
        }
    }

    /** The page a patient opens to join the video consultation of a prescription. */
    public static String getOnerxVcUrlFromRxId(final String basePath, final String prescriptionId) {
        // One trailing slash of the base is dropped so that no "//" appears. The prescription id
        // is appended exactly as given, without encoding.
        return StringUtils.removeEnd(basePath, "/") + "/app/videos/" + prescriptionId + "/initiate-video-call";
    }

    /** The room name of a video room URL (its last path segment), or null for a blank or unreadable URL. */
    public static String getRoomNameFromDailyUrl(final String videoUrl) {
        if (StringUtils.isBlank(videoUrl)) {
            return null;
        }
        try {
            // URI.create throws IllegalArgumentException on bad syntax. An opaque URI has a null
            // path, which removeEnd and substringAfterLast carry through as null. A path
            // "/rooms/abc/" loses its final slash and gives "abc", while a path with no slash
            // gives "", returned as null.
            final String path = StringUtils.removeEnd(URI.create(videoUrl.trim()).getPath(), "/");
            final String room = StringUtils.substringAfterLast(path, "/");
            return StringUtils.isBlank(room) ? null : room;
        } catch (final IllegalArgumentException e) {
            log.error("Unreadable video room URL: {}", videoUrl);
            return null;
        }
    }

    /** All but the last four characters masked, e.g. "******3210"; blank stays as given. */
    public static String maskPhoneNumber(final String phone) {
        // Four characters or fewer come back unmasked. "9876543210" has 10 characters and becomes
        // 6 asterisks plus "3210".
        if (StringUtils.isBlank(phone) || phone.length() <= 4) {
            return phone;
        }
        return StringUtils.repeat('*', phone.length() - 4) + phone.substring(phone.length() - 4);
    }

    /** The local part masked after its first two characters, e.g. "jo****@example.com"; blank stays as given. */
    public static String maskEmail(final String email) {
        if (StringUtils.isBlank(email) || !email.contains("@")) {
            return email;
        }
        final String local = StringUtils.substringBefore(email, "@");
        // At most two characters stay visible, and a one-letter local part shows just that letter.
        // Both halves split at the first "@", so any later "@" stays in the domain part.
        final int shown = Math.min(2, local.length());
        return local.substring(0, shown) + StringUtils.repeat('*', local.length() - shown) + "@"
                + StringUtils.substringAfter(email, "@");
    }

    /**
     * The map stored as text: a JSON object, or else "key=value" / "key:value" pairs separated by commas or new lines.
     * Blank text is an empty map.
     */
    public static Map<String, String> stringToMap(final String text) {
        final Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isBlank(text)) {
            return map;
        }
        // This branch returns Jackson's map, not the one above. Any parse or type failure is
        // logged and gives an empty map.
        if (text.trim().startsWith("{")) {
            try {
                return MAPPER.readValue(text, new TypeReference<LinkedHashMap<String, String>>() {
                });
            } catch (final Exception e) {
                log.error("Stored map is not a JSON object of strings: {}", e.getMessage());
                return map;
            }
        }
        // Each piece splits at its first "=" or ":", so "url=a:b" keeps "a:b" as the value. Pieces
        // with no separator, or with nothing before it (at <= 0), are dropped, and a repeated key
        // keeps its last value. "a=1, b:2\nc" gives {a=1, b=2}.
        for (final String pair : text.split("[,\\n]")) {
            final int at = StringUtils.indexOfAny(pair, '=', ':');
            if (at > 0) {
                map.put(pair.substring(0, at).trim(), pair.substring(at + 1).trim());
            }
        }
        return map;
    }

    /** Whether a doctor with this availability action may be offered work. */
    public static boolean ifDoctorAvailabilityAllowed(final String action) {
        // The match is exact and case-sensitive, so null or "a" is never allowed.
        return AVAILABLE.equals(action);
    }
}
