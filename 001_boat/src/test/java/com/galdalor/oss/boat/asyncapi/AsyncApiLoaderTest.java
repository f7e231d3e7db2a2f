/*
 * Loads the orders fixture and checks the parsed model: servers, parameterised channels, component
 * messages copied into channels with traits applied, messages and channels from other files, and
 * operations with their replies. It also checks the messages of AsyncApiLoaderException for a
 * missing file, unsupported versions, an inline channel and an unknown action. ORDERS is shared
 * with the bundler, projector and validator tests.
 */
package com.galdalor.oss.boat.asyncapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalor.oss.boat.asyncapi.model.AsyncApiDocument;
import com.galdalor.oss.boat.asyncapi.model.Channel;
import com.galdalor.oss.boat.asyncapi.model.Message;
import com.galdalor.oss.boat.asyncapi.model.Operation;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class AsyncApiLoaderTest {

    /**
     * A relative path, so the tests must run with the module directory as the working directory.
     */
    static final File ORDERS = new File("src/test/resources/asyncapi/orders.yaml");

    @Test
    void loadsChannelsOperationsAndMessagesAcrossFiles() throws Exception {
        AsyncApiDocument document = AsyncApiLoader.load(ORDERS);

        assertEquals("3.0.0", document.getAsyncapi());
        assertEquals("Orders", document.getInfo().getTitle());
        assertEquals("broker.example", document.getServers().get("production").getHost());

        Channel orders = document.getChannels().get("orders");
        // The address holds a placeholder, and its orderId parameter keeps the enum values in
        // document order.
        assertTrue(orders.isParameterized());
        assertEquals(List.of("a", "b"), orders.getParameters().get("orderId").getEnumValues());

        // a component message used from a channel: a copy under the channel's key and pointer, traits applied
        Message component = document.getComponentMessages().get("OrderCreated");
        Message created = orders.getMessages().get("orderCreated");
        assertEquals("/components/messages/OrderCreated", component.getPointer());
        assertEquals("/channels/orders/messages/orderCreated", created.getPointer());
        assertEquals("order-created", created.getName());
        assertEquals("From a trait", created.getSummary());
        assertEquals("$message.header#/correlationId", created.getCorrelationId().getLocation());
        // Identity rather than equality: the channel copy shares the component's payload node
        // instead of holding a copy of it.
        assertSame(component.getPayload(), created.getPayload());

        // a message in another file, its payload ref rebased onto the root document
        Message cancelled = orders.getMessages().get("orderCancelled");
        assertEquals("order cancelled", cancelled.getName());
        assertEquals("schemas/order.yaml", cancelled.getPayload().get("$ref").asText());

        Operation send = document.getOperations().get("sendOrder");
        assertEquals(Operation.Action.SEND, send.getAction());
        // assertSame proves the operation holds the channel object from the channel map, not a
        // second parse of the same channel.
        assertSame(orders, send.getChannel());
        // Lombok equality compares every field, pointer included, so the operation's message is
        // the channel copy, not the component message.
        assertEquals(List.of(created), send.getMessages());
        // the reply channel lives in another file; without messages it takes all of its channel's
        Channel replies = document.getChannels().get("replies");
        assertSame(replies, send.getReply().getChannel());
        assertEquals("$message.header#/replyTo", send.getReply().getAddressLocation());
        assertEquals("confirmation", send.getReply().getMessages().get(0).getName());
        assertEquals("/channels/replies/messages/confirmation", send.getReply().getMessages().get(0).getPointer());

        Operation receive = document.getOperations().get("receiveCancel");
        assertEquals(Operation.Action.RECEIVE, receive.getAction());
        assertEquals(List.of("orders"), receive.getTags());
        // The operation refers to the channel's own message object, not to a copy of it.
        assertSame(cancelled, receive.getMessages().get(0));
        // An operation without a reply leaves the field null, not an empty Reply.
        assertNull(receive.getReply());
    }

    @Test
    void reportsUnloadableDocuments() {
        AsyncApiLoaderException missing = assertThrows(AsyncApiLoaderException.class,
            () -> AsyncApiLoader.load(new File("missing.yaml")));
        // Only the ending of the message is compared, leaving whatever path text precedes it free.
        assertTrue(missing.getMessage().endsWith("missing.yaml. File does not exist!"), missing.getMessage());

        // A 2.6.0 document gets a migration hint, while 4.0.0 only names the supported 3.0.x and
        // 3.1.x lines.
        assertEquals("AsyncAPI 2.6.0 is not supported. Migrate the document to AsyncAPI 3"
            + " (https://www.asyncapi.com/docs/migration/migrating-to-v3)", parseError("asyncapi: 2.6.0"));
        assertEquals("AsyncAPI 4.0.0 is not supported, expected 3.0.x or 3.1.x", parseError("asyncapi: 4.0.0"));
        // A channel given inline instead of through a $ref is rejected.
        assertEquals("Operation 'send' must reference a channel using $ref",
            parseError("asyncapi: 3.0.0\noperations: {send: {action: send, channel: {address: a}}}"));
        // The action error is the text of Operation.Action.fromValue, prefixed with the operation
        // key.
        assertEquals("Operation 'send': unknown action 'publish', expected 'send' or 'receive'",
            parseError("asyncapi: 3.0.0\nchannels: {a: {}}\noperations: {send: {action: publish, channel: {$ref: '#/channels/a'}}}"));
    }

    /**
     * Parses the YAML text under a fixed file URI and returns the message of the
     * AsyncApiLoaderException it must throw; the test fails if nothing is thrown.
     */
    private static String parseError(String yaml) {
        return assertThrows(AsyncApiLoaderException.class,
            () -> AsyncApiLoader.parse(RefResolver.YAML_MAPPER.readTree(yaml), URI.create("file:/api.yaml"))).getMessage();
    }
}
