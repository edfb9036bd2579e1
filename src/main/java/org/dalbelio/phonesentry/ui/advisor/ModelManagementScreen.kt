/*
 * Renders the advisor model screen as a stateless composable. The caller passes the current
 * ModelManager.ModelState and a label, and the screen turns them into a status card, action
 * buttons and a note card, reporting clicks back through the three callbacks. The state drives the
 * layout: Working shows a progress bar and disables the buttons, Failed adds a red reason line,
 * and only Installed adds the remove button. statusText maps each state to the headline of the
 * status card.
 */
package org.dalbelio.phonesentry.ui.advisor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.dalbelio.phonesentry.advisor.model.ModelManager

/** Padding around the screen content and inside cards. */
internal val PAD = 16.dp

/** Spacing between the blocks of the screen body. */
private val GAP = 12.dp

/** Spacing between the items inside the status card. */
internal val LINE = 6.dp

/**
 * Advisor model management: model status plus import/download/remove.
 * Purely presentational — takes state, fires callbacks.
 */
@Composable
fun ModelManagementScreen(
    state: ModelManager.ModelState,
    recommendedLabel: String,
    onImport: () -> Unit,
    onDownload: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    /** Extra bottom padding added below the scrolled content. */
    footerReserve: Dp = 0.dp,
) {
    // Scrolling is applied before padding, so the padding scrolls with the content. The bottom
    // padding adds footerReserve to PAD, so a 40.dp reserve leaves 56.dp below the last card
    // instead of 16.dp.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .testTag("pbwc:model-management-content")
                .verticalScroll(rememberScrollState())
                .padding(start = PAD, top = PAD, end = PAD, bottom = PAD + footerReserve),
        verticalArrangement = Arrangement.spacedBy(GAP),
    ) {
        // The heading semantics let accessibility services jump to this title as a heading.
        Text(
            text = "AI advisor model",
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
        )

        Text(
            text = "The AI second opinion is optional and runs entirely on your phone. The app is fully functional with no model installed \u2014 this is the only place any AI setting appears.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The status card's headline always comes from statusText; the extra rows below it depend
        // on the state variant.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(PAD), verticalArrangement = Arrangement.spacedBy(LINE)) {
                Text(
                    text = statusText(state),
                    modifier = Modifier.testTag("pbwc:model-management-status"),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The bar has no progress value, so it animates indeterminately even though the
                // Working state carries bytes and total.
                if (state is ModelManager.ModelState.Working) {
                    // Indeterminate progress while a model is being imported or downloaded.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().testTag("pbwc:model-progress"),
                    )
                }
                // For Failed, the headline from statusText reads "No model installed.", and the
                // reason appears only in this red line, formatted by
                // ModelManagementContent.failed.
                if (state is ModelManager.ModelState.Failed) {
                    Text(
                        text = ModelManagementContent.failed(state.reason),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Both flags come from the same state on each recomposition, so button enabling and the
        // visibility of the remove button always agree.
        val working = state is ModelManager.ModelState.Working
        val installed = state is ModelManager.ModelState.Installed

        // Import and download are disabled only while Working, so they stay available when a model
        // is installed or a previous attempt failed.
        Button(
            onClick = onImport,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:model-import"),
            enabled = !working,
        ) { Text(ModelManagementContent.IMPORT_BUTTON) }

        // The button label embeds the caller's recommendedLabel as given, with no fallback if it
        // is empty.
        OutlinedButton(
            onClick = onDownload,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:model-download"),
            enabled = !working,
        ) { Text("Download recommended: $recommendedLabel") }

        // The remove button is added to the layout only for the Installed state; in every other
        // state it is absent rather than disabled.
        if (installed) {
            OutlinedButton(
                onClick = onRemove,
                modifier = Modifier.fillMaxWidth().testTag("pbwc:model-remove"),
                enabled = !working,
            ) { Text(ModelManagementContent.REMOVE_BUTTON) }
        }

        // This note card shows ModelManagementContent.STATUS_NONE in every state, independent of
        // the model status.
        Card(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = ModelManagementContent.STATUS_NONE,
                modifier = Modifier.padding(PAD),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * For example, an Installed model whose info has displayName "X" and sizeLabel "1.2 GB" yields
 * "Installed: X (1.2 GB)", while Working delegates to ModelManagementContent.working with its
 * stage, bytes and total.
 */
private fun statusText(state: ModelManager.ModelState): String = when (state) {
    is ModelManager.ModelState.NotInstalled -> "No model installed."
    is ModelManager.ModelState.Installed ->
        "Installed: " + state.info.displayName + " (" + state.info.sizeLabel + ")"
    is ModelManager.ModelState.Working ->
        ModelManagementContent.working(state.stage, state.bytes, state.total)
    is ModelManager.ModelState.Failed -> "No model installed."
}
