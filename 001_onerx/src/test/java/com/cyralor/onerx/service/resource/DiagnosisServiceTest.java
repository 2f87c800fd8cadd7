/*
 * Checks diagnosis names over the REST API. An admin posts two names that share a fresh prefix,
 * and the suggest lookup must return exactly those two. A request with no body must get 400.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.cyralor.onerx.service.support.VendorFixtures;

class DiagnosisServiceTest extends VendorFixtures {

    @Test
    void diagnosesAreAddedAndSuggestedByTheirStart() {
        final String admin = adminToken();
        final String n = "D" + unique();
        call(HttpMethod.POST, "/api/1rx/v1/diagnosis", admin, Map.of("diagnosisName", n + " fever"));
        call(HttpMethod.POST, "/api/1rx/v1/diagnosis", admin, Map.of("diagnosisName", n + " flu"));

        assertThat(suggest(admin, "/api/1rx/v1/diagnosis", n)).containsExactly(n + " fever", n + " flu");
        // Dropping the leading letter gives text that sits inside both names but starts neither of
        // them, so the empty result shows that matching is by start.
        assertThat(suggest(admin, "/api/1rx/v1/diagnosis", n.substring(1))).isEmpty();
        assertThat(call(HttpMethod.POST, "/api/1rx/v1/diagnosis", admin, null).getStatusCodeValue()).isEqualTo(400);
    }
}
