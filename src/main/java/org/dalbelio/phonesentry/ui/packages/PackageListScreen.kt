/*
 * Renders the package inventory list as one of three bodies, chosen by the kind of
 * PackageListUiState: a progress view, an error message, or the full filterable list. Data moves
 * one way only. The state comes in and is drawn as given, and every user action (typing, toggling
 * a chip, choosing a sort, clearing, opening a row) goes out through the matching
 * PackageListActions callback, which must produce the next state. The Ready body is one lazy
 * column: title, read-only banner, search field, filter chips, a count row with a clear button, an
 * optional empty note, then one keyed card per package. footerReserve is added to the bottom
 * padding of the Failed and Ready bodies only.
 */
package org.dalbelio.phonesentry.ui.packages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.dalbelio.phonesentry.inventory.EnabledFilter
import org.dalbelio.phonesentry.inventory.OriginFilter
import org.dalbelio.phonesentry.inventory.PackageQuery
import org.dalbelio.phonesentry.inventory.PackageRow
import org.dalbelio.phonesentry.inventory.PackageSort
import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.ui.PbwcTestTags

/**
 * Spacing shared by the three bodies: the outer padding, SECTION_GAP between list items and
 * between a row's text and its tier badge, LINE_GAP between filter rows and between text lines,
 * and CHIP_GAP between chips.
 */
private val HORIZONTAL_PADDING = 16.dp
private val VERTICAL_PADDING = 12.dp
private val SECTION_GAP = 12.dp
private val CARD_INNER_PADDING = 16.dp
private val LINE_GAP = 4.dp
private val CHIP_GAP = 8.dp

/**
 * The package list: search, tier / origin / enabled filters, sort, the match count and one row per
 * package. Stateless: every change goes out through [actions], and [state] is rendered as given.
 *
 * @param state the list state to render.
 * @param actions the callbacks for search, filters, sort and opening a row.
 * @param modifier modifier from the caller.
 * @param footerReserve extra bottom padding reserved below the content.
 */
@Composable
fun PackageListScreen(
    state: PackageListUiState,
    actions: PackageListActions,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
) {
    // Loading gets no footerReserve, because its content is centred and never scrolls under the
    // footer.
    when (state) {
        is PackageListUiState.Loading -> LoadingBody(state, modifier)
        is PackageListUiState.Failed -> FailedBody(state, modifier, footerReserve)
        is PackageListUiState.Ready -> ReadyBody(state, actions, modifier, footerReserve)
    }
}

/**
 * A centred progress indicator with the loading text beneath it, SECTION_GAP below the indicator.
 */
