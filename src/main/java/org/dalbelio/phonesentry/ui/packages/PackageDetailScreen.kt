/*
 * Renders a scrollable detail page for one inventory entry, or a short notice when the entry is
 * null. The page shows, in order: the package name, a tier badge with its summary, explanation
 * cards built from RiskExplainer, an optional AI card, a facts list and a capped permission list.
 * No state is held here. The row, the advisory state and both callbacks come from the caller, and
 * taps are reported back only through onBack and onGetAiOpinion. DetailCard and Body give every
 * section the same card layout, heading semantics and text style.
 */
package org.dalbelio.phonesentry.ui.packages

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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import org.dalbelio.phonesentry.inventory.PackageRow
import org.dalbelio.phonesentry.inventory.RiskExplainer
import org.dalbelio.phonesentry.model.RiskTier
import org.dalbelio.phonesentry.ui.advisor.AdvisoryUiState

/** Maximum number of requested permissions listed before the rest are summarised. */
private const val MAX_PERMISSIONS_SHOWN = 40

/**
 * Applied on all four sides of the screen; the bottom edge also adds footerReserve.
 */
private val SCREEN_PADDING = 16.dp
private val SECTION_GAP = 12.dp
private val CARD_PADDING = 16.dp
private val LINE_GAP = 6.dp
/**
 * Diameter of the spinner shown while the advisory request is running.
 */
private val PROGRESS_SIZE = 20.dp

/**
 * The package detail screen: metadata, the full deterministic verdict, and the plain-English
 * explanations for why the package got its tier and what disabling it would do. The disable
 * button is rendered DISABLED and is not wired to anything.
 */
