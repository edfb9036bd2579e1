package org.dalbelio.phonesentry.ui.vpn

/** Maps a list index to the key of the item at that index. */
class WgProfileKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; Compose requires keys unique across the list.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
