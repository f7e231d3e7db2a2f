/*
 * Tests a Zally rule set by building small OpenAPI 3.0.3 documents from YAML fragments, running
 * them through Zally's context validator with every rule loaded from the class loader, and
 * checking each result's rule id, JSON pointer and description. The helpers nest: list builds a
 * GET path entry, lint calls results, and results wraps paths and components into a full spec.
 * Most tests compare whole ordered lists, so the order in which results come back is part of what
 * is checked. The last test calls the path and word helpers directly.
 */
package com.galdalor.oss.boat.quay.ruleset

import com.galdalor.oss.boat.quay.ruleset.util.PathUtil
import com.galdalor.oss.boat.quay.ruleset.util.WordUtil
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalando.zally.core.ContextRulesValidator
import org.zalando.zally.core.DefaultContextFactory
import org.zalando.zally.core.RulesManager
import org.zalando.zally.core.Result
import org.zalando.zally.core.RulesPolicy
import org.zalando.zally.core.rulesConfig

class BoatRuleSetTest {

    /**
     * One validator per test instance; RulesManager.fromClassLoader loads the rules configured in
     * rulesConfig that are found on the test class path.
     */
    private val validator = ContextRulesValidator(RulesManager.fromClassLoader(rulesConfig), DefaultContextFactory())

    /** Runs the rules as Zally does, on an OpenAPI 3.0 document made of the given paths and components. */
    private fun results(paths: String, components: String = "{}"): List<Result> {
        // Each fragment is trimIndent-ed and every newline becomes "\n|  ", so after trimMargin
        // its lines sit two spaces under their key. Fragments open with an extra blank line
        // because trimIndent drops only the first one. The surviving empty line moves the block
        // onto the line after "paths:" or "components:". Inline fragments such as "{}" or "[]"
        // stay on the key's line.
        val spec = """
            |openapi: 3.0.3
            |info: {title: Test, version: 1.0.0}
            |paths: ${paths.trimIndent().replace("\n", "\n|  ")}
            |components: ${components.trimIndent().replace("\n", "\n|  ")}
            """.trimMargin()
        // The policy gets an empty list, so no rule id is given to it for skipping.
        return validator.validate(spec, RulesPolicy(emptyList()), null)
    }

    /**
     * Keeps only id, pointer text and description so expected results can be written as plain
     * Triples; the url is checked separately in the B019 test.
     */
    private fun lint(paths: String, components: String = "{}"): List<Triple<String, String, String>> =
        results(paths, components).map { Triple(it.id, it.pointer.toString(), it.description) }

    /**
     * The 200 response returns an object with an array property; the B021 test shows that without
     * size and page parameters this is reported as a list endpoint.
     */
    private fun list(parameters: String, path: String = "/items") = """
        
        $path:
          get:
            parameters: $parameters
            responses:
              '200':
                description: ok
                content:
                  application/json:
                    schema: {type: object, properties: {items: {type: array, items: {type: string}}}}
        """

    /**
     * Parameters that meet every B021 check: an integer size with default 10 and maximum 100, and
     * an integer page with minimum 0.
     */
    private val pagination =
        "[{name: size, in: query, schema: {type: integer, default: 10, maximum: 100}}, {name: page, in: query, schema: {type: integer, minimum: 0}}]"

    @Test
    fun `a clean document gives no result`() {
        val components = """
            
            schemas:
              Order: {type: object, properties: {name: {type: string}, format: {type: string}, createdAt: {type: string, format: date-time}}}
            """
        // A property named format and a createdAt with format date-time must not trigger B022, so
        // this document yields no result at all.
        assertEquals(emptyList<Any>(), lint(list(pagination), components))
    }

    @Test
    fun `B019 flags application json with parameters and links to its anchor`() {
        val paths = """
            
            /items:
              post:
                requestBody: {content: {"application/json; charset=utf-8": {schema: {type: string}}}}
                responses: {'204': {description: ok}}
            """
        val result = results(paths).single()
        assertEquals("B019", result.id)
        // Per JSON Pointer escaping, "/" in the path and media type becomes "~1", while the space
        // and ";" stay literal.
        assertEquals("/paths/~1items/post/requestBody/content/application~1json; charset=utf-8", result.pointer.toString())
        assertEquals("Use application/json instead of application/json; charset=utf-8", result.description)
        assertEquals(URI("https://docs.example/api-tools/rules.md#b019-use-application-json-without-parameters"), result.url)
    }

    @Test
    fun `B021 flags list endpoints without size and page or cursor`() {
        assertEquals(
            listOf(
                Triple("B021", "/paths/~1items/get", "List endpoint should declare an integer size query parameter"),
                Triple("B021", "/paths/~1items/get", "List endpoint should declare a page or cursor query parameter")
            ),
            lint(list("[]"))
        )
    }

