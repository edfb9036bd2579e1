package org.dalbelio.phonesentry.firewall

/**
 * One address answer extracted from a DNS response.
 *
 * Immutable carrier of a single (domain -> IP) binding and its advertised TTL.
 */
data class DnsAnswer(val name: String, val ip: IpAddr, val ttlSeconds: Long)
