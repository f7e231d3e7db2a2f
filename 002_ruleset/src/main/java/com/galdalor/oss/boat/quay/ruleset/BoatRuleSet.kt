package com.galdalor.oss.boat.quay.ruleset

import java.net.URI
import java.util.Locale

import org.zalando.zally.core.AbstractRuleSet
import org.zalando.zally.rule.api.Rule

/**
 * Rule set of the BOAT rules, documented on a single rules page.
 */
class BoatRuleSet : AbstractRuleSet() {

    override val url: URI = URI.create("https://docs.example/api-tools/rules.md")

    /**
     * Links to the anchor of the rule's heading on the rules page.
     */
    override fun url(rule: Rule): URI {
        val normalized = "${rule.id}: ${rule.title}"
            .lowercase(Locale.ROOT)
            .replace("[^a-z0-9]+".toRegex(), "-")

        return url.resolve("#$normalized")
    }
}
