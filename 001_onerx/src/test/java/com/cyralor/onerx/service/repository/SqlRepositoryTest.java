/*
 * Calls the native searches of SqlRepository straight on the Spring bean, without HTTP, and checks
 * them against rows the schema seeds: the admin user and the ROOT vendor.
 */
package com.cyralor.onerx.service.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.SearchUserRequest;
import com.cyralor.onerx.model.user.UserDetails;
import com.cyralor.onerx.model.vendor.VendorSearchRequest;
import com.cyralor.onerx.model.vendor.VendorSearchResponseEntity;
import com.cyralor.onerx.service.support.ApiTestBase;

/** The given native SQL of SqlRepository, run on the schema against the seeded rows. */
class SqlRepositoryTest extends ApiTestBase {

    @Autowired
    private SqlRepository sqlRepository;

    @Test
    void userSearchFindsTheSeededAdminByEmailAndCountsIt() {
        final SearchUserRequest request = new SearchUserRequest();
        request.setEmail("admin@onerx.local");
        request.setLimit(10);
        final DataTableResponse<List<UserDetails>> found = sqlRepository.searchUsers(request);
        // recordsTotal reports the one match, although limit allows ten.
        assertThat(found.getData()).extracting(UserDetails::getId).containsExactly("onerx-admin");
        assertThat(found.getRecordsTotal()).isEqualTo(1L);

        // The same request is reused with only the email changed, so limit 10 still holds, and an
        // unknown email gives an empty list.
        request.setEmail("nobody@onerx.local");
        assertThat(sqlRepository.searchUsers(request).getData()).isEmpty();
    }

    @Test
    void vendorSearchFindsTheRootVendor() {
        final VendorSearchRequest request = new VendorSearchRequest();
        request.setId("ROOT");
        request.setLimit(10);
        final DataTableResponse<List<VendorSearchResponseEntity>> found = sqlRepository.searchVendors(request);
        // Filtering by the id ROOT must return that vendor alone.
        assertThat(found.getData()).extracting(VendorSearchResponseEntity::getId).containsExactly("ROOT");
    }
}
