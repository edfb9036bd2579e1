/*
 * Renders the staged package-disable flow as one scrolling column whose body is chosen by the
 * plan's phase: a spinner row while loading or applying, the review list while choosing, the
 * keep-or-undo sheet after an apply, and a status line at the end. These composables keep no state
 * of their own. Every checkbox, field and button reads DisablePlanUiState and reports through
 * DisableActions, so nothing changes on screen until the caller passes back an updated state.
 * Review computes the effective selection once and hands the same set to the apply button and the
 * confirm dialog, so both gates see the same packages.
 */
package org.dalbelio.phonesentry.ui.disable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.safety.DisableSelection
import org.dalbelio.phonesentry.ui.PbwcTestTags
import org.dalbelio.phonesentry.ui.packages.RiskTierBadge

/**
 * Spacing for the column and its cards. CARD_INNER_PADDING is internal because the boot-loop note
 * lambda pads with it, which keeps that note aligned with SectionCard content.
 */
private val HORIZONTAL_PADDING = 16.dp
private val VERTICAL_PADDING = 12.dp
private val CARD_SPACING = 12.dp
internal val CARD_INNER_PADDING = 16.dp
private val CARD_LINE_SPACING = 6.dp
private val ROW_GAP = 8.dp

/**
 * The staged disable plan: pick candidates, acknowledge CAUTION ones, type DISABLE to apply, then
 * keep or undo. Stateless: renders [state] and raises every change through [actions].
 *
 * @param state the plan state to render.
 * @param modifier modifier from the caller.
 * @param footerReserve extra bottom padding reserved below the content.
 * @param actions the callbacks of the flow.
 */
