package org.dalbelio.phonesentry.privileged

/**
 * Thrown when a target package is denylisted and must not be changed.
 */
class DenylistedPackageException(
    val packageName: String,
    val reason: String,
) : IllegalStateException("Refusing to change $packageName: $reason")
