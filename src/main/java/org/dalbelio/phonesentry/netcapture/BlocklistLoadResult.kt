package org.dalbelio.phonesentry.netcapture

import org.dalbelio.phonesentry.firewall.DomainBlobBuilder

/**
 * Parsed blocklist.
 *
 * @property blob       Compact domain binary blob for lookup.
 * @property domainCount Number of domains in the blob.
 */
data class BlocklistLoadResult(
    val blob: DomainBlobBuilder.DomainBlob,
    val domainCount: Int,
)
