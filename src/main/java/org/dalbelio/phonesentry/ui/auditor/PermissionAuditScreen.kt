/*
 * Draws the permission-auditor screen from one UI state value and reports every user choice back
 * through the caller's PermissionAuditActions. The state type picks a loading, failure or ready
 * body, and only the ready body gets the actions. In the ready body a scrolling list shows either
 * per-app cards or per-permission cards, depending on the view mode. A revoke works in a round
 * trip: a row button calls onRequestRevoke with the package, label and group, and the dialog
 * appears only once the caller puts a pending request back into the state. The same canRevoke flag
 * decides whether any revoke button is drawn, and footerReserve is added to the bottom padding of
 * the failed and ready bodies.
 */
package org.dalbelio.phonesentry.ui.auditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.dalbelio.phonesentry.model.auditor.AppPermissionSummary
import org.dalbelio.phonesentry.model.auditor.GroupHolder
import org.dalbelio.phonesentry.model.auditor.PermissionGroup
import org.dalbelio.phonesentry.model.auditor.PermissionGroupHolders
import org.dalbelio.phonesentry.ui.PbwcTestTags

/**
 * Spacing shared by every composable here; all sizes are in dp.
 */
private val HORIZONTAL_PADDING = 16.dp
private val VERTICAL_PADDING = 12.dp
private val CARD_SPACING = 12.dp
/**
 * Internal, unlike most of its neighbours, so other code in this module can reuse it.
 */
internal val CARD_INNER_PADDING = 16.dp
private val CARD_LINE_SPACING = 6.dp
private val ICON_GAP = 12.dp
private val CHIP_GAP = 6.dp
internal val CHIP_ICON_SIZE = 16.dp

/**
 * The permission-auditor screen.
 *
 * Stateless: takes [state] (a [PermissionAuditUiState]) and the [actions] it
 * raises. Screen-level strings such as the summary line come from
 * [PermissionAuditContent].
 *
 * [footerReserve] is added to the bottom padding so the content stays clear of
 * whatever the caller draws along the bottom edge.
 *
 * The revoke confirmation dialog is rendered here when the ready state carries
 * a pending request; the caller-owned [actions] drive confirm and dismiss.
 */
@Suppress("LongMethod")
@Composable
fun PermissionAuditScreen(
    state: PermissionAuditUiState,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
    actions: PermissionAuditActions = PermissionAuditActions(),
) {
    // Each state type gets its own body. Loading is not given footerReserve or the actions, and
    // Failed is not given the actions.
    when (state) {
        is PermissionAuditUiState.Loading -> LoadingBody(state, modifier)
        is PermissionAuditUiState.Failed -> FailedBody(state, modifier, footerReserve)
        is PermissionAuditUiState.Ready -> ReadyBody(state, modifier, footerReserve, actions)
    }
}

