/*
 * Holds the background and foreground color pair for one risk tier.
 */
package org.dalbelio.phonesentry.ui.packages

import androidx.compose.ui.graphics.Color

data class TierColors(
    val container: Color,
    val onContainer: Color,
)
