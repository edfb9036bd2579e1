/*
 * Renders the firewall screen as one LazyColumn driven by the view model's state flows. Status,
 * config, app rows, log entries, blocklist count and search text are each collected with lifecycle
 * awareness and passed as plain values into private card composables. User actions go back to the
 * view model through method references, except starting the firewall and importing a blocklist,
 * which are handed to the caller through onStart and onImportClicked. The app list is requested
 * once when the screen enters composition, and each row's selected policy is looked up in config
 * instead of being carried by the row.
 */
package org.dalbelio.phonesentry.ui.firewall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.dalbelio.phonesentry.firewall.Proto
import org.dalbelio.phonesentry.netcapture.AppPolicy
import org.dalbelio.phonesentry.netcapture.ConnectionLogEntry
import org.dalbelio.phonesentry.netcapture.EnforcementMode
import org.dalbelio.phonesentry.netcapture.FirewallStatus
import org.dalbelio.phonesentry.netcapture.LogVerdict
import org.dalbelio.phonesentry.ui.PbwcTestTags

/**
 * Outer content padding on all four sides of the list; the bottom side also gets footerReserve
 * added to it.
 */
private val PAD = 16.dp
private val SPACING = 10.dp
/**
 * CARD_PAD and LINE are internal rather than private, so other files in the same module can use
 * the same card padding and line spacing.
 */
internal val CARD_PAD = 16.dp
internal val LINE = 8.dp
/**
 * Horizontal gap used by icon rows, switch rows and the chip row alike.
 */
private val ICON_GAP = 10.dp
/**
 * Icon size shared by the status icon and each log row's verdict icon.
 */
private val ICON = 22.dp

/** The firewall screen: start/stop, global policy (master switch + fail mode
 *  + blocklist), enforcement mode, per-app allow/block and a live connection
 *  log — all on one scrolling body. [footerReserve] is added to the bottom
 *  padding so the last rows stay above the footer.
 */
