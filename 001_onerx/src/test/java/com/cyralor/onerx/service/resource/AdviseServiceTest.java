/*
 * Adds two advises through the API as admin, checks what the suggestion search returns for parts
 * of their text, and checks that an empty advise is refused.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.cyralor.onerx.service.support.VendorFixtures;

class AdviseServiceTest extends VendorFixtures {

    @Test
    void advisesAreAddedAndSuggestedByAnyPartOfTheText() {
        final String admin = adminToken();
        final String n = unique();
        call(HttpMethod.POST, "/api/1rx/v1/advises", admin, Map.of("advise", "Drink water " + n));
        call(HttpMethod.POST, "/api/1rx/v1/advises", admin, Map.of("advise", "Drink milk " + n));

        // Both texts share the unique suffix and come back in alphabetical order; the upper-case
        // query shows that matching ignores case.
        assertThat(suggest(admin, "/api/1rx/v1/advises", n)).containsExactly("Drink milk " + n, "Drink water " + n);
        assertThat(suggest(admin, "/api/1rx/v1/advises", "WATER " + n)).containsExactly("Drink water " + n);
        // An empty text is rejected with 400.
        assertThat(call(HttpMethod.POST, "/api/1rx/v1/advises", admin, Map.of("advise", "")).getStatusCodeValue())
                .isEqualTo(400);
    }
}
