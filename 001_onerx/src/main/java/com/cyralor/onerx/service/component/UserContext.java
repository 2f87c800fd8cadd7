/*
 * Gives subclasses the caller's identity and shared input checks. Every identity getter asks
 * AuthInterceptor for the current AuthenticatedUser on each call, and returns null when there is
 * none. The validators throw UserInputException with a message that names the bad value.
 * checkAuthorizationContext throws ForbiddenAccessException when the caller's vendor does not own
 * the resource.
 */
package com.cyralor.onerx.service.component;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import com.cyralor.onerx.auth.model.AuthenticatedUser;
import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.interceptors.AuthInterceptor;
import com.cyralor.onerx.service.pojo.PageFilter;

/**
 * The base of the resources and components: who is calling (the user the sign-in filter or
 * AuthInterceptor set for this request), as ParentController gives it to the pages, and the checks that
 * depend on it.
 */
public abstract class UserContext {

    /** The vendor whose callers may act for every vendor. */
    private static final String ROOT_VENDOR = "ROOT";
    /**
     * Exactly ten ASCII digits and nothing else: "9876543210" passes, while "+919876543210" and
     * "98765 43210" fail.
     */
    private static final Pattern TEN_DIGIT_MOBILE = Pattern.compile("^[0-9]{10}$");
    /** The largest page a search may ask for (exports read 5000 rows a page). */
    private static final int MAX_LIMIT = 10000;
    /**
     * A letter, then up to 63 letters, digits, underscores or dots, so 64 characters at most:
     * "patient.name" passes, while "1name" and "name desc" fail.
     */
    private static final Pattern SORT_FIELD = Pattern.compile("^[A-Za-z][A-Za-z0-9_.]{0,63}$");
    private static final Pattern EMAIL = Pattern.compile(
            "^(?=.{1,64}@)[A-Za-z0-9\\+_-]+(\\.[A-Za-z0-9\\+_-]+)*@[^-][A-Za-z0-9\\+-]+(\\.[A-Za-z0-9\\+-]+)*(\\.[A-Za-z]{2,})$");

    /** The caller of this request, or null when nobody signed in. */
    public AuthenticatedUser getUserContext() {
        return AuthInterceptor.getUserContext();
    }

    public String getVendorId() {
        // Null when nobody signed in; the doctor, user and role getters below behave the same way.
        return getUserContext() == null ? null : getUserContext().getVendorId();
    }

    public String getDoctorId() {
        return getUserContext() == null ? null : getUserContext().getDoctorId();
    }

    public String getUserId() {
        return getUserContext() == null ? null : getUserContext().getUserId();
    }

    public String getRoleId() {
        return getUserContext() == null ? null : getUserContext().getRoleId();
    }

    /** The signed-in user, or for a vendor's own system calling with its API key, the vendor. */
    public String getLoggedInUserOrVendorId() {
        // A blank user id counts as missing, not only a null one.
        return StringUtils.isNotBlank(getUserId()) ? getUserId() : getVendorId();
    }

    public boolean isDoctorLogin() {
        // Compared exactly with the DOCTOR constant; a null role is not a doctor login.
        return OnerxConstants.DOCTOR.equals(getRoleId());
    }

    /**
     * Refuses a caller of another vendor than the one that owns the resource; callers of the ROOT vendor
     * may act for every vendor.
     */
    public void checkAuthorizationContext(final String resourceName, final String resourceVendorId)
            throws ForbiddenAccessException {
        // Both comparisons are exact, case included.
        if (!ROOT_VENDOR.equals(getVendorId()) && !StringUtils.equals(getVendorId(), resourceVendorId)) {
            throw new ForbiddenAccessException("You are not authorized to access " + resourceName);
        }
    }

    public boolean isValidTenDigitMobileNumber(final String phone) {
        // Null is reported as invalid rather than raising an error; validatePhoneNumber turns
        // false into an exception.
        return phone != null && TEN_DIGIT_MOBILE.matcher(phone).matches();
    }

    public void validatePhoneNumber(final String phone) throws UserInputException {
        if (!isValidTenDigitMobileNumber(phone)) {
            throw new UserInputException("Invalid phone number " + phone + ": it must have 10 digits.");
        }
    }

    public void validateEmail(final String email) throws UserInputException {
        // Null fails the same way as a malformed address.
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new UserInputException("Invalid email " + email + ".");
        }
    }

    /** A user's mobile number, by which the user also signs in: required, 10 digits. */
    public void validateUserMobile(final String mobile) throws UserInputException {
        // The blank check runs first so an empty entry gets its own message rather than the
        // ten-digit one.
        if (StringUtils.isBlank(mobile)) {
            throw new UserInputException("Mobile number cannot be blank");
        }
        validatePhoneNumber(mobile);
    }

    /** A page of 1 to 10000 rows starting at row offset 0 or later. */
    public void validateLimitOffset(final int limit, final int offset) throws UserInputException {
        // Both ends are inclusive: limits 1 and 10000 pass, 0 and 10001 fail.
        if (limit < 1 || limit > MAX_LIMIT) {
            throw new UserInputException("Invalid limit " + limit + ": it must be between 1 and " + MAX_LIMIT + ".");
        }
        if (offset < 0) {
            throw new UserInputException("Invalid offset " + offset + ": it cannot be negative.");
        }
    }

    /** "asc" or "desc" in any case; none means the default order. */
    public void validateOrderBy(final String orderBy) throws UserInputException {
        // The value is trimmed before comparing, so " DESC " passes.
        if (StringUtils.isNotBlank(orderBy) && !"asc".equalsIgnoreCase(orderBy.trim())
                && !"desc".equalsIgnoreCase(orderBy.trim())) {
            throw new UserInputException("Invalid order " + orderBy + ": use asc or desc.");
        }
    }

    /** Offset paging of the auto-suggest and search lists: a count, an offset (none is 0) and a valid sort. */
    public void validatePageFilter(final PageFilter pageFilter) throws UserInputException {
        if (pageFilter == null || pageFilter.getCount() == null) {
            throw new UserInputException("Page count cannot be empty.");
        }
        // A missing offset counts as 0, and the count is checked as the page size against 1 to
        // 10000.
        validateLimitOffset(pageFilter.getCount(), pageFilter.getOffset() == null ? 0 : pageFilter.getOffset());
        validateOrderBy(pageFilter.getOrderBy());
        // The sort field is trimmed for the check; a blank one means no sort field.
        if (StringUtils.isNotBlank(pageFilter.getSortBy())
                && !SORT_FIELD.matcher(pageFilter.getSortBy().trim()).matches()) {
            throw new UserInputException("Invalid sort field " + pageFilter.getSortBy() + ".");
        }
    }

    /** Both specifications at once. */
    public <T> Specification<T> join(final Specification<T> first, final Specification<T> second) {
        // The call is made on first, so first must not be null.
        return first.and(second);
    }
}
