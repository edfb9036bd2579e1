package org.dalbelio.phonesentry.ui.advisor

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.dalbelio.phonesentry.advisor.model.CatalogModel
import org.dalbelio.phonesentry.advisor.model.ModelCatalog
import org.dalbelio.phonesentry.advisor.model.ModelManager

/**
 * State holder for the model management screen. Exposes the on-disk model state as a flow and
 * performs import / download / remove on the injected [ModelManager]. Construction is injected so
 * this is testable with a fake manager.
 */
class ModelManagementViewModel(private val modelManager: ModelManager) : ViewModel() {

    /** The model files on disk, as published by the manager. */
    val state: StateFlow<ModelManager.ModelState> = modelManager.state

    /** The curated recommendation offered for one-tap download. */
    val recommended: CatalogModel = ModelCatalog.QWEN_0_5B

    /** Copy the GGUF the user picked into private storage. */
    fun onImport(uri: Uri) {
        // Launched in viewModelScope, so the work is cancelled if the ViewModel is cleared. The
        // call returns at once, and any outcome reaches the UI only through state.
        viewModelScope.launch {
            modelManager.importFromUri(uri, "Imported GGUF")
        }
    }

    /** Download the recommended model. */
    fun onDownloadRecommended() {
        // Launched like import; the screen learns of progress or completion only from state.
        viewModelScope.launch {
            modelManager.download(recommended)
        }
    }

    /** Delete whatever is installed, freeing the storage. */
    fun onRemove() {
        // Called directly rather than launched, so it runs on the caller's thread before onRemove
        // returns.
        modelManager.remove()
    }

    companion object {
        /** Factory wiring the manager in; the manager is handed in fully constructed. */
        fun factory(modelManager: ModelManager): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked because modelClass is ignored and a
                // ModelManagementViewModel is always built; requesting any other class hands back
                // a wrong-typed instance.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ModelManagementViewModel(modelManager) as T
            }
    }
}
