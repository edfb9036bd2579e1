package org.dalbelio.phonesentry.firewall

/** Coarse rule tier; its ordinal is written into the compiled rule image. */
enum class RuleTier {
    /**
     * Declaration order fixes the ordinals written into the image; reordering changes compiled
     * meaning.
     */
    DEFAULT_POLICY,
    GLOBAL_ALLOW,
    GLOBAL_DENY,
    USER_EXCEPTION,
    CONDITIONAL,
    PER_APP,
    TEMPORARY,
    PANIC,
}
