/*
 * Reads the whole entity and parses it into a tree. It then strips every textual value of objects
 * and arrays at any depth, and writes the tree back only when a value changed. In every case the
 * bytes are put back as the entity stream, so the resource still has a body to read.
 */
package com.cyralor.onerx.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

/**
 * Strips HTML from the string values of JSON request bodies before a resource reads them: script and style elements
 * with their content, then every other tag ("a < b" is not a tag and stays). A body with nothing to strip, or that is
 * not valid JSON, reaches the resource unchanged.
 */
@Provider
public class RequestBodySanitizeFilter implements ContainerRequestFilter {

    /**
     * The lazy match makes each element end at the first closing tag of the same name, via the
     * backreference. It is case-insensitive, and the dot also spans newlines.
     */
    private static final Pattern SCRIPT_OR_STYLE = Pattern.compile("(?is)<\\s*(script|style)\\b[^>]*>.*?<\\s*/\\s*\\1\\s*>");
    private static final Pattern TAG = Pattern.compile("(?s)<\\s*/?\\s*[a-zA-Z!?][^>]*>");

    /**
     * Floats are read as exact BigDecimals, so a rewritten body keeps 1.10 as 1.10 instead of
     * passing it through double.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    @Override
    public void filter(final ContainerRequestContext request) throws IOException {
        if (!request.hasEntity() || !isJson(request.getMediaType())) {
            return;
        }
        // Reading consumes the stream, so it is replaced below on every path, the non-JSON one
        // included.
        final byte[] body = request.getEntityStream().readAllBytes();
        byte[] sanitized = body;
        try {
            final JsonNode tree = MAPPER.readTree(body);
            // Only a changed tree is written again; an untouched body keeps its exact bytes and
            // spacing.
            if (tree != null && sanitize(tree)) {
                sanitized = MAPPER.writeValueAsBytes(tree);
            }
        } catch (final JsonProcessingException e) {
            // Not JSON: the resource's own reader refuses it.
        }
        request.setEntityStream(new ByteArrayInputStream(sanitized));
    }

    /** The text without script/style elements and tags. */
    static String strip(final String text) {
        String previous;
        String current = text;
        // Repeats until nothing changes, because a removal can join a new tag: "<<b>b>" becomes
        // "<b>" and then "". Each change shortens the text, so the loop ends.
        do {
            previous = current;
            // Script and style go first, so "<script>x</script>" loses its content too, not only
            // its tags.
            current = TAG.matcher(SCRIPT_OR_STYLE.matcher(previous).replaceAll("")).replaceAll("");
        } while (!current.equals(previous));
        return current;
    }

    private static boolean isJson(final MediaType type) {
        // Accepts "json" and any "+json" subtype, in any letter case; a missing content type
        // counts as not JSON.
        return type != null && ("json".equalsIgnoreCase(type.getSubtype())
                || type.getSubtype().toLowerCase().endsWith("+json"));
    }

    /** Strips the string values of the node in place; whether any changed. */
    private static boolean sanitize(final JsonNode node) {
        boolean changed = false;
        if (node.isObject()) {
            final Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                final Map.Entry<String, JsonNode> field = fields.next();
                if (field.getValue().isTextual()) {
                    final String clean = strip(field.getValue().asText());
                    if (!clean.equals(field.getValue().asText())) {
                        ((ObjectNode) node).set(field.getKey(), TextNode.valueOf(clean));
                        changed = true;
                    }
                } else {
                    // |= keeps the recursion running after an earlier change, where || would skip
                    // it. Numbers, booleans and nulls pass unchanged.
                    changed |= sanitize(field.getValue());
                }
            }
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                if (node.get(i).isTextual()) {
                    final String clean = strip(node.get(i).asText());
                    if (!clean.equals(node.get(i).asText())) {
                        ((ArrayNode) node).set(i, TextNode.valueOf(clean));
                        changed = true;
                    }
                } else {
                    changed |= sanitize(node.get(i));
                }
            }
        }
        return changed;
    }
}
