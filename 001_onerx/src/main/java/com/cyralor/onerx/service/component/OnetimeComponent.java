/*
 * Hands out the one-time lists read through OnerxCacheManager, either as fresh entry lists or as
 * value-to-name maps.
 */
package com.cyralor.onerx.service.component;

import com.cyralor.onerx.model.OneTime;
import com.cyralor.onerx.service.pojo.OneTimeList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * The configured one-time lookup lists (dosages, frequencies, conditions...) by their OnetimeEnum name.
 */
@Component(OnetimeComponent.BEAN_NAME)
public class OnetimeComponent {

    public static final String BEAN_NAME = "onetimeComponent";

    @Resource(name = "1rxCacheManager")
    private OnerxCacheManager onerxCacheManager;

    /** The entries of the list in their configured order; empty when none. The cached list itself is not exposed. */
    public List<OneTime> getOnetimes(final String name) {
        final OneTimeList list = onerxCacheManager.getOnetimes(name);
        // Each call builds a new ArrayList, so callers may add or remove entries freely; a null
        // list or a null entry list gives an empty one.
        return list == null || list.getOnetimes() == null ? new ArrayList<>() : new ArrayList<>(list.getOnetimes());
    }

    /** The list as stored value to display name, in configured order; the first entry wins for a repeated value. */
    public Map<String, String> getOneTimesMap(final String name) {
        final Map<String, String> map = new LinkedHashMap<>();
        for (final OneTime oneTime : getOnetimes(name)) {
            if (oneTime != null && oneTime.getValue() != null) {
                // Entries without a value are skipped. With (Twice daily, BD) followed by (Two
                // times, BD), the map holds BD to Twice daily.
                map.putIfAbsent(oneTime.getValue(), oneTime.getName());
            }
        }
        return map;
    }
}
