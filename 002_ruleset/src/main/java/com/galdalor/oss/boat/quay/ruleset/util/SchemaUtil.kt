/*
 * Collects every property of every schema reachable from an OpenAPI document, each paired with a
 * JSON pointer to it, and offers helpers that read a schema's declared types and resolve `$ref`
 * and `allOf`. namedProperties asks rootSchemas for the starting schemas, taken from components
 * and from each path operation, and walks each of them depth-first through visit. An identity set
 * of visited schemas and an identity map of reported names are shared across the whole walk.
 * Because of them, a schema object reached by several routes is expanded once, and a property
 * schema is reported once per name. visit calls resolve to follow references into component
 * schemas.
 */
package com.galdalor.oss.boat.quay.ruleset.util

import com.fasterxml.jackson.core.JsonPointer
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.responses.ApiResponse
import java.util.Collections
import java.util.IdentityHashMap
import org.zalando.zally.core.toJsonPointer

internal object SchemaUtil {

    /**
     * Only local component-schema references are followed; any other `$ref` is returned
     * unresolved.
     */
    private const val SCHEMA_REF_PREFIX = "#/components/schemas/"

    // --- Type inspection -------------------------------------------------------------------

    /** The declared types of [schema], regardless of whether it uses the OAS 3.0 or 3.1 encoding. */
    fun typeNames(schema: Schema<*>?): Set<String> = when {
        schema == null -> emptySet()
        // The OAS 3.0 single `type` takes precedence, so a schema with type "string" yields
        // {"string"} even when `types` is also set.
        schema.type != null -> setOf(schema.type)
        else -> schema.types.orEmpty()
    }

    fun hasType(schema: Schema<*>?, type: String): Boolean = type in typeNames(schema)

    /**
     * A schema with `items` but no declared type still counts as an array.
     */
    fun isArray(schema: Schema<*>?): Boolean = hasType(schema, "array") || schema?.items != null

    /**
     * Likewise, non-empty `properties` alone make a schema count as an object.
     */
    fun isObject(schema: Schema<*>?): Boolean = hasType(schema, "object") || !schema?.properties.isNullOrEmpty()

    // --- Schemas reachable from the document -----------------------------------------------

    /**
     * Every property of every object schema reachable from the document - component schemas,
     * request bodies, responses, parameters and headers - including nested ones.  Paired with the
     * pointer of the property inside the document.
     */
    fun namedProperties(api: OpenAPI): List<NamedProperty> {
        // Identity-based, so two equal but distinct schema objects are each walked, while one
        // object reached twice, or through a cycle, is walked once.
        val visited = Collections.newSetFromMap(IdentityHashMap<Schema<*>, Boolean>())
        // Maps each property schema object to the names it has already been reported under.
        val reported = IdentityHashMap<Schema<*>, MutableSet<String>>()
        val properties = mutableListOf<NamedProperty>()
        // Roots are walked in the order rootSchemas lists them, so component schemas are claimed
        // before path-level uses of the same objects.
        rootSchemas(api).forEach { (schema, pointer) -> visit(visited, api, reported, properties, schema, pointer) }
        return properties
    }

    private fun rootSchemas(api: OpenAPI): List<Pair<Schema<*>?, JsonPointer>> {
        val roots = mutableListOf<Pair<Schema<*>?, JsonPointer>>()
        val components = "/components".toJsonPointer()

        // Component schemas come first in the list, followed by component parameters, headers,
        // request bodies and responses.
        api.components?.schemas.orEmpty()
            .forEach { (name, schema) -> roots.add(schema to PointerUtil.pointer(components, "schemas", name)) }
        api.components?.parameters.orEmpty()
            .forEach { (name, parameter) -> roots.add(parameter.schema to PointerUtil.pointer(components, "parameters", name, "schema")) }
        api.components?.headers.orEmpty()
            .forEach { (name, header) -> roots.add(header.schema to PointerUtil.pointer(components, "headers", name, "schema")) }
        api.components?.requestBodies.orEmpty()
            .forEach { (name, requestBody) ->
                roots.addAll(contentSchemas(requestBody.content, PointerUtil.pointer(components, "requestBodies", name)))
            }
        api.components?.responses.orEmpty()
            .forEach { (name, response) -> roots.addAll(responseSchemas(response, PointerUtil.pointer(components, "responses", name))) }

        // Path-level parameters are taken first, then each operation's parameters, request body
        // and responses.
        api.paths.orEmpty().forEach { (path, pathItem) ->
            roots.addAll(parameterSchemas(pathItem.parameters, PointerUtil.pathPointer(path)))
            pathItem.readOperationsMap().forEach { (method, operation) ->
                val operationPointer = PointerUtil.pathPointer(path, method.name.lowercase())
                roots.addAll(parameterSchemas(operation.parameters, operationPointer))
                operation.requestBody?.let { requestBody ->
                    roots.addAll(contentSchemas(requestBody.content, PointerUtil.pointer(operationPointer, "requestBody")))
                }
                // Response keys such as "200" or "default" become pointer segments as written.
                operation.responses.orEmpty().forEach { (status, response) ->
                    roots.addAll(responseSchemas(response, PointerUtil.pointer(operationPointer, "responses", status)))
                }
            }
        }
        return roots
    }

    /**
     * Parameters are addressed by their list index. A parameter without a schema still yields a
     * pair with null, which visit ignores.
     */
    private fun parameterSchemas(
        parameters: List<Parameter>?,
        base: JsonPointer,
    ): List<Pair<Schema<*>?, JsonPointer>> =
        parameters.orEmpty().mapIndexed { index, parameter ->
            parameter.schema to PointerUtil.pointer(base, "parameters", index, "schema")
        }

