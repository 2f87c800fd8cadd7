/*
 * Serves medicine lookups. These are prefix auto-suggest from a vendor's own search endpoint or
 * the local medicine table, fetch by id, a filtered SQL search scoped to a vendor, and suggestions
 * built from ordered medicine names. Scoping relies on the inherited getVendorId, where the value
 * ROOT is handled separately from every other vendor.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.common.exception.model.ForbiddenAccessException;
import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.common.exception.model.UserInputException;
import com.cyralor.onerx.model.prescription.medicine.Medicine;
import com.cyralor.onerx.model.prescription.medicine.MedicineAutoSuggest;
import com.cyralor.onerx.model.prescription.medicine.OrderedMedicineAutoSuggest;
import com.cyralor.onerx.model.search.DataTableResponse;
import com.cyralor.onerx.model.search.SearchMedicineRequest;
import com.cyralor.onerx.model.search.SearchMedicineResponse;
import com.cyralor.onerx.model.vendor.VendorMedicineSearchEndpointConfig;
import com.cyralor.onerx.service.entity.MedicineEntity;
import com.cyralor.onerx.service.pojo.OffsetBasedPageRequest;
import com.cyralor.onerx.service.pojo.PageFilter;
import com.cyralor.onerx.service.repository.MedicineRepository;
import com.cyralor.onerx.service.repository.SqlRepository;
import com.cyralor.onerx.service.repository.VendorCdssSearchRepository;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component(MedicineComponent.BEAN_NAME)
public class MedicineComponent extends UserContext {

    public static final String       BEAN_NAME = "medicineComponent";

	@Resource(name = "sqlRepository")
	private SqlRepository           sqlRepository;

	@Resource(name = "medicineRepository")
	private MedicineRepository      medicineRepository;

	@Resource(name = "1rxCacheManager")
	private OnerxCacheManager onerxCacheManager;
	
	@Resource(name = "vendorCdssSearchRepository")
	private VendorCdssSearchRepository vendorMedicineSearchRepository;

	/**
	 * The page filter is checked before the blank-text check, so an invalid filter fails even when
	 * the text is empty. A non-ROOT vendor whose cached config has a search endpoint gets results
	 * from that endpoint, capped at the filter count, with each value cleared. Every other caller
	 * gets a case-insensitive prefix match from the local table; for example, Para becomes the
	 * pattern para%, paged by offset.
	 */
	public List<MedicineAutoSuggest> medicineAutoSuggest(final String searchText, final String pharmacyOrderId, final PageFilter pageFilter)
			throws UserInputException, ForbiddenAccessException {
		validatePageFilter(pageFilter);
		if (StringUtils.isBlank(searchText)) {
            return Collections.emptyList();
        }
		if (!"ROOT".equals(getVendorId())) {
			VendorMedicineSearchEndpointConfig config = onerxCacheManager.getVendor(getVendorId()).getVendorMedicineSearchEndpointConfig();
			if(config != null) {
				List<MedicineAutoSuggest> data = vendorMedicineSearchRepository.getVendorMedicineAutoSuggest(config, searchText, pharmacyOrderId, pageFilter.getCount().intValue());
				for(MedicineAutoSuggest ma: data) {
					ma.setValue(null);
				}
				return data;
			}
		}
		Page<MedicineEntity> list = medicineRepository.findAllBySearchNameStartsWith(searchText.toLowerCase() + "%", new OffsetBasedPageRequest(pageFilter));
		List<MedicineAutoSuggest> autoSuggestList = list
				.stream()
				.map(it -> MedicineAutoSuggest.builder()
						.id(it.getId() + "")
						.name(it.getName())
						.composition(it.getComposition())
						.category(it.getCategory())
						.manufecturer(it.getManufacturers())
						.build())
				.collect(Collectors.toList());
		return autoSuggestList;
	}

	/**
	 * An unknown id throws ResourceNotFoundException. Otherwise same-named properties are copied
	 * from the entity into a new Medicine.
	 */
	public Medicine getMedicine(final long medicineId) throws ResourceNotFoundException {
		MedicineEntity entity = medicineRepository.findById(medicineId).orElse(null);
		if (entity == null) {
			throw new ResourceNotFoundException("Medicine with id " + medicineId + " not found.");
		}
		Medicine medicine = new Medicine();
		BeanUtils.copyProperties(entity, medicine);
		return medicine;
	}

	/**
	 * Returns an empty response, skipping validation, when the request is null or has neither a
	 * name nor a composition. Non-ROOT callers are forced to their own vendor id. A ROOT caller
	 * must supply a vendor id, or it also gets an empty response.
	 */
	public DataTableResponse<List<SearchMedicineResponse>> searchMedicine(final SearchMedicineRequest searchMedicineRequest)
			throws UserInputException {

		if (searchMedicineRequest == null || (StringUtils.isBlank(searchMedicineRequest.getMedicineName()) && StringUtils.isBlank(searchMedicineRequest.getComposition()))) {
			return new DataTableResponse<>();
		}
		if(!"ROOT".equals(getVendorId())) {
			searchMedicineRequest.setVendorId(getVendorId());
		} else if(StringUtils.isBlank(searchMedicineRequest.getVendorId())) {
			return new DataTableResponse<>();
		}
		validateLimitOffset(searchMedicineRequest.getLimit(), searchMedicineRequest.getOffset());
		validateOrderBy(searchMedicineRequest.getOrderBy());
		return sqlRepository.searchMedicine(searchMedicineRequest);
	}

	/**
	 * Rejects a count of zero or less, then asks for at most count names from offset 0 using a
	 * lowercase prefix pattern. A null list becomes empty, blank names are dropped, and each name
	 * fills both fields of its suggestion.
	 */
	public List<OrderedMedicineAutoSuggest> orderedMedicineAutoSuggest(final String searchText, final String vendorId, final int count)
			throws UserInputException, ForbiddenAccessException {
		if (count <= 0) {
			throw new UserInputException("Count must be greater than 0");
		}
		if (StringUtils.isBlank(searchText)) {
			return Collections.emptyList();
		}
		List<String> list = medicineRepository
				.findAllByOrderedMedicineSearchNameStartsWith(searchText.toLowerCase() + "%", vendorId, count, 0);
		if (list == null) {
			return Collections.emptyList();
		}
		List<OrderedMedicineAutoSuggest> autoSuggestList = list.stream()
				.filter(StringUtils::isNotBlank)
				.map(name -> new OrderedMedicineAutoSuggest(name, name))
				.collect(Collectors.toList());
		return autoSuggestList;
	}
}
