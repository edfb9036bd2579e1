/*
 * Renders the privacy dashboard in Compose from a PrivacyDashboardUiState: a centered spinner
 * while loading, otherwise one scrolling column. A PrivacyScore feeds every part of that column:
 * overall and band drive the ring, weakest drives the nudge card, and subScores become one
 * tappable card each. Each card's click handler comes from actions.forSubScore for that card's id.
 * Band labels and the ring's spoken description come from PrivacyDashboardContent, and fixed test
 * tags mark each region for UI tests.
 */
package org.dalbelio.phonesentry.ui.privacy

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.dalbelio.phonesentry.model.privacy.PrivacyScore
import org.dalbelio.phonesentry.model.privacy.ScoreBand
import org.dalbelio.phonesentry.model.privacy.SubScore
import org.dalbelio.phonesentry.ui.PbwcTestTags

/**
 * Shared spacing and sizing values used by every layout below.
 */
private val HORIZONTAL_PADDING = 16.dp
private val VERTICAL_PADDING = 12.dp
private val CARD_SPACING = 12.dp
/**
 * Declared internal rather than private, so it is visible anywhere in the module and not only in
 * this file.
 */
internal val CARD_INNER_PADDING = 16.dp
private val CARD_LINE_SPACING = 6.dp
/**
 * The ring and its stroke together set the arc geometry: a 180dp box with a 16dp stroke gives an
 * arc whose centerline sits 8dp in from each edge and spans 164dp.
 */
private val RING_SIZE = 180.dp
private val RING_STROKE = 16.dp

/**
 * The privacy-dashboard screen body. It renders the given
 * [PrivacyDashboardUiState] and forwards clicks via [actions].
 *
 * @param state the dashboard state — [PrivacyDashboardUiState.Loading] shows a
 *   progress body, [PrivacyDashboardUiState.Ready] shows the scored dashboard.
 * @param modifier caller-supplied padding and sizing.
 * @param footerReserve extra bottom padding added below the scrollable content.
 * @param actions click callbacks for the sub-score cards.
 */
@Composable
fun PrivacyDashboardScreen(
    state: PrivacyDashboardUiState,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
    actions: PrivacyDashboardActions = PrivacyDashboardActions(),
) {
    // Loading is matched as a single value and Ready by type, whose score and degraded flag are
    // unpacked. Only the Ready branch receives footerReserve and actions.
    when (state) {
        PrivacyDashboardUiState.Loading -> LoadingBody(modifier = modifier)
        is PrivacyDashboardUiState.Ready ->
            PrivacyDashboardScreenContent(
                score = state.score,
                degraded = state.degraded,
                actions = actions,
                modifier = modifier,
                footerReserve = footerReserve,
            )
    }
}