    /**
     * Yields one root per media type.
     */
    private fun contentSchemas(
        content: Map<String, MediaType>?,
        base: JsonPointer,
    ): List<Pair<Schema<*>?, JsonPointer>> =
        content.orEmpty().map { (type, mediaType) ->
            mediaType.schema to PointerUtil.pointer(base, "content", type, "schema")
        }

    /**
     * Content schemas come first, then header schemas.
     */
    private fun responseSchemas(response: ApiResponse, base: JsonPointer): List<Pair<Schema<*>?, JsonPointer>> =
        contentSchemas(response.content, base) +
            response.headers.orEmpty().map { (name, header) ->
                header.schema to PointerUtil.pointer(base, "headers", name, "schema")
            }

    // --- allOf resolution -------------------------------------------------------------------

    /**
     * Follows a `$ref` into the document's component schemas, or flattens [schema] by merging the
     * schemas it composes with `allOf`, so that inherited properties are considered as well.
     */
    fun resolve(schema: Schema<*>?, components: Components?): Schema<*>? =
        resolve(schema, components, emptySet())

    // seenRefs holds the references already followed, so recursive schemas terminate.
    private fun resolve(schema: Schema<*>?, components: Components?, seenRefs: Set<String>): Schema<*>? {
        // A `$ref` is handled before `allOf`, so a referring schema's sibling keywords are not
        // merged.
        val ref = schema?.`$ref`
        if (ref != null) {
            // A reference already followed on this chain is not followed again; the referring
            // schema itself is returned instead.
            if (ref.startsWith(SCHEMA_REF_PREFIX) && ref !in seenRefs) {
                val target = components?.schemas?.get(ref.removePrefix(SCHEMA_REF_PREFIX))
                // If the target is missing or resolves to null, the referring schema is kept.
                return resolve(target, components, seenRefs + ref) ?: schema
            }
            return schema
        }
        if (schema == null || schema.allOf.isNullOrEmpty()) {
            return schema
        }
        // The schema itself comes last, so its own properties overwrite same-named ones from
        // members when merged. For example, allOf member {id: integer} plus own {id: string} gives
        // id as string.
        val members = schema.allOf.mapNotNull { resolve(it, components, seenRefs) } + schema
        // A new object is built on every call. Only properties, required, types and items are
        // carried over.
        return Schema<Any>().apply {
            properties = members.mapNotNull { it.properties }
                .fold(LinkedHashMap<String, Schema<*>>()) { merged, properties -> merged.putAll(properties); merged }
            // Required names are unioned without duplicates, and the result is null rather than an
            // empty list.
            required = members.flatMap { it.required.orEmpty() }.distinct().takeIf { it.isNotEmpty() }
            // Types from all members are combined and stored in the 3.1 `types` field.
            types = members.flatMap { typeNames(it) }.toSet().takeIf { it.isNotEmpty() }
            // The first `items` found in member order wins.
            items = members.firstNotNullOfOrNull { it.items }
        }
    }

    // --- Traversal -------------------------------------------------------------------------

    private fun visit(
        visited: MutableSet<Schema<*>>,
        api: OpenAPI,
        reported: IdentityHashMap<Schema<*>, MutableSet<String>>,
        properties: MutableList<NamedProperty>,
        schema: Schema<*>?,
        pointer: JsonPointer,
    ) {
        // Missing items, not, or non-schema parts end here.
        schema ?: return
        // add returns false for a schema object already walked, which stops repeats and cycles.
        if (!visited.add(schema)) {
            return
        }
        schema.properties.orEmpty().forEach { (name, property) ->
            val propertyPointer = PointerUtil.pointer(pointer, "properties", name)
            // Report each property schema only once per name.
            if (reported.getOrPut(property) { mutableSetOf() }.add(name)) {
                properties.add(NamedProperty(name = name, schema = property, pointer = propertyPointer))
            }
            // Recursion happens even when the name was already reported; the visited set stops
            // repeated expansion.
            visit(visited, api, reported, properties, property, propertyPointer)
        }
        visit(visited, api, reported, properties, schema.items, PointerUtil.pointer(pointer, "items"))
        visit(visited, api, reported, properties, schema.not, PointerUtil.pointer(pointer, "not"))
        // additionalProperties may be a Boolean; the cast then yields null, and nothing is walked.
        visit(visited, api, reported, properties, schema.additionalProperties as? Schema<*>, PointerUtil.pointer(pointer, "additionalProperties"))
        // Members are addressed by keyword and index, for example .../allOf/0.
        mapOf("allOf" to schema.allOf, "anyOf" to schema.anyOf, "oneOf" to schema.oneOf).forEach { (keyword, members) ->
            members.orEmpty().forEachIndexed { index, member ->
                visit(visited, api, reported, properties, member, PointerUtil.pointer(pointer, keyword, index))
            }
        }
        // The resolved target is walked under the referring pointer. A component schema reached
        // this way was usually walked already as a root, so it stops at the visited check.
        if (schema.`$ref` != null) {
            visit(visited, api, reported, properties, resolve(schema, api.components), pointer)
        }
    }

    /** A property reachable from the document, under its name and in its original schema. */
    class NamedProperty(
        val name: String,
        val schema: Schema<*>,
        val pointer: JsonPointer,
    )
}
