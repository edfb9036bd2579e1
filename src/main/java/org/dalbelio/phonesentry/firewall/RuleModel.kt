package org.dalbelio.phonesentry.firewall

import java.util.Locale

/** Normalise a raw host/SNI string: trim, lowercase, strip a `*.` wildcard prefix and trailing dots.
 *  The wildcard is redundant since domain rules match the suffix itself and its subdomains
 *  ([domainMatches]).
 */
fun normaliseDomain(raw: String): String =
    raw.trim().lowercase().removePrefix("*.").trimEnd('.')

/**
 * True when [domain], lowercased, equals [suffix] or is a subdomain of it (ends with ".suffix");
 * "x.com" does not cover "notx.com". [suffix] is expected to be already normalised.
 */
// Case-fold with Locale.ROOT so locale-specific case rules (e.g. Turkish dotless i) can't change
// the match.
fun domainMatches(suffix: String, domain: String?): Boolean {
    if (domain == null) return false
    // Only case is folded here; a trailing dot or "*." in domain is not stripped, so "a.x.com."
    // fails against "x.com".
    val h = domain.lowercase(Locale.ROOT)
    if (h == suffix) return true
    // The length check keeps the index before the suffix non-negative.
    return h.length > suffix.length && h.endsWith(suffix) && h[h.length - suffix.length - 1] == '.'
}
