package com.galdalor.oss.boat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Detects the format of an OpenAPI/AsyncAPI specification.
 */
@Slf4j
public enum SpecFormat {
    OPENAPI,
    ASYNCAPI,
    UNKNOWN;

    /**
     * Anchored at the line start with an optional quote, so only unindented keys count: "openapi:
     * 3.0.0" and "'asyncapi' :" match, "  openapi: x" nested under another key does not.
     */
    private static final Pattern YAML_ROOT_KEY = Pattern.compile("^[\"']?(openapi|swagger|asyncapi)[\"']?\\s*:");

    /**
     * Detects a specification format from the content of a file.
     *
     * @param file specification file, may be {@code null}
     * @return detected specification format
     */
    public static SpecFormat detect(File file) {
        if (file == null || !file.isFile()) {
            return UNKNOWN;
        }
        try {
            // The whole file is decoded as UTF-8 before detection.
            return detect(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An unreadable file yields UNKNOWN instead of an exception.
            log.warn("Cannot read {} to detect its specification format", file, e);
            return UNKNOWN;
        }
    }

    /**
     * Detects a specification format from a document.
     *
     * @param content document to inspect, may be {@code null}
     * @return detected specification format
     */
    public static SpecFormat detect(String content) {
        if (content == null) {
            return UNKNOWN;
        }
        String trimmed = content.trim();
        // Any content starting with "{" takes the JSON path, so a YAML flow mapping that is not
        // valid JSON ends as UNKNOWN.
        if (trimmed.startsWith("{")) {
            return detectJson(trimmed);
        }

        // The first line starting with a known root key decides the format.
        try (BufferedReader reader = new BufferedReader(new StringReader(content))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = YAML_ROOT_KEY.matcher(line);
                if (matcher.find()) {
                    return fromKey(matcher.group(1));
                }
            }
        } catch (IOException e) {
            log.debug("Cannot read content to detect its specification format", e);
        }
        return UNKNOWN;
    }

    /**
     * @return whether this is an AsyncAPI specification format
     */
    public boolean isAsyncApi() {
        return this == ASYNCAPI;
    }

    private static SpecFormat detectJson(String content) {
        try {
            JsonNode root = new ObjectMapper().readTree(content);
            // Checked before openapi and swagger, so a JSON root with both keys counts as
            // AsyncAPI, while in YAML the first matching line decides.
            if (root.has("asyncapi")) {
                return ASYNCAPI;
            }
            if (root.has("openapi") || root.has("swagger")) {
                return OPENAPI;
            }
        } catch (IOException e) {
            log.debug("Content is not valid JSON", e);
        }
        return UNKNOWN;
    }

    private static SpecFormat fromKey(String key) {
        // The pattern only captures openapi, swagger or asyncapi, so anything else here is
        // OpenAPI.
        return "asyncapi".equals(key) ? ASYNCAPI : OPENAPI;
    }
}
