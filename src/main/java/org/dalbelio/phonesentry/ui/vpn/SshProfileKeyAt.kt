package org.dalbelio.phonesentry.ui.vpn

/** Maps a list index to the key of the item at that index. */
class SshProfileKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws; duplicate keys are rejected by the lazy list.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
