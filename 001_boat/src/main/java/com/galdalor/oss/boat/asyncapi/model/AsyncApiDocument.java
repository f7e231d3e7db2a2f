package com.galdalor.oss.boat.asyncapi.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * A loaded AsyncAPI 3 document: the raw tree it was read from and its parsed parts. The maps keep
 * the order of the document.
 */
@Data
public class AsyncApiDocument {

    private JsonNode raw;
    private URI location;
    private String asyncapi;
    private String id;
    private String defaultContentType;
    private Info info = new Info();
    private Map<String, Server> servers = new LinkedHashMap<>();
    /** Component schemas; a multi-format schema is stored as its inner schema. */
    private Map<String, JsonNode> componentSchemas = new LinkedHashMap<>();
    /** The schema format of each multi-format component schema, by schema name. */
    private Map<String, String> componentSchemaFormats = new LinkedHashMap<>();
    private Map<String, Message> componentMessages = new LinkedHashMap<>();
    private Map<String, Channel> channels = new LinkedHashMap<>();
    private Map<String, Operation> operations = new LinkedHashMap<>();

    @Data
    public static class Info {
        private String title;
        private String version;
        private String description;
    }

    @Data
    public static class Server {
        private String key;
        private String host;
        private String protocol;
        private String protocolVersion;
        private String pathname;
        private String description;
    }
}