@Composable
fun FirewallScreen(
    viewModel: FirewallViewModel,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
    onStart: () -> Unit = {},
    onImportClicked: () -> Unit = {},
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when it returns; each delegated read recomposes only the code that uses that value.
    val status by viewModel.status.collectAsStateWithLifecycle()
    val config by viewModel.config.collectAsStateWithLifecycle()
    val appRows by viewModel.appRows.collectAsStateWithLifecycle()
    val logEntries by viewModel.logEntries.collectAsStateWithLifecycle()
    val blocklistCount by viewModel.blocklistCount.collectAsStateWithLifecycle()
    val search by viewModel.search.collectAsStateWithLifecycle()

    // Keyed on Unit, so this runs when the screen enters composition, not on each recomposition;
    // it runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { viewModel.ensureAppsLoaded() }

    // With footerReserve = 56.dp, the bottom padding is 16 + 56 = 72.dp, so the last log row can
    // scroll clear of a footer drawn over the list.
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("pbwc:firewall-content"),
        contentPadding = PaddingValues(
            start = PAD,
            top = PAD,
            end = PAD,
            bottom = PAD + footerReserve,
        ),
        verticalArrangement = Arrangement.spacedBy(SPACING),
    ) {
        item { SectionHeading(text = "Phone firewall") }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(CARD_PAD),
                    verticalArrangement = Arrangement.spacedBy(LINE),
                ) {
                    Text(
                        text = "Per-app allow/block, a tracker-domain blocklist and a live connection log — all on-device. " +
                            "Allowed apps bypass the filter at full speed; only blocked apps' connections are inspected and dropped.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // onStart comes from the caller while onStop goes straight to the view model, so the two
        // directions of the toggle take different paths.
        item {
            StatusCard(
                status = status,
                onStart = onStart,
                onStop = viewModel::onStop,
            )
        }

        item {
            SettingsCard(
                defaultBlock = config.defaultBlock,
                failOpen = config.failOpen,
                blocklistEnabled = config.blocklistEnabled,
                blocklistCount = blocklistCount,
                onSetDefaultBlock = viewModel::onSetDefaultBlock,
                onSetFailOpen = viewModel::onSetFailOpen,
                onSetBlocklistEnabled = viewModel::onSetBlocklistEnabled,
                onImport = onImportClicked,
            )
        }

        // The enum is reduced to a boolean here: FORWARDING gives true and any other mode gives
        // false; mapping the boolean back to a mode is left to onSetForwarding.
        item {
            ModeCard(
                forwarding = config.enforcementMode == EnforcementMode.FORWARDING,
                onSetForwarding = viewModel::onSetForwarding,
            )
        }

        item { LimitationsCard() }

        item { SectionHeading(text = "Apps") }
        item {
            OutlinedTextField(
                value = search,
                onValueChange = viewModel::onSearchChanged,
                label = { Text(text = "Search apps") },
                modifier = Modifier.fillMaxWidth().testTag("pbwc:firewall-app-search"),
                singleLine = true,
            )
        }
        // Lazy list keys must be unique, so two rows with the same packageName would make
        // LazyColumn throw. The policy comes from config on each composition, so changing a policy
        // redraws the chips even when appRows is unchanged.
        items(items = appRows, key = { it.packageName }) { row ->
            AppRuleRow(
                row = row,
                policy = config.policyFor(row.packageName),
                onSet = { viewModel.onSetAppPolicy(row.packageName, it) },
            )
        }

        item { SectionHeading(text = "Connection log") }
        // An empty log shows a single hint item in place of rows, so the section never appears as
        // a bare heading.
        if (logEntries.isEmpty()) {
            item {
                Text(
                    modifier = Modifier.padding(vertical = 4.dp),
                    text = "No connections captured yet. Start the firewall, then use some apps.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // seq is the row key and must be unique across logEntries; labelForUid is called
            // during composition for each row that is composed.
            items(items = logEntries, key = { it.seq }) { entry ->
                LogRow(
                    entry = entry,
                    label = viewModel.labelForUid(entry.uid),
                )
            }
        }
    }
}

/** Large section heading exposed as an accessibility heading. */
@Composable
internal fun SectionHeading(text: String) {
    Text(
        text = text,
        modifier = Modifier.semantics { heading() },
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Shows the current status with an icon and one full-width button; whether the button stops or
 * starts depends on whether the status counts as active.
 */
@Composable
private fun StatusCard(status: FirewallStatus, onStart: () -> Unit, onStop: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(CARD_PAD),
            verticalArrangement = Arrangement.spacedBy(LINE),
        ) {
            Text(
                text = "Status",
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            // The when is an expression over every FirewallStatus case without an else, so adding
            // a status type breaks compilation here until it is handled. Starting counts as
            // active, so the button already offers Stop while startup is in progress. Error shows
            // its own message and offers Start.
            val (statusText, active) = when (status) {
                FirewallStatus.Running -> "Firewall active" to true
                FirewallStatus.Starting -> "Starting…" to true
                FirewallStatus.Stopped -> "Firewall off" to false
                is FirewallStatus.Error -> status.message to false
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ICON_GAP)) {
                // contentDescription is null because the status text next to it already carries
                // the meaning for screen readers.
                Icon(
                    imageVector = if (active) Icons.Filled.CheckCircle else Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(ICON),
                    tint = if (active) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = statusText,
                    modifier = Modifier.testTag("pbwc:firewall-status"),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Both buttons use the same test tag, so tests find the toggle under one tag and tell
            // the states apart by their label.
            if (active) {
                Button(
                    onClick = onStop,
                    modifier = Modifier.fillMaxWidth().testTag("pbwc:firewall-toggle"),
                ) { Text(text = "Stop firewall") }
            } else {
                Button(
                    onClick = onStart,
                    modifier = Modifier.fillMaxWidth().testTag("pbwc:firewall-toggle"),
                ) { Text(text = "Start firewall") }
            }
        }
    }
}

/**
 * Stateless: each switch shows the value it is given and reports changes only through its
 * callback, so a switch visibly flips only after the view model emits a config with the new value.
 */
@Composable
private fun SettingsCard(
    defaultBlock: Boolean,
    failOpen: Boolean,
    blocklistEnabled: Boolean,
    blocklistCount: Int,
    onSetDefaultBlock: (Boolean) -> Unit,
    onSetFailOpen: (Boolean) -> Unit,
    onSetBlocklistEnabled: (Boolean) -> Unit,
    onImport: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(CARD_PAD),
            verticalArrangement = Arrangement.spacedBy(LINE),
        ) {
        Text(
            text = "Global policy",
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        // The label describes the current setting rather than the action. With defaultBlock =
        // true, unlisted apps are blocked and only apps set to Allow get through.
        SwitchRow(
            text = if (defaultBlock) "Block apps by default (allow only chosen apps)"
            else "Allow apps by default (block only chosen apps)",
            checked = defaultBlock,
            onCheckedChange = onSetDefaultBlock,
            tag = "pbwc:firewall-default-policy",
        )

        // The wording changes with the value, so the text always states what happens to traffic if
        // the firewall errors.
        SwitchRow(
            text = if (failOpen) "Fail open (allow traffic if the firewall errors)"
            else "Fail closed (drop traffic if the firewall errors)",
            checked = failOpen,
            onCheckedChange = onSetFailOpen,
            tag = "pbwc:firewall-fail-mode",
        )

        // The domain count is shown even when the blocklist is switched off, so the user can see
        // what enabling it would apply.
        SwitchRow(
            text = "Use tracker blocklist ($blocklistCount domains)",
            checked = blocklistEnabled,
            onCheckedChange = onSetBlocklistEnabled,
            tag = "pbwc:firewall-blocklist-toggle",
        )

        // Import is handed to the caller, so this card never deals with files itself.
        OutlinedButton(
            onClick = onImport,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:firewall-blocklist-import"),
        ) { Text(text = "Import blocklist from file…") }
        }
    }
}

/**
 * A label and a switch in one row; the test tag goes on the switch itself, so tests can toggle it
 * directly.
 */
@Composable
private fun SwitchRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, tag: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width left after the switch, so long labels wrap and the
        // switch stays on the right edge.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(tag),
        )
    }
}

