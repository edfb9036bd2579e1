/*
 * Holds the fixed English text for the boot/update diff screen, plus two helpers that build text
 * from values. One helper picks a singular or plural count phrase. The other turns an optional
 * snapshot time into a "last snapshot" line, using the device's default locale and time zone.
 */
package org.dalbelio.phonesentry.ui.bootdiff

import java.text.DateFormat
import java.util.Date

/** Plain-language strings for the boot/update diff screen. */
object BootDiffContent {
    const val TITLE = "What changed"
    const val DASHBOARD_ACTION = "What changed (re-bloat watch)"

    const val SUBTITLE =
        "Compares your phone now with the last snapshot, to catch bloatware an update quietly " +
            "turned back on."

    const val NO_CHANGES = "Nothing has changed since the last snapshot."
    const val FIRST_RUN =
        "No snapshot yet. Take one now to set a baseline; next time this screen will show what " +
            "changed since."
    const val ADDED_TITLE = "New packages"
    const val ADDED_NOTE = "These appeared since the last snapshot (often new system apps after an update)."
    const val REMOVED_TITLE = "Gone"
    const val REMOVED_NOTE = "These were present at the last snapshot but are no longer installed."
    const val REENABLED_TITLE = "Turned back on"
    const val REENABLED_NOTE =
        "You had disabled these, but they are enabled again — often an OEM update re-adding bloat."
    const val TAKE_SNAPSHOT = "Take snapshot"
    const val RETAKE_SNAPSHOT = "Update snapshot"
    const val OPEN_DISABLE = "Re-disable in the debloat tool"

    /**
     * Only a count of exactly 1 takes the singular; 0 and negatives take the plural, e.g.
     * countLabel(0, "app", "apps") gives "0 apps" and countLabel(1, "app", "apps") gives "1 app".
     */
    fun countLabel(
        count: Int,
        singular: String,
        plural: String,
    ): String = if (count == 1) "1 $singular" else "$count $plural"

    /**
     * A null time means there is no baseline yet; otherwise the epoch-millisecond value is shown
     * as a medium-length date with a short time.
     */
    fun lastSnapshot(atMillis: Long?): String =
        if (atMillis == null) {
            "No previous snapshot."
        } else {
            val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(atMillis))
            "Last snapshot: $date"
        }
}
