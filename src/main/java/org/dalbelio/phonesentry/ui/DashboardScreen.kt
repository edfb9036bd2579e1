package org.dalbelio.phonesentry.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.dalbelio.phonesentry.sysprobe.NativeProbe

/** Horizontal padding of the content column. */
private val HORIZONTAL_PADDING = 16.dp

/** Vertical padding of the content column. */
private val VERTICAL_PADDING = 12.dp

/** Vertical gap between the items of the content column. */
private val CARD_SPACING = 12.dp

/** Inner padding of each `Card`. */
private val CARD_INNER_PADDING = 16.dp

/** Vertical gap between items inside a card. */
private val CARD_LINE_SPACING = 6.dp

/**
 * Dashboard: launcher buttons for the app's screens plus informational cards.
 *
 * @param modifier Applied to the scrollable column's outer `Modifier`.
 * @param footerReserve Additional bottom padding reserved by the caller
 *   for a Scaffold bottomBar.
 * @param onOpenPackages Forwards the Packages launcher button click.
 * @param onOpenShizuku Forwards the Shizuku pairing launcher button click.
 * @param onOpenUpdate Forwards the App Updates launcher button click.
 * @param onOpenDisable Forwards the Battery / disable-list launcher button click.
 * @param onOpenBackup Forwards the Backup & share launcher button click.
 * @param onOpenFirewall Forwards the Firewall launcher button click.
 * @param onOpenVpn Forwards the Local VPN launcher button click.
 * @param onOpenModels Forwards the Models launcher button click.
 * @param onOpenCpu Forwards the CPU during sleep launcher button click.
 * @param onOpenAuditor Forwards the System Auditor launcher button click.
 * @param onOpenBootDiff Forwards the Boot diff launcher button click.
 * @param onOpenPrivacy Forwards the Privacy Dashboard launcher button click.
 */
@Composable
fun DashboardScreen(
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
    onOpenPackages: () -> Unit = {},
    onOpenShizuku: () -> Unit = {},
    onOpenUpdate: () -> Unit = {},
    onOpenDisable: () -> Unit = {},
    onOpenBackup: () -> Unit = {},
    onOpenFirewall: () -> Unit = {},
    onOpenVpn: () -> Unit = {},
    onOpenModels: () -> Unit = {},
    onOpenCpu: () -> Unit = {},
    onOpenAuditor: () -> Unit = {},
    onOpenBootDiff: () -> Unit = {},
    onOpenPrivacy: () -> Unit = {},
) {
    // Probed once and remembered across recompositions.
    val probe = remember { NativeProbe.describe() }
    // Like the probe text, this is read only when the screen enters composition and is not
    // refreshed while it stays shown. Leaving and re-entering composition reads it again.
    val procCount = remember { NativeProbe.visibleProcessCount() }

    // The padding comes after verticalScroll, so it belongs to the scrolled content and is reached
    // at the end of the scroll rather than staying fixed at the edges. The bottom inset adds
    // footerReserve so the last card can scroll clear of a bottomBar: with footerReserve = 80.dp
    // the bottom padding is 12 + 80 = 92.dp.
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("pbwc:content-column")
            .verticalScroll(rememberScrollState())
            .padding(
                start = HORIZONTAL_PADDING,
                top = VERTICAL_PADDING,
                end = HORIZONTAL_PADDING,
                bottom = VERTICAL_PADDING + footerReserve,
            ),
        verticalArrangement = Arrangement.spacedBy(CARD_SPACING),
    ) {
        // Marking this as a heading lets accessibility services jump straight to it.
        Text(
            text = "Phone Sentry",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = "Safety first. Disabling apps needs Shizuku; " +
                "boot-critical packages can never be turned off.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Primary launchers (Privacy & Packages) are filled; the rest are outlined.
        Button(
            onClick = onOpenPrivacy,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:privacy-entry"),
        ) { Text("Privacy Dashboard") }
        // The "pbwc:" test tags are the names UI tests can use to find these nodes, so renaming a
        // tag can break tests that look it up.
        Button(
            onClick = onOpenPackages,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:packages-entry"),
        ) { Text("Packages") }
        OutlinedButton(
            onClick = onOpenShizuku,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:shizuku-entry"),
        ) { Text("Shizuku pairing") }
        OutlinedButton(
            onClick = onOpenCpu,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:cpu-entry"),
        ) { Text("CPU during sleep") }
        OutlinedButton(
            onClick = onOpenAuditor,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:auditor-entry"),
        ) { Text("System Auditor") }
        OutlinedButton(
            onClick = onOpenBootDiff,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:bootdiff-entry"),
        ) { Text("Boot diff") }
        OutlinedButton(
            onClick = onOpenDisable,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:disable-entry"),
        ) { Text("Battery") }
        OutlinedButton(
            onClick = onOpenFirewall,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:firewall-entry"),
        ) { Text("Firewall") }
        OutlinedButton(
            onClick = onOpenVpn,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:vpn-entry"),
        ) { Text("Local VPN") }
        OutlinedButton(
            onClick = onOpenBackup,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:backup-entry"),
        ) { Text("Backup & share") }
        OutlinedButton(
            onClick = onOpenModels,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:models-entry"),
        ) { Text("Models (Gemma / LFM)") }
        OutlinedButton(
            onClick = onOpenUpdate,
            modifier = Modifier.fillMaxWidth().testTag("pbwc:update-entry"),
        ) { Text("App Updates") }

        // The probe string is displayed exactly as returned, with no formatting or length limit.
        InfoCard(title = "Native bridge (JNI)") {
            Text(
                text = probe,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.testTag("pbwc:native-probe"),
            )
            // Any negative count is shown as unavailable. Zero is a real count and is printed as
            // 0.
            val procLine = if (procCount >= 0) {
                "/proc entries visible to this app: $procCount"
            } else {
                "/proc entries visible: unavailable"
            }
            Text(
                text = procLine,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // This list is a fixed string and is never computed from any list at runtime, so it only
        // stays accurate if it is edited by hand.
        InfoCard(title = "Boot-critical denylist") {
            Text(
                text = "com.android.systemui, com.android.bluetooth, " +
                    "com.google.android.gms, com.google.android.gsf, " +
                    "com.android.providers.telephony, android " +
                    "(+ the running default launcher, resolved per-device at runtime)",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

        // This card shows only fixed text and reads no device state.
        InfoCard(title = "Privilege tiers") {
            Text(
                text = "Tier 1 — foreground / accessibility (no root): " +
                    "TYPE_ACCESSIBILITY_OVERLAY window, accessibility reader feeds " +
                    "the motif parser at runtime.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Every card has a title marked as a heading, followed by the caller's content. Title and content
 * share one column with CARD_LINE_SPACING between them.
 */
@Composable
private fun InfoCard(title: String, content: @Composable () -> Unit) {
    // Full width keeps the cards' edges in line with the full-width launcher buttons above.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.semantics { heading() },
            )
            // Each top-level item the content emits becomes its own spaced row. Wrapping several
            // items in one Column removes the spacing between them.
            content()
        }
    }
}
