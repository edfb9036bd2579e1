/*
 * Renders the snapshot-diff screen as stateless Compose UI. The state value passed in picks one of
 * three bodies, and every user action leaves through the callbacks held in BootDiffActions. The
 * ready body stacks these pieces in order: the title, an explanation, the last-snapshot time, a
 * summary card, the snapshot button, and up to three diff cards. Each diff card appears only when
 * its list has entries. The failed and ready bodies add footerReserve to their bottom padding so
 * content can clear anything drawn over the bottom edge. Nodes carry "pbwc:"-prefixed test tags so
 * UI tests can find them.
 */
package org.dalbelio.phonesentry.ui.bootdiff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.dalbelio.phonesentry.model.bootdiff.SnapshotEntry

/**
 * The snapshot-diff screen. A stateless set of Composables driven entirely by
 * [BootDiffUiState].
 *
 * Re-enabled packages are listed first, as the "bloat quietly got turned back on by an
 * update" signal; each section title is marked as a `heading()` for screen readers.
 */
@Composable
fun BootDiffScreen(
    state: BootDiffUiState,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
    actions: BootDiffActions = BootDiffActions(),
) {
    // Loading is matched as a single object, while Failed and Ready are matched by type, so each
    // body receives the narrowed state directly.
    when (state) {
        BootDiffUiState.Loading -> LoadingBody(modifier)
        is BootDiffUiState.Failed -> FailedBody(state, modifier, footerReserve)
        is BootDiffUiState.Ready -> ReadyBody(state, modifier, footerReserve, actions)
    }
}

