package org.dalbelio.phonesentry.firewall

/**
 * The upstream blocklist formats the parser understands.
 */
enum class BlocklistFormat {
    /** /etc/hosts style: `<address><WS><domain> [alias…]` per line. */
    HOSTS,

    /** Adblock-Plus filter subset (`||domain^`, `@@||domain^`). */
    ABP,

    /** One domain per line, optionally `#`-commented. */
    PLAIN,
}
