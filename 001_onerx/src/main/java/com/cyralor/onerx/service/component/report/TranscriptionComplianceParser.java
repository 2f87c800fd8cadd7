/*
 * Turns a stored compliance JSON string into "group.item" names for the items that were neither
 * done nor marked not applicable. The text is read as a tree. Each top-level object field is
 * treated as a group, and each of a group's object fields that carries a done flag is treated as
 * an item. Malformed input gives an empty or shorter list rather than an exception.
 */
package com.cyralor.onerx.service.component.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Reads the compliance JSON (group -> item -> { done, na }) into a list of missed items. */
@Component(TranscriptionComplianceParser.BEAN_NAME)
public class TranscriptionComplianceParser {

	private static final Logger log = LogManager.getLogger(TranscriptionComplianceParser.class);

	public static final String BEAN_NAME = "transcriptionComplianceParser";

	private static final String DONE = "done";
	private static final String NOT_APPLICABLE = "na";

	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * Items neither done nor marked not-applicable, as "group.key".
	 * Blank, unparseable or non-object JSON yields an empty list.
	 */
	public List<String> missedItems(String complianceJson) {
		if (StringUtils.isBlank(complianceJson)) {
			return Collections.emptyList();
		}

		JsonNode root;
		try {
			root = objectMapper.readTree(complianceJson);
		} catch (Exception ex) {
			log.warn("Unparseable compliance JSON ignored for report: {}", ex.getMessage());
			return Collections.emptyList();
		}

		// An array or scalar root has no groups to walk.
		if (root == null || !root.isObject()) {
			return Collections.emptyList();
		}

		List<String> missed = new ArrayList<>();
		Iterator<Map.Entry<String, JsonNode>> groups = root.fields();
		while (groups.hasNext()) {
			Map.Entry<String, JsonNode> group = groups.next();
			if (!group.getValue().isObject()) {
				continue;
			}

			Iterator<Map.Entry<String, JsonNode>> items = group.getValue().fields();
			while (items.hasNext()) {
				Map.Entry<String, JsonNode> item = items.next();
				JsonNode state = item.getValue();
				// Items with no done field are skipped entirely, so they never count as missed.
				if (!state.isObject() || !state.has(DONE)) {
					continue;
				}

				// path returns a missing node for an absent field, which asBoolean turns into
				// false. So {"done":false} is missed, {"done":false,"na":true} is not, and a text
				// value "true" also counts as true.
				boolean notApplicable = state.path(NOT_APPLICABLE).asBoolean(false);
				boolean done = state.path(DONE).asBoolean(false);
				if (!notApplicable && !done) {
					// Missed items follow the field order of the JSON.
					missed.add(group.getKey() + "." + item.getKey());
				}
			}
		}
		return missed;
	}
}
