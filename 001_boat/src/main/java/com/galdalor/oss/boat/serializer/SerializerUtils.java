package com.galdalor.oss.boat.serializer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galdalor.oss.boat.transformers.bundler.OpenApi31SchemaRefs;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Json31;
import io.swagger.v3.oas.models.OpenAPI;

/**
 * Serialization helpers for OpenAPI models.
 */
public final class SerializerUtils {

    private SerializerUtils() {
    }

    /**
     * @return the JSON mapper that matches the model's OpenAPI version
     */
    public static ObjectMapper jsonMapper(OpenAPI openAPI) {
        return OpenApi31SchemaRefs.isOpenApi31(openAPI) ? Json31.mapper() : Json.mapper();
    }
}
