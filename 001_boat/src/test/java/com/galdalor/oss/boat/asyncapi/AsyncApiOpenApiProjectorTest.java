/*
 * Checks how AsyncApiOpenApiProjector turns a loaded AsyncAPI document into an OpenAPI model: one
 * POST path per operation, named after the operation key, with message payloads as request bodies,
 * reply payloads as responses and the async details in x-boat-async extensions. Component schemas
 * are bundled and, by default, equal ones merged. It also covers the 3.1.0 projection with refs
 * under prefixItems, discriminator mappings by bare schema name, and the rejection of an
 * unsupported OpenAPI version or of a used message in an unsupported schema format.
 */
package com.galdalor.oss.boat.asyncapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galdalor.oss.boat.asyncapi.model.AsyncApiDocument;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.Schema;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AsyncApiOpenApiProjectorTest {

    /**
     * A fixture with multi-format payloads, one of them in a format the projector cannot read; the
     * bundler test uses it too.
     */
    static final File LINES = new File("src/test/resources/asyncapi/lines.yaml");

    /**
     * Written with its single quotes, so it works both as a quoted YAML scalar and as the quoted
     * format in warning and error text.
     */
    private static final String RECORDS = "'application/vnd.example.records;version=1'";

    @Test
    void projectsEachOperationMessageOntoAPostAndMergesEqualSchemas() throws Exception {
        AsyncApiProjection projection = new AsyncApiOpenApiProjector().project(AsyncApiLoader.load(AsyncApiLoaderTest.ORDERS));
        OpenAPI openAPI = projection.getOpenAPI();

        // With no version set, the projection targets OpenAPI 3.0.3.
        assertEquals("3.0.3", openAPI.getOpenapi());
        Operation send = openAPI.getPaths().get("/sendOrder").getPost();
        assertEquals("sendOrder", send.getOperationId());
        assertEquals("#/components/schemas/OrderCreatedPayload",
            send.getRequestBody().getContent().get("application/json").getSchema().get$ref());
        assertEquals("#/components/schemas/ConfirmationPayload",
            send.getResponses().get("200").getContent().get("application/json").getSchema().get$ref());
        // Details a POST cannot express travel as extensions: the action, the message's
        // correlation id and the reply's address location.
        assertEquals("send", send.getExtensions().get("x-boat-async-action"));
        assertEquals(Map.of("location", "$message.header#/correlationId"),
            ((Map<?, ?>) send.getExtensions().get("x-boat-async-message")).get("correlationId"));
        assertEquals("$message.header#/replyTo",
            ((Map<?, ?>) send.getExtensions().get("x-boat-async-reply")).get("addressLocation"));

        Operation receive = openAPI.getPaths().get("/receiveCancel").getPost();
        assertEquals(List.of("orders"), receive.getTags());
        // The send operation has a reply and gets a 200 response with the reply payload; this
        // receive operation has none and gets a 202 described as Accepted.
        assertEquals("Accepted", receive.getResponses().get("202").getDescription());

        // ./schemas/order.yaml, the payload of both messages, is bundled and kept once
        assertEquals(List.of("OrderCreatedPayload", "OrderCreatedHeaders", "ConfirmationPayload"),
            List.copyOf(openAPI.getComponents().getSchemas().keySet()));
        assertEquals(Set.of("id", "total"),
            openAPI.getComponents().getSchemas().get("OrderCreatedPayload").getProperties().keySet());
        // Discriminator mappings are rewritten together with the refs, so this value names a
        // schema that is still kept.
        assertEquals("#/components/schemas/OrderCreatedPayload",
            openAPI.getComponents().getSchemas().get("ConfirmationPayload").getDiscriminator().getMapping().get("a"));
        // Message schemas are keyed by the message's JSON pointer; both messages resolve to the
        // merged payload, and only the component message has headers.
        assertEquals(new AsyncApiProjection.MessageSchemas("#/components/schemas/OrderCreatedPayload", null),
            projection.getMessageSchemas().get("/channels/orders/messages/orderCancelled"));
        assertEquals(new AsyncApiProjection.MessageSchemas("#/components/schemas/OrderCreatedPayload",
            "#/components/schemas/OrderCreatedHeaders"), projection.getMessageSchemas().get("/components/messages/OrderCreated"));
        // No extensions are left on components, and the orders fixture raises no warnings.
        assertEquals(null, openAPI.getComponents().getExtensions());
        assertEquals(List.of(), projection.getWarnings());

        // With deduplication off, every payload, header and bundled schema keeps its own entry, in
        // this order.
        OpenAPI kept = new AsyncApiOpenApiProjector().setDeduplicateSchemas(false)
            .project(AsyncApiLoader.load(AsyncApiLoaderTest.ORDERS)).getOpenAPI();
        assertEquals(List.of("OrderCreatedPayload", "OrderCreatedHeaders", "OrderCancelledPayload", "ConfirmationPayload", "order"),
            List.copyOf(kept.getComponents().getSchemas().keySet()));
    }

    @Test
    void openApi31KeepsItsKeywordsAndBundlesTheRefsUnderThem() throws Exception {
        // With 3.1.0, external refs under prefixItems are imported as well, which is how Money and
        // Currency reach components.
        AsyncApiProjection projection = new AsyncApiOpenApiProjector().setOpenApiVersion("3.1.0")
            .project(AsyncApiLoader.load(LINES));
        Map<String, Schema> schemas = projection.getOpenAPI().getComponents().getSchemas();
        Schema<?> line = schemas.get("LinePayload");
        Schema<?> money = schemas.get("Money");

        // Money is referenced from LinePayload's prefixItems and Currency from Money's, so both
        // come in through nested 3.1 keywords.
        assertEquals(List.of("LinePayload", "Money", "Currency"), List.copyOf(schemas.keySet()));
        assertEquals("#/components/schemas/Money", line.getPrefixItems().get(0).get$ref());
        assertEquals("#/components/schemas/Currency", money.getPrefixItems().get(0).get$ref());
        // a bare schema name in a mapping of a nested schema is kept as it is
        assertEquals(Map.of("c", "Currency"), money.getPrefixItems().get(2).getDiscriminator().getMapping());
        // the unused message of an unsupported format only warns
        assertEquals(List.of(
            "Schema 'Record' uses unsupported schema format " + RECORDS + " and is skipped",
            "Message 'legacy' uses unsupported schema format " + RECORDS + " and is skipped"), projection.getWarnings());
    }

    @Test
    void pointsABareSchemaNameInAMappingAtTheKeptSchema() throws Exception {
        // Cat and Kitten are both {type: object}, so Kitten is merged into Cat, the earlier of the
        // two.
        AsyncApiDocument document = AsyncApiLoader.parse(RefResolver.YAML_MAPPER.readTree(String.join("\n",
            "asyncapi: 3.0.0",
            "channels: {pets: {messages: {seen: {payload: {discriminator: {propertyName: kind, mapping: {cat: Cat, kitten: Kitten}},",
            "  oneOf: [{$ref: '#/components/schemas/Cat'}, {$ref: '#/components/schemas/Kitten'}]}}}}}",
            "operations: {send: {action: send, channel: {$ref: '#/channels/pets'}}}",
            "components: {schemas: {Cat: {type: object}, Kitten: {type: object}}}")), URI.create("file:/api.yaml"));

        // The inline payload of message seen is stored as component SeenPayload.
        Schema<?> seen = new AsyncApiOpenApiProjector().project(document).getOpenAPI().getComponents().getSchemas().get("SeenPayload");
        // The mapping holds bare names, and only the value for kitten changes, following the
        // bare-name entry of the merge; the keys stay as written.
        assertEquals(Map.of("cat", "Cat", "kitten", "Cat"), seen.getDiscriminator().getMapping());
    }

    @Test
    void rejectsAnUnsupportedVersionAndAnUnsupportedFormatOnAUsedMessage() throws Exception {
        // Message m uses the records format and is used by operation send, so, unlike the unused
        // legacy message of the lines fixture, it fails projection instead of warning.
        AsyncApiDocument document = AsyncApiLoader.parse(RefResolver.YAML_MAPPER.readTree(String.join("\n",
            "asyncapi: 3.0.0",
            "channels: {a: {messages: {m: {payload: {schemaFormat: " + RECORDS + ", schema: {}}}}}}",
            "operations: {send: {action: send, channel: {$ref: '#/channels/a'}}}")), URI.create("file:/api.yaml"));

        // This document also holds the bad message, so getting the version error shows the version
        // is checked first.
        assertEquals("Unsupported projection OpenAPI version 3.2.0, expected 3.0.x or 3.1.x",
            assertThrows(AsyncApiLoaderException.class,
                () -> new AsyncApiOpenApiProjector().setOpenApiVersion("3.2.0").project(document)).getMessage());
        // SchemaFormats.SUPPORTED is appended as it stands, so the expected text follows that
        // constant.
        assertEquals("Message 'm' uses schema format 'application/vnd.example.records;version=1', which is not"
                + " supported. Supported formats: " + SchemaFormats.SUPPORTED,
            assertThrows(AsyncApiLoaderException.class, () -> new AsyncApiOpenApiProjector().project(document)).getMessage());
    }
}
