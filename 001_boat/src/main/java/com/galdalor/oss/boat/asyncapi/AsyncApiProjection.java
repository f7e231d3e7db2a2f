package com.galdalor.oss.boat.asyncapi;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Value;

/**
 * A projection of an AsyncAPI document onto an {@link OpenAPI} model, together with the warnings
 * collected while projecting and the message schema names per interface.
 */
public class AsyncApiProjection {

    private final OpenAPI openAPI;
    private final List<String> warnings;
    private final Map<String, MessageSchemas> messageSchemas;

    AsyncApiProjection(OpenAPI openAPI, List<String> warnings, Map<String, MessageSchemas> messageSchemas) {
        this.openAPI = openAPI;
        // The collections are wrapped, not copied: callers get a read-only view, and later changes
        // made through the original references still show through the getters.
        this.warnings = Collections.unmodifiableList(warnings);
        this.messageSchemas = Collections.unmodifiableMap(messageSchemas);
    }

    /**
     * The projected OpenAPI model.
     */
    public OpenAPI getOpenAPI() {
        return openAPI;
    }

    /**
     * The warnings collected during the projection, unmodifiable.
     */
    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * The component schema names generated for each interface's messages, keyed by the interface
     * schema name, unmodifiable.
     */
    public Map<String, MessageSchemas> getMessageSchemas() {
        return messageSchemas;
    }

    /**
     * Names of the component schemas generated for a message. Both are {@code null} when the message
     * has no payload / headers schema.
     */
    @Value
    public static class MessageSchemas {
        String payloadRef;
        String headersRef;
    }
}