/** The loading body shown while the score is not yet available. */
@Composable
private fun LoadingBody(modifier: Modifier) {
    // Fills the available space and centers the spinner and caption both ways. footerReserve is
    // not applied here.
    Column(
        modifier = modifier.fillMaxSize().padding(HORIZONTAL_PADDING),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(modifier = Modifier.testTag("pbwc:privacy-progress"))
        Text(
            text = "Scoring your privacy…",
            modifier = Modifier.padding(top = CARD_SPACING),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The dashboard proper: a short orienting intro, the overall ring, a degraded
 * note (only when [degraded] is set), the [NudgeCard] for the weakest
 * sub-score, then the per-sub-score cards, each tappable via [actions].
 */
@Composable
fun PrivacyDashboardScreenContent(
    score: PrivacyScore,
    degraded: Boolean,
    actions: PrivacyDashboardActions = PrivacyDashboardActions(),
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
) {
    // Modifier order matters here. The padding comes after verticalScroll, so it sits inside the
    // scrolled content and scrolls with it. The bottom padding grows by footerReserve, for example
    // 12dp + 48dp = 60dp below the last card, or 12dp when the reserve is 0.
    Column(
        modifier =
        modifier
            .fillMaxSize()
            .testTag("pbwc:privacy-content")
            .verticalScroll(rememberScrollState())
            .padding(
                start = HORIZONTAL_PADDING,
                top = VERTICAL_PADDING,
                end = HORIZONTAL_PADDING,
                bottom = VERTICAL_PADDING + footerReserve,
            ),
        verticalArrangement = Arrangement.spacedBy(CARD_SPACING),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Marked as a heading so accessibility services can jump to it by heading navigation.
        Text(
            text = "Privacy dashboard",
            modifier = Modifier.fillMaxWidth().semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text =
            "Your at-a-glance privacy posture, scored from every protection " +
                "in Phone Sentry. Tap any card to go straight to that feature.",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Gets only the overall number and band. The sub-scores are drawn separately below.
        ScoreRing(score = score.overall, band = score.band)
        // This card only explains the situation. Nothing in this composable removes or recomputes
        // sub-scores, so what is excluded depends entirely on the PrivacyScore passed in.
        if (degraded) {
            Card(
                modifier = Modifier.fillMaxWidth().testTag("pbwc:privacy-degraded-note"),
            ) {
                Text(
                    text =
                    "Some live sub-scores could not be read, so their scores are not " +
                        "shown and those areas are excluded from the overall estimate.",
                    modifier = Modifier.padding(CARD_INNER_PADDING),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Always shown, including when degraded is set, and built from whatever sub-score
        // score.weakest returns.
        NudgeCard(score = score.weakest)
        Column(
            modifier = Modifier.fillMaxWidth().testTag("pbwc:privacy-subscore-list"),
            verticalArrangement = Arrangement.spacedBy(CARD_SPACING),
            horizontalAlignment = Alignment.Start,
        ) {
            // Cards appear in the order of the subScores list, and an empty list leaves the column
            // empty. forSubScore is called during composition for each id and returns the lambda
            // used as that card's onClick.
            score.subScores.forEach { snapshot ->
                SubScoreCard(score = snapshot, onClick = actions.forSubScore(snapshot.id))
            }
        }
    }
}

/** The overall 0-100 score drawn as a colored progress ring with the number + band label. */
@Composable
private fun ScoreRing(
    score: Int,
    band: ScoreBand,
) {
    // Theme colors and the description are read here, outside the Canvas, because its draw lambda
    // is not composable and cannot read MaterialTheme.
    val bandColor = bandColor(band)
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    // Attached to the Canvas semantics, so a screen reader announces the ring as a whole and not
    // only the text on top of it.
    val description = PrivacyDashboardContent.ringContentDescription(score, band)
    Box(
        modifier = Modifier.size(RING_SIZE).testTag("pbwc:privacy-score-ring"),
        contentAlignment = Alignment.Center,
    ) {
        // The progress sweep clamps the score before scaling it. For example, 73 gives 262.8°, 150
        // is clamped to 100 and gives a full 360°, and -5 is clamped to 0 and gives 0°.
        Canvas(
            modifier =
            Modifier.size(RING_SIZE).semantics {
                contentDescription = description
            },
        ) {
            // Converts dp to pixels using the current density. At density 2, the 16dp stroke
            // becomes 32px.
            val strokePx = RING_STROKE.toPx()
            val stroke = Stroke(width = strokePx, cap = StrokeCap.Round)
            // A stroke is centered on its path, so the arc is inset by half the stroke width to
            // keep the whole stroke inside the canvas. At density 2 the canvas is 360px, the inset
            // is 16px and the arc box is 328px, so the outer edge of the stroke lands exactly on 0
            // and 360.
            val inset = strokePx / 2f
            val arcSize = Size(width = size.width - strokePx, height = size.height - strokePx)
            val topLeft = Offset(inset, inset)
            // Background track: a full, muted circle.
            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = stroke,
            )
            // Progress: the score fraction, drawn clockwise from the top (-90°).
            drawArc(
                color = bandColor,
                startAngle = -90f,
                sweepAngle = 360f * (score.coerceIn(0, 100) / 100f),
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = stroke,
            )
        }
        // Stacked on top of the Canvas and centered by the Box. The number prints score as given,
        // while only the arc uses the clamped value.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = score.toString(),
                modifier = Modifier.testTag("pbwc:privacy-score-number"),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.displayMedium,
            )
            Text(
                text = "/ 100",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = PrivacyDashboardContent.bandLabel(band),
                modifier = Modifier.testTag("pbwc:privacy-score-band"),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/** The suggested next step — the weakest sub-score's label and next step. */
@Composable
private fun NudgeCard(score: SubScore) {
    // Unlike the sub-score cards, this card has no onClick, so it cannot be tapped.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("pbwc:privacy-nudge"),
    ) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "What to do next",
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            // Combines the label and next step into one line in the form "label: nextStep".
            Text(
                text = "${score.label}: ${score.nextStep}",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** One sub-score card — its label, value, band, reason, and next step — tappable via [onClick]. */
@Composable
private fun SubScoreCard(
    score: SubScore,
    onClick: () -> Unit,
) {
    // The test tag is built from the name of the sub-score's id, so each card gets a distinct tag
    // as long as the ids differ.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag(PbwcTestTags.privacySubScore(score.id.name)),
    ) {
        Column(
            modifier = Modifier.padding(CARD_INNER_PADDING),
            verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
            horizontalAlignment = Alignment.Start,
        ) {
            // Calls the private title-row composable defined below, not the foundation Row layout.
            Row(score = score)
            Text(
                text = score.why,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = score.nextStep,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The title row of a sub-score card: the label on the left, the score · band chip on the right. */
@Composable
private fun Row(score: SubScore) {
    // This call resolves to the foundation Row, because its named arguments (modifier,
    // horizontalArrangement, verticalAlignment) match that overload and not this function's single
    // score parameter. It therefore does not call itself.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = score.label,
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        // Shows the raw value, then a middle dot, then the band label, as in "42 · " followed by
        // the label.
        Text(
            text = "${score.value} · ${PrivacyDashboardContent.bandLabel(score.band)}",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/** The theme color for a [ScoreBand] — primary (strong), secondary (moderate), error (weak). */
@Composable
private fun bandColor(band: ScoreBand): Color =
    when (band) {
        // This when has no else branch, so adding a new entry to ScoreBand stops this from
        // compiling until the new band is given a color.
        ScoreBand.STRONG -> MaterialTheme.colorScheme.primary
        ScoreBand.MODERATE -> MaterialTheme.colorScheme.secondary
        ScoreBand.WEAK -> MaterialTheme.colorScheme.error
    }
