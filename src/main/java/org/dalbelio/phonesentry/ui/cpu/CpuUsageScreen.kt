/*
 * Renders the CPU usage tab as one scrolling column of cards, driven entirely by a CpuUsageUiState
 * and three caller-supplied callbacks. CpuUsageScreen branches on phase. NEEDS_SHIZUKU gets only
 * the Shizuku handoff card, and every other phase gets the interval chips, the sample button and a
 * result section. The result section branches again on phase: LOADED shows a summary plus either
 * the per-app list or an empty-state card, and ERROR shows a failure card. While isSampling is
 * true, both the button and the chips are disabled, so the screen cannot fire a second sample or
 * an interval change during a run. Test tags on each block let UI tests locate them.
 */
package org.dalbelio.phonesentry.ui.cpu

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
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.dalbelio.phonesentry.model.cpu.AppCpuUsage
import org.dalbelio.phonesentry.model.cpu.CpuUsageFormatter
import org.dalbelio.phonesentry.ui.PbwcTestTags

/**
 * Layout dimensions shared by the composables below. CARD_SPACING separates the top-level blocks
 * of the screen, CARD_LINE_SPACING separates lines inside a card, and ROW_SPACING separates
 * per-app rows in the list card.
 */
private val HORIZONTAL_PADDING = 16.dp
private val VERTICAL_PADDING = 12.dp
private val CARD_SPACING = 12.dp
private val CARD_INNER_PADDING = 16.dp
private val CARD_LINE_SPACING = 6.dp
private val ROW_SPACING = 14.dp
private val ROW_LINE_SPACING = 4.dp
private val ICON_GAP = 12.dp
private val ICON_SIZE = 28.dp
private val PROGRESS_SIZE = 18.dp
private val PROGRESS_STROKE = 2.dp

/**
 * The CPU usage tab body: an on-demand per-app CPU snapshot, sampled live from /proc at the
 * shell user (uid 2000) through Shizuku. Every input is plain state and every side effect
 * (sample, pick interval, open Shizuku) is a lambda supplied by the caller.
 *
 * @param state the status model to render.
 * @param modifier modifier from the caller.
 * @param footerReserve extra bottom padding reserved below the content.
 * @param onSample sample (or re-sample) per-app CPU now.
 * @param onIntervalSelected change the sampling interval.
 * @param onOpenShizuku open the Shizuku manager.
 */
@Composable
fun CpuUsageScreen(
    state: CpuUsageUiState,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
    onSample: () -> Unit = {},
    onIntervalSelected: (Long) -> Unit = {},
    onOpenShizuku: () -> Unit = {},
) {
    // verticalScroll comes before padding, so the padding belongs to the scrolled content and
    // scrolls with it. The bottom padding grows by footerReserve; for example, a 56.dp reserve
    // gives 68.dp, so the last card can be scrolled clear of that reserved space.
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("pbwc:cpu-content")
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
            text = "CPU usage by app",
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "Live per-app CPU, sampled from /proc at the shell user (uid 2000) via " +
                "Shizuku. Percentages are the change between two snapshots over the sampling " +
                "interval — not a cumulative battery figure.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (state.phase == CpuUsagePhase.NEEDS_SHIZUKU) {
            // No per-app CPU is reachable without Shizuku, so no sampling control is offered — only
            // the needs-Shizuku explanation and a handoff to the Shizuku manager.
            NeedsShizukuCard(onOpenShizuku = onOpenShizuku)
        } else {
            // Call order fixes the vertical order: interval chips, then the sample button, then
            // results. All three read the same state snapshot.
            IntervalCard(state = state, onIntervalSelected = onIntervalSelected)
            SampleControl(state = state, onSample = onSample)
            ResultSection(state = state)
        }
    }
}

