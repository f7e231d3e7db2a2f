/*
 * Reports every schema in an OpenAPI 3 document whose `default` is an explicit null while the
 * schema itself does not accept null. validate parses context.source into a tree, and schemas
 * walks components, paths and webhooks through the add* walkers, which all append (schema,
 * pointer) pairs to one shared list. validate then keeps the pairs that allowsNull rejects and
 * turns each into a violation at its pointer. The child and children helpers extend the JSON
 * pointer at each level, so each reported pointer names the exact schema location.
 */
package com.galdalor.oss.boat.quay.ruleset

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import org.zalando.zally.core.EMPTY_JSON_POINTER
import org.zalando.zally.core.plus
import org.zalando.zally.core.toEscapedJsonPointer
import org.zalando.zally.rule.api.Check
import org.zalando.zally.rule.api.Context
import org.zalando.zally.rule.api.Rule
import org.zalando.zally.rule.api.Severity
import org.zalando.zally.rule.api.Violation

/**
 * Requires OpenAPI 3.0+
 */
@Rule(
    ruleSet = BoatRuleSet::class,
    id = "B025",
    severity = Severity.MUST,
    title = "A schema can only default to null when it allows null"
)
class NoNullDefaultRule {

    @Check(severity = Severity.MUST)
    fun validate(context: Context): List<Violation> {
        // For documents that are not OpenAPI 3, the rule returns no violations without parsing the
        // source.
        if (!context.isOpenAPI3()) {
            return emptyList()
        }

        val document = YAML.readTree(context.source)
        // path returns a MissingNode for an absent key, and isNull is false for it, so only a
        // schema with an explicit `default: null` can match.
        return schemas(document)
            .filter { (schema, _) -> schema.path("default").isNull && !allowsNull(schema) }
            .map { (_, pointer) ->
                context.violation(
                    "`default: null` is only valid when the schema allows null: remove the default, or make the schema nullable",
                    pointer
                )
            }
    }

    /**
     * Covers the 3.0 form (`nullable: true`) and both 3.1 forms: `type: "null"` and an array such
     * as `[string, "null"]`, where any finds "null". When type is absent, asText gives an empty
     * string and iterating yields nothing, so only nullable can allow null.
     */
    private fun allowsNull(schema: JsonNode): Boolean {
        val type = schema.path("type")
        return schema.path("nullable").asBoolean(false) ||
            type.asText() == "null" ||
            type.any { it.asText() == "null" }
    }

    /**
     * Results follow document order: components first, then paths, then webhooks, with each schema
     * before its nested schemas.
     */
    private fun schemas(document: JsonNode): List<Pair<JsonNode, JsonPointer>> {
        val result = mutableListOf<Pair<JsonNode, JsonPointer>>()
        // A missing key makes get return null, so child visits nothing rather than failing.
        document.child("components", EMPTY_JSON_POINTER) { components, at ->
            components.children("schemas", at) { node, nodeAt -> addSchema(result, node, nodeAt) }
            components.children("parameters", at) { node, nodeAt -> addParameter(result, node, nodeAt) }
            components.children("headers", at) { node, nodeAt -> addParameter(result, node, nodeAt) }
            components.children("requestBodies", at) { node, nodeAt -> addContent(result, node, nodeAt) }
            components.children("responses", at) { node, nodeAt -> addResponse(result, node, nodeAt) }
            // Reusable path items share addPathItem with paths and webhooks.
            components.children("pathItems", at) { node, nodeAt -> addPathItem(result, node, nodeAt) }
        }
        document.children("paths", EMPTY_JSON_POINTER) { node, nodeAt -> addPathItem(result, node, nodeAt) }
        document.children("webhooks", EMPTY_JSON_POINTER) { node, nodeAt -> addPathItem(result, node, nodeAt) }
        return result
    }

    /**
     * Adds the name as one escaped pointer segment, so a visit at /components for "schemas"
     * receives /components/schemas.
     */
    private fun JsonNode.child(name: String, at: JsonPointer, visit: (JsonNode, JsonPointer) -> Unit) {
        get(name)?.let { visit(it, at + name.toEscapedJsonPointer()) }
    }

    /**
     * Object entries are addressed by key and array entries by index. For example, allOf [a, b]
     * under /components/schemas/Pet yields …/Pet/allOf/0 and …/Pet/allOf/1. Scalar or null values
     * produce no visits.
     */
    private fun JsonNode.children(name: String, at: JsonPointer, visit: (JsonNode, JsonPointer) -> Unit) {
        val node = get(name) ?: return
        val nodeAt = at + name.toEscapedJsonPointer()
        when {
            node.isObject -> node.properties().forEach { (key, value) -> visit(value, nodeAt + key.toEscapedJsonPointer()) }
            node.isArray -> node.forEachIndexed { index, value -> visit(value, nodeAt + index.toString().toEscapedJsonPointer()) }
        }
    }

