package org.dalbelio.phonesentry.firewall

/** A parsed DNS query question. */
data class DnsQuestion(
    /** Fully-qualified query name (no trailing dot), lowercased. */
    val name: String,
    /** QTYPE (1 = A, 28 = AAAA, …). */
    val qtype: Int,
    /** The DNS transaction id, to match the synthesised response. */
    val id: Int,
)
