/*
 * Exercises AsyncApiBundler on the shared orders and lines fixtures. The bundle inlines channels
 * and messages from other files, moves payload and header schemas under components/schemas,
 * applies a version override and extension removal, keeps schemas of unsupported formats as
 * written, and round-trips through its own YAML output.
 */
package com.galdalor.oss.boat.asyncapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AsyncApiBundlerTest {

    @Test
    void bundlesIntoOneDocumentThatReadsBackFromYaml() throws Exception {
        // The orders fixture of the loader test, whose reply channel and one message live in other
        // files.
        ObjectNode bundled = new AsyncApiBundler().bundle(AsyncApiLoaderTest.ORDERS);

        // the external channel and message are inlined, their payloads point at component schemas
        JsonNode channels = bundled.get("channels");
        assertEquals("replies", channels.at("/replies/address").asText());
        assertEquals("#/components/schemas/ConfirmationPayload", channels.at("/replies/messages/confirmation/payload/$ref").asText());
        assertEquals("#/components/schemas/OrderCreatedPayload", channels.at("/orders/messages/orderCancelled/payload/$ref").asText());
        assertEquals("#/components/messages/OrderCreated", channels.at("/orders/messages/orderCreated/$ref").asText());
        JsonNode components = bundled.get("components");
        assertEquals("#/components/schemas/OrderCreatedHeaders", components.at("/messages/OrderCreated/headers/$ref").asText());
        assertEquals("number", components.at("/schemas/OrderCreatedPayload/properties/total/type").asText());

        // Writing the bundle as YAML and reading it back with the resolver's YAML mapper must give
        // an equal tree, so nothing is lost in serialisation.
        assertEquals(bundled, RefResolver.YAML_MAPPER.readTree(AsyncApiBundler.toYaml(bundled)));
    }

    @Test
    void keepsSchemasOfUnsupportedFormatsAndAppliesVersionAndExtensionRemoval() throws Exception {
        // The removal list holds a bare name and an x- name; this test only checks that x-owner is
        // gone from info.
        AsyncApiBundler bundler = new AsyncApiBundler().setVersion("2.1.0").setRemoveExtensions(List.of("internal", "x-owner"));
        ObjectNode bundled = bundler.bundle(AsyncApiOpenApiProjectorTest.LINES);

        assertEquals("2.1.0", bundled.at("/info/version").asText());
        assertFalse(bundled.get("info").has("x-owner"));
        JsonNode schemas = bundled.at("/components/schemas");
        List<String> names = new ArrayList<>();
        schemas.fieldNames().forEachRemaining(names::add);
        // Only these two schemas remain, in this order, and Record keeps its schemaFormat wrapper
        // exactly as written.
        assertEquals(List.of("LinePayload", "Record"), names);
        assertEquals(RefResolver.YAML_MAPPER.readTree(
            "{schemaFormat: 'application/vnd.example.records;version=1', schema: {fields: [{type: string}]}}"), schemas.get("Record"));
        assertEquals("array", schemas.at("/LinePayload/type").asText());
        JsonNode messages = bundled.at("/channels/lines/messages");
        // A supported multi-format payload keeps its wrapper, with only the inner schema replaced
        // by a component ref, while the legacy message's payload becomes a plain ref to the kept
        // Record schema.
        assertEquals("application/schema+json;version=draft-2020-12", messages.at("/line/payload/schemaFormat").asText());
        assertEquals("#/components/schemas/LinePayload", messages.at("/line/payload/schema/$ref").asText());
        assertEquals("#/components/schemas/Record", messages.at("/legacy/payload/$ref").asText());
        // the projection's warnings, of the 3.0.3 projection by default
        assertEquals(new AsyncApiOpenApiProjector().project(AsyncApiLoader.load(AsyncApiOpenApiProjectorTest.LINES)).getWarnings(),
            bundler.getWarnings());
    }
}
