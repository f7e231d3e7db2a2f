/*
 * Flags string properties whose names fully match a configured pattern but whose format is not one
 * of the configured formats. Both settings are read once at construction. validate resolves each
 * named property's schema against the API components, keeps the offending ones, and reports one
 * violation at each property's pointer.
 */
package com.galdalor.oss.boat.quay.ruleset

import com.galdalor.oss.boat.quay.ruleset.util.SchemaUtil
import com.typesafe.config.Config

import org.zalando.zally.rule.api.Check
import org.zalando.zally.rule.api.Context
import org.zalando.zally.rule.api.Rule
import org.zalando.zally.rule.api.Severity
import org.zalando.zally.rule.api.Violation

@Rule(
    ruleSet = BoatRuleSet::class,
    id = "B022",
    severity = Severity.SHOULD,
    title = "Date and time properties declare a date-time, date or time format"
)
class DateTimeFormatRule(config: Config) {
    /**
     * Config keys take the class's simple name as prefix, e.g. "DateTimeFormatRule.namePattern";
     * Regex.matches needs the whole name to match, not a substring.
     */
    private val namePattern: Regex = Regex(config.getString("${javaClass.simpleName}.namePattern"))

    private val formats: List<String> = config.getStringList("${javaClass.simpleName}.formats")

    @Check(severity = Severity.SHOULD)
    fun validate(context: Context): List<Violation> {
        // With formats ["date-time", "date"], a matching string property with format "uuid" or no
        // format is reported as "should have format date-time or date".
        return SchemaUtil.namedProperties(context.api).filter { property ->
            SchemaUtil.resolve(property.schema, context.api.components).let { schema ->
                namePattern.matches(property.name) && SchemaUtil.hasType(schema, "string") && schema?.format !in formats
            }
        }.map { property ->
            context.violation(
                "Property ${property.name} should have format ${formats.joinToString(" or ")}",
                property.pointer
            )
        }
    }
}
