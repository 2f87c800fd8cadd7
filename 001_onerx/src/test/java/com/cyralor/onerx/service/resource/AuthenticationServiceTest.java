package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import com.cyralor.onerx.service.support.ApiTestBase;

/** Sign-in through AuthenticationService, and a call with and without the token it issues. */
class AuthenticationServiceTest extends ApiTestBase {

    @Test
    void theSeededAdminSignsInAndItsTokenOpensTheApi() {
        final String token = adminToken();
        assertThat(token).isNotBlank();

        assertThat(call(HttpMethod.GET, "/api/1rx/v1/users", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.GET, "/api/1rx/v1/users", null, null).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void aWrongPasswordIsRefused() {
        assertThat(login(ADMIN_EMAIL, "Wrong@12345")).isNull();
    }
}