@Composable
fun DisablePlanContent(
    state: DisablePlanUiState,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
    actions: DisableActions = DisableActions(),
) {
    // Scrolling comes before padding, so the padding lies inside the scrolled area. footerReserve
    // is added to the bottom padding only. For example, a 56.dp reserve leaves 12.dp + 56.dp =
    // 68.dp below the last item.
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag(PbwcTestTags.DISABLE_CONTENT)
            .verticalScroll(rememberScrollState())
            .padding(
                start = HORIZONTAL_PADDING,
                top = VERTICAL_PADDING,
                end = HORIZONTAL_PADDING,
                bottom = VERTICAL_PADDING + footerReserve,
            ),
        verticalArrangement = Arrangement.spacedBy(CARD_SPACING),
    ) {
        Text(
            text = DisablePlanContentText.TITLE,
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
        )
        Body(DisablePlanContentText.SUBTITLE)
        // Binding the phase to a local lets the Failed branch smart-cast it and read its message.
        when (val phase = state.phase) {
            DisablePhase.Loading -> Progress(DisablePlanContentText.LOADING)
            DisablePhase.Review -> Review(state, actions)
            DisablePhase.Applying -> Progress(DisablePlanContentText.APPLYING)
            // If pending is null in this phase, nothing is drawn below the subtitle.
            DisablePhase.PendingConfirmation -> state.pending?.let { PendingSheet(it, actions) }
            DisablePhase.Confirmed -> Status(DisablePlanContentText.CONFIRMED)
            DisablePhase.Reverted -> Status(DisablePlanContentText.REVERTED)
            is DisablePhase.Failed -> Text(
                text = DisablePlanContentText.failed(phase.message),
                modifier = Modifier.testTag(PbwcTestTags.DISABLE_STATUS),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** One paragraph of body copy. */
@Composable
internal fun Body(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Status text carries DISABLE_STATUS, the same tag as the Failed text and the pending summary, so
 * tests find the outcome under one tag whichever phase is showing.
 */
@Composable
private fun Status(text: String) {
    Text(
        text = text,
        modifier = Modifier.testTag(PbwcTestTags.DISABLE_STATUS),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The spinner sits beside a Status line, so the loading and applying texts are tagged as status
 * too.
 */
@Composable
private fun Progress(text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CARD_SPACING),
    ) {
        CircularProgressIndicator()
        Status(text)
    }
}

/** The candidate list, the CAUTION acknowledgements, the apply button and the typed-DISABLE dialog. */
@Composable
private fun Review(state: DisablePlanUiState, actions: DisableActions) {
    // The effective set comes from DisableSelection, using tiers, the raw selection and the
    // CAUTION acknowledgements. It drives the count text, the apply button and the dialog's
    // confirm gate.
    val effective = DisableSelection.effectiveSelection(
        tiers = state.tierByPackage,
        selected = state.selected,
        acknowledgedCaution = state.acknowledgedCaution,
    )
    // The Shizuku banner does not stop rendering. The list is still shown and can be selected, and
    // only the apply button checks shizukuReady.
    if (!state.shizukuReady) {
        ShizukuBlocked(actions.onOpenShizuku)
    }
    // With no candidates this returns early, which skips the count, the cards, the apply button
    // and the dialog, even when confirmDialogVisible is set.
    if (state.candidates.isEmpty()) {
        DisablePlanScreenLambdas.nothingEligibleText()
        return
    }
    Text(
        text = if (state.selected.isEmpty()) {
            DisablePlanContentText.SELECTED_NONE
        } else {
            // Shows the effective count against the raw count. The two differ when
            // DisableSelection leaves some selected packages out of the effective set.
            DisablePlanContentText.selectedCount(effective.size, state.selected.size)
        },
        modifier = Modifier.testTag(PbwcTestTags.DISABLE_SELECTED_COUNT),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
    SectionCard(DisablePlanContentText.REVIEW_CARD_TITLE) {
        // One row per candidate, tagged by package name so tests can reach a specific package.
        state.candidates.forEach { candidate ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(PbwcTestTags.disableCandidate(candidate.packageName)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(ROW_GAP),
            ) {
                // The checked value reads state.selected, so a tap only calls onToggleSelect. The
                // box flips once the caller supplies a new selection.
                Checkbox(
                    checked = candidate.packageName in state.selected,
                    onCheckedChange = { actions.onToggleSelect(candidate.packageName) },
                )
                // weight(1f) gives the text column all leftover width, which keeps the tier badge
                // at the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = candidate.label,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = candidate.packageName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                RiskTierBadge(candidate.tier)
            }
        }
    }
    // Only selected CAUTION packages need an acknowledgement before they count.
    val caution = state.candidates.filter { it.tier == RiskTier.CAUTION && it.packageName in state.selected }
    // Unselected CAUTION candidates get no acknowledgement row, and the card is left out when no
    // selected candidate is CAUTION.
    if (caution.isNotEmpty()) {
        SectionCard(DisablePlanContentText.CAUTION_CARD_TITLE) {
            Body(DisablePlanContentText.CAUTION_ACK)
            caution.forEach { candidate ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each acknowledgement box is tagged by package name and reads
                    // acknowledgedCaution, so it reflects the caller's state, not the tap.
                    Checkbox(
                        checked = candidate.packageName in state.acknowledgedCaution,
                        onCheckedChange = { actions.onToggleAck(candidate.packageName) },
                        modifier = Modifier.testTag(PbwcTestTags.disableAck(candidate.packageName)),
                    )
                    Text(text = candidate.label, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
    // This button only asks to open the dialog. Whether the dialog shows is decided by
    // confirmDialogVisible in the next state. The button is enabled only when the effective set is
    // non-empty and Shizuku is ready.
    Button(
        onClick = actions.onOpenApplyDialog,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(PbwcTestTags.DISABLE_APPLY_BUTTON),
        enabled = effective.isNotEmpty() && state.shizukuReady,
        content = DisablePlanScreenLambdas.reviewAndDisableButtonLabel,
    )
    // The dialog lives inside Review, so it can only appear in the Review phase with at least one
    // candidate.
    if (state.confirmDialogVisible) {
        ConfirmDialog(state, effective, actions)
    }
}

@Composable
private fun ShizukuBlocked(onOpenShizuku: () -> Unit) {
    // Explains that Shizuku is not ready and offers a button that calls onOpenShizuku. Review
    // shows it above the list whenever shizukuReady is false.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(PbwcTestTags.DISABLE_SHIZUKU_BLOCKED),
    ) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
        ) {
            Text(
                text = DisablePlanContentText.SHIZUKU_BLOCKED_TITLE,
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            Body(DisablePlanContentText.SHIZUKU_BLOCKED_BODY)
            OutlinedButton(
                onClick = onOpenShizuku,
                modifier = Modifier.testTag(PbwcTestTags.DISABLE_OPEN_SHIZUKU_BUTTON),
                content = DisablePlanScreenLambdas.openShizukuStatusButtonLabel,
            )
        }
    }
}

/** The typed confirmation: the apply button stays disabled until the field reads DISABLE. */
@Composable
private fun ConfirmDialog(state: DisablePlanUiState, effective: Set<String>, actions: DisableActions) {
    // Tapping outside and pressing Cancel both call onDismissDialog. The confirm button's
    // enablement comes from DisableSelection.canApply, using the same effective set, shizukuReady
    // and the typed text, so the dialog re-checks every gate the outer button used.
    AlertDialog(
        onDismissRequest = actions.onDismissDialog,
        icon = DisablePlanScreenLambdas.confirmDialogIcon,
        title = DisablePlanScreenLambdas.confirmDialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING)) {
                Body(DisablePlanContentText.CONFIRM_BODY)
                // The field is controlled: its value comes from typedConfirmation, so each
                // keystroke must round-trip through onTypedConfirmationChanged before it appears.
                OutlinedTextField(
                    value = state.typedConfirmation,
                    onValueChange = actions.onTypedConfirmationChanged,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(PbwcTestTags.DISABLE_CONFIRM_FIELD),
                    label = DisablePlanScreenLambdas.confirmFieldLabel,
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = actions.onConfirmApply,
                enabled = DisableSelection.canApply(effective, state.shizukuReady, state.typedConfirmation),
                modifier = Modifier.testTag(PbwcTestTags.DISABLE_CONFIRM_APPLY_BUTTON),
                content = DisablePlanScreenLambdas.disableNowButtonLabel,
            )
        },
        dismissButton = {
            TextButton(
                onClick = actions.onDismissDialog,
                content = DisablePlanScreenLambdas.cancelButtonLabel,
            )
        },
        modifier = Modifier.testTag(PbwcTestTags.DISABLE_CONFIRM_DIALOG),
    )
}

/** The keep-or-undo sheet after an apply, with the boot-loop recovery note. */
@Composable
private fun PendingSheet(pending: PendingView, actions: DisableActions) {
    // Wrapped in its own tagged column so tests can check the pending phase as one node.
    Column(
        modifier = Modifier.testTag(PbwcTestTags.DISABLE_PENDING_CONTENT),
        verticalArrangement = Arrangement.spacedBy(CARD_SPACING),
    ) {
        SectionCard(DisablePlanContentText.PENDING_TITLE) {
            Body(DisablePlanContentText.PENDING_BODY)
            // The deadline warning is an extra error-coloured line. It does not replace the body
            // or the keep and undo buttons.
            if (pending.pastDeadline) {
                Text(
                    text = DisablePlanContentText.PENDING_PAST_DEADLINE,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The summary counts both lists, but only the disabled package names are listed below
            // it. Failed packages appear only in the count.
            Text(
                text = DisablePlanContentText.disabledSummary(
                    pending.disabledPackages.size,
                    pending.failedPackages.size,
                ),
                modifier = Modifier.testTag(PbwcTestTags.DISABLE_STATUS),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Each disabled package name is its own body line, in the order of disabledPackages.
            pending.disabledPackages.forEach { Body(it) }
        }
        // The boot-loop note is a plain card rather than a SectionCard, so it has no heading and
        // pads its own text.
        Card(modifier = Modifier.fillMaxWidth(), content = DisablePlanScreenLambdas.bootLoopNoteContent)
        // Keep and undo are both always enabled here. Which one runs is decided only by which
        // action the caller handles.
        Button(
            onClick = actions.onKeep,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(PbwcTestTags.DISABLE_KEEP_BUTTON),
            content = DisablePlanScreenLambdas.keepChangesButtonLabel,
        )
        OutlinedButton(
            onClick = actions.onUndo,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(PbwcTestTags.DISABLE_UNDO_BUTTON),
            content = DisablePlanScreenLambdas.undoAllButtonLabel,
        )
    }
}

/**
 * A titled card. The title is marked as a heading, and content runs inside the padded column so
 * its children stack with line spacing.
 */
@Composable
private fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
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
            content()
        }
    }
}