/** The enforcement-mode control: a switch between the default split-tunnel
 *  mode and the experimental forwarding mode.
 */
@Composable
private fun ModeCard(forwarding: Boolean, onSetForwarding: (Boolean) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(CARD_PAD),
            verticalArrangement = Arrangement.spacedBy(LINE),
        ) {
            Text(
                text = "Enforcement mode",
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            SwitchRow(
                text = "Full traffic forwarding (experimental)",
                checked = forwarding,
                onCheckedChange = onSetForwarding,
                tag = "pbwc:firewall-forwarding-toggle",
            )
            // Explanatory text for the switch above; it describes what each mode does but has no
            // effect on which mode is active.
            Text(
                text = "Off: split tunnel (default, proven). Allowed apps bypass the tunnel at full speed; " +
                    "only chosen apps are captured and blocked. On: every app's traffic is captured and " +
                    "forwarded through the tunnel, so an otherwise-allowed app can be filtered per-domain " +
                    "(e.g. block a tracker domain while the app keeps working). Experimental and may reduce " +
                    "throughput; per-app allow/block is enforced most reliably in split-tunnel mode.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Static text only; it takes no state and has no callbacks.
 */
@Composable
internal fun LimitationsCard() {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(CARD_PAD),
            verticalArrangement = Arrangement.spacedBy(LINE),
        ) {
            Text(
                text = "What this can and can't do",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "Can: per-app allow/block for HTTP/HTTPS/DNS/QUIC (TCP & UDP) and other IP traffic — " +
                    "the main thing you'd want to lock down on a burner.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = "Can't (by design): allow or block individual sites/domains — Android only reveals the " +
                    "destination IP, not the site. A blocked app loses all traffic, including the sites you'd " +
                    "like to keep. Android 10+ randomizes app addresses, so tracking a specific host needs " +
                    "DNS→IP correlation with brief stale-IP overlap. A device-wide VPN (incl. this firewall's " +
                    "capture mechanism) is a single point of failure: a crash or bad rule cuts all networking " +
                    "until it's fixed or disabled. Chain this with Phone as WiFi Client for full separation.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = "Tip: keep the VPN app running in the background — if it's swiped away, Android drops " +
                    "the VPN and all traffic (even allowed apps') goes offline until it's reopened.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * One card per app with three chips; the selected chip reflects the policy passed in, not any
 * field of the row.
 */
@Composable
internal fun AppRuleRow(row: FirewallAppRow, policy: AppPolicy, onSet: (AppPolicy) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().testTag(PbwcTestTags.firewallApp(row.packageName))) {
        Column(modifier = Modifier.padding(CARD_PAD), verticalArrangement = Arrangement.spacedBy(LINE)) {
            // Label and package name are limited to one line with an ellipsis, so long names don't
            // change the card height.
            Text(
                text = row.label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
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
            // A chip is selected when policy equals its value. Tapping calls onSet even for the
            // chip that is already selected, so the current choice can be sent again.
            Row(horizontalArrangement = Arrangement.spacedBy(ICON_GAP), verticalAlignment = Alignment.Top) {
                PolicyChip("Default", policy == AppPolicy.DEFAULT) { onSet(AppPolicy.DEFAULT) }
                PolicyChip("Block", policy == AppPolicy.BLOCK) { onSet(AppPolicy.BLOCK) }
                PolicyChip("Allow", policy == AppPolicy.ALLOW) { onSet(AppPolicy.ALLOW) }
            }
        }
    }
}

@Composable
private fun PolicyChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(text = label) })
}

/**
 * One log line: verdict icon, app label, the protocol and target, then the verdict word at the
 * end.
 */
@Composable
internal fun LogRow(entry: ConnectionLogEntry, label: String) {
    val visual = verdictVisual(entry.verdict)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
    ) {
        // The icon's contentDescription is the verdict word, so screen readers announce the
        // verdict along with the icon.
        Icon(
            imageVector = visual.icon,
            contentDescription = visual.text,
            modifier = Modifier.size(ICON),
            tint = visual.tint(),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The domain is preferred and the remote address is used only when domain is null. For
            // example, a TCP entry with domain example.com and port 443 reads "TCP
            // example.com:443".
            val host = entry.domain ?: entry.remote
            Text(
                text = "${protoName(entry.proto)} $host:${entry.port}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The verdict word uses the same tint as the icon, so color and text agree for each
        // verdict.
        Text(
            text = visual.text,
            color = visual.tint(),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Exhaustive over LogVerdict with no else, so a new verdict must be given a visual here before the
 * code compiles. The tint is stored as a lambda and called where it is used, so the color is read
 * from the theme active at that point.
 */
@Composable
private fun verdictVisual(verdict: LogVerdict): VerdictVisual = when (verdict) {
    LogVerdict.ALLOWED -> VerdictVisual(Icons.Filled.CheckCircle, "Allowed") { MaterialTheme.colorScheme.primary }
    LogVerdict.BLOCKED_RULE -> VerdictVisual(Icons.Filled.Block, "Blocked") { MaterialTheme.colorScheme.error }
    LogVerdict.BLOCKED_BLOCKLIST -> VerdictVisual(Icons.Filled.Block, "Tracker") { MaterialTheme.colorScheme.tertiary }
}

/**
 * Only the TCP and UDP constants get their own names; any other protocol number, including unknown
 * ones, is shown as "IP".
 */
private fun protoName(proto: Int): String = when (proto) {
    Proto.TCP -> "TCP"
    Proto.UDP -> "UDP"
    else -> "IP"
}
