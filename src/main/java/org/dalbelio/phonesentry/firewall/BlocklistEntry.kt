package org.dalbelio.phonesentry.firewall

/**
 * A parsed blocklist entry: a normalised domain plus whether the upstream
 * line carried a whitelist/exception marker (e.g. an ABP `@@` prefix).
 * The [exception] flag is preserved verbatim; it is not interpreted by
 * this parser.
 */
data class BlocklistEntry(val domain: String, val exception: Boolean)