@Composable
private fun LoadingBody(modifier: Modifier) {
    // The loading body takes no footerReserve and centres a spinner above a caption in the full
    // available area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(HORIZONTAL_PADDING),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(modifier = Modifier.testTag("pbwc:bootdiff-progress"))
        Text(
            text = "Comparing…",
            modifier = Modifier.padding(top = CARD_SPACING),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun FailedBody(
    failed: BootDiffUiState.Failed,
    modifier: Modifier,
    footerReserve: Dp,
) {
    // Unlike the ready body, this column does not scroll; the error text sits below the shared
    // title, spaced by CARD_SPACING.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(
                start = HORIZONTAL_PADDING,
                top = VERTICAL_PADDING,
                end = HORIZONTAL_PADDING,
                bottom = VERTICAL_PADDING + footerReserve,
            ),
    ) {
        // Title is shared with the ready body, so both screens expose the same heading to
        // accessibility services.
        Title()
        Text(
            text = failed.message,
            modifier = Modifier.padding(top = CARD_SPACING),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ReadyBody(
    ready: BootDiffUiState.Ready,
    modifier: Modifier,
    footerReserve: Dp,
    actions: BootDiffActions,
) {
    // verticalScroll comes before padding, so the padding lies inside the scrolled content. The
    // bottom reserve therefore appears as blank space at the end of the scroll rather than
    // shrinking the viewport. For example, a 56dp footerReserve gives 12 + 56 = 68dp of trailing
    // space.
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("pbwc:bootdiff-content")
            .verticalScroll(rememberScrollState())
            .padding(
                start = HORIZONTAL_PADDING,
                top = VERTICAL_PADDING,
                end = HORIZONTAL_PADDING,
                bottom = VERTICAL_PADDING + footerReserve,
            ),
        verticalArrangement = Arrangement.spacedBy(CARD_SPACING),
    ) {
        Title()
        Text(
            text = "Compares your phone now with the last snapshot, to catch bloatware an update quietly turned back on.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // BootDiffContent.lastSnapshot builds this line from lastSnapshotAt, which may be null
        // when no snapshot exists.
        Text(
            text = BootDiffContent.lastSnapshot(ready.lastSnapshotAt),
            modifier = Modifier.testTag("pbwc:bootdiff-status"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        StatusLine(ready)
        // The button is disabled while snapshotInProgress is true, so this button cannot start a
        // second snapshot during a running one.
        Button(
            onClick = actions.onTakeSnapshot,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pbwc:bootdiff-snapshot-button"),
            enabled = !ready.snapshotInProgress,
        ) {
            // A null lastSnapshotAt means no baseline exists yet, so the label offers to take one
            // instead of updating it.
            Text(if (ready.lastSnapshotAt == null) "Take snapshot" else "Update snapshot")
        }
        // The sections are ordered re-enabled, added, then removed, and a category with an empty
        // list gets no card at all. Only the re-enabled card gets a trailing button, and that
        // button routes to onOpenDisable.
        if (ready.diff.reEnabled.isNotEmpty()) {
            DiffSection(
                tag = "pbwc:bootdiff-reenabled",
                title = "Turned back on",
                note = "You had disabled these, but they are enabled again — often an OEM update re-adding bloat.",
                entries = ready.diff.reEnabled,
                trailing = {
                    OutlinedButton(
                        onClick = actions.onOpenDisable,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("pbwc:bootdiff-open-disable"),
                    ) { Text("Re-disable (feature 1)") }
                },
            )
        }
        if (ready.diff.added.isNotEmpty()) {
            DiffSection(
                tag = "pbwc:bootdiff-added",
                title = "New packages",
                note = "These appeared since the last snapshot (often new system apps after an update).",
                entries = ready.diff.added,
            )
        }
        if (ready.diff.removed.isNotEmpty()) {
            DiffSection(
                tag = "pbwc:bootdiff-removed",
                title = "Gone",
                note = "These were present at the last snapshot but are no longer installed.",
                entries = ready.diff.removed,
            )
        }
    }
}

@Composable
private fun Title() {
    Text(
        text = "What changed",
        modifier = Modifier.semantics { heading() },
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.headlineSmall,
    )
}

@Composable
private fun StatusLine(ready: BootDiffUiState.Ready) {
    // The branches are tested top-down, so firstRun wins. Its baseline prompt shows regardless of
    // the diff lists or the snapshot flags.
    val text = when {
        ready.diff.firstRun -> "No snapshot yet. Take one now to set a baseline; next time this screen will show what changed since."
        ready.snapshotJustTaken && !ready.diff.hasChanges -> "Nothing has changed since the last snapshot."
        !ready.diff.hasChanges -> "Nothing has changed since the last snapshot."
        else -> {
            // This is reached only when the diff has changes and it is not a first run.
            val diff = ready.diff
            // One count per non-empty category, e.g. "2 turned back on, 1 new".
            val parts = buildList {
                if (diff.reEnabled.isNotEmpty()) {
                    add(BootDiffContent.countLabel(diff.reEnabled.size, "turned back on", "turned back on"))
                }
                if (diff.added.isNotEmpty()) {
                    add(BootDiffContent.countLabel(diff.added.size, "new", "new"))
                }
                if (diff.removed.isNotEmpty()) {
                    add(BootDiffContent.countLabel(diff.removed.size, "gone", "gone"))
                }
            }
            "${parts.joinToString(", ")} since the last snapshot."
        }
    }
    // The summary text is wrapped in a full-width card so it reads as a separate block from the
    // surrounding section text.
    Card(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = text,
            modifier = Modifier.padding(CARD_INNER_PADDING),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * A titled card listing diff entries, each shown as its label above its package name.
 * The [title] (with count) is marked as a `heading()`.
 */
@Composable
private fun DiffSection(
    tag: String,
    title: String,
    note: String,
    entries: List<SnapshotEntry>,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The tag passed in from ReadyBody lets each category card be located separately.
    Card(modifier = Modifier
        .fillMaxWidth()
        .testTag(tag)) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
        ) {
            // The count comes straight from entries.size, so three entries titled "New packages"
            // read "New packages (3)".
            Text(
                text = "$title (${entries.size})",
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = note,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Entries are composed eagerly inside the scrolling parent column, so every entry in
            // the list is laid out at once.
            entries.forEach { entry ->
                Column {
                    Text(
                        text = entry.label,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = entry.packageName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The optional slot is drawn last, below all entries. When it is null, nothing is
            // added.
            trailing?.invoke()
        }
    }
}

/**
 * These spacing values are shared by all three bodies and the cards, so changing one shifts every
 * screen state together.
 */
private val HORIZONTAL_PADDING = 16.dp
private val VERTICAL_PADDING = 12.dp
/**
 * CARD_SPACING serves both as the gap between items in the ready column and as the top offset of
 * text under the spinner or title.
 */
private val CARD_SPACING = 12.dp
private val CARD_INNER_PADDING = 16.dp
/**
 * This is the tighter gap between lines inside a diff card, smaller than the gap between cards.
 */
private val CARD_LINE_SPACING = 6.dp
