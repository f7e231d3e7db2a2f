package com.galdalor.oss.boat.asyncapi.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

/**
 * An AsyncAPI message, with its traits applied. A multi-format payload or headers schema is stored
 * as its inner schema, its format beside it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Message {

    @With(AccessLevel.PRIVATE)
    private String key;
    /** JSON pointer of the message in the document, {@code null} when it is not a channel or component message. */
    @With(AccessLevel.PRIVATE)
    private String pointer;
    private String name;
    private String title;
    private String summary;
    private String description;
    private String contentType;
    private JsonNode bindings;
    private JsonNode payload;
    private String payloadSchemaFormat;
    private JsonNode headers;
    private String headersSchemaFormat;
    private CorrelationId correlationId;

    /**
     * @return a new message with the given key and pointer and all else the same, the very same
     * payload and headers nodes included
     */
    public Message copy(String key, String pointer) {
        return withKey(key).withPointer(pointer);
    }

    @Data
    public static class CorrelationId {
        private String location;
        private String description;
    }
}
