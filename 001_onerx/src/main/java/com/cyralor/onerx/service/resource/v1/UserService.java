/*
 * Exposes user account operations under /v1/users (create, update, read, delete, activation, MFA
 * reset, password change and reset, contact verification, search, autosuggest) and passes each one
 * to UserComponent once authorization checks pass. The caller's vendor id, role id and user id
 * come from the inherited UserContext getters. Three kinds of caller are handled: role id "10"
 * (isChemistRoot), vendor "ROOT", and everyone else. A role-"10" caller is limited by
 * assertChemistRootScope to the two roles in CHEMIST_ROOT_MANAGED_ROLES, and to vendor ids that
 * ChemistRepository can find. The update, delete, status, MFA and logout paths also require the
 * ROOT vendor before a pharmacist-role user can be touched.
 */
package com.cyralor.onerx.service.resource.v1;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.SystemException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.BooleanResponse;
import com.cyralor.onerx.model.StringResponse;
import com.cyralor.onerx.model.authentication.ChangePasswordRequest;
import com.cyralor.onerx.model.authentication.OtpRequest;
import com.cyralor.onerx.model.authentication.OtpVerificationRequest;
import com.cyralor.onerx.model.authentication.ResetPasswordRequest;
import com.cyralor.onerx.model.autosuggest.AutoSuggest;
import com.cyralor.onerx.model.autosuggest.AutoSuggestResponse;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.DataTableSearchRequest;
import com.cyralor.onerx.model.search.SearchUserRequest;
import com.cyralor.onerx.model.user.CreateUserRequest;
import com.cyralor.onerx.model.user.UpdateUserRequest;
import com.cyralor.onerx.model.user.UserDetails;
import com.cyralor.onerx.model.user.UserResponse;
import com.cyralor.onerx.service.chemist.repository.ChemistRepository;
import com.cyralor.onerx.service.component.AuthenticationComponent;
import com.cyralor.onerx.service.component.UserComponent;
import com.cyralor.onerx.service.component.UserContext;
import com.cyralor.onerx.service.util.OneRxUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Path("/v1/users")
@Service
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(value = "User Service", produces = "application/json")
public class UserService extends UserContext {

	/**
	 * Cookie domain used when changePassword clears the token cookies; it comes from
	 * onerx.domain.url and falls back to the default in the expression when that property is
	 * unset.
	 */
	@Value("${onerx.domain.url:*.app.example}")
	private String domain;
	
	private static final Logger log = LogManager.getLogger(UserService.class);

	/**
	 * Request injected by the JAX-RS runtime, read only by changePassword to get the idToken
	 * cookie.
	 */
	@Context
	private HttpServletRequest httpRequest;

	@Resource(name = "userComponent")
	private UserComponent userComponent;

	@Resource(name = "authenticationComponent")
	private AuthenticationComponent authenticationComponent;

	/**
	 * Used only by assertChemistRootScope, to confirm that a vendor id belongs to a known chemist.
	 */
	@Resource(name = "chemistRepository")
	private ChemistRepository chemistRepository;
	
	/**
	 * The only roles a role-"10" caller may create, search or manage. The match is exact and
	 * case-sensitive, so a null or blank role is never contained and is rejected.
	 */
	private static final List<String> CHEMIST_ROOT_MANAGED_ROLES = Arrays
			.asList("ONE_RX_CHEMIST_ADMIN", "1RX_PHARMA_ASSISTANT");

