/*
 * Content type function that maps every item to null.
 */
package org.dalbelio.phonesentry.ui.auditor

private object GroupListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
