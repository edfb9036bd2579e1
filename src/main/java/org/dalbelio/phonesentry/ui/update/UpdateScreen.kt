/*
 * Renders the in-app update flow as one scrolling column: a heading, a fixed explanation, a status
 * card, the action for the current phase and, in the NotesDialog phase, a release-notes dialog.
 * UpdateScreen turns UpdateViewModel methods into an UpdateActions bundle and passes it, with the
 * state, to UpdateScreenContent, which keeps no state of its own. Every visible choice is driven
 * by state.phase through separate `when` branches: visualFor picks the icon and tint, headlineFor
 * the status line, detailFor the optional second line, and PhaseActions the buttons. Download
 * progress is derived from downloadedBytes and totalBytes in the same state.
 */
package org.dalbelio.phonesentry.ui.update

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing shared by the column, the cards and the status row; VERTICAL_PADDING is also the base
 * that footerReserve is added to at the bottom of the column.
 */
private val HORIZONTAL_PADDING = 16.dp
private val VERTICAL_PADDING = 12.dp
private val CARD_SPACING = 12.dp
private val CARD_INNER_PADDING = 16.dp
private val CARD_LINE_SPACING = 6.dp
private val ICON_GAP = 12.dp
private val ICON_SIZE = 28.dp

/**
 * Wires [UpdateScreenContent] to [UpdateViewModel]. Opening the unknown-sources settings screen is
 * the one action that needs an Android [android.content.Context]; every other action delegates
 * straight to the ViewModel.
 */
@Composable
fun UpdateScreen(
    state: UpdateUiState,
    viewModel: UpdateViewModel,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
) {
    // Read during composition so the unknown-sources lambda below can capture it; startActivity
    // needs a Context and the ViewModel only supplies the Intent.
    val context = LocalContext.current
    // Rebuilt on each recomposition from method references. The unknown-sources action adds
    // FLAG_ACTIVITY_NEW_TASK so the launch also works when the context is not an Activity, and
    // runCatching swallows a failed launch such as ActivityNotFoundException, leaving the screen
    // unchanged.
    val actions = UpdateActions(
        onCheck = viewModel::checkForUpdates,
        onReviewNotes = viewModel::reviewNotes,
        onDismissNotes = viewModel::dismissNotes,
        onDownload = viewModel::startDownload,
        onCancelDownload = viewModel::cancelDownload,
        onInstall = viewModel::install,
        onOpenUnknownSources = {
            val intent = viewModel.unknownSourcesIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(intent) }
        },
    )
    UpdateScreenContent(state = state, modifier = modifier, footerReserve = footerReserve, actions = actions)
}

/**
 * Content-only update screen: it renders [state] and forwards its taps to [actions], holding no
 * state of its own, so every phase is drivable from a test with plain lambdas.
 */
@Composable
fun UpdateScreenContent(
    state: UpdateUiState,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
    actions: UpdateActions = UpdateActions(),
) {
    // Padding is applied after verticalScroll, so it sits inside the scrolled content; adding
    // footerReserve to the bottom padding lets the last button scroll that much further up.
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("pbwc:update-content")
            .verticalScroll(rememberScrollState())
            .padding(
                start = HORIZONTAL_PADDING,
                top = VERTICAL_PADDING,
                end = HORIZONTAL_PADDING,
                bottom = VERTICAL_PADDING + footerReserve,
            ),
        verticalArrangement = Arrangement.spacedBy(CARD_SPACING),
        horizontalAlignment = Alignment.Start,
    ) {
        // Marked as a heading for accessibility services; the card titles in InfoCard are marked
        // the same way.
        Text(
            text = "App updates",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            text = "Updates are delivered outside the Play Store and are verified before they can install. Nothing downloads or installs without your confirmation.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        StatusCard(state)
        PhaseActions(state, actions)

        // The dialog has no visibility flag of its own: it shows exactly while the phase is
        // NotesDialog, so Cancel or a dismiss only hides it once the ViewModel moves the phase on.
        if (state.phase == UpdatePhase.NotesDialog) {
            ReleaseNotesDialog(state, actions)
        }
    }
}

