/*
 * Supplies the firewall screen's fixed list items, button labels and limitations card body through
 * composableLambdaInstance. Each lambda is cast back to the plain composable type of its slot:
 * LazyItemScope for list items, RowScope for button labels, ColumnScope for card content, and none
 * for the search label. LimitationsCard, SectionHeading, CARD_PAD and LINE are used without
 * imports, so they must stay reachable from this package for the object to compile.
 */
package org.dalbelio.phonesentry.ui.firewall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

// Static composable lambdas of the firewall screen, held as singletons with fixed keys.
object FirewallScreenLambdas {
    /**
     * Keys are fixed and distinct per lambda, so the composition can match each group across
     * recompositions; reusing a key here would make two lambdas collide. Untracked because the
     * block captures no state; its theme reads still happen inside composition.
     */
    internal val titleItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1619003243,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Text(
                "Firewall",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
                modifier =
                    Modifier.semantics {
                        // Marks the title as a heading so accessibility services can jump between
                        // sections.
                        heading()
                    },
            )
        },
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * The cast turns the returned lambda instance into a plain function type, so callers pass it
     * like any other item block.
     */
    internal val subtitleItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 286449698,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Text(
                "A local, no-root firewall. Block an app's network access, or allow it — enforced on device with no external server.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * Only forwards to LimitationsCard, so that composable's own layout decides what the item
     * shows.
     */
    internal val limitationsItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -1985439194,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            LimitationsCard()
        },
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * The fixed section title goes through SectionHeading, so its style matches the connection log
     * heading.
     */
    internal val appRulesHeadingItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1741555879,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            SectionHeading("Per-app rules")
        },
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * No receiver scope, unlike the list-item lambdas, so it fits a slot that takes a bare
     * composable.
     */
    internal val searchFieldLabel: @Composable () -> Unit = composableLambdaInstance(
        key = 1701211970,
        tracked = false,
        block = @Composable {
            // No colour or style is given, so the text takes the defaults of the slot that hosts
            // it.
            Text("Search apps")
        },
    ) as @Composable () -> Unit

    /**
     * Fixed heading of the connection log section, drawn through the same SectionHeading as the
     * per-app rules.
     */
    internal val logHeadingItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 605611433,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            SectionHeading("Connection log")
        },
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * UI tests look this node up by the tag string, so the tag must stay unchanged even if the
     * text changes.
     */
    internal val emptyLogItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1815123014,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Text(
                "No traffic captured yet. Blocked/allowed flows appear here while the firewall runs.",
                modifier =
                    Modifier.testTag("pbwc:firewall-log"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        },
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * Stop and start labels are separate instances; which one shows is decided by the caller.
     */
    internal val stopButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 145862148,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Stop firewall")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Its key differs from the stop label's, so the two can swap in the same slot without being
     * matched as one group.
     */
    internal val startButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1251733861,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Start firewall")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Plain label with no styling, so it inherits the button's content colour and text style.
     */
    internal val importBlocklistButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -758115516,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Import blocklist (hosts / AdGuard)")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Card body: padding and line spacing come from the shared screen constants, so it lines up
     * with other cards.
     */
    internal val limitationsCardContent: @Composable ColumnScope.() -> Unit = composableLambdaInstance(
        key = -823679778,
        tracked = false,
        block = @Composable { _: ColumnScope ->
            Column(
                modifier = Modifier.padding(CARD_PAD),
                verticalArrangement = Arrangement.spacedBy(LINE),
            ) {
                // The card title uses titleMedium and onSurface, set apart from the bodySmall,
                // onSurfaceVariant explanation below it.
                Text(
                    "What this can and cannot see",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    modifier =
                        Modifier.semantics {
                            // Heading semantics let accessibility navigation reach this card as
                            // its own section.
                            heading()
                        },
                )
                // This long explanation is a single Text, so it wraps within the card's padded
                // column and is spaced from the title by LINE.
                Text(
                    "Encrypted DNS (DoH/DoT) and Encrypted ClientHello (ECH) hide the domain inside TLS and bypass domain-level filtering. Per-app allow/block is always enforced. Domain filtering of an otherwise-allowed app needs full traffic forwarding — turn on the experimental forwarding mode above to enable it; in split-tunnel mode allowed apps bypass the tunnel for full speed.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    ) as @Composable ColumnScope.() -> Unit
}
