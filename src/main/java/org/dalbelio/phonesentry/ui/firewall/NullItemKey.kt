/*
 * Key function that returns null for every item, whatever the item is.
 */
package org.dalbelio.phonesentry.ui.firewall

internal object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
