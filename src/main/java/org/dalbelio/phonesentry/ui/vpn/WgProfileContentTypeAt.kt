package org.dalbelio.phonesentry.ui.vpn

/** Maps a list index to the content type of the item at that index. */
class WgProfileContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