@Composable
private fun LoadingBody(state: PackageListUiState.Loading, modifier: Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(HORIZONTAL_PADDING),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both indicators carry the same tag, so a test finds progress whether the total is known
        // or not.
        val fraction = state.fraction
        // Copying state.fraction into a local val lets the null check hold inside the progress
        // lambda. A fraction of 0.4 draws a bar 40% full, and null gives an indeterminate spinner.
        if (fraction != null) {
            // The progress is handed over as a lambda, so the bar reads the captured fraction when
            // it draws.
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(PbwcTestTags.PACKAGE_LIST_PROGRESS),
            )
        } else {
            CircularProgressIndicator(modifier = Modifier.testTag(PbwcTestTags.PACKAGE_LIST_PROGRESS))
        }
        Text(
            text = PackageScreenContent.LOADING,
            modifier = Modifier.padding(top = SECTION_GAP),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The error body: the same title, then FAILED_PREFIX joined directly to the state's message, in
 * the error colour.
 */
@Composable
private fun FailedBody(state: PackageListUiState.Failed, modifier: Modifier, footerReserve: Dp) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(
                start = HORIZONTAL_PADDING,
                top = VERTICAL_PADDING,
                end = HORIZONTAL_PADDING,
                bottom = VERTICAL_PADDING + footerReserve,
            ),
        verticalArrangement = Arrangement.spacedBy(SECTION_GAP),
    ) {
        // This is the same heading the Ready body uses, so the screen title stays in place when
        // loading fails.
        Title()
        Text(
            text = PackageScreenContent.FAILED_PREFIX + state.message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Builds the scrolling list from a Ready state. Every control reads its value from state.query, so
 * a control changes only after an action has produced a new state.
 */
@Composable
private fun ReadyBody(
    state: PackageListUiState.Ready,
    actions: PackageListActions,
    modifier: Modifier,
    footerReserve: Dp,
) {
    val query = state.query
    // The footer reserve goes into contentPadding, so the last row can scroll clear of it.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag(PbwcTestTags.PACKAGE_LIST),
        contentPadding = PaddingValues(
            start = HORIZONTAL_PADDING,
            top = VERTICAL_PADDING,
            end = HORIZONTAL_PADDING,
            bottom = VERTICAL_PADDING + footerReserve,
        ),
        verticalArrangement = Arrangement.spacedBy(SECTION_GAP),
    ) {
        // Each header part is its own lazy item, so the spacedBy gap also separates the title, the
        // banner, the search field, the filters and the count row.
        item { Title() }
        item {
            Text(
                text = PackageScreenContent.READ_ONLY_BANNER,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The search text comes from the query, which keeps the field in step with what the filter
        // actually applied.
        item { SearchField(query.searchText, actions.onSearchChanged) }
        item { Filters(state, actions) }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Compares the rows left after filtering with the whole inventory; with 12 of 240
                // rows shown, this reads "12 of 240 packages". The weight keeps the clear button
                // at its natural width at the end of the row.
                Text(
                    text = "${state.visible.size} of ${state.totalCount} packages",
                    modifier = Modifier
                        .weight(1f)
                        .testTag(PbwcTestTags.PACKAGE_COUNT),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Nothing to clear while the query already shows every row.
                TextButton(
                    onClick = actions.onClearFilters,
                    enabled = !query.isUnfiltered,
                    content = PackageListScreenLambdas.clearFiltersButtonLabel,
                )
            }
        }
        // Shown only when the filters hide every row. The count row above still reads "0 of N
        // packages".
        if (state.isFilteredToNothing) {
            item {
                Text(
                    text = PackageScreenContent.EMPTY_FILTERED,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Rows are keyed by package name, so the lazy list ties scroll position and remembered
        // values to the package rather than to its index. Compose rejects duplicate keys, so
        // package names must be unique within state.visible.
        items(state.visible, key = { it.packageName }) { row ->
            // Kept across recompositions and rebuilt only when the actions or the row change.
            val open = remember(actions, row) { { actions.onPackageOpened(row.packageName) } }
            // The remembered lambda is the card's whole click action; tapping it calls
            // onPackageOpened with this row's package name.
            PackageListRow(row = row, onOpen = open)
        }
    }
}

/**
 * The screen heading, marked as a heading in the semantics so accessibility services can navigate
 * to it.
 */
@Composable
private fun Title() {
    Text(
        text = PackageScreenContent.LIST_TITLE,
        modifier = Modifier.semantics { heading() },
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.headlineSmall,
    )
}

/** The search field; its clear icon shows only while there is text to clear. */
@Composable
private fun SearchField(text: String, onSearchChanged: (String) -> Unit) {
    // A controlled field. Each edit goes to onSearchChanged, and the field shows only the text
    // that comes back in the next state.
    OutlinedTextField(
        value = text,
        onValueChange = onSearchChanged,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(PbwcTestTags.PACKAGE_SEARCH),
        label = PackageListScreenLambdas.searchFieldLabel,
        trailingIcon = if (text.isEmpty()) {
            // Passing null removes the trailing icon slot. The clear button sends an empty string
            // through the same callback as typing does.
            null
        } else {
            { IconButton(onClick = { onSearchChanged("") }, content = PackageListScreenLambdas.clearSearchIcon) }
        },
        singleLine = true,
    )
}

/** Tier chips (with their counts over the whole inventory), then origin, enabled state and sort. */
@Composable
private fun Filters(state: PackageListUiState.Ready, actions: PackageListActions) {
    // Tiers allow several selections at once, while origin, enabled state and sort each hold
    // exactly one value, which is why the chips below test membership in one case and equality in
    // the others.
    val query: PackageQuery = state.query
    Column(verticalArrangement = Arrangement.spacedBy(LINE_GAP)) {
        // A tier chip is selected when its tier is in query.tiers, and a click asks for it to be
        // toggled. A tier missing from tierCounts is shown with "(0)" rather than failing.
        ChipRow {
            RiskTier.entries.forEach { tier ->
                FilterChip(
                    selected = tier in query.tiers,
                    onClick = { actions.onTierToggled(tier) },
                    label = { Text("${PackageScreenContent.tierLabel(tier)} (${state.tierCounts[tier] ?: 0})") },
                )
            }
        }
        // Origin chips act as a single choice: exactly the chip equal to query.origin is shown as
        // selected.
        ChipRow {
            OriginFilter.entries.forEach { origin ->
                FilterChip(
                    selected = query.origin == origin,
                    onClick = { actions.onOriginSelected(origin) },
                    label = { Text(origin.label) },
                )
            }
        }
        // Enabled-state chips follow the same single-choice rule against query.enabled.
        ChipRow {
            EnabledFilter.entries.forEach { enabled ->
                FilterChip(
                    selected = query.enabled == enabled,
                    onClick = { actions.onEnabledSelected(enabled) },
                    label = { Text(enabled.label) },
                )
            }
        }
        // A caption for the sort chips, styled as a label rather than as a heading.
        Text(
            text = PackageScreenContent.SORT_LABEL,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // Sort chips also act as a single choice, selected by equality with query.sort.
        ChipRow {
            PackageSort.entries.forEach { sort ->
                FilterChip(
                    selected = query.sort == sort,
                    onClick = { actions.onSortSelected(sort) },
                    label = { Text(sort.label) },
                )
            }
        }
    }
}

/**
 * FlowRow wraps chips onto further lines when they do not fit the width, keeping CHIP_GAP between
 * neighbours.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(CHIP_GAP)) { content() }
}

/**
 * One package: label, package id, origin and enabled badges, and its risk tier. The whole row is
 * one click target and reads as one sentence to screen readers.
 */
@Composable
fun PackageListRow(
    row: PackageRow,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Built from the same fields the card shows, so a screen reader hears the label, package id,
    // tier, origin and enabled state together.
    val description = PackageScreenContent.rowContentDescription(
        label = row.displayLabel,
        packageName = row.packageName,
        tier = row.tier,
        isSystem = row.isSystem,
        isEnabled = row.isEnabled,
    )
    // The test tag is derived from the package name. mergeDescendants folds the child texts into
    // one node, and its contentDescription replaces the separate readings.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag(PbwcTestTags.packageRow(row.packageName))
            .clickable(onClick = onOpen)
            .semantics(mergeDescendants = true) { contentDescription = description },
    ) {
        // Text column on the left, tier badge on the right, SECTION_GAP apart.
        Row(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SECTION_GAP),
        ) {
            // weight(1f) leaves the badge its full width; long labels ellipsize instead.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(LINE_GAP)) {
                Text(
                    text = row.displayLabel,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = row.packageName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Two badges joined by " · ": for example, a system package that is disabled shows
                // SYSTEM_BADGE · DISABLED_BADGE.
                Text(
                    text = (if (row.isSystem) PackageScreenContent.SYSTEM_BADGE else PackageScreenContent.USER_BADGE) +
                        " · " +
                        (if (row.isEnabled) PackageScreenContent.ENABLED_BADGE else PackageScreenContent.DISABLED_BADGE),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The badge is the last child and sits outside the weighted column, so it always keeps
            // its own width.
            RiskTierBadge(row.tier)
        }
    }
}