@Composable
fun PackageDetailScreen(
    row: PackageRow?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
    advisorAvailable: Boolean = false,
    advisoryState: AdvisoryUiState = AdvisoryUiState.Idle,
    onGetAiOpinion: () -> Unit = {},
) {
    // verticalScroll comes before padding, so the padding sits inside the scrolled content.
    // Because of that, the bottom gap of SCREEN_PADDING plus footerReserve scrolls with the
    // content. This lets the last card be scrolled above an area of that height at the bottom of
    // the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("pbwc:package-detail")
            .verticalScroll(rememberScrollState())
            .padding(
                start = SCREEN_PADDING,
                top = SCREEN_PADDING,
                end = SCREEN_PADDING,
                bottom = SCREEN_PADDING + footerReserve,
            ),
        verticalArrangement = Arrangement.spacedBy(SECTION_GAP),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("pbwc:package-detail-back")) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back to the package list",
                )
            }
            // With no row, the heading falls back to a generic label, so the back button still has
            // a title beside it.
            Text(
                text = row?.displayLabel ?: "Installed packages",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.semantics { heading() },
            )
        }

        // return@Column leaves only the Column's content lambda, so nothing below is emitted for a
        // missing row. Because of that early return, row is smart-cast to non-null for the rest of
        // the block.
        if (row == null) {
            // The package is no longer in the inventory.
            Text(
                text = "That package is no longer in the inventory.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            return@Column
        }

        Text(
            text = row.packageName,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // --- Risk verdict. ---
        Row(
            horizontalArrangement = Arrangement.spacedBy(SECTION_GAP),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RiskTierBadge(row.tier)
            Text(
                text = RiskExplainer.tierSummary(row.tier),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

        DetailCard(title = "Why this tier") {
            // The explanation is looked up by the verdict's rule rather than by the tier, and the
            // raw rule value is printed under it.
            Body(RiskExplainer.rationale(row.verdict.rule))
            Body("Rule: ${row.verdict.rule}", muted = true)
        }

        DetailCard(title = "What disabling this would do") {
            Body(RiskExplainer.disableImpact(row.tier))
            // Only the NEVER tier gets the permanent-refusal note; every other tier gets the
            // not-yet-implemented note.
            Body(
                text = if (row.tier == RiskTier.NEVER) {
                    "This package is on the boot-critical denylist. This app will never offer to " +
                        "disable it, in this milestone or any later one."
                } else {
                    "Disabling is not implemented yet. It arrives in a later milestone, after " +
                        "backups and the staged-apply rollback path exist — deliberately in that order."
                },
                muted = true,
            )
            // With enabled set to false the empty onClick is never invoked. The test tag lets UI
            // tests check that the button is present and disabled.
            Button(
                // Deliberately disabled: no disable path exists yet.
                onClick = {},
                enabled = false,
                modifier = Modifier.testTag("pbwc:package-detail-disable"),
            ) {
                Text("Disable (not implemented yet)")
            }
        }

        // When advisorAvailable is false, advisoryState and onGetAiOpinion are never read on this
        // screen.
        if (advisorAvailable) {
            AiOpinionCard(row = row, state = advisoryState, onGetAiOpinion = onGetAiOpinion)
        }

        // --- Facts. ---
        DetailCard(title = "Facts") {
            // Each label and value pair from factRows becomes one line, in list order, such as
            // "uid: 10123".
            factRows(row).forEach { (label, value) -> Body("$label: $value") }
        }

        // The count in the title is the full list size, even when fewer entries are listed below
        // it.
        DetailCard(title = "Requested permissions (${row.facts.requestedPermissions.size})") {
            val perms = row.facts.requestedPermissions
            if (perms.isEmpty()) {
                Body("This package requests no permissions.", muted = true)
            } else {
                // With 55 permissions, the first 40 are listed and then "+ 15 more". With exactly
                // 40, the size check fails and no summary line appears.
                perms.take(MAX_PERMISSIONS_SHOWN).forEach { Body(it) }
                if (perms.size > MAX_PERMISSIONS_SHOWN) {
                    Body("+ ${perms.size - MAX_PERMISSIONS_SHOWN} more", muted = true)
                }
            }
        }
    }
}

/**
 * Builds a fixed list of 23 label and value pairs in display order. Null version name and
 * installer become "unknown", a null shared uid becomes "none", and an empty sourceDir becomes
 * "unknown". The APEX row reads yes if either isApex or isModule is set. Install and update times
 * go through formatTime, and the APK size goes through RiskExplainer.formatBytes.
 */
private fun factRows(row: PackageRow): List<Pair<String, String>> {
    val f = row.facts
    return listOf(
        "Version" to "${f.versionName ?: "unknown"} (code ${f.versionCode})",
        "Origin" to if (f.isSystem) "System app" else "User-installed app",
        "State" to "${f.enabledState.name} — ${if (f.isEffectivelyEnabled) "enabled" else "disabled"}",
        "APK size" to RiskExplainer.formatBytes(f.apkSizeBytes),
        "Installed" to formatTime(f.firstInstallTimeMillis),
        "Updated" to formatTime(f.lastUpdateTimeMillis),
        "Installer" to (f.installerPackage ?: "unknown"),
        "uid" to f.uid.toString(),
        "Shared uid" to (f.sharedUserId ?: "none"),
        "Launcher icon" to yesNo(f.hasLauncherIntent),
        "Platform signed" to yesNo(f.isPlatformSigned),
        "Persistent process" to yesNo(f.isPersistent),
        "APEX / mainline module" to yesNo(f.isApex || f.isModule),
        "RRO overlay" to yesNo(f.isOverlay),
        "Holds a system role" to yesNo(f.isRoleHolder),
        "Enabled input method" to yesNo(f.isEnabledIme),
        "Enabled accessibility service" to yesNo(f.isEnabledAccessibilityService),
        "Device admin" to yesNo(f.isDeviceAdmin),
        "eSIM service" to yesNo(f.isEuiccService),
        "Wallpaper provider" to yesNo(f.declaresWallpaperService),
        "Publishes a shared library" to yesNo(f.providesSharedLibrary),
        "Packages depending on it" to f.dependentPackageCount.toString(),
        "APK path" to f.sourceDir.ifEmpty { "unknown" },
    )
}

private fun yesNo(value: Boolean): String = if (value) "yes" else "no"

/**
 * Zero or negative timestamps read "unknown". Any other value is shown as a medium date with a
 * short time, in the default locale and time zone.
 */
private fun formatTime(millis: Long): String =
    if (millis <= 0L) "unknown" else DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))

/**
 * The heading and the advisory disclaimer appear in every state, and the body below them is chosen
 * by the state. Each state except Running ends with the Get AI opinion button. While a request is
 * running, this card therefore offers no way to start another one.
 */
