package com.galdalor.oss.boat.transformers;

import com.galdalor.oss.boat.transformers.bundler.OpenApi31SchemaRefs;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.parser.OpenAPIResolver;
import io.swagger.v3.parser.ResolverCache;
import io.swagger.v3.parser.models.RefFormat;

import java.net.URI;
import java.nio.file.Paths;

/**
 * Imports every external {@code $ref} of a model into {@code components/schemas} and points the
 * references at the imported schemas.
 */
public class Bundler {

    /** The base of relative references: a path, or a URL other than a file URI. */
    private final String location;

    /**
     * @param location URI of the document the model was made from, as a string
     */
    public Bundler(String location) {
        // swagger's ResolverCache takes a path or file://, not the file:/ of File.toURI()
        this.location = location.startsWith("file:") ? Paths.get(URI.create(location)).toString() : location;
    }

    public OpenAPI transform(OpenAPI openAPI) {
        if (!OpenApi31SchemaRefs.isOpenApi31(openAPI)) {
            return new OpenAPIResolver(openAPI, null, location).resolve();
        }
        // swagger's resolver misses the refs under the 3.1 keywords (prefixItems, if/then/else, ...)
        OpenApi31SchemaRefs refs = new OpenApi31SchemaRefs();
        OpenApi31SchemaRefs.resolve(openAPI, new ResolverCache(openAPI, null, location) {
            @Override
            public <T> T loadRef(String ref, RefFormat refFormat, Class<T> expectedType) {
                T loaded = super.loadRef(ref, refFormat, expectedType);
                if (loaded instanceof Schema) {
                    refs.rebase((Schema<?>) loaded, ref.split("#", 2)[0]);
                }
                return loaded;
            }
        });
        return openAPI;
    }
}
