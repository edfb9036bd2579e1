package org.dalbelio.phonesentry.ui.vpn

/** Default `contentType` for a lazy `items` block: every item gets a null content type. */
object SshProfileDefaultContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all of them in one shared reuse pool.
     */
    override fun invoke(it: Any?): Nothing? = null
}
