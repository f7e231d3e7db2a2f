package com.galdalor.oss.boat.transformers.bundler;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.parser.ResolverCache;
import io.swagger.v3.parser.models.RefFormat;
import io.swagger.v3.parser.processors.ExternalRefProcessor;
import io.swagger.v3.parser.util.RefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Rewrites the {@code $ref}s of OpenAPI 3.1 schemas.
 *
 * <p>{@link #rebase(Schema, String)} makes the references of a schema loaded from another file
 * relative to that file; {@link #resolve(OpenAPI, ResolverCache)} imports external references into
 * {@code components/schemas}.
 */
public final class OpenApi31SchemaRefs {

    /**
     * Where a schema sits below the loaded schema, which decides whether its {@code $ref} is rebased.
     *
     * <p>Only schemas in {@code HIDDEN} position, those under a JSON Schema keyword other than
     * {@code properties} and {@code additionalProperties}, get their {@code $ref} rebased.
     */
    private enum Position {

        /**
         * Transitions: ROOT.properties gives PROPERTY and so does PROPERTY.properties;
         * ROOT.additionalProperties gives ROOT_MAP, whose additionalProperties gives
         * ROOT_MAP_VALUE; the next level gives HIDDEN. HIDDEN never leaves HIDDEN.
         */
        ROOT, PROPERTY, ROOT_MAP, ROOT_MAP_VALUE, HIDDEN;

        /**
         * A property of ROOT_MAP or ROOT_MAP_VALUE is HIDDEN, so its $ref is rebased.
         */
        Position property() {
            return this == ROOT || this == PROPERTY ? PROPERTY : HIDDEN;
        }

        Position additionalProperties() {
            switch (this) {
                case ROOT:
                    return ROOT_MAP;
                case PROPERTY:
                    return PROPERTY;
                case ROOT_MAP:
                    return ROOT_MAP_VALUE;
                default:
                    return HIDDEN;
            }
        }
    }

    private static final String COMPONENTS_SCHEMAS = "#/components/schemas/";

    /** The schemas already visited by rebasing, by identity. */
    private final Set<Schema<?>> rebased = Collections.newSetFromMap(new IdentityHashMap<>());

    public static boolean isOpenApi31(OpenAPI openApi) {
        return openApi != null && openApi.getOpenapi() != null && openApi.getOpenapi().startsWith("3.1");
    }

    /**
     * Makes the references in a loaded schema relative to the file it was loaded from.
     *
     * @param loaded  the loaded schema
     * @param source  the file the schema was loaded from
     */
    public void rebase(Schema<?> loaded, String source) {
        rebase(loaded, source, Position.ROOT);
    }

    private void rebase(Schema<?> schema, String source, Position at) {
        // Identity, not equals: a shared instance is rebased once, so its reference is never
        // prefixed twice. The set belongs to this object, so a schema seen in an earlier call is
        // skipped.
        if (schema == null || !rebased.add(schema)) {
            return;
        }
        if (at == Position.HIDDEN && schema.get$ref() != null) {
            schema.set$ref(rebase(schema.get$ref(), source));
        }
        // Discriminator mappings of the loaded schema itself are left as they are.
        if (at != Position.ROOT && schema.getDiscriminator() != null && schema.getDiscriminator().getMapping() != null) {
            // The mapping values are rebased wherever the schema is below the root, including
            // PROPERTY and ROOT_MAP positions.
            schema.getDiscriminator().getMapping().replaceAll((name, ref) -> rebase(ref, source));
        }
        if (schema.getProperties() != null) {
            schema.getProperties().values().forEach(property -> rebase(property, source, at.property()));
        }
        Object additional = schema.getAdditionalProperties();
        if (additional instanceof Schema) {
            rebase((Schema) additional, source, at.additionalProperties());
        }
        // Subschemas under other keywords are HIDDEN at any depth.
        forEachKeywordSchema(schema, member -> rebase(member, source, Position.HIDDEN));
    }

    /**
     * Makes an internal or relative reference relative to the source file; URL references and bare
     * schema names, which a discriminator mapping may hold, are kept.
     */
    private static String rebase(String reference, String source) {
        RefFormat format = RefUtils.computeRefFormat(reference);
        if (format == RefFormat.URL || format == RefFormat.INTERNAL && !reference.startsWith("#")) {
            return reference;
        }
        // E.g. "#/components/schemas/A" loaded from "common.yaml" becomes
        // "common.yaml#/components/schemas/A".
        return format == RefFormat.INTERNAL
            ? source + reference
            : ExternalRefProcessor.join(source, reference);
    }

    /**
     * Imports the external references of every component schema into {@code components/schemas},
     * including those of component schemas added along the way.
     */
    public static void resolve(OpenAPI openApi, ResolverCache cache) {
        if (openApi.getComponents() == null || openApi.getComponents().getSchemas() == null) {
            return;
        }
        ExternalRefProcessor processor = new ExternalRefProcessor(cache, openApi);
        // Shared across all rounds and names, so a schema reachable from several components is
        // resolved once.
        Set<Schema<?>> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<String> processed = new HashSet<>();
        List<String> names = new ArrayList<>(openApi.getComponents().getSchemas().keySet());
        while (!names.isEmpty()) {
            for (String name : names) {
                // Tracks names, so a component handled in one round is skipped in later rounds.
                if (processed.add(name)) {
                    resolve(openApi.getComponents().getSchemas().get(name), processor, visited);
                }
            }
            // Resolving can add component schemas; those are processed in the next round.
            names = new ArrayList<>(openApi.getComponents().getSchemas().keySet());
            // The loop ends only after a round in which no new component names appear.
            names.removeAll(processed);
        }
    }

    private static void resolve(Schema<?> schema, ExternalRefProcessor processor, Set<Schema<?>> visited) {
        if (schema == null || !visited.add(schema)) {
            return;
        }
        // Internal references pass through unchanged; see resolve(String, ExternalRefProcessor).
        if (schema.get$ref() != null) {
            schema.set$ref(resolve(schema.get$ref(), processor));
        }
        if (schema.getDiscriminator() != null && schema.getDiscriminator().getMapping() != null) {
            schema.getDiscriminator().getMapping().replaceAll((name, ref) -> resolve(ref, processor));
        }
        if (schema.getProperties() != null) {
            schema.getProperties().values().forEach(property -> resolve(property, processor, visited));
        }
        Object additional = schema.getAdditionalProperties();
        if (additional instanceof Schema) {
            resolve((Schema) additional, processor, visited);
        }
        forEachKeywordSchema(schema, member -> resolve(member, processor, visited));
    }

    private static String resolve(String reference, ExternalRefProcessor processor) {
        RefFormat format = RefUtils.computeRefFormat(reference);
        if (!RefUtils.isAnExternalRefFormat(format)) {
            return reference;
        }
        // The processor imports the external schema and returns the component name it used.
        String name = processor.processRefToExternalSchema(reference, format);
        // A name equal to the reference keeps the reference as it is.
        return reference.equals(name) ? reference : COMPONENTS_SCHEMAS + name;
    }

    /** Passes each subschema under a keyword other than properties and additionalProperties to the action. */
    public static void forEachKeywordSchema(Schema<?> schema, Consumer<Schema<?>> each) {
        forEach(schema.getAllOf(), each);
        forEach(schema.getAnyOf(), each);
        forEach(schema.getOneOf(), each);
        forEach(schema.getPrefixItems(), each);
        forEach(values(schema.getPatternProperties()), each);
        forEach(values(schema.getDependentSchemas()), each);
        // Arrays.asList accepts nulls here; absent keywords are filtered below.
        for (Schema<?> single : Arrays.asList(schema.getItems(), schema.getNot(), schema.getContains(),
            schema.getIf(), schema.getThen(), schema.getElse(), schema.getPropertyNames(),
            schema.getAdditionalItems(), schema.getUnevaluatedItems(), schema.getUnevaluatedProperties(),
            schema.getContentSchema())) {
            if (single != null) {
                each.accept(single);
            }
        }
    }

    /**
     * A null map becomes null, which forEach skips.
     */
    private static Collection<Schema> values(Map<String, Schema> schemas) {
        return schemas == null ? null : schemas.values();
    }

    private static void forEach(Collection<? extends Schema> schemas, Consumer<Schema<?>> each) {
        if (schemas != null) {
            // Null members are skipped, so callers never receive null.
            schemas.stream().filter(Objects::nonNull).forEach(each::accept);
        }
    }

}
