package org.dalbelio.phonesentry.model.privacy

import org.dalbelio.phonesentry.model.PackageEnabledState
import org.dalbelio.phonesentry.model.PackageFacts

/**
 * Helpers that roll up package data into [PrivacyInputs] counts.
 */
object PrivacyAggregation {

    /**
     * Counts packages whose enabled state is DISABLED or DISABLED_USER.
     */
    fun userDisabledBloatCount(facts: List<PackageFacts>): Int =
        facts.count {
            // Any other enabled state is not counted. An empty list gives zero.
            it.enabledState == PackageEnabledState.DISABLED ||
                it.enabledState == PackageEnabledState.DISABLED_USER
        }
}
