/*
 * Draws backup and restore as one scrolling column driven wholly by BackupUiState. It holds a card
 * per data type, the run and restore buttons, a status line with a progress bar while work runs,
 * and a result card after a run. A preview dialog appears over it all once a restore folder has
 * been read. The phase decides which of these appear, and busy, derived from the phase, disables
 * every input while work is under way. The screen keeps no state of its own beyond its launchers
 * and scroll position: every choice goes to the view model and comes back as new state. Each
 * launch is wrapped in runCatching, so if no activity can take the request the tap does nothing
 * instead of crashing.
 */
package org.dalbelio.phonesentry.ui.backup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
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
import org.dalbelio.phonesentry.backup.Availability
import org.dalbelio.phonesentry.backup.BackupManager
import org.dalbelio.phonesentry.backup.BackupPermissions
import org.dalbelio.phonesentry.backup.RestoreManager
import org.dalbelio.phonesentry.ui.PbwcTestTags

/**
 * Spacing shared by the page, the type cards and the result card; CARD_LINE_SPACING also spaces
 * the lines of the preview dialog.
 */
private val HORIZONTAL_PADDING = 16.dp
private val VERTICAL_PADDING = 12.dp
private val CARD_SPACING = 12.dp
private val CARD_INNER_PADDING = 16.dp
private val CARD_LINE_SPACING = 6.dp
private val ICON_GAP = 12.dp
private val ICON_SIZE = 24.dp

/**
 * The Backup & restore screen. [actions] is the view model itself: every tap calls it directly.
 * The folder pickers, the permission request and the SMS-role request are the only steps that
 * need the Android side, so their launchers live here and hand their results to [actions].
 */
