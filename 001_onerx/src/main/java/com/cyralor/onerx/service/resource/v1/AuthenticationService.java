/*
 * Jersey resource that turns sign-in requests into AuthenticationComponent and UserComponent calls
 * and shapes the replies. Every path that ends in a Session goes through sessionResponse. That
 * method puts the session in the body and, through cookie, adds one Set-Cookie header per
 * non-blank token, with a lifetime taken from the token's own expiry. The password login takes two
 * steps when a challenge comes back: login answers the challenge, and verify-mfa later trades the
 * challenge and code for the session. Endpoints that only send OTPs or links, or change passwords,
 * answer a BooleanResponse of true, because any failure surfaces as an exception.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.common.model.ApiResponseStatus;
import com.cyralor.onerx.common.model.GenericResponseEntity;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.model.StringResponse;
import com.cyralor.onerx.model.authentication.CreateClientSessionUrlRequest;
import com.cyralor.onerx.model.authentication.ForgotPasswordLinkRequest;
import com.cyralor.onerx.model.authentication.GenerateTokenRequest;
import com.cyralor.onerx.model.authentication.LoginMfaChallangeResponse;
import com.cyralor.onerx.model.authentication.LoginRequest;
import com.cyralor.onerx.model.authentication.OtpRequest;
import com.cyralor.onerx.model.authentication.OtpVerificationRequest;
import com.cyralor.onerx.model.authentication.OtpVerificationResponse;
import com.cyralor.onerx.model.authentication.PasswordResetLinkRequest;
import com.cyralor.onerx.model.authentication.PasswordResetRequest;
import com.cyralor.onerx.model.authentication.RefreshTokenRequest;
import com.cyralor.onerx.model.authentication.Session;
import com.cyralor.onerx.service.component.AuthenticationComponent;
import com.cyralor.onerx.service.component.UserComponent;
import com.cyralor.onerx.service.constant.OnerxConstants;
import com.cyralor.onerx.service.pojo.JwtAuthToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.time.Instant;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Sign-in (open path /v1/auth/): password, OTP and MFA logins, token refresh, forgotten passwords and the sessions
 * and tokens a vendor's system asks for with its API key. A login that yields a session sets the idToken and
 * refreshToken cookies that AuthInterceptor, ResolverFilter and UserService read and clear.
 */
@Path("/v1/auth")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "Authentication Service", produces = MediaType.APPLICATION_JSON)
public class AuthenticationService {

	/**
	 * Domain placed on every Set-Cookie header; the value after the colon applies when
	 * onerx.domain.url is unset. Clearing must use the same domain and path, otherwise the browser
	 * treats the result as a different cookie.
	 */
	@Value("${onerx.domain.url:*.app.example}")
	private String domain;

	/**
	 * Both components are resolved by bean name, not by type.
	 */
	@Resource(name = "authenticationComponent")
	private AuthenticationComponent authenticationComponent;

	@Resource(name = "userComponent")
	private UserComponent userComponent;

