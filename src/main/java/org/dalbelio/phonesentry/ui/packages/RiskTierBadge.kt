/*
 * Renders a compact, color-coded badge for a risk tier. RiskTierBadge gets the tier's container
 * colors from tierColors and its icon from tierIcon. It draws them with a text label inside a
 * rounded Surface whose content color tints both the icon and the text. Both mapping functions are
 * public and can be called on their own.
 */
package org.dalbelio.phonesentry.ui.packages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import org.dalbelio.phonesentry.model.RiskTier

private val BADGE_CORNER = 8.dp
private val BADGE_H_PADDING = 8.dp
private val BADGE_V_PADDING = 4.dp
private val ICON_SIZE = 16.dp
private val ICON_GAP = 4.dp

/** Pairs a [RiskTier] icon with its label and tier-coded color container. */
@Composable
fun RiskTierBadge(
    tier: RiskTier,
    modifier: Modifier = Modifier,
) {
    // Colors are read from the theme during composition, so a theme change recomposes the badge
    // with the new scheme colors.
    val tierColors = tierColors(tier)
    // Surface sets contentColor as the local content color, so the Icon and Text below, which set
    // no color of their own, are drawn in onContainer.
    Surface(
        shape = RoundedCornerShape(BADGE_CORNER),
        color = tierColors.container,
        contentColor = tierColors.onContainer,
        // Hides the icon and label from accessibility services
        modifier = modifier.clearAndSetSemantics { },
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
            modifier = Modifier.padding(horizontal = BADGE_H_PADDING, vertical = BADGE_V_PADDING),
        ) {
            Icon(
                imageVector = tierIcon(tier),
                contentDescription = null,
                modifier = Modifier.size(ICON_SIZE),
            )
            Text(
                text = PackageScreenContent.tierLabel(tier),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Picks a container color and its matching on-container color from the current Material scheme;
 * for example, RISKY gives onTertiaryContainer content on tertiaryContainer. It must be composable
 * because the scheme is read from the composition.
 */
@Composable
fun tierColors(tier: RiskTier): TierColors {
    val scheme = MaterialTheme.colorScheme
    return when (tier) {
        RiskTier.SAFE -> TierColors(scheme.primaryContainer, scheme.onPrimaryContainer)
        RiskTier.CAUTION -> TierColors(scheme.secondaryContainer, scheme.onSecondaryContainer)
        RiskTier.RISKY -> TierColors(scheme.tertiaryContainer, scheme.onTertiaryContainer)
        RiskTier.NEVER -> TierColors(scheme.errorContainer, scheme.onErrorContainer)
    }
}

/**
 * Plain, non-composable mapping with no else branch, so a new RiskTier value will not compile here
 * until it is given an icon.
 */
fun tierIcon(tier: RiskTier): ImageVector =
    when (tier) {
        RiskTier.SAFE -> Icons.Filled.CheckCircle
        RiskTier.CAUTION -> Icons.Filled.Info
        RiskTier.RISKY -> Icons.Filled.Warning
        RiskTier.NEVER -> Icons.Filled.Block
    }
