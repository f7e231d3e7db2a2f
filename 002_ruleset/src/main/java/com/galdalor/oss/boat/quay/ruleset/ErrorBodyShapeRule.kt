/*
 * Checks that each JSON body of a 4xx response has the error shape: a string message, an optional
 * string key and an optional errors array of objects. validate walks every path's operations and
 * their responses, keeps three-character status keys starting with "4", keeps JSON media types,
 * and builds a pointer to each content entry. errorBodyViolations then resolves that entry's
 * schema and its nested properties, returning up to three violations for the entry.
 */
package com.galdalor.oss.boat.quay.ruleset

import com.galdalor.oss.boat.quay.ruleset.util.MediaTypeUtil
import com.galdalor.oss.boat.quay.ruleset.util.PointerUtil
import com.galdalor.oss.boat.quay.ruleset.util.SchemaUtil
import com.fasterxml.jackson.core.JsonPointer

import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.media.MediaType

import java.util.Locale

import org.zalando.zally.rule.api.Check
import org.zalando.zally.rule.api.Context
import org.zalando.zally.rule.api.Rule
import org.zalando.zally.rule.api.Severity
import org.zalando.zally.rule.api.Violation

@Rule(
    ruleSet = BoatRuleSet::class,
    id = "B024",
    severity = Severity.SHOULD,
    title = "4xx responses use the SSDK error body"
)
class ErrorBodyShapeRule {

    /**
     * The status filter keeps "404" and "4XX" but drops "default" and "400-499".
     */
    @Check(severity = Severity.SHOULD)
    fun validate(context: Context): List<Violation> = context.validatePaths { (path, item) ->
        item?.readOperationsMap().orEmpty().flatMap { (method, operation) ->
            operation.responses.orEmpty().filterKeys { status ->
                status.length == 3 && status.startsWith("4")
            }.flatMap { (status, response) ->
                response.content.orEmpty().filterKeys { MediaTypeUtil.isApplicationJson(it) }.flatMap { (mediaType, content) ->
                    val pointer = PointerUtil.pathPointer(
                        path,
                        method.name.lowercase(Locale.ROOT),
                        "responses",
                        status,
                        "content",
                        mediaType
                    )
                    errorBodyViolations(status, content, pointer, context)
                }
            }
        }
    }

    private fun errorBodyViolations(
        status: String,
        content: MediaType,
        pointer: JsonPointer,
        context: Context
    ): List<Violation> {
        val components: Components? = context.api.components
        val schema = SchemaUtil.resolve(content.schema, components)
        // A schema that does not resolve gives an empty map, so every property lookup below yields
        // null.
        val properties = schema?.properties.orEmpty()
        val message = SchemaUtil.resolve(properties["message"], components)
        val key = SchemaUtil.resolve(properties["key"], components)
        val errors = SchemaUtil.resolve(properties["errors"], components)
        // When errors is absent, errors?.items is null, so errorItem is null as well.
        val errorItem = SchemaUtil.resolve(errors?.items, components)

        // Each violation is built first; takeIf keeps it only when its check fails, and
        // listOfNotNull drops the rest.
        return listOfNotNull(
            context.violation("$status response body should have a string message", pointer).takeIf {
                // Message has no null guard, unlike key and errors, so this check runs even when
                // the property is absent.
                !SchemaUtil.hasType(message, "string")
            },
            context.violation("$status response body key should be a string", pointer).takeIf {
                // Key is optional and is checked only when it is present.
                key != null && !SchemaUtil.hasType(key, "string")
            },
            context.violation("$status response body errors should be an array of objects", pointer).takeIf {
                errors != null && (!SchemaUtil.isArray(errors) || !SchemaUtil.isObject(errorItem))
            }
        )
    }
}