	@POST
	@Path("/login")
	@ApiOperation(value = "Login with username and password; answers an MFA challenge or the session",
			response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "MFA challenge, or session with its cookies set.", response = GenericResponseEntity.class),
			@ApiResponse(code = 400, message = "Invalid credentials.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response login(final LoginRequest loginRequest,
			@QueryParam("webSession") @DefaultValue("true") final boolean webSession)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// Checked up front so an empty body answers as a user input error; the username is also
		// read from this payload again below.
		if (loginRequest == null) {
			throw new UserInputException("Empty login request payload");
		}
		// No challenge means no MFA step is due: the session is issued at once.
		final LoginMfaChallangeResponse challenge = authenticationComponent.login(loginRequest, webSession);
		// A challenge reply sets no cookies; the client finishes the login through verify-mfa.
		if (challenge != null) {
			return Response.ok(new GenericResponseEntity<>(challenge, null)).build();
		}
		// Reached only when login returned null, so a session is never issued while a challenge is
		// pending. The same webSession flag, true when the query parameter is absent, is passed to
		// both calls.
		final Session session = authenticationComponent.generateSessionToken(loginRequest.getUsername(), webSession);
		return sessionResponse(session);
	}

	@POST
	@Path("/web-login")
	@ApiOperation(value = "Web login with username and password", response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Session, with its cookies set.", response = GenericResponseEntity.class),
			@ApiResponse(code = 400, message = "Invalid credentials.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response webLogin(final LoginRequest loginRequest) throws UserInputException, SystemException {
		if (loginRequest == null) {
			throw new UserInputException("Empty login request payload");
		}
		// weblogin returns the session directly, with no challenge branch and no webSession flag.
		return sessionResponse(authenticationComponent.weblogin(loginRequest));
	}

	@POST
	@Path("/otp-login")
	@ApiOperation(value = "Login with a login OTP", response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Session, with its cookies set.", response = GenericResponseEntity.class),
			@ApiResponse(code = 400, message = "Invalid otp.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response otpLogin(final OtpVerificationRequest otpVerificationRequest)
			throws UserInputException, SystemException {
		if (otpVerificationRequest == null) {
			throw new UserInputException("Empty otp login request payload");
		}
		// The component checks the OTP and returns the session; cookies are set the same way as
		// for a password login.
		return sessionResponse(authenticationComponent.otpLogin(otpVerificationRequest));
	}

	@POST
	@Path("/send-login-otp")
	@ApiOperation(value = "Send a login OTP", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Otp sent successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response sendLoginOtp(final OtpRequest otpRequest) throws UserInputException, SystemException {
		if (otpRequest == null) {
			throw new UserInputException("Empty otp request payload");
		}
		// Any send failure surfaces as an exception, so true only means the component call
		// returned normally.
		authenticationComponent.sendLoginOtp(otpRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@POST
	@Path("/resend-login-otp")
	@ApiOperation(value = "Resend the login OTP", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Otp resent successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response resendLoginOtp(final OtpRequest otpRequest) throws UserInputException {
		if (otpRequest == null) {
			throw new UserInputException("Empty otp request payload");
		}
		// Unlike sendLoginOtp, this method declares no SystemException, so the component's resend
		// cannot throw that checked type.
		authenticationComponent.resendLoginOtp(otpRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@POST
	@Path("/refresh-tokens")
	@ApiOperation(value = "New id token for a refresh token (the body's, else the refreshToken cookie)",
			response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Session, with its cookies set.", response = GenericResponseEntity.class),
			@ApiResponse(code = 400, message = "Invalid refresh token.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response refreshTokens(final RefreshTokenRequest refreshTokenRequest,
			@CookieParam(OnerxConstants.REFRESH_TOKEN) final String refreshTokenCookie)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// A missing body is replaced by an empty request so the cookie fallback still works. A
		// POST with no body but a refreshToken cookie still reaches refreshTokens with the cookie
		// value.
		final RefreshTokenRequest request = refreshTokenRequest == null ? new RefreshTokenRequest() : refreshTokenRequest;
		// The body's token wins; the cookie is used only when the body token is null, empty or
		// whitespace. If both are missing, a null token goes to the component.
		if (StringUtils.isBlank(request.getRefreshToken())) {
			request.setRefreshToken(refreshTokenCookie);
		}
		// sessionResponse sets the returned tokens again, so the new ones replace the browser's
		// existing idToken and refreshToken cookies.
		return sessionResponse(authenticationComponent.refreshTokens(request));
	}

	@POST
	@Path("/verify-mfa")
	@ApiOperation(value = "Complete a login with the MFA code of its challenge", response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Session, with its cookies set.", response = GenericResponseEntity.class),
			@ApiResponse(code = 400, message = "Invalid mfa token.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response verifyMfaAndGenerateSessionToken(@QueryParam("securityToken") final String securityToken,
			@QueryParam("challange") final String challange, @QueryParam("code") final Integer code)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// code is an Integer, so a missing code parameter arrives as null and is rejected here
		// with the other two. A non-numeric code fails parameter conversion in Jersey before this
		// method runs.
		if (StringUtils.isBlank(securityToken) || StringUtils.isBlank(challange) || code == null) {
			throw new UserInputException("securityToken, challange and code are required");
		}
		return sessionResponse(authenticationComponent.verifyMfaAndGenerateSessionToken(securityToken, challange, code));
	}

	@POST
	@Path("/forgot-password")
	@ApiOperation(value = "Send a password reset OTP", response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Otp sent successfully.", response = GenericResponseEntity.class),
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "No user found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response requestForgotPassword(final OtpVerificationRequest otpVerificationRequest)
			throws UserInputException {
		if (otpVerificationRequest == null) {
			throw new UserInputException("Empty forgot password request payload");
		}
		// The component's OtpVerificationResponse is returned in the envelope, not as a boolean
		// like the other OTP endpoints.
		final OtpVerificationResponse response = authenticationComponent.requestForgotPassword(otpVerificationRequest);
		return Response.ok(new GenericResponseEntity<>(response, null)).build();
	}

	@POST
	@Path("/forgot-password-link")
	@ApiOperation(value = "E-mail a password reset link", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Link sent successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 404, message = "No user found.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response requestForgotPasswordLink(final ForgotPasswordLinkRequest forgotPasswordLinkRequest)
			throws UserInputException {
		if (forgotPasswordLinkRequest == null) {
			throw new UserInputException("Empty forgot password request payload");
		}
		// The component sends the link; true only means no exception was thrown.
		authenticationComponent.requestForgotPasswordLink(forgotPasswordLinkRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@POST
	@Path("/change-password-with-otp")
	@ApiOperation(value = "Set a new password with a password reset OTP", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Password changed successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response changePasswordWithOtp(final PasswordResetRequest passwordResetRequest)
			throws UserInputException, SystemException {
		if (passwordResetRequest == null) {
			throw new UserInputException("Empty password reset request payload");
		}
		// The change goes through UserComponent rather than AuthenticationComponent, and no
		// session or cookies are issued.
		userComponent.changePasswordWithOtp(passwordResetRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@POST
	@Path("/change-password-with-link")
	@ApiOperation(value = "Set a new password through a reset or activation link", response = BooleanResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Password changed successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response changePasswordWithLink(final PasswordResetLinkRequest passwordResetLinkRequest)
			throws UserInputException, SystemException {
		// The payload is passed on without a null check here, so validating it, null included, is
		// left to UserComponent.
		userComponent.changePasswordWithLink(passwordResetLinkRequest);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	@POST
	@Path("/client-session")
	@ApiOperation(value = "Session of one of the calling vendor's users (vendor API key)", response = GenericResponseEntity.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Session, with its cookies set.", response = GenericResponseEntity.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response createClientUserSession(@HeaderParam(OnerxConstants.API_KEY_HEADER) final String apiKey,
			@QueryParam("userId") final String userId) throws UserInputException, ForbiddenAccessException {
		// Only userId is checked here. The API key is handed to the component as read from the
		// header, which is null when the header is absent.
		if (StringUtils.isBlank(userId)) {
			throw new UserInputException("userId is required");
		}
		// The vendor user's session gets the same cookies as an interactive login.
		return sessionResponse(authenticationComponent.createClientUserSession(apiKey, userId));
	}

	@POST
	@Path("/client-session-url")
	@ApiOperation(value = "One-time session URL for one of the calling vendor's users (vendor API key)",
			response = StringResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Url generated successfully.", response = StringResponse.class),
			@ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response createClientUserSessionOneTimeUrl(@HeaderParam(OnerxConstants.API_KEY_HEADER) final String apiKey,
			final CreateClientSessionUrlRequest createClientSessionUrlRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// Only the URL string is returned; no session is issued here, so no cookies are set.
		final String url = authenticationComponent.createClientUserSessionOneTimeUrl(apiKey, createClientSessionUrlRequest);
		return Response.ok(new StringResponse(url, null)).build();
	}

	@POST
	@Path("/generate-token")
	@ApiOperation(value = "Session token of a vendor's own system, for its API key", response = StringResponse.class)
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Token generated successfully.", response = StringResponse.class),
			@ApiResponse(code = 400, message = "Invalid payload.", response = ApiResponseStatus.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = ApiResponseStatus.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = ApiResponseStatus.class) })
	public Response generateTokenUsingApiKey(final GenerateTokenRequest generateTokenRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// No header is read here, unlike the client-session endpoints, so the request body is all
		// the component receives. The token comes back as a plain string without cookies.
		final String token = authenticationComponent.generateTokenUsingApiKey(generateTokenRequest);
		return Response.ok(new StringResponse(token, null)).build();
	}

	/** The session as the body, and its tokens as the idToken and refreshToken cookies. */
	private Response sessionResponse(final Session session) {
		// A null session still answers 200, with a null entity inside the envelope and no cookies.
		final Response.ResponseBuilder builder = Response.ok(new GenericResponseEntity<>(session, null));
		if (session == null) {
			return builder.build();
		}
		// Blank tokens are skipped so that an empty cookie never overwrites an existing one in the
		// browser.
		if (StringUtils.isNotBlank(session.getIdToken())) {
			builder.header(HttpHeaders.SET_COOKIE, cookie(OnerxConstants.ID_TOKEN, session.getIdToken()));
		}
		if (StringUtils.isNotBlank(session.getRefreshToken())) {
			// ResponseBuilder.header adds a value rather than replacing one, so both Set-Cookie
			// headers reach the client.
			builder.header(HttpHeaders.SET_COOKIE, cookie(OnerxConstants.REFRESH_TOKEN, session.getRefreshToken()));
		}
		return builder.build();
	}

	/**
	 * A Set-Cookie value with the attributes UserService clears the cookie with (path "/", the onerx.domain.url
	 * domain, secure, http only), same-site only, living as long as the token itself.
	 */
	public String cookie(final String name, final String token) {
		// The expiry is in epoch seconds, since it is compared against Instant.getEpochSecond
		// below.
		final Long expiry = new JwtAuthToken(token).getExpiry();
		// Max-Age is the seconds left until expiry, floored at 0. A token expiring at now plus
		// 3600 gives 3600, and one already past gives 0, which makes the browser drop the cookie.
		// With no expiry, DEFAULT_MAX_AGE (-1) leaves out Max-Age, so the cookie lasts for the
		// browser session.
		final int maxAge = expiry == null ? NewCookie.DEFAULT_MAX_AGE
				: (int) Math.max(0, expiry - Instant.now().getEpochSecond());
		// The arguments are path, domain, no comment, max age, secure and httpOnly. With the last
		// two true, page scripts cannot read the tokens and the browser sends them only over
		// HTTPS.
		final NewCookie cookie = new NewCookie(name, token, OnerxConstants.COOKIE_PATH, domain, null, maxAge, true, true);
		// The string form of NewCookie has no SameSite attribute, so the constant is appended to
		// the header value.
		return cookie + OnerxConstants.SAME_SITE_COOKIE;
	}
}
