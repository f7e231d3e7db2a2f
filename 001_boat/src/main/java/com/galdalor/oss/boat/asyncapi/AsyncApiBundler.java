/*
 * Turns one loaded AsyncAPI document into a bundled JSON tree. The projector runs first and yields
 * OpenAPI component schemas, warnings and per-message schema references; then a deep copy of the
 * raw document loses its component schemas, has every non-local $ref inlined (fields named payload
 * or headers are skipped), gets the projected schemas written back and has each projected
 * message's payload and headers pointed at them. The info.version override and extension stripping
 * come last. Settings are fields set through chained setters before calling bundle, and warnings
 * is replaced on every call, so it holds only the last run's warnings.
 */
package com.galdalor.oss.boat.asyncapi;

import com.galdalor.oss.boat.asyncapi.model.AsyncApiDocument;
import com.galdalor.oss.boat.serializer.SerializerUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import io.swagger.v3.oas.models.OpenAPI;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

/**
 * Bundles a single AsyncAPI specification and handles schema-format awareness.
 *
 * <p>Schemas of supported schema formats are projected through the {@link AsyncApiOpenApiProjector}, the source
 * schemas of unsupported formats are kept as they are.</p>
 *
 */
@Slf4j
@Getter
@Setter
@Accessors(chain = true)
public class AsyncApiBundler {

    private static final String REF = "$ref";
    private static final String SCHEMA = "schema";
    private static final String SCHEMA_FORMAT = "schemaFormat";
    private static final String PAYLOAD = "payload";
    private static final String HEADERS = "headers";

