package com.galdalor.oss.boat.transformers;

import com.galdalor.oss.boat.transformers.bundler.OpenApi31SchemaRefs;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drops every component schema equal to an earlier one and points the references to it at the one
 * kept: in the request bodies and responses of the paths, in the component schemas at any depth
 * (their discriminator mappings included) and in the components' extensions.
 */
public class DeduplicateSchemasTransformer {

    private static final String COMPONENTS_SCHEMAS = "#/components/schemas/";
    private static final String REF = "$ref";

    public OpenAPI transform(OpenAPI openAPI) {
        Components components = openAPI.getComponents();
        if (components == null || components.getSchemas() == null) {
            return openAPI;
        }
        // Repeated, as pointing refs at the kept schemas can make further schemas equal.
        Map<String, String> replaced = duplicates(components.getSchemas());
        while (!replaced.isEmpty()) {
            replaceRefs(openAPI, replaced);
            replaced = duplicates(components.getSchemas());
        }
        return openAPI;
    }

    /** Removes the duplicates from the schemas, and maps the ref and name of each to those of the one kept. */
    private static Map<String, String> duplicates(Map<String, Schema> schemas) {
        Map<String, String> replaced = new HashMap<>();
        Map<Schema, String> kept = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, Schema>> it = schemas.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Schema> schema = it.next();
            String same = kept.putIfAbsent(schema.getValue(), schema.getKey());
            if (same != null) {
                replaced.put(COMPONENTS_SCHEMAS + schema.getKey(), COMPONENTS_SCHEMAS + same);
                // the bare name, which a discriminator mapping may hold in place of the ref
                replaced.put(schema.getKey(), same);
                it.remove();
            }
        }
        return replaced;
    }

    private static void replaceRefs(OpenAPI openAPI, Map<String, String> replaced) {
        Set<Schema<?>> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        if (openAPI.getPaths() != null) {
            openAPI.getPaths().values().forEach(path -> path.readOperations().forEach(operation -> {
                if (operation.getRequestBody() != null) {
                    replaceRefs(operation.getRequestBody().getContent(), replaced, visited);
                }
                if (operation.getResponses() != null) {
                    operation.getResponses().values()
                        .forEach(response -> replaceRefs(response.getContent(), replaced, visited));
                }
            }));
        }
        openAPI.getComponents().getSchemas().values().forEach(schema -> replaceRefs(schema, replaced, visited));
        replaceRefs(openAPI.getComponents().getExtensions(), replaced);
    }

    private static void replaceRefs(Content content, Map<String, String> replaced, Set<Schema<?>> visited) {
        if (content != null) {
            content.values().forEach(mediaType -> replaceRefs(mediaType.getSchema(), replaced, visited));
        }
    }

    private static void replaceRefs(Schema<?> schema, Map<String, String> replaced, Set<Schema<?>> visited) {
        if (schema == null || !visited.add(schema)) {
            return;
        }
        if (schema.get$ref() != null) {
            schema.set$ref(replaced.getOrDefault(schema.get$ref(), schema.get$ref()));
        }
        if (schema.getDiscriminator() != null && schema.getDiscriminator().getMapping() != null) {
            schema.getDiscriminator().getMapping().replaceAll((value, ref) -> replaced.getOrDefault(ref, ref));
        }
        if (schema.getProperties() != null) {
            schema.getProperties().values().forEach(property -> replaceRefs(property, replaced, visited));
        }
        if (schema.getAdditionalProperties() instanceof Schema) {
            replaceRefs((Schema<?>) schema.getAdditionalProperties(), replaced, visited);
        }
        OpenApi31SchemaRefs.forEachKeywordSchema(schema, member -> replaceRefs(member, replaced, visited));
    }

    /** The {@code $ref}s in extension values, which the parser reads as maps and lists. */
    @SuppressWarnings("unchecked")
    private static void replaceRefs(Object value, Map<String, String> replaced) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            map.computeIfPresent(REF, (key, ref) -> replaced.containsKey(ref) ? replaced.get(ref) : ref);
            map.values().forEach(child -> replaceRefs(child, replaced));
        } else if (value instanceof List) {
            ((List<Object>) value).forEach(child -> replaceRefs(child, replaced));
        }
    }
}
