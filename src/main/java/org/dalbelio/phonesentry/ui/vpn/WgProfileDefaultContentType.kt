package org.dalbelio.phonesentry.ui.vpn

/** Default `contentType` for a lazy `items` block: every item gets a null content type. */
object WgProfileDefaultContentType : (Any?) -> Nothing? {
    /**
     * Compose treats null as a valid type, so every item counts as reusable for any other.
     */
    override fun invoke(it: Any?): Nothing? = null
}