	/**
	 * Chooses the vendor the new user belongs to from who the caller is, checks the requested role
	 * against that caller, and then creates the user. The vendor is passed to the component both
	 * inside the request and as a separate argument.
	 */
	@POST
	@ApiOperation(value = "Create a user", response = UserResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "User created successfully.", response = UserResponse.class), 
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = UserResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = UserResponse.class) })
	public Response createUser(final CreateUserRequest createUserRequest) throws SystemException, UserInputException, ForbiddenAccessException {

		// Starts as the vendor from the request. The role-"10" branch keeps it unchanged because
		// assertChemistRootScope has already required it to be non-blank and found in the chemist
		// repository.
		String vendorId = createUserRequest.getVendorId();
		if(isChemistRoot()) {
			assertChemistRootScope(createUserRequest.getRoleName(), vendorId);
		} else if("ROOT".equals(getVendorId())) {
			vendorId = createUserRequest.getVendorId();
			if(StringUtils.isBlank(vendorId)) {
				throw new UserInputException("Please provide client details");
			}
			createUserRequest.setVendorId(vendorId);
		} else {
			// Any other caller may create only ONE_RX_COMPLIANCE users, or 1RX_PHARMA_ASSISTANT
			// users when its own role id is "7". Everything else is forbidden.
			String requestedRole = createUserRequest.getRoleName();
			boolean complianceCreate = "ONE_RX_COMPLIANCE".equals(requestedRole);
			boolean assistantCreate = "1RX_PHARMA_ASSISTANT".equals(requestedRole)
					&& "7".equals(getRoleId());
			if (!complianceCreate && !assistantCreate) {
				throw new ForbiddenAccessException("You are not allowed to create users with this role.");
			}
			// For these callers the vendor in the request is overwritten with the caller's own.
			// For example, a caller in vendor "V1" with role id "7" who asks for an assistant
			// under "V2" still creates the assistant under "V1".
			vendorId = getVendorId();
			createUserRequest.setVendorId(vendorId);
		}

		UserDetails user = userComponent.createUser(createUserRequest, vendorId);
		UserResponse response = new UserResponse(user, null);
		return Response.ok(response).build();
	}
	
	/**
	 * Every check runs before the try block, so its ForbiddenAccessException or UserInputException
	 * reaches the client as thrown.
	 */
	@PUT
	@ApiOperation(value = "Update a user.", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "User updated successfully.", response = BooleanResponse.class), 
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response updateUserAttribute(@NonNull final UpdateUserRequest updateUserRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {

		if(isChemistRoot()) {
			// Loads the target, which also checks the target's current role and vendor. If the
			// request names no role, the target's existing role is validated instead. The
			// request's vendor must also be a known chemist, so a role-"10" caller cannot move a
			// user to a non-chemist vendor or into an unmanaged role.
			UserDetails target = assertChemistRootCanManageUser(updateUserRequest.getId());
			String targetRole = StringUtils.defaultIfBlank(updateUserRequest.getRoleName(), target.getRoleName());
			assertChemistRootScope(targetRole, updateUserRequest.getVendorId());
		}
		// These checks apply to all callers. The first rejects a request that asks for the
		// pharmacist role, and the second rejects a target that already has it, unless the
		// caller's vendor is ROOT.
		assertRootForPharmacist(updateUserRequest.getRoleName());
		assertRootForPharmacistUser(updateUserRequest.getId());

		try {
			userComponent.updateUser(updateUserRequest);
			BooleanResponse response = new BooleanResponse(true, null);
			return Response.ok(response).build();
		} catch(UserInputException | ForbiddenAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new SystemException("Something went wrong while updating user details.", e);	
		}	
	}

	@POST
	@Path("/{userId}/profile-pic")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Add Profile Pic", response = StringResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Profile Pic added successfully.", response = StringResponse.class),
			@ApiResponse(code = 400, message = "Invalid payload.",	response = StringResponse.class),
			@ApiResponse(code = 403, message = "Access Forbidden", response = StringResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = StringResponse.class) })
	public Response addUserProfilePic(
			@FormDataParam("image") final InputStream uploadedInputStream, 
			@FormDataParam("image") final FormDataContentDisposition fileDetail, 
			@Valid @NotBlank(message = "User Id not provided") @PathParam("userId") final String userId)
			throws UserInputException, SystemException, ForbiddenAccessException {

		// The component receives the upload stream, its form metadata and the path id, and returns
		// the URL that becomes the response string.
		String url = userComponent.addUserProfilePic(uploadedInputStream, fileDetail, userId);
		StringResponse response = new StringResponse(url, null);
		return Response.ok(response).build();
	}

	@PUT
	@Path("/verify-contact")
	@ApiOperation(value = "Verify Contact", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Otp sent successfully", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response verifyContact(@NonNull final OtpRequest otpRequest) throws UserInputException, SystemException, ForbiddenAccessException {
		// The user id always comes from UserContext, so this and the next two endpoints act only
		// on the caller's own account.
		userComponent.verifyContact(otpRequest, getUserId());
		BooleanResponse response = new BooleanResponse(true, null);
		return Response.ok(response).build();
	}

	@PUT
	@Path("/resend-verification-otp")
	@ApiOperation(value = "Resend Verification Otp", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Otp resent successfully", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response resendVerificationOtp(@NonNull final OtpRequest otpRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// Same caller-only rule as verifyContact; only the component method differs.
		userComponent.resendVerificationOtp(otpRequest, getUserId());
		BooleanResponse response = new BooleanResponse(true, null);
		return Response.ok(response).build();
	}

	@PUT
	@Path("/confirm-contact-verification")
	@ApiOperation(value = "Verify Otp", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Otp verified successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response confirmContactVerification(
			@NonNull final OtpVerificationRequest otpVerificationRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {
		// Confirms the OTP for the caller's own account, again keyed by the UserContext user id.
		userComponent.verifyOtp(otpVerificationRequest, getUserId());
		BooleanResponse response = new BooleanResponse(true, null);
		return Response.ok(response).build();
	}
	
	@GET
	@ApiOperation(value = "Get user details.", response = UserResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "User details retrieved successfully.", response = UserResponse.class), 
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = UserResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = UserResponse.class) })
	public Response getUserDetails() throws SystemException, UserInputException, ForbiddenAccessException {
		// Reads the caller's own record, with no extra authorization check.
		UserDetails user = userComponent.getUserDetails(getUserId());
		UserResponse response = new UserResponse(user, null);
		return Response.ok(response).build();
	}
	
	@GET
	@Path("/{userId}")
	@ApiOperation(value = "Get user details.", response = UserResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "User details retrieved successfully.", response = UserResponse.class), 
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = UserResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = UserResponse.class) })
	public Response getOtherUserDetails(@PathParam("userId") final String userId) throws SystemException, UserInputException, ForbiddenAccessException {
		// Only a role-"10" caller is restricted here, and only to users in its managed roles and
		// chemist vendors. Other callers reach the lookup directly.
		if(isChemistRoot()) {
			assertChemistRootCanManageUser(userId);
		}
		UserDetails user = userComponent.getUserDetails(userId);
		UserResponse response = new UserResponse(user, null);
		return Response.ok(response).build();
	}

	@DELETE
	@Path("/{userId}")
	@ApiOperation(value = "Delete a user by id.", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "User details deleted successfully.", response = BooleanResponse.class), 
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = StringResponse.class) })
	public Response deleteUserById(@PathParam("userId") final String userId) throws UserInputException, SystemException, ForbiddenAccessException {
		log.info("Processing delete user request. (userId={} )", userId);
		// For a role-"10" caller outside the ROOT vendor, the target is loaded twice: once for the
		// chemist scope check and once for the pharmacist check.
		if(isChemistRoot()) {
			assertChemistRootCanManageUser(userId);
		}
		assertRootForPharmacistUser(userId);

		userComponent.deleteUser(userId);
		BooleanResponse response = new BooleanResponse(true, null);
		return Response.ok(response).build();
	}

	@DELETE
	@ApiOperation(value = "Self delete.", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "User details deleted successfully.", response = BooleanResponse.class), 
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = StringResponse.class) })
	public Response deleteUser(  ) throws UserInputException, SystemException, ForbiddenAccessException {
		// Self-deletion uses the caller's own id and skips every role check.
		userComponent.deleteUser(getUserId());
		BooleanResponse response = new BooleanResponse(true, null);
		return Response.ok(response).build();
	}

	@POST
	@Path("/change-password")
	@ApiOperation(value = "Change password of a user.", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "User password changed successfully.", response = BooleanResponse.class), 
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response changePassword(final ChangePasswordRequest passwordRequest) throws SystemException, UserInputException, ForbiddenAccessException {

		log.info("Processing change password request.");
        // The idToken cookie is read before the password change so that the token presented with
        // this request is the one blacklisted.
        String idTokenCookie = OneRxUtil.getCookieValue(httpRequest, "idToken");
        
        // If the change throws, the token is not blacklisted and the cookies are left as they are.
        userComponent.changePassword(passwordRequest, getUserId());
        authenticationComponent.markBlackListed(idTokenCookie);
        
        // A null value with max-age 0, path "/", the configured domain, and secure plus HTTP-only
        // flags tells the browser to discard both token cookies, so the caller has to sign in
        // again.
        NewCookie idToken = new NewCookie("idToken", null, "/", domain, null, 0, true, true);
        NewCookie refreshToken = new NewCookie("refreshToken", null, "/", domain, null, 0, true, true);
		return Response.ok(new BooleanResponse(true,null)).cookie(idToken, refreshToken).build();
	}

	@POST
	@Path("/search")
	@ApiOperation(value = "Search available Users", response = DataTableResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Users searched successfully.", response = DataTableResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = DataTableResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = DataTableResponse.class) })
	public Response searchUsers(final SearchUserRequest searchUserRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {
		log.info("Searching users.(searchUserRequest={})", searchUserRequest);
		// A role-"10" caller must name a managed role and a known chemist vendor. A ROOT caller
		// searches with whatever vendor filter it sent. Any other caller has the vendor replaced
		// with its own, so "V2" in the request from a "V1" caller searches "V1".
		if(isChemistRoot()) {
			assertChemistRootScope(searchUserRequest.getRoleName(), searchUserRequest.getVendorId());
		} else if(!"ROOT".equals(getVendorId())) {
			searchUserRequest.setVendorId(getVendorId());
		}
		
		DataTableResponse<List<UserDetails>> users = userComponent.searchUsers(searchUserRequest);
		return Response.ok().entity(users).build();
	}
	
	@GET
	@Path("/auto-suggest")
	@ApiOperation(value = "User autosuggest", response = AutoSuggestResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Search successfully.", response = AutoSuggestResponse.class),
			@ApiResponse(code = 400, message = "Invalid payload.",	response = AutoSuggestResponse.class),
			@ApiResponse(code = 403, message = "AccessForbidden", response = AutoSuggestResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = AutoSuggestResponse.class) })
	public Response autosuggest(
			@QueryParam("searchText") final String searchText,
			@QueryParam("length") @DefaultValue("10") final int count)
			throws UserInputException, SystemException {
		// Blank or missing text is rejected before the request is built, so the component never
		// gets an empty search.
		if(StringUtils.isBlank(searchText)) {
			throw new UserInputException("Empty autosuggest search request payload");
		}

		DataTableSearchRequest dataTableSearchRequest = new DataTableSearchRequest();
		dataTableSearchRequest.setSearchText(searchText);
		// The limit comes from the length query parameter, which defaults to 10 when absent. The
		// offset keeps the value the new request was built with, and the inherited
		// validateLimitOffset checks both.
		dataTableSearchRequest.setLimit(count);
		
		validateLimitOffset(dataTableSearchRequest.getLimit(), dataTableSearchRequest.getOffset());

        // The vendor is always the caller's own, even for a ROOT caller, unlike searchUsers.
        dataTableSearchRequest.setVendorId(getVendorId());

        List<AutoSuggest> autoSuggestList = userComponent.autoSuggestSearch(dataTableSearchRequest);
        
        return Response.ok(new AutoSuggestResponse(autoSuggestList,null)).build();
	}
	
	@PUT
	@Path("/{userId}/update-status")
	@ApiOperation(value = "Update user details.", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "User details retrieved successfully.", response = BooleanResponse.class), 
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response updateStatus(@PathParam("userId") final String userId, @QueryParam("activate") final Boolean active)
			throws SystemException, UserInputException, ForbiddenAccessException {
		// The parameter is a Boolean so that a missing activate value arrives as null and can be
		// rejected here, instead of silently becoming false.
		if (active == null) {
			throw new UserInputException("Please provide activate status. " +
					"Supported values are true to activate, false to deactivate");
		}
		
		// Scope checks run in the same order as delete: the role-"10" chemist scope first, then
		// the ROOT-only pharmacist rule.
		if(isChemistRoot()) {
			assertChemistRootCanManageUser(userId);
		}
		assertRootForPharmacistUser(userId);
		userComponent.updateStatus(userId, active);
		// The response echoes the requested state, true for activated and false for deactivated,
		// not a success flag.
		return Response.ok(new BooleanResponse(active, null)).build();
	}
	
	@POST
	@Path("/{userId}/reset-mfa")
	@ApiOperation(value = "Reset MFA details.", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "User mfa details reset successfully.", response = BooleanResponse.class), 
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response resetMfa(@PathParam("userId") final String userId)
			throws SystemException, UserInputException, ForbiddenAccessException {
		// Same guard sequence as updateStatus before the target's MFA details are reset.
		if(isChemistRoot()) {
			assertChemistRootCanManageUser(userId);
		}
		assertRootForPharmacistUser(userId);
		userComponent.resetMfa(userId);
		return Response.ok(new BooleanResponse(true, null)).build();
	}
	
	@POST
	@Path("/reset-password")
	@ApiOperation(value = "Reset Password request", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Users password changed successfully.", response = BooleanResponse.class),
			@ApiResponse(code = 400, message = "Invalid inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response resetPassword(final ResetPasswordRequest resetPasswordRequest)
			throws UserInputException, SystemException, ForbiddenAccessException {
		log.info("ResetPassword of users.(resetPasswordRequest={})", resetPasswordRequest);
		// For a role-"10" caller the request's user name is the key used to load the target for
		// the scope check. A null request skips the check and goes straight to the component.
		if(isChemistRoot() && resetPasswordRequest != null) {
			assertChemistRootCanManageUser(resetPasswordRequest.getUserName());
		}
		userComponent.resetPassword(resetPasswordRequest);
		return Response.ok().entity(new BooleanResponse(true, null)).build();
	}
	
	@POST
	@Path("/{userId}/admin-logout")
	@ApiOperation(value = "Admin logouts a user.", response = BooleanResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Userlogged out successfully.", response = BooleanResponse.class), 
			@ApiResponse(code = 400, message = "Invalid user inputs.", response = BooleanResponse.class),
			@ApiResponse(code = 500, message = "Internal server error.", response = BooleanResponse.class) })
	public Response adminLogout(@PathParam("userId") final String userId)
			throws SystemException, UserInputException, ForbiddenAccessException {
		// Same guard sequence as updateStatus before the component logs the target user out.
		if(isChemistRoot()) {
			assertChemistRootCanManageUser(userId);
		}
		assertRootForPharmacistUser(userId);
		userComponent.adminLogout(userId);
		return Response.ok(new BooleanResponse(true, null)).build();
	}

	/**
	 * Rejects the pharmacist role unless the caller's vendor is ROOT. A null or any other role
	 * name passes.
	 */
	private void assertRootForPharmacist(final String roleName) throws ForbiddenAccessException {
		if ("ONE_RX_PHARMACIST".equals(roleName)
				&& !"ROOT".equals(getVendorId())) {
			throw new ForbiddenAccessException("Only a 1Rx admin can manage pharmacist users.");
		}
	}

	private void assertRootForPharmacistUser(final String userId)
			throws ForbiddenAccessException, UserInputException {
		// ROOT callers and blank ids skip the lookup. Otherwise the target is loaded and its
		// current role is checked, so a "V1" caller whose target is ONE_RX_PHARMACIST is
		// forbidden.
		if (!"ROOT".equals(getVendorId()) && !StringUtils.isBlank(userId)) {
			assertRootForPharmacist(userComponent.getUserDetails(userId).getRoleName());
		}
	}
	
	/**
	 * Role id "10" marks the chemist-level administrator. It is compared as a string, so a null
	 * role id is simply false.
	 */
	private boolean isChemistRoot() {
		return "10".equals(getRoleId());
	}

	private void assertChemistRootScope(final String roleName, final String vendorId)
			throws ForbiddenAccessException {
		// Any one of three conditions rejects: a role outside the managed list, a blank vendor, or
		// a vendor with no chemist. The checks short-circuit, so the repository is queried only
		// when the first two pass. For example, ONE_RX_CHEMIST_ADMIN with vendor "C9" is forbidden
		// when no chemist "C9" is found.
		if (!CHEMIST_ROOT_MANAGED_ROLES.contains(roleName) || StringUtils.isBlank(vendorId)
				|| !chemistRepository.findByVendorId(vendorId).isPresent()) {
			throw new ForbiddenAccessException("You can only manage pharma admin and " +
					"pharma assistant users of a chemist.");
		}
	}

	/**
	 * Checks the target's stored role and vendor, not the request values, and returns the loaded
	 * user so that updateUserAttribute can fall back to its current role.
	 */
	private UserDetails assertChemistRootCanManageUser(final String userId)
			throws ForbiddenAccessException, UserInputException {
		UserDetails target = userComponent.getUserDetails(userId);
		assertChemistRootScope(target.getRoleName(), target.getVendorId());
		return target;
	}
}