    @Test
    fun `B021 checks the size and page schemas, also through refs and the client-api maximum`() {
        val components = """
            
            parameters:
              Size: {name: size, in: query, schema: {type: string, default: 20, maximum: 500}}
              Page: {name: page, in: query, schema: {type: integer, minimum: 1}}
            """
        // In a normal string the dollar sign of $ref needs a backslash; the raw strings below use
        // ${'$'} instead.
        val refs = "[{\$ref: '#/components/parameters/Size'}, {\$ref: '#/components/parameters/Page'}]"
        // Results point at the operation's parameter index, not at components/parameters, even
        // though the schemas come through $ref.
        val size = "/paths/~1client-api~1items/get/parameters/0"
        // One faulty size schema gives three separate results (type, default, maximum), in that
        // order, before the page result.
        assertEquals(
            listOf(
                Triple("B021", size, "Query parameter size should be an integer"),
                Triple("B021", size, "Query parameter size should default to 10"),
                Triple("B021", size, "Query parameter size should have a maximum of at most 100"),
                Triple("B021", "/paths/~1client-api~1items/get/parameters/1", "Query parameter page should have a minimum of 0")
            ),
            lint(list(refs, "/client-api/items"), components)
        )
        // 500 passes outside /client-api/, and a cursor stands in for the page
        val cursor = "[{name: size, in: query, schema: {type: integer, default: 10, maximum: 500}}, {name: cursor, in: query, schema: {type: string}}]"
        // A maximum of 500 passes on /items, and a string cursor parameter satisfies the
        // page-or-cursor check.
        assertEquals(emptyList<Any>(), lint(list(cursor)))
    }

    @Test
    fun `B022 flags date and time properties without a date or time format, also inherited through allOf`() {
        val components = """
            
            schemas:
              Base: {type: object, properties: {startTime: {type: string}}}
              Order:
                allOf:
                  - {${'$'}ref: '#/components/schemas/Base'}
                  - {type: object, properties: {birthDate: {${'$'}ref: '#/components/schemas/Day'}, name: {type: string}}}
              Day: {type: string, format: date}
              Event: {type: object, properties: {date: {type: string, format: email}}}
            """
        // Order inherits startTime through allOf, yet it is reported once, at Base. birthDate
        // passes through its $ref to Day, which has format date, and name is not a date or time
        // property. Event.date is flagged because email is not a date or time format.
        assertEquals(
            listOf(
                Triple("B022", "/components/schemas/Base/properties/startTime", "Property startTime should have format date-time or date or time"),
                Triple("B022", "/components/schemas/Event/properties/date", "Property date should have format date-time or date or time")
            ),
            lint("{}", components)
        )
    }

    @Test
    fun `B024 checks the error body of 4xx JSON responses`() {
        val paths = """
            
            /items:
              get:
                responses:
                  '400': {description: bad, content: {application/json: {schema: {type: object, properties: {key: {type: integer}}}}}}
                  '404': {description: gone, content: {application/json: {schema: {${'$'}ref: '#/components/schemas/Error'}}}}
                  '422': {description: bad, content: {application/json: {schema: {type: object, properties: {message: {type: string}, errors: {type: array, items: {type: string}}}}}}}
                  '500': {description: bad, content: {application/json: {schema: {type: object}}}}
            """
        val components = """
            
            schemas:
              Error: {type: object, properties: {message: {type: string}, errors: {type: array, items: {type: object}}}}
            """
        // 400 lacks message and has an integer key. 404 passes through the Error $ref, with object
        // items in errors. 422 has string items in errors. 500 is not a 4xx status and yields
        // nothing.
        assertEquals(
            listOf(
                Triple("B024", "/paths/~1items/get/responses/400/content/application~1json", "400 response body should have a string message"),
                Triple("B024", "/paths/~1items/get/responses/400/content/application~1json", "400 response body key should be a string"),
                Triple("B024", "/paths/~1items/get/responses/422/content/application~1json", "422 response body errors should be an array of objects")
            ),
            lint(paths, components)
        )
    }

    @Test
    fun `B025 flags a null default on a schema that does not allow null`() {
        val paths = """
            
            /items:
              get:
                parameters: [{name: q, in: query, schema: {type: string, default: null}}]
                responses: {'204': {description: ok}}
            """
        val components = """
            
            schemas:
              Order:
                type: object
                properties:
                  note: {type: string, nullable: true, default: null}
                  tags: {type: array, items: {type: string, default: null}}
                  ref: {${'$'}ref: '#/components/schemas/Other', default: null}
              Other: {type: string}
            """
        val message = "`default: null` is only valid when the schema allows null: remove the default, or make the schema nullable"
        // note is nullable and ref carries a sibling default next to $ref; neither is flagged.
        // Component results come before path results in the expected list.
        assertEquals(
            listOf(
                Triple("B025", "/components/schemas/Order/properties/tags/items", message),
                Triple("B025", "/paths/~1items/get/parameters/0/schema", message)
            ),
            lint(paths, components)
        )
    }

    @Test
    fun `path and word helpers`() {
        // The empty segment from "//", the listed "api" prefix and the "v2" segment are all
        // dropped, leaving only resource segments.
        assertEquals(listOf("orders", "{id}"), PathUtil.resourceSegments("/api/v2//orders/{id}", listOf("api")))
        assertEquals(2, PathUtil.version("/api/v2/orders"))
        // A path with no version segment gives null rather than a default version.
        assertEquals(null, PathUtil.version("/orders/"))
        assertTrue(WordUtil.isPlural("orders"))
        assertTrue(WordUtil.isPlural("apis"))
        assertFalse(WordUtil.isPlural("order"))
    }
}
