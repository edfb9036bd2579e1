package org.dalbelio.phonesentry.ui.firewall

// Maps a list index to the content type of the item at that index.
internal class ItemTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
