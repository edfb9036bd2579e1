/*
 * Returns contentType applied to the item at a given list index.
 */
package org.dalbelio.phonesentry.ui.auditor

private class AppListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