/** The sample button — its label flips from "Take a live sample" to "Sample again" once a sample lands. */
@Composable
private fun SampleControl(state: CpuUsageUiState, onSample: () -> Unit) {
    // Both LOADED and ERROR count as "a sample has landed", so after a failed sample the button
    // also reads "Sample again". Any other phase keeps the first-time label.
    val resample = state.phase == CpuUsagePhase.LOADED || state.phase == CpuUsagePhase.ERROR
    Button(
        onClick = onSample,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("pbwc:cpu-sample"),
        enabled = !state.isSampling,
    ) {
        // The spinner is shown only during a run. The button is disabled at the same time, so
        // repeated taps cannot invoke onSample while sampling.
        if (state.isSampling) {
            CircularProgressIndicator(
                modifier = Modifier.size(PROGRESS_SIZE),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = PROGRESS_STROKE,
            )
        }
        // isSampling is checked first, so it wins over the phase. For example, phase LOADED with
        // isSampling true reads "Sampling…", not "Sample again".
        val label = if (state.isSampling) {
            "Sampling…"
        } else if (resample) {
            "Sample again"
        } else {
            "Take a live sample"
        }
        // The start gap is applied only when the spinner precedes the label. Otherwise it is zero,
        // so the text has no stray offset.
        Text(text = label, modifier = Modifier.padding(start = if (state.isSampling) ICON_GAP else 0.dp))
    }
}

/** The sampling-interval selector — a row of chips; the interval is the gap between two snapshots. */
@Composable
private fun IntervalCard(state: CpuUsageUiState, onIntervalSelected: (Long) -> Unit) {
    InfoCard(title = "Sampling interval") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
            verticalAlignment = Alignment.Top,
        ) {
            // There is one chip per entry of INTERVAL_OPTIONS_MILLIS, and selection is plain
            // equality with selectedIntervalMillis. If the selected value is not one of the
            // options, no chip is highlighted. A click only reports the interval; the highlight
            // moves when the caller updates state.
            CpuUsageUiState.INTERVAL_OPTIONS_MILLIS.forEach { interval ->
                FilterChip(
                    selected = state.selectedIntervalMillis == interval,
                    onClick = { onIntervalSelected(interval) },
                    label = { Text(text = CpuUsageContent.intervalLabel(interval)) },
                    modifier = Modifier.testTag(PbwcTestTags.cpuInterval(interval)),
                    enabled = !state.isSampling,
                )
            }
        }
        Text(
            text = "Two /proc snapshots are compared over this interval. A longer interval smooths " +
                "bursts; a shorter one is more responsive.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The rendered result — the per-app list, a "no measurable CPU use" note when a sample found nothing, or a failure message. */
@Composable
private fun ResultSection(state: CpuUsageUiState) {
    when (state.phase) {
        CpuUsagePhase.LOADED -> {
            // The summary appears for every LOADED state, including one whose rows are empty. That
            // way an empty result still reports how many processes were sampled and over how long.
            Text(
                text = CpuUsageContent.sampleSummary(
                    state.sampledProcessCount,
                    state.elapsedMillis,
                ),
                modifier = Modifier.testTag("pbwc:cpu-summary"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // An empty row list gets an explanatory card instead of a list card with a heading and
            // nothing under it.
            if (state.rows.isEmpty()) {
                StatusCard(
                    icon = Icons.Filled.Info,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    headline = "No measurable CPU use",
                    detail = "No app used measurable CPU over the interval. Take another sample, " +
                        "or lengthen the interval.",
                )
            } else {
                CpuList(rows = state.rows)
            }
        }
        // A null errorReason falls back to "unknown", so the failure card always has detail text.
        CpuUsagePhase.ERROR -> StatusCard(
            icon = Icons.Filled.Warning,
            tint = MaterialTheme.colorScheme.error,
            headline = "Sample failed",
            detail = state.errorReason ?: "unknown",
        )
        // Any other phase renders no result section here.
        else -> Unit
    }
}

/**
 * Wraps all rows in a single card under a "Per-app CPU" heading. Rows keep the order of the list
 * passed in; nothing is sorted or trimmed here.
 */
@Composable
private fun CpuList(rows: List<AppCpuUsage>) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("pbwc:cpu-list"),
    ) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(ROW_SPACING),
        ) {
            Text(
                text = "Per-app CPU",
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            // The rows are composed eagerly inside the scrolling column rather than lazily. Every
            // row in the list is built on each composition.
            rows.forEach { usage -> CpuRow(usage = usage) }
        }
    }
}

