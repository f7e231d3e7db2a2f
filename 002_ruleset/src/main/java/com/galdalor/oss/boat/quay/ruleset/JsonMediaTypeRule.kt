/*
 * Reports request-body and response media types that are application/json with parameters. For
 * each operation of each path item that context.validatePaths hands over, it collects every
 * content media type paired with a JSON pointer to it. It keeps only the types for which
 * MediaTypeUtil reports both application/json and parameters, and turns each one into a violation
 * at its pointer.
 */
package com.galdalor.oss.boat.quay.ruleset

import com.galdalor.oss.boat.quay.ruleset.util.MediaTypeUtil
import com.galdalor.oss.boat.quay.ruleset.util.PointerUtil
import org.zalando.zally.rule.api.Check
import org.zalando.zally.rule.api.Context
import org.zalando.zally.rule.api.Rule
import org.zalando.zally.rule.api.Severity
import org.zalando.zally.rule.api.Violation

@Rule(
    ruleSet = BoatRuleSet::class,
    id = "B019",
    severity = Severity.SHOULD,
    title = "Use application/json without parameters"
)
class JsonMediaTypeRule {

    @Check(severity = Severity.SHOULD)
    fun validate(context: Context): List<Violation> = context.validatePaths { (path, pathItem) ->
        pathItem?.readOperationsMap().orEmpty().flatMap { (method, operation) ->
            val operationPointer = PointerUtil.pathPointer(path, method.name.lowercase())
            // Request-body types come first, then response types for each status, with pointers
            // that follow the document layout, e.g. the operation pointer followed by
            // responses/200/content/<type>.
            val mediaTypes = operation.requestBody?.content.orEmpty().keys.map { mediaType ->
                mediaType to PointerUtil.pointer(operationPointer, "requestBody", "content", mediaType)
            } + operation.responses.orEmpty().flatMap { (status, response) ->
                response.content.orEmpty().keys.map { mediaType ->
                    mediaType to PointerUtil.pointer(operationPointer, "responses", status, "content", mediaType)
                }
            }
            // Both tests must pass, so a parameterised type that is not classified as
            // application/json produces nothing.
            mediaTypes.filter { (mediaType, _) ->
                MediaTypeUtil.isApplicationJson(mediaType) && MediaTypeUtil.hasParameters(mediaType)
            }.map { (mediaType, pointer) ->
                context.violation("Use application/json instead of $mediaType", pointer)
            }
        }
    }
}