@Composable
private fun AiOpinionCard(
    row: PackageRow,
    state: AdvisoryUiState,
    onGetAiOpinion: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().testTag("pbwc:package-detail-ai-card")) {
        Column(
            modifier = Modifier.padding(CARD_PADDING),
            verticalArrangement = Arrangement.spacedBy(LINE_GAP),
        ) {
            Text(
                text = "AI second opinion",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.semantics { heading() },
            )
            Body(
                text = "Advisory only, runs entirely on your phone, and optional. The AI can only " +
                    "ever RAISE the risk shown above — it can never make a package look safer, " +
                    "and never overrides the boot-critical denylist.",
                muted = true,
            )

            // Each branch only displays what the state already carries; no tiers are combined or
            // compared here.
            when (state) {
                is AdvisoryUiState.Running -> Row(
                    horizontalArrangement = Arrangement.spacedBy(SECTION_GAP),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(PROGRESS_SIZE).testTag("pbwc:package-detail-ai-progress"),
                    )
                    Body("Asking the on-device model…")
                }

                is AdvisoryUiState.Ready -> {
                    // Side-by-side badges for the heuristic and the AI tier.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SECTION_GAP),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.testTag("pbwc:package-detail-ai-verdict"),
                    ) {
                        // The heuristic and AI badges sit in two columns in one row, so the two
                        // tiers can be read side by side.
                        Column(verticalArrangement = Arrangement.spacedBy(LINE_GAP)) {
                            Body("Heuristic says", muted = true)
                            RiskTierBadge(state.heuristicTier)
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(LINE_GAP)) {
                            Body("AI says", muted = true)
                            RiskTierBadge(state.aiTier)
                        }
                    }
                    // toInt truncates, so a confidence of 0.876 shows as 87% and 0.999 as 99%.
                    Body("Confidence: ${(state.confidence * 100).toInt()}%", muted = true)
                    // The rationale line is left out entirely when the state has none.
                    state.rationale?.let { Body("“$it”") }
                    // Which sentence appears depends only on the raised flag carried in the state.
                    // The comparison of the two tiers is done before it reaches this card.
                    Body(
                        text = if (state.raised) {
                            "After combining, the effective risk was RAISED by the AI. The higher " +
                                "tier always wins."
                        } else {
                            "The deterministic verdict stands; the AI did not raise it."
                        },
                        muted = true,
                    )
                    AiOpinionButton(row = row, onGetAiOpinion = onGetAiOpinion)
                }

                is AdvisoryUiState.Unavailable -> {
                    // Advisory unavailability never changes anything — say so plainly.
                    Body(
                        "No opinion available right now (the model could not answer, or the phone " +
                            "is too hot or low on battery). Nothing changed.",
                        muted = true,
                    )
                    // The button stays available after an unavailable result, so the user can ask
                    // again.
                    AiOpinionButton(row = row, onGetAiOpinion = onGetAiOpinion)
                }

                is AdvisoryUiState.Idle -> AiOpinionButton(row = row, onGetAiOpinion = onGetAiOpinion)
            }
        }
    }
}

/**
 * Forwards the tap unchanged to onGetAiOpinion; the caller decides which request to start and
 * updates advisoryState in response.
 */
@Composable
private fun AiOpinionButton(row: PackageRow, onGetAiOpinion: () -> Unit) {
    Button(
        onClick = onGetAiOpinion,
        modifier = Modifier.testTag("pbwc:package-detail-ai-get"),
    ) { Text("Get AI opinion") }
}

/**
 * A full-width card with a title marked as a heading for accessibility, followed by the caller's
 * content. Both use the same padding and line spacing.
 */
@Composable
private fun DetailCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(CARD_PADDING),
            verticalArrangement = Arrangement.spacedBy(LINE_GAP),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.semantics { heading() },
            )
            content()
        }
    }
}

/**
 * Every line uses bodySmall text. muted switches the colour from onSurface to onSurfaceVariant for
 * secondary lines such as notes and counts.
 */
@Composable
private fun Body(text: String, muted: Boolean = false) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = if (muted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
    )
}
