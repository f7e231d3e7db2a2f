/*
 * Checks GET operations that look like list endpoints for pagination query parameters. validate
 * skips path items without such a GET and hands the rest to paginationViolations. That method
 * merges the path-level and operation-level query parameters by name and then checks them. The
 * size parameter must be an integer, default to the configured page size and carry a bounded
 * maximum, a page or cursor parameter must exist, and page must have a minimum of 0. The three
 * limits are read once at construction from config keys prefixed with the class's simple name.
 */
package com.galdalor.oss.boat.quay.ruleset

import com.galdalor.oss.boat.quay.ruleset.util.MediaTypeUtil
import com.galdalor.oss.boat.quay.ruleset.util.PointerUtil
import com.galdalor.oss.boat.quay.ruleset.util.SchemaUtil
import com.fasterxml.jackson.core.JsonPointer
import com.typesafe.config.Config
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.parameters.Parameter
import org.zalando.zally.rule.api.Check
import org.zalando.zally.rule.api.Context
import org.zalando.zally.rule.api.Rule
import org.zalando.zally.rule.api.Severity
import org.zalando.zally.rule.api.Violation
import java.math.BigDecimal

@Rule(
    ruleSet = BoatRuleSet::class,
    id = "B021",
    severity = Severity.SHOULD,
    title = "List endpoints declare size and page or cursor parameters"
)
class ListPaginationRule(config: Config) {
    /**
     * The keys look like "ListPaginationRule.defaultPageSize", and Typesafe Config throws if one
     * is missing. Values are held as BigDecimal so they compare directly with schema numbers.
     */
    private val defaultPageSize = BigDecimal.valueOf(config.getInt("${javaClass.simpleName}.defaultPageSize").toLong())
    private val maxPageSize = BigDecimal.valueOf(config.getInt("${javaClass.simpleName}.maxPageSize").toLong())
    private val clientApiMaxPageSize = BigDecimal.valueOf(config.getInt("${javaClass.simpleName}.clientApiMaxPageSize").toLong())

    @Check(severity = Severity.SHOULD)
    fun validate(context: Context): List<Violation> {
        val components = context.api.components
        return context.validatePaths { (path, pathItem) ->
            val get = pathItem?.get
            // A path without a GET, or whose GET is not a list endpoint, yields no violations.
            if (pathItem == null || get == null || !isList(get, components)) {
                emptyList()
            } else {
                paginationViolations(path, pathItem, get, components, context)
            }
        }
    }

    private fun paginationViolations(
        path: String,
        pathItem: PathItem,
        get: Operation,
        components: Components?,
        context: Context
    ): List<Violation> {
        val getPointer = PointerUtil.pathPointer(path, "get")
        // Path-level parameters come before operation-level ones, and associateBy keeps the last
        // entry per name, so an operation parameter overrides a path parameter of the same name.
        // References are resolved before the query-location filter.
        val parameters = (
            pathItem.parameters.withPointers(PointerUtil.pathPointer(path)) +
                get.parameters.withPointers(getPointer)
        ).map { (parameter, pointer) -> parameter.resolve(components) to pointer }.filter { (parameter, _) ->
            parameter.`in` == "query"
        }.associateBy { (parameter, _) -> parameter.name }

        val violations = mutableListOf<Violation>()
        val size = parameters["size"]
        if (size == null) {
            violations += context.violation("List endpoint should declare an integer size query parameter", getPointer)
        } else {
            val (parameter, pointer) = size
            val schema = SchemaUtil.resolve(parameter.schema, components)
            // Paths under /client-api/ are held to the separate client limit.
            val maximum = if (path.startsWith("/client-api/")) clientApiMaxPageSize else maxPageSize
            val sizeMaximum = schema?.maximum

            if (!SchemaUtil.hasType(schema, "integer")) {
                violations += context.violation("Query parameter size should be an integer", pointer)
            }
            // compareTo compares values, so a default of 20.0 matches 20. A missing or non-numeric
            // default gives null, which is not 0, so it is reported.
            if (decimal(schema?.default)?.compareTo(defaultPageSize) != 0) {
                violations += context.violation("Query parameter size should default to ${defaultPageSize}", pointer)
            }
            // A missing maximum is reported, while one equal to the limit passes.
            if (sizeMaximum == null || sizeMaximum > maximum) {
                violations += context.violation("Query parameter size should have a maximum of at most ${maximum}", pointer)
            }
        }

        // Either parameter alone satisfies this check.
        if (parameters["page"] == null && parameters["cursor"] == null) {
            violations += context.violation("List endpoint should declare a page or cursor query parameter", getPointer)
        }

        parameters["page"]?.let { (parameter, pointer) ->
            val schema = SchemaUtil.resolve(parameter.schema, components)
            val minimum = schema?.minimum

            // A null minimum yields a null comparison, which is also reported. Only a numeric zero
            // passes.
            if (minimum?.compareTo(BigDecimal.ZERO) != 0) {
                violations += context.violation("Query parameter page should have a minimum of 0", pointer)
            }
        }

        return violations
    }

    /**
     * Indexes count within each list separately, e.g. the third GET parameter points to
     * .../get/parameters/2.
     */
    private fun List<Parameter>?.withPointers(base: JsonPointer): List<Pair<Parameter, JsonPointer>> =
        this.orEmpty().mapIndexed { index, parameter -> parameter to PointerUtil.pointer(base, "parameters", index) }

    // A list endpoint answers 200 with a JSON object whose "items" property is an array.
    private fun isList(get: Operation, components: Components?): Boolean {
        // Only the 200 response is examined, and any one JSON content whose resolved items
        // property is an array is enough.
        return get.responses?.get("200")?.content.orEmpty().filterKeys { MediaTypeUtil.isJson(it) }.values
            .any { content ->
                val responseSchema = SchemaUtil.resolve(content.schema, components)
                val items = SchemaUtil.resolve(responseSchema?.properties?.get("items"), components)
                SchemaUtil.isArray(items)
            }
    }

    private fun Parameter.resolve(components: Components?): Parameter {
        // Only the last segment of the reference is used as the key, e.g.
        // "#/components/parameters/Size" looks up "Size". An unknown key leaves the unresolved
        // parameter in place.
        val ref = `$ref` ?: return this
        return components?.parameters?.get(ref.substringAfterLast("/")) ?: this
    }

    /**
     * Goes through toString, so numbers of any type parse, while text that is not a number gives
     * null.
     */
    private fun decimal(value: Any?): BigDecimal? = value?.toString()?.toBigDecimalOrNull()
}
