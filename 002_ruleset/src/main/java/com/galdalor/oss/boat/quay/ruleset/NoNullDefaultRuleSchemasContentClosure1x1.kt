/*
 * Exposes NoNullDefaultRule's static `schemas$schema` as a Function2 taking a JsonNode and its
 * JsonPointer. Unlike most sibling adapters, it stores `found` before `rule`, because the target's
 * parameters begin with the list and then the rule.
 */
package com.galdalor.oss.boat.quay.ruleset

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import kotlin.Pair
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Function reference to the local `schema` function of `schemas`.
internal class NoNullDefaultRuleSchemasContentClosure1x1(
  private val found: List<Pair<JsonNode, JsonPointer>>,
  private val rule: NoNullDefaultRule,
) : FunctionReferenceImpl(2, Intrinsics.Kotlin::class.java, "schema", "schemas\$schema(Ljava/util/List;Lcom/galdalor/oss/boat/quay/ruleset/NoNullDefaultRule;Lcom/fasterxml/jackson/databind/JsonNode;Lcom/fasterxml/jackson/core/JsonPointer;)V", 0), Function2<JsonNode, JsonPointer, Any?> {
  /**
   * Each call forwards one node with its location pointer. The result is Unit, which is accepted
   * as Function2's Any? return type.
   */
  override fun invoke(node: JsonNode, pointer: JsonPointer) {
    // The list comes first here, matching the `schemas$schema` signature string; swapping it with
    // the rule would not fit that signature.
    NoNullDefaultRule.`schemas$schema`(found, rule, node, pointer)
  }
}
