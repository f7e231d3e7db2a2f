/*
 * Turns NoNullDefaultRule's static `schemas$pathItem` into a Function2 over a JsonNode and
 * JsonPointer. The constructor captures a rule instance and the `found` list of node-pointer
 * pairs, and each invocation forwards those two unchanged ahead of the per-call arguments.
 */
package com.galdalor.oss.boat.quay.ruleset

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import kotlin.Pair
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Function reference to the local `pathItem` function of `schemas`.
internal class NoNullDefaultRuleSchemasClosure1x6(
  private val rule: NoNullDefaultRule,
  private val found: List<Pair<JsonNode, JsonPointer>>,
) : FunctionReferenceImpl(2, Intrinsics.Kotlin::class.java, "pathItem", "schemas\$pathItem(Lcom/galdalor/oss/boat/quay/ruleset/NoNullDefaultRule;Ljava/util/List;Lcom/fasterxml/jackson/databind/JsonNode;Lcom/fasterxml/jackson/core/JsonPointer;)V", 0), Function2<JsonNode, JsonPointer, Any?> {
  /**
   * Called with one node and its pointer per use. Nothing is returned beyond Unit.
   */
  override fun invoke(node: JsonNode, pointer: JsonPointer) {
    // Passes the rule first and the list second, the same order as the declared `schemas$pathItem`
    // signature above.
    NoNullDefaultRule.`schemas$pathItem`(rule, found, node, pointer)
  }
}
