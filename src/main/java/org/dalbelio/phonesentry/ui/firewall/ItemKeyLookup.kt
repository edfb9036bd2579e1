package org.dalbelio.phonesentry.ui.firewall

// Maps a list index to the key of the item at that index.
internal class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
