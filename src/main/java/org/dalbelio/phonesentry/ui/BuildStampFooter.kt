/*
 * Draws a full-width band at the bottom-start of the enclosing Box with a small build-stamp label,
 * and reports the band's height so the parent can keep other content clear of it. The band is
 * measured after layout, the pixel height is converted to Dp with the current density, and a fixed
 * gap is added before calling back. The callback can fire more than once, on first layout and on
 * each later size change.
 */
package org.dalbelio.phonesentry.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Footer spacing.
private val SIDE_PADDING = 12.dp
private val BOTTOM_PADDING = 8.dp
private val TOP_PADDING = 6.dp
/**
 * Not used as padding; it is only added to the reported height, so a parent reserving that height
 * leaves this gap above the band.
 */
private val CONTENT_GAP = 8.dp

/**
 * Build-stamp string shown in the footer.
 */
fun buildStampText(): String = "build 2026-07-23 20:37 ET"

/**
 * Bottom-left build/time stamp.
 *
 * Draws the build-stamp text (see [buildStampText]) in the muted
 * [MaterialTheme.colorScheme.onSurfaceVariant] on a full-width
 * [MaterialTheme.colorScheme.surface] band; no border.
 * [onHeightMeasured] reports the band's measured height plus [CONTENT_GAP] so the owning
 * `Box` can reserve space for it.
 */
@Composable
fun BoxScope.BuildStampFooter(
    modifier: Modifier = Modifier,
    onHeightMeasured: (Dp) -> Unit = {},
) {
    // Captured here because the onSizeChanged lambda runs outside composition and cannot read
    // LocalDensity itself.
    val density = LocalDensity.current
    // Example: a 72 px band at density 3.0 reports 24.dp + 8.dp = 32.dp.
    Box(
        modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .testTag("pbwc:build-stamp-band")
            .onSizeChanged { size ->
                onHeightMeasured(with(density) { size.height.toDp() } + CONTENT_GAP)
            },
    ) {
        // The accessibility description below is its own literal, separate from buildStampText, so
        // it does not follow edits to the visible text.
        Text(
            text = buildStampText(),
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(
                    start = SIDE_PADDING,
                    top = TOP_PADDING,
                    end = SIDE_PADDING,
                    bottom = BOTTOM_PADDING,
                ).testTag("pbwc:build-stamp-footer")
                .semantics { contentDescription = "Build timestamp 2026-07-23 20:37 ET" },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
