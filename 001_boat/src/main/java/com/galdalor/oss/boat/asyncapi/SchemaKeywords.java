package com.galdalor.oss.boat.asyncapi;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * A traversal over raw JSON Schema.
 *
 * <p>The scans follow {@code $ref}s through the given {@link RefResolver} and keep a visited set so
 * cycles do not loop. {@code $ref}s into the root document's {@code components/schemas} are not
 * followed.
 */
final class SchemaKeywords {

    private static final String REF = "$ref";
    private static final String COMPONENT_SCHEMAS = "/components/schemas/";
    private static final String EXCLUSIVE_MINIMUM = "exclusiveMinimum";
    private static final String EXCLUSIVE_MAXIMUM = "exclusiveMaximum";

    /** Schema keywords that OpenAPI 3.0 does not define. */
    private static final Set<String> NON_OAS30_KEYWORDS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
        "const",
        "if", "then", "else", "$defs", "prefixItems", "contains", "dependentSchemas", "dependentRequired",
        "unevaluatedProperties", "unevaluatedItems",
        "patternProperties",
        "propertyNames", "$id", "$anchor")));

    /** Keywords whose value is a map of names to sub-schemas. */
    private static final Set<String> SUBSCHEMA_MAPS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "properties", "patternProperties", "definitions", "$defs", "dependentSchemas", "dependencies")));

    /** Keywords whose value is a sub-schema, or an array of sub-schemas. */
    private static final Set<String> SUBSCHEMAS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "items", "prefixItems", "allOf", "anyOf", "oneOf", "not", "if", "then", "else", "contains",
        "propertyNames", "additionalProperties", "additionalItems", "unevaluatedProperties",
        "unevaluatedItems", "contentSchema")));

    private SchemaKeywords() {
    }

    /**
     * Names the constructs that OpenAPI 3.0 cannot represent:
     *
     * <ul>
     *   <li>the keywords in {@link #NON_OAS30_KEYWORDS}
     *   <li>{@code type} given as an array (e.g. {@code [string, null]})
     *   <li>a numeric {@code exclusiveMinimum}/{@code exclusiveMaximum}
     * </ul>
     *
     * @param schema the schema to scan
     * @param base the location the schema's references are resolved against
     * @param resolver the reference resolver
     * @return the keywords found, in discovery order, without duplicates
     */
    static Set<String> notInOpenApi30(JsonNode schema, URI base, RefResolver resolver) {

        // Discovery order, and one entry per keyword however many schemas use it.
        Set<String> found = new LinkedHashSet<>();
        visit(schema, base, resolver, (keyword, value) -> {
            if (NON_OAS30_KEYWORDS.contains(keyword)) {
                found.add(keyword);
            } else if ("type".equals(keyword) && value.isArray()) {
                // Any array-valued "type" is reported under this one label, whatever its members.
                found.add("type: [...]");
            } else if ((EXCLUSIVE_MINIMUM.equals(keyword) || EXCLUSIVE_MAXIMUM.equals(keyword)) && value.isNumber()) {
                // Draft 4 has this as a boolean modifier of minimum/maximum.
                found.add(keyword + ": <number>");
            }
        });
        return found;
    }

    /**
     * Names the JSON Schema Draft 4 forms in use: a boolean {@code exclusiveMinimum} or
     * {@code exclusiveMaximum}, and a textual {@code id}.
     *
     * @param schema the schema to scan
     * @param base the location the schema's references are resolved against
     * @param resolver the reference resolver
     * @return the keywords found, in discovery order, without duplicates
     */
    static Set<String> draft04Only(JsonNode schema, URI base, RefResolver resolver) {

        Set<String> found = new LinkedHashSet<>();
        visit(schema, base, resolver, (keyword, value) -> {
            // The same keywords with numeric values are reported by notInOpenApi30, so one schema
            // can appear in both results.
            if ((EXCLUSIVE_MINIMUM.equals(keyword) || EXCLUSIVE_MAXIMUM.equals(keyword)) && value.isBoolean()) {
                found.add(keyword + ": <boolean>");
            } else if ("id".equals(keyword) && value.isTextual()) {
                found.add("id");
            }
        });
        return found;
    }

    /** Walks every schema reachable from the given one and calls the given function for each keyword seen. */
    private static void visit(JsonNode schema, URI base, RefResolver resolver, BiConsumer<String, JsonNode> keywords) {
        new Walker(resolver, keywords).schema(schema, base);
    }

    private static final class Walker {

        private final RefResolver resolver;
        private final BiConsumer<String, JsonNode> keywords;
        /**
         * Keyed by the target's base URI plus "#" plus pointer, so two spellings of one target are
         * walked once. The set lives per scan, so every scan starts empty.
         */
        private final Set<String> visitedRefs = new HashSet<>();

        private Walker(RefResolver resolver, BiConsumer<String, JsonNode> keywords) {
            this.resolver = resolver;
            this.keywords = keywords;
        }

        private void schema(JsonNode node, URI location) {

            // Boolean schemas, missing nodes and other non-object values carry no keywords.
            if (node == null || !node.isObject()) {
                return;
            }
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String keyword = field.getKey();
                JsonNode value = field.getValue();

                // Runs for every keyword of the object, including $ref and its sibling keywords,
                // before any descent.
                keywords.accept(keyword, value);

                if (REF.equals(keyword) && value.isTextual()) {
                    ref(value.asText(), location);
                } else if (SUBSCHEMA_MAPS.contains(keyword) && value.isObject()) {
                    // Only the values are walked; the names are never passed as keywords, so a
                    // property named "const" or "id" is not reported.
                    value.elements().forEachRemaining(child -> schema(child, location));
                } else if (SUBSCHEMAS.contains(keyword)) {
                    // Covers both forms, e.g. "items" as one schema or as a tuple array. Boolean
                    // values such as "additionalProperties": false end at the object check in
                    // schema.
                    if (value.isArray()) {
                        value.forEach(child -> schema(child, location));
                    } else {
                        schema(value, location);
                    }
                }
            }
        }

        private void ref(String ref, URI from) {

            RefResolver.Target target;
            try {
                // Only AsyncApiLoaderException is caught; the scan goes on with the next keyword.
                target = resolver.resolveRef(ref, from);
            } catch (AsyncApiLoaderException e) {
                // Unresolvable references are skipped.
                return;
            }
            // References into the root document's own components/schemas are not followed.
            if (resolver.isRoot(target.getBaseUri()) && target.getPointer() != null
                && target.getPointer().startsWith(COMPONENT_SCHEMAS)) {
                return;
            }
            if (visitedRefs.add(target.getBaseUri() + "#" + target.getPointer())) {
                // Walks the target against its own base URI, so relative references inside another
                // file resolve against that file.
                schema(target.getNode(), target.getBaseUri());
            }
        }
    }

}
