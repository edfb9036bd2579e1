package org.dalbelio.phonesentry.safety

/** State machine states for an operation manifest. */
enum class ManifestState {
    /**
     * This enum only names the states. No transitions are enforced here.
     */
    STAGED, APPLYING, PENDING_CONFIRMATION, CONFIRMED, REVERTED, FAILED
}