@Composable
fun BackupScreen(
    state: BackupUiState,
    actions: BackupViewModel,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
) {
    // Read here because the SMS-role intent is built from a Context; nothing else on the screen
    // uses it.
    val context = LocalContext.current
    // A cancelled picker returns null and changes nothing.
    val backupFolderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) actions.runBackup(uri)
    }
    // A chosen folder only starts a preview; the restore itself waits for the dialog's confirm
    // button.
    val restoreFolderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) actions.previewRestore(uri)
    }
    // Whatever the user answered, the rows are re-read so availability and counts follow it.
    val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        actions.refresh()
    }
    // The activity's result code is not read; refresh re-reads the rows, and they show whether the
    // role was taken.
    val smsRoleRequest = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        actions.refresh()
    }
    // A restore preview that is still loading counts as busy, like a running backup or restore.
    val busy = state.phase == BackupPhase.BackingUp || state.phase == BackupPhase.Restoring ||
        (state.phase == BackupPhase.RestorePreview && state.restorePreview == null)

    // verticalScroll comes before padding, so the padding scrolls with the content. footerReserve
    // extends only the bottom padding, letting the last item scroll clear of that much extra
    // space. At the default 0.dp, top and bottom padding match.
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag(PbwcTestTags.BACKUP_CONTENT)
            .verticalScroll(rememberScrollState())
            .padding(
                start = HORIZONTAL_PADDING,
                top = VERTICAL_PADDING,
                end = HORIZONTAL_PADDING,
                bottom = VERTICAL_PADDING + footerReserve,
            ),
        verticalArrangement = Arrangement.spacedBy(CARD_SPACING),
    ) {
        // Marked as headings, this title and the include heading below let screen-reader users
        // jump between sections.
        Text(
            text = BackupContent.TITLE,
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = BackupContent.SUBTITLE,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = BackupContent.INCLUDE_HEADING,
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        // Cards follow the order of state.rows and all go inert together while busy. The grant
        // request asks for all of a type's permissions at once, and a null SMS-role intent
        // launches nothing.
        state.rows.forEach { row ->
            TypeCard(
                row = row,
                enabled = !busy,
                onToggle = { actions.onToggleType(row.type) },
                onGrant = { permissions -> runCatching { permissionRequest.launch(permissions.toTypedArray()) } },
                onRequestSmsRole = {
                    BackupPermissions.smsRoleIntent(context)?.let { runCatching { smsRoleRequest.launch(it) } }
                },
            )
        }
        // Backup needs at least one selected type. Launching with null opens the folder picker
        // with no starting folder.
        Button(
            onClick = { runCatching { backupFolderPicker.launch(null) } },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(PbwcTestTags.BACKUP_RUN_BUTTON),
            enabled = !busy && state.anySelected,
            content = BackupScreenLambdas.backUpButtonLabel,
        )
        // Not gated on selection, because the types to restore are chosen afterwards in the
        // preview dialog.
        OutlinedButton(
            onClick = { runCatching { restoreFolderPicker.launch(null) } },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(PbwcTestTags.BACKUP_RESTORE_BUTTON),
            enabled = !busy,
            content = BackupScreenLambdas.restoreButtonLabel,
        )
        Text(
            text = BackupContent.NO_DESTINATION_HINT,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Shown for all three busy phases; the status text falls back to WORKING for a preview
        // that is still loading.
        if (busy) {
            Text(
                text = when (state.phase) {
                    BackupPhase.BackingUp -> BackupContent.BACKING_UP
                    BackupPhase.Restoring -> BackupContent.RESTORING
                    else -> BackupContent.WORKING
                },
                modifier = Modifier.testTag(PbwcTestTags.BACKUP_STATUS),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // No progress value is passed, so the bar runs indeterminate.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Copied to locals so that the null checks below smart-cast them for the calls.
        val backupResult = state.backupResult
        val restoreResult = state.restoreResult
        // A result card needs both the matching Done phase and its result; its Done button
        // dismisses it through dismissResult.
        if (state.phase == BackupPhase.BackupDone && backupResult != null) {
            ResultCard(BackupContent.BACKUP_DONE_TITLE, backupLines(backupResult), actions::dismissResult)
        }
        if (state.phase == BackupPhase.RestoreDone && restoreResult != null) {
            ResultCard(BackupContent.RESTORE_DONE_TITLE, restoreLines(restoreResult), actions::dismissResult)
        }
    }

    // Placed after the column; as an AlertDialog it appears above the page. While the preview is
    // still null, the busy status line shows instead.
    val preview = state.restorePreview
    if (state.phase == BackupPhase.RestorePreview && preview != null) {
        RestorePreviewDialog(state, preview, actions)
    }
}

@Composable
private fun TypeCard(
    row: TypeRow,
    enabled: Boolean,
    onToggle: () -> Unit,
    onGrant: (List<String>) -> Unit,
    onRequestSmsRole: () -> Unit,
) {
    // Picks the icon and tint from the row's availability on each composition of the card.
    val visual = visualFor(row.availability)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(PbwcTestTags.backupTypeCard(row.type.id)),
    ) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
        ) {
            // Icon, text and checkbox sit on one line. The weighted column takes the spare width,
            // so the checkbox stays at the right edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
            ) {
                // Decorative: the availability label beside it says the same in words.
                Icon(
                    imageVector = visual.icon,
                    contentDescription = null,
                    tint = visual.tint(),
                    modifier = Modifier.size(ICON_SIZE),
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = BackupContent.label(row.type),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Joins the availability label and the count with a middle dot; countLine is
                    // also told whether the type is available.
                    Text(
                        text = BackupContent.availabilityLabel(row.availability) + " · " +
                            BackupContent.countLine(row.count, row.available),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only an available type can be included; the model ignores toggles of the rest.
                Checkbox(
                    checked = row.included,
                    onCheckedChange = { onToggle() },
                    enabled = enabled && row.available,
                    modifier = Modifier.testTag(PbwcTestTags.backupTypeCheckbox(row.type.id)),
                )
            }
            // The type's description sits under the header row whatever the availability.
            Text(
                text = BackupContent.description(row.type),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Adds what the row's availability calls for: a grant button, the SMS-role note and
            // its button, an install explainer, or the unsupported reason. Available adds nothing.
            when (val availability = row.availability) {
                is Availability.NeedsPermission -> OutlinedButton(
                    onClick = { onGrant(availability.permissions) },
                    enabled = enabled,
                    content = BackupScreenLambdas.grantPermissionButtonLabel,
                )
                // The SMS-role note is tagged so that tests can find it. Its button hands off to
                // onRequestSmsRole, which launches nothing when no intent is returned.
                Availability.NeedsSmsRole -> {
                    Text(
                        text = BackupContent.SMS_ROLE_EXPLAINER,
                        modifier = Modifier.testTag(PbwcTestTags.BACKUP_SMS_ROLE_NOTE),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedButton(
                        onClick = onRequestSmsRole,
                        enabled = enabled,
                        content = BackupScreenLambdas.smsRoleButtonLabel,
                    )
                }
                // Error colour and no button, because nothing on this screen changes this state.
                Availability.BlockedByInstallMethod -> Text(
                    text = BackupContent.INSTALL_BLOCKED_EXPLAINER,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                is Availability.Unsupported -> Text(
                    text = availability.reason,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Listed so that the when still names every Availability case.
                Availability.Available -> Unit
            }
        }
    }
}

@Composable
private fun ResultCard(title: String, lines: List<String>, onDone: () -> Unit) {
    // The whole card carries one test tag, and its title is a heading.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(PbwcTestTags.BACKUP_RESULT),
    ) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
        ) {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            // Each line is one outcome from backupLines or restoreLines, in the order given.
            lines.forEach { line ->
                Text(
                    text = line,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // onDone is dismissResult at both call sites above.
            Button(onClick = onDone, content = BackupScreenLambdas.doneButtonLabel)
        }
    }
}

/**
 * Confirms a restore. The checkboxes act on the same rows as the main list, which the preview
 * pre-selected from the types the backup holds.
 */
@Composable
private fun RestorePreviewDialog(
    state: BackupUiState,
    preview: RestoreManager.Preview,
    actions: BackupViewModel,
) {
    // Tapping outside or pressing back cancels, exactly like the Cancel button.
    AlertDialog(
        onDismissRequest = actions::cancelRestore,
        modifier = Modifier.testTag(PbwcTestTags.BACKUP_RESTORE_PREVIEW),
        title = BackupScreenLambdas.restorePreviewTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING)) {
                Text(
                    text = preview.folderName,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = BackupContent.RESTORE_PREVIEW_BODY,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only types the backup holds are listed, and a type still needs row.available on
                // the device before it can be ticked.
                state.rows.filter { it.type in preview.availableTypes }.forEach { row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = row.included,
                            onCheckedChange = { actions.onToggleType(row.type) },
                            enabled = row.available,
                        )
                        // The count always comes from the backup's preview, not the device; a type
                        // with no entry in preview.counts passes -1 to countLine.
                        Text(
                            text = BackupContent.label(row.type) + " · " +
                                BackupContent.countLine(preview.counts[row.type] ?: -1, true),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = actions::confirmRestore,
                modifier = Modifier.testTag(PbwcTestTags.BACKUP_RESTORE_CONFIRM_BUTTON),
                enabled = state.anySelected,
                content = BackupScreenLambdas.restoreSelectedButtonLabel,
            )
        },
        dismissButton = {
            TextButton(
                onClick = actions::cancelRestore,
                modifier = Modifier.testTag(PbwcTestTags.BACKUP_RESTORE_CANCEL_BUTTON),
                content = BackupScreenLambdas.cancelButtonLabel,
            )
        },
    )
}

/** Exhaustive, so a new availability state cannot ship without an icon and tint. */
private fun visualFor(availability: Availability): AvailabilityVisual = when (availability) {
    Availability.Available -> AvailabilityVisual(Icons.Filled.CheckCircle, AvailabilityPrimaryTint)
    is Availability.NeedsPermission -> AvailabilityVisual(Icons.Filled.Lock, NeedsPermissionTint)
    Availability.NeedsSmsRole -> AvailabilityVisual(Icons.Filled.Sms, NeedsSmsRoleTint)
    Availability.BlockedByInstallMethod -> AvailabilityVisual(Icons.Filled.Block, BlockedByInstallMethodTint)
    is Availability.Unsupported -> AvailabilityVisual(Icons.Filled.Warning, UnsupportedTint)
}

/** One line per type: its count when written, else why it was skipped. */
private fun backupLines(result: BackupManager.BackupResult): List<String> =
    listOfNotNull(result.folderName) + result.outcomes.map {
        // The backup folder name comes first when present. A written type then reads as its label,
        // a colon, and countLine of its count.
        BackupContent.label(it.type) + ": " +
            if (it.written) BackupContent.countLine(it.count, true) else BackupContent.availabilityLabel(it.availability)
    }

/** One line per selected type: how many records were added, else why it was skipped. A type
 * whose file is missing is not attempted and adds nothing. */
private fun restoreLines(result: RestoreManager.RestoreResult): List<String> =
    result.outcomes.map {
        // An Available type takes the "added" branch even when it was not attempted, so its line
        // shows its inserted count.
        BackupContent.label(it.type) + ": " +
            if (it.attempted || it.availability is Availability.Available) {
                "${BackupContent.countLine(it.inserted, true)} added"
            } else {
                // Any other skipped type shows its availability label as the reason.
                BackupContent.availabilityLabel(it.availability)
            }
    }
