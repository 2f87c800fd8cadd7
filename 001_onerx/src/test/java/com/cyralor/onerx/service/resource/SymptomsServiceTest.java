/*
 * Checks the symptoms endpoint: an admin adds names, auto-suggest pages through matches by length
 * and offset, and a zero length or a blank name is refused.
 */
package com.cyralor.onerx.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.cyralor.onerx.service.support.VendorFixtures;

class SymptomsServiceTest extends VendorFixtures {

    @Test
    void symptomsAreAddedAndSuggestedPageByPage() {
        final String admin = adminToken();
        final String n = "S" + unique();
        call(HttpMethod.POST, "/api/1rx/v1/symptoms", admin, Map.of("symptomName", n + " ache"));
        call(HttpMethod.POST, "/api/1rx/v1/symptoms", admin, Map.of("symptomName", n + " itch"));

        // The paging parameters ride on the search text into the query string. With two matches,
        // length 1 and offset 1 return only the second, "itch".
        assertThat(suggest(admin, "/api/1rx/v1/symptoms", n + "&length=1&offset=1")).containsExactly(n + " itch");
        assertThat(call(HttpMethod.GET, "/api/1rx/v1/symptoms/auto-suggest?searchText=a&length=0", admin, null)
                .getStatusCodeValue()).isEqualTo(400);
        // A name of a single space counts as blank and gets 400.
        assertThat(call(HttpMethod.POST, "/api/1rx/v1/symptoms", admin, Map.of("symptomName", " "))
                .getStatusCodeValue()).isEqualTo(400);
    }
}
