/*
 * Forwards each call to the view-model's requestPermission without checking status or recording
 * analytics first.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.ui.shizuku.ShizukuStatusViewModel

/** Delegates to the view-model's `requestPermission()`. */
class ShizukuRequestPermissionAction(
    private val viewModel: ShizukuStatusViewModel,
) {
    operator fun invoke() = viewModel.requestPermission()
}
