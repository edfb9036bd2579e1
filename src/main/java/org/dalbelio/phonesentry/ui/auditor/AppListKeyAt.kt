/*
 * Returns the key function applied to the item at a given index.
 */
package org.dalbelio.phonesentry.ui.auditor

private class AppListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