    private fun addSchema(result: MutableList<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) {
        // Non-object schemas such as booleans are skipped, and so are $ref nodes, so a referenced
        // schema is checked only where it is defined and the walk never follows a reference cycle.
        if (!node.isObject || node.has("\$ref")) {
            return
        }
        result += node to at
        SUB_SCHEMAS.forEach { key -> node.child(key, at) { child, childAt -> addSchema(result, child, childAt) } }
        SUB_SCHEMA_COLLECTIONS.forEach { key -> node.children(key, at) { child, childAt -> addSchema(result, child, childAt) } }
    }

    /**
     * Each media type under content becomes one pointer segment, and only its `schema` is walked.
     */
    private fun addContent(result: MutableList<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) {
        node.children("content", at) { mediaType, mediaTypeAt ->
            mediaType.child("schema", mediaTypeAt) { child, childAt -> addSchema(result, child, childAt) }
        }
    }

    /**
     * Parameters and headers may hold a direct schema or a content map, and both are scanned.
     */
    private fun addParameter(result: MutableList<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) {
        node.child("schema", at) { child, childAt -> addSchema(result, child, childAt) }
        addContent(result, node, at)
    }

    private fun addResponse(result: MutableList<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) {
        addContent(result, node, at)
        // Response headers reuse addParameter because they share the schema/content shape.
        node.children("headers", at) { header, headerAt -> addParameter(result, header, headerAt) }
    }

    /**
     * Parameters are an array addressed by index, requestBody is a single node, and responses is a
     * map keyed by status code.
     */
    private fun addOperation(result: MutableList<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) {
        node.children("parameters", at) { parameter, parameterAt -> addParameter(result, parameter, parameterAt) }
        node.child("requestBody", at) { requestBody, requestBodyAt -> addContent(result, requestBody, requestBodyAt) }
        node.children("responses", at) { response, responseAt -> addResponse(result, response, responseAt) }
    }

    private fun addPathItem(result: MutableList<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) {
        node.children("parameters", at) { parameter, parameterAt -> addParameter(result, parameter, parameterAt) }
        // Only keys listed in HTTP_METHODS are treated as operations; any other key on the path
        // item is not walked.
        HTTP_METHODS.forEach { method -> node.child(method, at) { operation, operationAt -> addOperation(result, operation, operationAt) } }
    }

    internal companion object {
        // The walkers under the names that the NoNullDefaultRuleSchemas*Closure* references call.
        fun `schemas$schema`(found: List<Pair<JsonNode, JsonPointer>>, rule: NoNullDefaultRule, node: JsonNode, at: JsonPointer) =
            rule.addSchema(found as MutableList<Pair<JsonNode, JsonPointer>>, node, at)

        /**
         * Like the forwarder above, each of these runs the matching private walker on the given
         * rule, which appends to found. Here found is the second parameter, while in
         * `schemas$schema` it is the first.
         */
        fun `schemas$parameter`(rule: NoNullDefaultRule, found: List<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) =
            rule.addParameter(found as MutableList<Pair<JsonNode, JsonPointer>>, node, at)

        fun `schemas$content`(rule: NoNullDefaultRule, found: List<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) =
            rule.addContent(found as MutableList<Pair<JsonNode, JsonPointer>>, node, at)

        fun `schemas$response`(rule: NoNullDefaultRule, found: List<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) =
            rule.addResponse(found as MutableList<Pair<JsonNode, JsonPointer>>, node, at)

        fun `schemas$pathItem`(rule: NoNullDefaultRule, found: List<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) =
            rule.addPathItem(found as MutableList<Pair<JsonNode, JsonPointer>>, node, at)

        fun `schemas$operation`(rule: NoNullDefaultRule, found: List<Pair<JsonNode, JsonPointer>>, node: JsonNode, at: JsonPointer) =
            rule.addOperation(found as MutableList<Pair<JsonNode, JsonPointer>>, node, at)

        /**
         * One mapper is shared by every validate call.
         */
        val YAML = ObjectMapper(YAMLFactory())
        /**
         * The eight operation keys a path item can hold.
         */
        val HTTP_METHODS = listOf("get", "put", "post", "delete", "options", "head", "patch", "trace")
        /**
         * Keywords whose value is a single subschema, visited with child.
         */
        val SUB_SCHEMAS = listOf(
            "items",
            "additionalProperties",
            "not",
            "if",
            "then",
            "else",
            "contains",
            "propertyNames",
            "unevaluatedItems",
            "unevaluatedProperties"
        )
        /**
         * Keywords whose value is a map or an array of subschemas; children handles both shapes.
         */
        val SUB_SCHEMA_COLLECTIONS = listOf(
            "properties",
            "patternProperties",
            "dependentSchemas",
            "\$defs",
            "allOf",
            "anyOf",
            "oneOf",
            "prefixItems"
        )
    }
}