@Composable
private fun StatusCard(state: UpdateUiState) {
    // The tint is a composable lambda rather than a colour, because theme colours can only be read
    // inside composition and visualFor is a plain function.
    val visual = visualFor(state.phase)
    InfoCard(title = "Status") {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
        ) {
            // Decorative: the headline text beside the icon carries the status, so no content
            // description is given.
            Icon(
                imageVector = visual.icon,
                contentDescription = null,
                tint = visual.tint(),
                modifier = Modifier.size(ICON_SIZE),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = headlineFor(state),
                    modifier = Modifier.testTag("pbwc:update-status"),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The second line is left out when detailFor returns null, but availableBody
                // returns an empty string when the manifest is null, so an empty Text is still
                // drawn in that case.
                detailFor(state)?.let { detail ->
                    Text(
                        text = detail,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** The action for the phase -- a check button, or a step forward in the download. */
@Composable
private fun PhaseActions(state: UpdateUiState, actions: UpdateActions) {
    // Idle, UpToDate, Offline, Error and Refused all end in the check button; Checking and
    // InstallLaunched show nothing. Only one branch renders per phase, so tags such as
    // "pbwc:update-check" are never duplicated on screen.
    when (val phase = state.phase) {
        UpdatePhase.Idle, UpdatePhase.UpToDate, UpdatePhase.Offline, UpdatePhase.Error -> {
            CheckButton(
                label = if (phase == UpdatePhase.Idle) {
                    "Check for updates"
                } else {
                    "Check again"
                },
                onClick = actions.onCheck,
            )
        }
        UpdatePhase.Checking -> { /* nothing to do but wait for the check to resolve */ }
        // NotesDialog keeps the review button under the open dialog; tapping it again calls
        // onReviewNotes once more.
        UpdatePhase.Available, UpdatePhase.NotesDialog -> {
            Button(
                onClick = actions.onReviewNotes,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("pbwc:update-review"),
            ) {
                Text(UpdateContent.REVIEW_NOTES_BUTTON)
            }
        }
        UpdatePhase.Downloading -> {
            // A title-less card: InfoCard skips its heading for null, and the progress bar,
            // figures and cancel button are spaced by CARD_LINE_SPACING.
            InfoCard(title = null) {
                DownloadProgress(state)
                OutlinedButton(
                    onClick = actions.onCancelDownload,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("pbwc:update-download-cancel"),
                ) {
                    Text(UpdateContent.DOWNLOAD_CANCEL_BUTTON)
                }
            }
        }
        is UpdatePhase.ReadyToInstall -> {
            Button(
                onClick = actions.onInstall,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("pbwc:update-install"),
            ) {
                Text(UpdateContent.INSTALL_BUTTON)
            }
        }
        UpdatePhase.NeedsInstallPermission -> {
            Button(
                onClick = actions.onOpenUnknownSources,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("pbwc:update-permission"),
            ) {
                Text(UpdateContent.NEEDS_PERMISSION_BUTTON)
            }
        }
        is UpdatePhase.Refused -> CheckButton("Check again", actions.onCheck)
        UpdatePhase.InstallLaunched -> { /* the system installer owns the screen now; nothing to offer */ }
    }
}

@Composable
private fun DownloadProgress(state: UpdateUiState) {
    val total = state.totalBytes
    val done = state.downloadedBytes
    // A total of zero or less means the size is unknown, which selects the indeterminate branch
    // and avoids dividing by zero.
    if (total > 0) {
        // Clamped so a byte count above the total keeps the bar full; for example 5_242_880 of
        // 10_485_760 bytes gives 0.5.
        val fraction = (done.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pbwc:update-download-progress"),
        )
        // For 5_242_880 of 10_485_760 bytes this reads "50%  (5.0 / 10.0 MB)"; the decimal
        // separator follows the default locale, because String.format uses it.
        Text(
            text = "${percent(done, total)}%  (${mib(done)} / ${mib(total)} MB)",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        // Unknown total size: the download cannot be drawn as a fraction, so the bar is indeterminate.
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pbwc:update-download-progress"),
        )
        // Only the running byte count is shown, since no total exists to compare it with.
        Text(
            text = "${mib(done)} MB",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun CheckButton(label: String, onClick: () -> Unit) {
    // Every check button shares one test tag and only the label differs, so tests find it the same
    // way in each phase.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("pbwc:update-check"),
    ) {
        Text(label)
    }
}

@Composable
private fun ReleaseNotesDialog(state: UpdateUiState, actions: UpdateActions) {
    // The fallback text covers a null manifest, null notes and notes that are blank or
    // whitespace-only.
    val notes = state.manifest?.notes?.takeIf { it.isNotBlank() } ?: "No release notes were provided for this version."
    // A back press or outside tap calls the same onDismissNotes as Cancel, so both ways out of the
    // dialog behave alike; when the manifest is null, the title ends with the dash and no version.
    AlertDialog(
        onDismissRequest = actions.onDismissNotes,
        modifier = Modifier.testTag("pbwc:update-notes-dialog"),
        title = {
            Text(
                text = "Release notes \u2014 ${state.manifest?.versionName.orEmpty()}",
                color = MaterialTheme.colorScheme.onSurface,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = notes,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = "The download is checked against its published fingerprint and must be signed with this app's own key before it can install.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = actions.onDownload,
                modifier = Modifier.testTag("pbwc:update-notes-download"),
            ) {
                Text(UpdateContent.NOTES_DOWNLOAD_BUTTON)
            }
        },
        dismissButton = {
            TextButton(onClick = actions.onDismissNotes) {
                Text(UpdateContent.NOTES_CANCEL_BUTTON)
            }
        },
    )
}

@Composable
private fun InfoCard(title: String?, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
            horizontalAlignment = Alignment.Start,
        ) {
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            // Children go inside the padded Column, so each child the caller passes is spaced by
            // CARD_LINE_SPACING, with the optional title above them.
            content()
        }
    }
}

/** How each phase is dressed. A `when` keeps this exhaustive: a new phase cannot ship unstyled. */
private fun visualFor(phase: UpdatePhase) = when (phase) {
    // Idle, Checking and the download phases share the primary tint; Offline, Error and Refused
    // use the error colour, and only UpToDate is muted.
    UpdatePhase.Idle -> PhaseVisual(Icons.Filled.Info, { primary() })
    UpdatePhase.Checking -> PhaseVisual(Icons.Filled.Info, { primary() })
    UpdatePhase.UpToDate -> PhaseVisual(Icons.Filled.CheckCircle, { onVariant() })
    UpdatePhase.Offline -> PhaseVisual(Icons.Filled.CloudOff, { error() })
    UpdatePhase.Error -> PhaseVisual(Icons.Filled.Warning, { error() })
    UpdatePhase.Available, UpdatePhase.NotesDialog -> PhaseVisual(Icons.Filled.CloudDownload, { primary() })
    UpdatePhase.Downloading -> PhaseVisual(Icons.Filled.CloudDownload, { primary() })
    is UpdatePhase.ReadyToInstall -> PhaseVisual(Icons.Filled.CheckCircle, { primary() })
    UpdatePhase.NeedsInstallPermission -> PhaseVisual(Icons.Filled.Lock, { primary() })
    is UpdatePhase.Refused -> PhaseVisual(Icons.Filled.Warning, { error() })
    UpdatePhase.InstallLaunched -> PhaseVisual(Icons.Filled.CheckCircle, { primary() })
}

/** The status line for the current phase. */
private fun headlineFor(state: UpdateUiState): String = when (state.phase) {
    // An expression `when` with no else branch, so each phase must have its own headline;
    // Available and NotesDialog share one, so opening the dialog does not change the status line.
    UpdatePhase.Idle -> "Not checked yet"
    UpdatePhase.Checking -> "Checking for updates..."
    UpdatePhase.UpToDate -> "You're on the latest version."
    UpdatePhase.Offline -> "Couldn't reach the update server. Check your connection and try again."
    UpdatePhase.Error -> "The update information wasn't usable. Try again later."
    UpdatePhase.Available, UpdatePhase.NotesDialog -> "Update available"
    UpdatePhase.Downloading -> "Downloading update..."
    is UpdatePhase.ReadyToInstall -> "Ready to install"
    UpdatePhase.NeedsInstallPermission -> "Allow installs from this app"
    is UpdatePhase.Refused -> "Update refused for your safety"
    UpdatePhase.InstallLaunched -> "The system installer has opened. Follow its prompts to finish, then reopen the app."
}

/** The secondary line -- progress figures are drawn by [DownloadProgress], not printed here. */
private fun detailFor(state: UpdateUiState): String? = when (val phase = state.phase) {
    // The else branch covers Idle, Checking, UpToDate, Offline, Error, Downloading and
    // InstallLaunched, which show only a headline; Refused gets its text from UpdateContent using
    // the reason the phase carries.
    UpdatePhase.Available, UpdatePhase.NotesDialog -> availableBody(state)
    is UpdatePhase.ReadyToInstall -> "The update passed all integrity checks. Installing opens the system installer, which will ask you to confirm."
    UpdatePhase.NeedsInstallPermission -> "To install the update, allow this app to install unknown apps. This opens the system settings screen for that permission; return here afterwards to install."
    is UpdatePhase.Refused -> UpdateContent.refusedBody(phase.reason)
    else -> null
}

private fun availableBody(state: UpdateUiState): String {
    // Returns an empty string, not null, so StatusCard still draws the detail Text when the
    // manifest is missing.
    val manifest = state.manifest ?: return ""
    return "Version ${manifest.versionName} is available."
}

/** Integer percent of `done` over `total`, clamped and guarded against a zero total. */
private fun percent(done: Long, total: Long): Int {
    // Guards the division below; DownloadProgress only calls this with a positive total, but the
    // function also returns 0 for a zero or negative total on its own.
    if (total <= 0) return 0
    // Integer division truncates: 1_500 of 4_000 bytes gives 150_000 / 4_000 = 37. A done above
    // the total gives over 100 and a negative done gives below 0, so the clamp keeps the result in
    // 0..100.
    val pct = (done * 100L) / total
    return pct.toInt().coerceIn(0, 100)
}

/** Bytes as mebibytes with one decimal. */
private fun mib(bytes: Long): String = "%.1f".format(bytes / 1_048_576.0)

/**
 * Theme colour readers used as the tint lambdas in visualFor; they must run in composition because
 * MaterialTheme.colorScheme is a composition local. mib, above, divides by 1_048_576, so 1_572_864
 * bytes reads "1.5".
 */
@Composable
internal fun onVariant() = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
internal fun primary() = MaterialTheme.colorScheme.primary

@Composable
internal fun error() = MaterialTheme.colorScheme.error
