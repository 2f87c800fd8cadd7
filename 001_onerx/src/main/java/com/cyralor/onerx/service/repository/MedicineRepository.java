/*
 * Spring Data repository for medicines keyed by a Long id. It has two native name-pattern
 * searches: one over the medicine catalogue, and one over medicine names already ordered in a
 * vendor's prescriptions.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.MedicineEntity;
import com.cyralor.onerx.service.pojo.OffsetBasedPageRequest;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository(MedicineRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface MedicineRepository extends PagingAndSortingRepository<MedicineEntity, Long>, JpaSpecificationExecutor<MedicineEntity> {

    String BEAN_NAME = "medicineRepository";

    /**
     * The argument goes to LIKE as given, so the caller supplies any wildcard, for example para%
     * for a prefix match. The countQuery supplies the page total.
     */
    @Query(nativeQuery = true,
            value = "select ms.* from medicines ms where ms.search_name like ?1",
            countQuery = "select count(*) from medicines ms where ms.search_name like ?1")
    Page<MedicineEntity> findAllBySearchNameStartsWith(String searchName, OffsetBasedPageRequest pageRequest);

    /**
     * Parameters bind by position: ?1 is the name pattern, ?2 the vendor, ?3 the limit and ?4 the
     * offset. distinct returns each name once.
     */
    @Query(nativeQuery = true,
            value = "select distinct pmd.medicine_name from prescription_master_details pd, prescription_medicine_details pmd " +
                    "where pd.id = pmd.prescription_id and pd.vendor_id = ?2 and pmd.medicine_name like ?1 limit ?3 offset ?4")
    List<String> findAllByOrderedMedicineSearchNameStartsWith(String searchName, String vendorId, int limit, int offset);
}