/** One app: its label + package, its percentage, and a decorative bar mirrored by the text. */
@Composable
private fun CpuRow(usage: AppCpuUsage) {
    // The test tag is built from primaryPackage, so two rows with the same primary package would
    // carry the same tag.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(PbwcTestTags.cpuRow(usage.primaryPackage)),
        verticalArrangement = Arrangement.spacedBy(ROW_LINE_SPACING),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
        ) {
            // weight(1f) gives the label column whatever width the percentage text leaves. Long
            // labels and package lines are cut to one line with an ellipsis instead of pushing the
            // percentage off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = usage.primaryLabel,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = packageSubtitle(usage),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = CpuUsageFormatter.formatPercent(usage.cpuPercent),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Decorative bar — cleared so the percentage text above is the single spoken fact.
        val fraction = remember(usage) { { CpuUsageFormatter.barFraction(usage.cpuPercent) } }
        // The lambda overload of progress reads the fraction when drawing. Remembering the lambda
        // keyed on usage keeps the same instance across recompositions until that row's data
        // changes.
        LinearProgressIndicator(
            progress = fraction,
            modifier = Modifier
                .fillMaxWidth()
                .clearAndSetSemantics { contentDescription = "" },
        )
    }
}

/** The package line; a shared user ID notes how many more packages share the CPU figure. */
private fun packageSubtitle(row: AppCpuUsage): String {
    val primaryPackage = row.primaryPackage
    // Without a shared user ID the figure belongs to one package, so the package name alone is
    // returned.
    if (!row.sharedUid) {
        return primaryPackage
    }
    // For example, primaryPackage "com.example.a" with additionalPackageCount 2 yields
    // "com.example.a  (+2) · shared user ID — CPU is for all its apps together".
    return "$primaryPackage  (+${row.additionalPackageCount}) · shared user ID — CPU is for all its apps together"
}

/**
 * The needs-Shizuku explanation — shown instead of any numbers (and instead of the sampling
 * controls) when no per-app CPU is reachable, with a button that opens the Shizuku manager.
 */
@Composable
private fun NeedsShizukuCard(onOpenShizuku: () -> Unit) {
    // The status text here uses the same "pbwc:cpu-status" tag as StatusCard's headline. Both can
    // never be on screen together, because NEEDS_SHIZUKU skips ResultSection entirely.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("pbwc:cpu-needs-shizuku"),
    ) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon has a null contentDescription, so accessibility services rely on the
                // heading and body text beside it.
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(ICON_SIZE),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Column(verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING)) {
                    Text(
                        text = "Needs Shizuku",
                        modifier = Modifier
                            .semantics { heading() }
                            .testTag("pbwc:cpu-status"),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "Per-app CPU for other apps needs the shell user (uid 2000). A " +
                            "normal app can only see its own process, so without Shizuku running " +
                            "there is nothing accurate to show here. This is a real limitation, " +
                            "not a temporary error — no numbers are shown rather than fake ones.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The button only calls onOpenShizuku. The screen leaves the NEEDS_SHIZUKU phase only
            // when the caller supplies a new state.
            OutlinedButton(
                onClick = onOpenShizuku,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("pbwc:cpu-open-shizuku"),
            ) { Text("Open Shizuku") }
        }
    }
}

/** A single icon + headline + detail status card used for the empty and error states. */
@Composable
private fun StatusCard(icon: ImageVector, tint: Color, headline: String, detail: String) {
    // Passing a null title means no heading is emitted. The headline is styled like a title but,
    // unlike the needs-Shizuku card, is not marked as a semantic heading.
    InfoCard(title = null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(ICON_SIZE),
                tint = tint,
            )
            Column(verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING)) {
                Text(
                    text = headline,
                    modifier = Modifier.testTag("pbwc:cpu-status"),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** Shared section scaffold — an optional headline plus arbitrary body content. */
@Composable
private fun InfoCard(title: String?, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
        ) {
            // With a null title the text is skipped entirely. spacedBy only inserts space between
            // children that exist, so no empty gap is left at the top.
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier.semantics { heading() },
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The content is composed directly in this Column, so each of its top-level children
            // is spaced by CARD_LINE_SPACING alongside the title. In IntervalCard, for example,
            // the chip row and the explanation text are spaced apart this way.
            content()
        }
    }
}
