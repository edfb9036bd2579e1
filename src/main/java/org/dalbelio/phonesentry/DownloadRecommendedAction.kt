/*
 * Exposes onDownloadRecommended of one bound ModelManagementViewModel as a Function0. A receiver
 * of another type is accepted at construction but throws ClassCastException when invoked.
 */
package org.dalbelio.phonesentry

import kotlin.jvm.internal.FunctionReferenceImpl

import org.dalbelio.phonesentry.ui.advisor.ModelManagementViewModel

private class DownloadRecommendedAction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    ModelManagementViewModel::class.java,
    "onDownloadRecommended",
    "onDownloadRecommended()V",
    0,
), Function0<Any?> {
    override fun invoke() = (receiver as ModelManagementViewModel).onDownloadRecommended()
}
