/*
 * Runs AsyncApiValidator on the orders fixture and on inline YAML. It checks that schema errors
 * come before the validator's own checks of parameters, operation messages and reply addresses,
 * that unsupported schema formats only produce warnings, and that the action error of an unknown
 * action is the last entry, after the schema errors.
 */
package com.galdalor.oss.boat.asyncapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class AsyncApiValidatorTest {

    /**
     * One validator serves every test; JUnit still creates a new test instance for each test
     * method.
     */
    private final AsyncApiValidator validator = new AsyncApiValidator();

    @Test
    void aValidDocumentHasItsTitleAndNoErrors() {
        AsyncApiValidationResult result = validator.validate(AsyncApiLoaderTest.ORDERS);
        assertEquals("Orders", result.getTitle());
        assertEquals(List.of(), result.getErrors());
        assertEquals(List.of(), result.getWarnings());
    }

    @Test
    void reportsSchemaErrorsThenReferenceErrorsAndFormatWarnings() throws Exception {
        // Each defect maps to an expected entry: info lacks a version, the placeholder id has no
        // parameter, the operation lists a message of channel b although its channel is a, the
        // reply location is no runtime expression, and two schemas use the records format.
        AsyncApiValidationResult result = validate(String.join("\n",
            "asyncapi: 3.1.0",
            "info: {title: Broken}",
            "channels:",
            "  a: {address: 'a/{id}', messages: {m: {payload: {type: string}}}}",
            "  b: {address: b, messages: {n: {payload: {schemaFormat: application/vnd.example.records;version=1, schema: {}}}}}",
            "operations:",
            "  send:",
            "    action: send",
            "    channel: {$ref: '#/channels/a'}",
            "    messages: [{$ref: '#/channels/b/messages/n'}]",
            "    reply: {address: {location: replyTo}}",
            "components:",
            "  schemas:",
            "    Custom: {schemaFormat: application/vnd.example.records;version=1, schema: {fields: []}}"));
        assertEquals("Broken", result.getTitle());
        List<String> errors = result.getErrors();
        // Schema errors are checked with contains, as the test pins neither their order nor their
        // count; only the last three entries are fixed.
        assertTrue(errors.contains("$.info: required property 'version' not found"), errors::toString);
        // The reply location breaks the schema's regex as well as the validator's own rule, so it
        // is reported twice, in different words.
        assertTrue(errors.contains("$.operations.send.reply.address.location: does not match the regex pattern"
            + " ^\\$message\\.(header|payload)#(\\/(([^\\/~])|(~[01]))*)*"), errors::toString);
        assertEquals(List.of(
            "Channel 'a' address parameter 'id' is not declared under 'parameters'",
            "Operation 'send' message 'n' must reference a message of channel 'a' (#/channels/a/messages/...)",
            "Reply of operation 'send' address location 'replyTo' must be a runtime expression like $message.header#/replyTo"),
            errors.subList(errors.size() - 3, errors.size()));
        // The operation message's warning comes before the component schema's.
        assertEquals(List.of(
            "Operation 'send' message 'n' uses schema format 'application/vnd.example.records;version=1',"
                + " which is not supported for code generation",
            "Schema 'Custom' uses schema format 'application/vnd.example.records;version=1',"
                + " which is not supported for code generation"), result.getWarnings());
    }

    @Test
    void anUnknownActionStopsAfterTheSchemaErrors() throws Exception {
        AsyncApiValidationResult result = validate(String.join("\n",
            "asyncapi: 3.0.0",
            "info: {title: Broken, version: 1.0.0}",
            "channels: {a: {address: a}}",
            "operations: {send: {action: publish, channel: {$ref: '#/channels/a'}}}"));
        List<String> errors = result.getErrors();
        assertTrue(errors.contains("$.operations.send.action: does not have a value in the enumeration [\"send\", \"receive\"]"),
            errors::toString);
        // The action error carries the wording of Operation.Action.fromValue and is the last
        // entry, after the schema's enumeration error.
        assertEquals("Operation 'send': unknown action 'publish', expected 'send' or 'receive'", errors.get(errors.size() - 1));
    }

    /**
     * Validates the parsed YAML tree with a fixed file URI as its location.
     */
    private AsyncApiValidationResult validate(String yaml) throws Exception {
        return validator.validate(RefResolver.YAML_MAPPER.readTree(yaml), URI.create("file:/api.yaml"));
    }
}