@Composable
private fun LoadingBody(
    state: PermissionAuditUiState.Loading,
    modifier: Modifier,
) {
    // Loading content is centred on the screen and padded by HORIZONTAL_PADDING on every side,
    // with no extra bottom reserve.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .padding(HORIZONTAL_PADDING),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The value is copied into a local val so the null check smart-casts it for the progress
        // lambda.
        val fraction = state.fraction
        if (fraction != null) {
            // A determinate bar whose fill matches the fraction; for example, 0.4 fills 40% of the
            // width.
            LinearProgressIndicator(
                progress = { fraction },
                Modifier
                    .fillMaxWidth()
                    .testTag("pbwc:auditor-progress"),
            )
        } else {
            // A null fraction gives an indeterminate spinner. Both branches use the same test tag,
            // so a test finds the indicator whichever one is shown.
            CircularProgressIndicator(
                modifier =
                    Modifier.testTag("pbwc:auditor-progress"),
            )
        }
        Text(
            "Reading permissions\u2026",
            modifier = Modifier.padding(top = CARD_SPACING),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun FailedBody(
    state: PermissionAuditUiState.Failed,
    modifier: Modifier,
    footerReserve: Dp,
) {
    // The failure body does not scroll. Its bottom padding is VERTICAL_PADDING plus footerReserve,
    // so a reserve of 56.dp gives 68.dp.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .padding(
                    start = HORIZONTAL_PADDING,
                    top = VERTICAL_PADDING,
                    end = HORIZONTAL_PADDING,
                    bottom = VERTICAL_PADDING + footerReserve,
                ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Keep the heading so the user knows where they are even when
        // the audit failed.
        Text(
            "Permission auditor",
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The failure message is shown exactly as given, in the theme's error colour.
        Text(
            state.message,
            modifier = Modifier.padding(top = CARD_SPACING),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ReadyBody(
    state: PermissionAuditUiState.Ready,
    modifier: Modifier,
    footerReserve: Dp,
    actions: PermissionAuditActions,
) {
    // Revoke confirmation dialog, shown while a revoke request is pending.
    val pending = state.pendingRevoke
    // The local val lets pending smart-cast to non-null. The dialog is composed beside the list
    // rather than as one of its items, so it appears over whatever part of the list is scrolled
    // into view.
    if (pending != null) {
        // busy comes from state.revoking, which greys out both dialog buttons while a revoke runs.
        RevokeDialog(
            request = pending,
            busy = state.revoking,
            actions = actions,
        )
    }
    // The padding is passed as contentPadding rather than as a modifier, so items scroll through
    // the padded area and the last card can scroll clear of the caller's footer. For example, a
    // footerReserve of 80.dp leaves 92.dp at the bottom.
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("pbwc:auditor-content"),
        contentPadding =
            PaddingValues(
                start = HORIZONTAL_PADDING,
                top = VERTICAL_PADDING,
                end = HORIZONTAL_PADDING,
                bottom = VERTICAL_PADDING + footerReserve,
            ),
        verticalArrangement = Arrangement.spacedBy(CARD_SPACING),
    ) {
        // Item order is fixed: note, heading, summary, view toggle, then the optional read-only
        // card, the optional result banner, and finally the empty block or the cards.
        item { ShizukuNote() }
        item {
            Text(
                "Permission auditor",
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // The summary is built from the state's counts, not from the list sizes.
        item {
            Text(
                PermissionAuditContent.summary(state.appCount, state.surprisingCount),
                modifier = Modifier.testTag("pbwc:auditor-summary"),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The toggle only reports the choice it was given. The highlighted button and the list
        // below change only after the caller sends back a state with the new viewMode.
        item { ViewModeToggle(state.viewMode, actions.onViewModeSelected) }
        // Shown only when canRevoke is false. The same flag is passed down to every card, which
        // then leaves out its revoke buttons.
        if (!state.canRevoke) {
            item {
                // Read-only note explaining why the revoke buttons are absent.
                Card(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        PermissionAuditContent.SHIZUKU_TO_REVOKE,
                        modifier = Modifier.padding(CARD_INNER_PADDING),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        val lastResult = state.lastResult
        // The banner stays until the user presses its button, which calls onClearResult; the
        // caller is expected to clear lastResult in response.
        if (lastResult != null) {
            item { ResultBanner(lastResult, actions.onClearResult) }
        }
        // The empty check uses appCount, so an appCount of 0 shows the empty block in both view
        // modes. If appCount is non-zero but the chosen list is empty, no cards are drawn.
        if (state.appCount == 0) {
            item { EmptyStateBlock() }
        } else if (state.viewMode == AuditViewMode.BY_APP) {
            // LazyColumn keys must be unique, so each packageName may appear only once in byApp.
            // Keys also let a card keep its place across recompositions.
            items(
                state.byApp,
                key = { it.packageName },
            ) { app -> AppCard(app, state.canRevoke, actions.onRequestRevoke) }
        } else {
            // Cards are keyed by group.name, which must be unique within byPermission.
            items(
                state.byPermission,
                key = { it.group.name },
            ) { group -> GroupCard(group, state.canRevoke, actions.onRequestRevoke) }
        }
    }
}

/** One-line revoke result plus a close control. */
@Composable
private fun ResultBanner(result: String, onClear: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // weight(1f) on the text lets it take the remaining width, so the button keeps its size at
        // the right-hand end.
        Row(
            modifier = Modifier.padding(CARD_INNER_PADDING).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
        ) {
            Text(
                result,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Pressing the button calls onClear. Its label comes from the content lambda held in
            // PermissionAuditScreenLambdas.
            TextButton(onClick = onClear, content = PermissionAuditScreenLambdas.okButtonLabel)
        }
    }
}

@Composable
private fun ViewModeToggle(
    mode: AuditViewMode,
    onSelect: (AuditViewMode) -> Unit,
) {
    // Two buttons made into one row: itemShape with index 0 or 1 out of a count of 2 rounds the
    // outer corners only. Which button is selected follows mode by equality.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        SegmentedButton(
            selected = mode == AuditViewMode.BY_APP,
            onClick = { onSelect(AuditViewMode.BY_APP) },
            shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
            modifier = Modifier.testTag("pbwc:auditor-toggle-by-app"),
            label = { Text(PermissionAuditContent.BY_APP) },
        )
        SegmentedButton(
            selected = mode == AuditViewMode.BY_PERMISSION,
            onClick = { onSelect(AuditViewMode.BY_PERMISSION) },
            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
            modifier = Modifier.testTag("pbwc:auditor-toggle-by-permission"),
            label = { Text(PermissionAuditContent.BY_PERMISSION) },
        )
    }
}

/**
 * Info-tone "why this needs Shizuku" card; wording from
 * PermissionAuditContent.SUBTITLE.
 */
@Composable
internal fun ShizukuNote() {
    // Always the first item in the ready list, whether or not revoking is possible.
    Card(modifier = Modifier.fillMaxWidth()) {
        // Info-toned text — onSurface for the body copy; no glyph.
        Text(
            PermissionAuditContent.SUBTITLE,
            modifier = Modifier.padding(CARD_INNER_PADDING),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * One per-app card in the by-app view: the app's label, package, status
 * chips and every granted group.
 */
@Composable
internal fun AppCard(
    app: AppPermissionSummary,
    canRevoke: Boolean,
    onRequestRevoke: (packageName: String, label: String, group: PermissionGroup) -> Unit,
) {
    // The tag is built from packageName, so tests can find a particular app's card.
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag(PbwcTestTags.auditorAppRow(app.packageName)),
    ) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
        ) {
            Text(
                app.label,
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                app.packageName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // In app cards the chip row is always composed, even when no flag is set. HolderRow
            // instead checks the flags first.
            StatusChips(
                surprising = app.isSurprising,
                surpriseReason = app.surprise?.reason,
                isSystem = app.isSystem,
                isDisabled = !app.isEnabled,
            )
            // One row per granted group, in the order of app.groups. Each revoke lambda captures
            // this app's packageName and label together with that row's group.
            for (group in app.groups) {
                PermissionRow(
                    groupName = group.displayName,
                    isHigh = group.isHigh,
                    canRevoke = canRevoke,
                    onRevoke = { onRequestRevoke(app.packageName, app.label, group) },
                )
            }
        }
    }
}

/**
 * One per-permission card in the by-permission view. Each holder row carries
 * the same status cues plus a per-holder revoke trigger.
 */
@Composable
internal fun GroupCard(
    group: PermissionGroupHolders,
    canRevoke: Boolean,
    onRequestRevoke: (packageName: String, label: String, group: PermissionGroup) -> Unit,
) {
    // The tag is built from the group name, matching the key used in the lazy list.
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag(PbwcTestTags.auditorGroupCard(group.group.name)),
    ) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
        ) {
            Text(
                group.group.displayName,
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            // holderCount is the state's own count, which is formatted separately from the rows
            // drawn from holders below it.
            Text(
                PermissionAuditContent.holderCount(group.holderCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            for (holder in group.holders) {
                // The card's PermissionGroup is passed to every holder row, so a revoke from any
                // row names this card's group.
                HolderRow(holder, group.group, canRevoke, onRequestRevoke)
            }
        }
    }
}

/** A holder row in a by-permission card — label, status cues, and the
 *  per-holder revoke trigger. */
@Composable
private fun HolderRow(
    holder: GroupHolder,
    group: PermissionGroup,
    canRevoke: Boolean,
    onRequestRevoke: (packageName: String, label: String, group: PermissionGroup) -> Unit,
) {
    // Tight 2.dp spacing keeps the holder's lines visually grouped inside the card's larger line
    // spacing.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the free width, leaving room at the end for the revoke
            // button.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    holder.label,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Chips only when there is something to flag — surprise
                // verdict + reason, system or disabled state.
                if (holder.isSurprising || holder.isSystem || !holder.isEnabled) {
                    StatusChips(
                        surprising = holder.isSurprising,
                        surpriseReason = holder.surprise?.reason,
                        isSystem = holder.isSystem,
                        isDisabled = !holder.isEnabled,
                    )
                }
            }
            // The request uses the holder's package and label, paired with the group of the card
            // that contains the row.
            if (canRevoke) {
                OutlinedButton(
                    onClick = { onRequestRevoke(holder.packageName, holder.label, group) },
                ) { Text(PermissionAuditContent.REVOKE) }
            }
        }
    }
}

/** One granted permission group inside an app card; carries a revoke trigger
 *  when revoking is possible. */
@Composable
private fun PermissionRow(
    groupName: String,
    isHigh: Boolean,
    canRevoke: Boolean,
    onRevoke: () -> Unit,
) {
    // Only the text colour changes with risk; high and low groups use the same style and size.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // High-risk groups read in onSurface; lower-risk groups get a
        // one-step-quieter onSurfaceVariant treatment so the viewer's eye
        // lands on the security-relevant items first.
        val weightColor =
            if (isHigh) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
        Text(
            groupName,
            modifier = Modifier.weight(1f),
            color = weightColor,
            style = MaterialTheme.typography.bodyMedium,
        )
        // No button is composed without canRevoke, so the text then takes the full row width.
        if (canRevoke) {
            OutlinedButton(onClick = onRevoke) { Text(PermissionAuditContent.REVOKE) }
        }
    }
}

@Composable
private fun StatusChips(
    surprising: Boolean,
    surpriseReason: String?,
    isSystem: Boolean,
    isDisabled: Boolean,
) {
    // FlowRow moves chips onto a new line when the card is too narrow for all of them.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(CHIP_GAP)) {
        if (surprising) {
            // Critical-tone chip. Glyph + label keep the verdict readable
            // without color; the reason rides along as the contentDescription
            // AND a caption below the row (bottom block) for sighted users.
            AssistChip(
                onClick = {}, // no interaction
                label = { Text(PermissionAuditContent.SURPRISING_LABEL) },
                modifier =
                    Modifier.semantics {
                        // The reason replaces the chip's spoken description. With no reason,
                        // "Unexpected" is read instead.
                        contentDescription =
                            surpriseReason ?: "Unexpected"
                    },
                enabled = false,
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(CHIP_ICON_SIZE),
                    )
                },
                colors =
                    AssistChipDefaults.assistChipColors(
                        disabledContainerColor = MaterialTheme.colorScheme.errorContainer,
                        disabledLabelColor = MaterialTheme.colorScheme.onErrorContainer,
                        disabledLeadingIconContentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ),
            )
        }
        // The system flag gets a plain chip with no icon and default colours.
        if (isSystem) {
            PlainChip("System")
        }
        // The disabled chip keeps default colours; the PowerOff glyph and its label carry the
        // meaning.
        if (isDisabled) {
            AssistChip(
                onClick = {}, // no interaction
                label = { Text(PermissionAuditContent.DISABLED_LABEL) },
                enabled = false,
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Filled.PowerOff,
                        contentDescription = null,
                        modifier = Modifier.size(CHIP_ICON_SIZE),
                    )
                },
            )
        }
    }
    // Reason rendered as a caption beneath the critical chip.
    if (surprising && surpriseReason != null) {
        // The caption sits below the whole chip row, not inside it, and appears only when the app
        // is surprising and a reason exists. A surprising app with a null reason shows the chip
        // alone.
        Text(
            surpriseReason,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun PlainChip(label: String) {
    // The no-op onClick together with enabled = false turns the chip into a label that cannot be
    // pressed, drawn in disabled styling.
    AssistChip(onClick = {}, label = { Text(label) }, enabled = false)
}

/**
 * Per-permission revoke confirmation dialog. Plain language: grounds the
 * action, warns that some apps re-request the permission or misbehave, and
 * confirms it can be granted again in Android Settings. [busy] disables both
 * buttons while the revoke is in flight.
 */
@Suppress("LongMethod")
@Composable
private fun RevokeDialog(
    request: RevokeRequest,
    busy: Boolean,
    actions: PermissionAuditActions,
) {
    // An outside tap or back press calls the same onDismissRevoke as the Cancel button. busy only
    // gates the two buttons.
    AlertDialog(
        onDismissRequest = actions.onDismissRevoke,
        title = { Text(PermissionAuditContent.REVOKE_DIALOG_TITLE) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING)) {
                // The body names the app by request.label and the permission by request.group,
                // both taken from the pending request.
                Text(
                    PermissionAuditContent.revokeDialogBody(request.label, request.group),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Plain-language cautions + the "you can re-grant it" reassurance.
                Text(
                    "Some apps re-request a permission the next time you open them, and a few misbehave when a permission is taken away. You can always grant it again in Android Settings.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Start,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = actions.onConfirmRevoke,
                enabled = !busy,
                modifier = Modifier.testTag("pbwc:auditor-revoke-confirm-button"),
            ) { Text(PermissionAuditContent.REVOKE_CONFIRM) }
        },
        dismissButton = {
            TextButton(
                onClick = actions.onDismissRevoke,
                enabled = !busy,
                modifier = Modifier.testTag("pbwc:auditor-revoke-cancel-button"),
            ) { Text(PermissionAuditContent.REVOKE_CANCEL) }
        },
        modifier = Modifier.testTag("pbwc:auditor-revoke-confirm-dialog"),
    )
}

/** The empty state, shown in either view mode when no app holds a sensitive permission. */
@Composable
private fun EmptyStateBlock() {
    // Plain secondary-tone text with no card around it, unlike the other notices in the list.
    Text(
        PermissionAuditContent.EMPTY,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
