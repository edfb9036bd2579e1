package org.dalbelio.phonesentry.model.privacy

/**
 * Coarse 20-point bucket for an overall score, clamped to 0..100 first.
 */
fun scoreBucket(overall: Int): String =
    when (overall.coerceIn(0, 100)) {
        in 80..100 -> "80-100"
        in 60..79 -> "60-79"
        in 40..59 -> "40-59"
        in 20..39 -> "20-39"
        else -> "0-19"
    }
