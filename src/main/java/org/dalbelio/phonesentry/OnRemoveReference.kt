/*
 * Lets a view model's onRemove be passed as a zero-argument lambda, with the view model kept as
 * the stored receiver.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.advisor.ModelManagementViewModel

// Bound reference to ModelManagementViewModel::onRemove.
private class OnRemoveReference(receiver: ModelManagementViewModel) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, ModelManagementViewModel::class.java, "onRemove", "onRemove()V", 0),
    () -> Any? {
    /**
     * Returns Unit, which satisfies the declared Any? result.
     */
    override fun invoke() {
        (receiver as ModelManagementViewModel).onRemove()
    }
}