    /**
     * Writes without a leading document marker and quotes only where needed, but quotes string
     * values that look like numbers so that, for example, a version string stays a string when
     * read back.
     */
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory()
        .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
        .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
        .enable(YAMLGenerator.Feature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS));

    /**
     * Depth grows by one per nesting level of the walked tree; once it passes 50 the walk fails
     * with an AsyncApiLoaderException.
     */
    private static final int MAX_DEPTH = 50;

    /**
     * Deduplicate identical component schemas.
     */
    private boolean deduplicateSchemas = true;

    /**
     * Target OpenAPI version of the projection.
     */
    private String openApiVersion = AsyncApiOpenApiProjector.DEFAULT_OPENAPI_VERSION;

    /**
     * Overrides the {@code info.version} of the bundled document.
     */
    private String version;

    /**
     * Extension names, with or without the {@code x-} prefix, stripped from the bundled document.
     */
    private Collection<String> removeExtensions = Collections.emptyList();

    /**
     * Warnings collected while bundling.
     */
    private List<String> warnings = new ArrayList<>();

    /**
     * Bundles the specification file.
     */
    public ObjectNode bundle(File file) throws AsyncApiLoaderException {
        // Loading errors surface as AsyncApiLoaderException before any projection is done.
        return bundle(AsyncApiLoader.load(file));
    }

    /**
     * Bundles an already loaded document.
     */
    public ObjectNode bundle(AsyncApiDocument document) throws AsyncApiLoaderException {
        // The projection reads the document as loaded, before any inlining done here, using this
        // instance's target version and deduplication flag.
        AsyncApiProjection projection = new AsyncApiOpenApiProjector()
            .setOpenApiVersion(openApiVersion)
            .setDeduplicateSchemas(deduplicateSchemas)
            .project(document);
        // A fresh list, so warnings from an earlier call are dropped rather than accumulated.
        warnings = new ArrayList<>(projection.getWarnings());

        // The copy keeps the loaded raw tree unchanged; the same raw tree is handed to the
        // RefResolver and must still match the source.
        ObjectNode output = (ObjectNode) document.getRaw().deepCopy();
        // Creates an empty components object when it is absent or not an object.
        ObjectNode components = objectField(output, "components");

        // Keep source schemas for formats we cannot project, the projection only sees the supported schema formats
        JsonNode sourceSchemas = components.remove("schemas");

        // Inline external references into the bundled document
        RefResolver resolver = new RefResolver(document.getLocation(), document.getRaw());
        // Runs after the source schemas were detached, so they are not walked here; only the
        // unsupported ones are inlined later, one by one, in writeSchemas.
        inlineExternalRefs(output, resolver, document.getLocation(), 0);

        writeSchemas(components, projection.getOpenAPI(), document, sourceSchemas, resolver);
        // Each key is a JSON pointer into the output; it is followed after inlining, so a message
        // pulled in from another file is reached in its inlined form.
        projection.getMessageSchemas().forEach((pointer, schemas) -> writeMessageSchemas(output, pointer, schemas));

        // An empty string counts as no override.
        if (version != null && !version.isEmpty()) {
            objectField(output, "info").put("version", version);
        }
        // Runs last so it also covers projected schemas and inlined content.
        if (removeExtensions != null && !removeExtensions.isEmpty()) {
            removeExtensions(output, extensionNames(removeExtensions));
        }
        return output;
    }

    /**
     * Serializes a document to YAML.
     */
    public static String toYaml(JsonNode document) {
        try {
            return YAML.writeValueAsString(document);
        } catch (JsonProcessingException e) {
            // Serialization failure is rethrown unchecked.
            throw new IllegalStateException("Cannot serialize AsyncAPI document", e);
        }
    }

    private void inlineExternalRefs(JsonNode node, RefResolver resolver, URI base, int depth)
        throws AsyncApiLoaderException {
        if (depth > MAX_DEPTH) {
            throw new AsyncApiLoaderException("External references nested deeper than " + MAX_DEPTH + " levels");
        }
        // Scalars and missing nodes are left alone.
        if (node instanceof ObjectNode) {
            inlineObjectRefs((ObjectNode) node, resolver, base, depth);
        } else if (node instanceof ArrayNode) {
            inlineArrayRefs((ArrayNode) node, resolver, base, depth);
        }
    }

    private void inlineObjectRefs(ObjectNode object, RefResolver resolver, URI base, int depth)
        throws AsyncApiLoaderException {
        // Message payloads and headers are replaced by component schema references instead of being inlined
        List<String> fieldNames = new ArrayList<>();
        // Names are copied first so the loop can replace values without walking a live field
        // iterator.
        object.fieldNames().forEachRemaining(fieldNames::add);
        for (String field : fieldNames) {
            // These are left as they are, nested references included; writeMessageSchemas later
            // replaces them with component schema references.
            if (PAYLOAD.equals(field) || HEADERS.equals(field)) {
                continue;
            }
            JsonNode value = object.get(field);
            // Example: {"a": {"$ref": "other.yaml#/x"}} becomes {"a": <content of x>} at the same
            // depth; any other value is walked one level deeper.
            if (isExternalRef(value)) {
                object.set(field, inline(value, resolver, base, depth));
            } else {
                inlineExternalRefs(value, resolver, base, depth + 1);
            }
        }
    }

    private void inlineArrayRefs(ArrayNode array, RefResolver resolver, URI base, int depth)
        throws AsyncApiLoaderException {
        for (int i = 0; i < array.size(); i++) {
            if (isExternalRef(array.get(i))) {
                array.set(i, inline(array.get(i), resolver, base, depth));
            } else {
                inlineExternalRefs(array.get(i), resolver, base, depth + 1);
            }
        }
    }

    private JsonNode inline(JsonNode ref, RefResolver resolver, URI base, int depth)
        throws AsyncApiLoaderException {
        // The reference text is resolved against the base passed in, which for bundle is always
        // the document location.
        RefResolver.Target target = resolver.resolveRef(ref.get(REF).asText(), base);
        // The content is rewritten relative to the base URI of the file it came from before being
        // placed into this document.
        JsonNode content = resolver.rebase(target.getNode(), target.getBaseUri());
        if (isExternalRef(content)) {
            // Resolve consecutive referred documents transitively
            return inline(content, resolver, base, depth + 1);
        }
        // Nested external references inside the inlined content are walked with the original base
        // and a deeper depth.
        inlineExternalRefs(content, resolver, base, depth + 1);
        return content;
    }

    /**
     * Writes the projected schemas, lifting source schemas of unsupported schema formats.
     */
    private void writeSchemas(ObjectNode components, OpenAPI openAPI, AsyncApiDocument document,
                              JsonNode sourceSchemas, RefResolver resolver) throws AsyncApiLoaderException {
        // Starts empty when the projection produced no component schemas.
        ObjectNode schemas = components.objectNode();
        if (openAPI.getComponents() != null && openAPI.getComponents().getSchemas() != null) {
            schemas = (ObjectNode) SerializerUtils.jsonMapper(openAPI)
                .valueToTree(openAPI.getComponents().getSchemas());
        }
        // Only components with a recorded schema format are touched; other projected entries stay
        // unwrapped.
        for (Map.Entry<String, String> entry : document.getComponentSchemaFormats().entrySet()) {
            String name = entry.getKey();
            if (!SchemaFormats.isSupported(entry.getValue())) {
                // Keep the source schema of an unsupported format as it is
                JsonNode source = sourceSchemas.get(name).deepCopy();
                inlineExternalRefs(source, resolver, document.getLocation(), 0);
                schemas.set(name, source);
            } else if (schemas.has(name)) {
                // Wrap the projected schema to keep its schema format
                ObjectNode wrapper = schemas.objectNode();
                wrapper.put(SCHEMA_FORMAT, entry.getValue());
                wrapper.set(SCHEMA, schemas.get(name));
                schemas.set(name, wrapper);
            }
        }
        // An empty result leaves components without a schemas key at all.
        if (!schemas.isEmpty()) {
            components.set("schemas", schemas);
        }
    }

    private static ObjectNode objectField(ObjectNode parent, String field) {
        JsonNode value = parent.get(field);
        // A non-object value under the field is overwritten by a new empty object.
        return value instanceof ObjectNode ? (ObjectNode) value : parent.putObject(field);
    }

    private static void writeMessageSchemas(ObjectNode output, String pointer,
                                            AsyncApiProjection.MessageSchemas schemas) {
        // An absent pointer yields a missing node, which is not an ObjectNode and is skipped.
        JsonNode message = output.at(pointer);
        // Messages that still point elsewhere through a local $ref are left unchanged.
        if (!(message instanceof ObjectNode) || message.has(REF)) {
            return;
        }
        ObjectNode messageNode = (ObjectNode) message;
        setSchemaRef(messageNode, PAYLOAD, schemas.getPayloadRef());
        setSchemaRef(messageNode, HEADERS, schemas.getHeadersRef());
    }

    private static void setSchemaRef(ObjectNode message, String field, String ref) {
        // A null reference leaves the field as it is.
        if (ref == null) {
            return;
        }
        JsonNode existing = message.get(field);
        ObjectNode refNode = message.objectNode().put(REF, ref);
        // A field {schemaFormat: F, schema: S} becomes {schemaFormat: F, schema: {$ref: ref}}; any
        // other value is replaced by {$ref: ref}.
        if (existing != null && existing.isObject()
            && existing.has(SCHEMA_FORMAT) && existing.has(SCHEMA)) {
            // Keep the schema format wrapper, replacing only its schema
            ((ObjectNode) existing).set(SCHEMA, refNode);
        } else {
            message.set(field, refNode);
        }
    }

    private static boolean isExternalRef(JsonNode node) {
        // References starting with "#" point inside the document and stay in place.
        return RefResolver.isRef(node) && !node.get(REF).asText().startsWith("#");
    }

    /**
     * Example: ["internal", "x-foo"] yields {"internal", "x-internal", "x-foo"}, so both spellings
     * match.
     */
    private static Set<String> extensionNames(Collection<String> names) {
        Set<String> result = new HashSet<>();
        for (String name : names) {
            result.add(name);
            if (!name.startsWith("x-")) {
                result.add("x-" + name);
            }
        }
        return result;
    }

    /**
     * Matching keys are removed at every object level before descending, so removed subtrees are
     * not walked; array elements are walked as well.
     */
    private static void removeExtensions(JsonNode node, Set<String> names) {
        if (node instanceof ObjectNode) {
            ((ObjectNode) node).remove(names);
        }
        Iterator<JsonNode> children = node.elements();
        while (children.hasNext()) {
            removeExtensions(children.next(), names);
        }
    }
}
