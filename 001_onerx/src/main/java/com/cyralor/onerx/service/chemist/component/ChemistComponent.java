/*
 * Thin lookup layer over the chemist repository that screens out blank ids before querying. One
 * lookup returns an Optional; the other throws ResourceNotFoundException on a miss.
 */
package com.cyralor.onerx.service.chemist.component;

import com.cyralor.onerx.common.exception.model.ResourceNotFoundException;
import com.cyralor.onerx.service.chemist.entity.ChemistEntity;
import com.cyralor.onerx.service.chemist.repository.ChemistRepository;

import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Looks up the chemists (pharmacies), each of which works through its own vendor id.
 */
@Component(ChemistComponent.BEAN_NAME)
public class ChemistComponent {

    public static final String BEAN_NAME = "chemistComponent";

    @Resource(name = ChemistRepository.BEAN_NAME)
    private ChemistRepository chemistRepository;

    /** The chemist working through the vendor id; empty for a blank id. */
    public Optional<ChemistEntity> findByVendorId(final String vendorId) {
        // A blank id short-circuits to empty without calling the repository, so the repository
        // never receives a blank vendor id from here.
        return StringUtils.isBlank(vendorId) ? Optional.empty() : chemistRepository.findByVendorId(vendorId);
    }

    /** The chemist with the id; a blank or unknown id is refused. */
    public ChemistEntity getRequired(final String chemistId) throws ResourceNotFoundException {
        // Checked before findById, so a blank id fails with its own message instead of being
        // queried.
        if (StringUtils.isBlank(chemistId)) {
            throw new ResourceNotFoundException("Chemist id cannot be blank.");
        }
        // An unknown id gives a message containing it, e.g. "Chemist c1 not found."
        return chemistRepository.findById(chemistId)
                .orElseThrow(() -> new ResourceNotFoundException("Chemist " + chemistId + " not found."));
    }
}
