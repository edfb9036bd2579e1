package org.dalbelio.phonesentry.ui.shizuku

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.StateFlow
import org.dalbelio.phonesentry.privileged.PrivilegeState
import org.dalbelio.phonesentry.privileged.ShizukuPrivilegeManager

/**
 * Exposes the Shizuku connection state for display and lets the screen re-check and request
 * permission. It exposes no operation that changes the package/restriction state.
 */
class ShizukuStatusViewModel(private val privilege: ShizukuPrivilegeManager) : ViewModel() {

    /**
     * The screen observes the manager's own flow directly; this ViewModel holds no copy of the
     * state.
     */
    val state: StateFlow<PrivilegeState> = privilege.state

    fun refresh() = privilege.refresh()

    fun requestPermission() = privilege.requestPermission()

    companion object {
        // The factory ignores modelClass and always builds ShizukuStatusViewModel, so it should
        // only be passed where this ViewModel is requested.
        fun factory(privilege: ShizukuPrivilegeManager): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ShizukuStatusViewModel(privilege) as T
            }
    }
}
