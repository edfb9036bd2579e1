package org.dalbelio.phonesentry.ui

/**
 * The user-facing label and copy the dashboard shows.
 *
 * Put user facing text here, not inline in composables.
 */
object DashboardContent {
  /** Screen title. */
  const val TITLE = "Phone Sentry"

  /** One-line purpose statement under the title. */
  const val SUBTITLE =
    "Safety first. Disabling apps needs Shizuku; boot-critical packages can never be turned off."

  /** Navigation button for the Shizuku status screen. */
  const val SHIZUKU_ACTION = "Shizuku status"

  /** Navigation button for the VPN / egress screen. */
  const val VPN_ACTION = "VPN / Egress"

  /** Navigation button for the CPU usage screen. */
  const val CPU_ACTION = "CPU usage by app"

  /** Navigation button for the staged disable flow. */
  const val DISABLE_ACTION = "Disable bloatware (staged)"

  /** Navigation button for app data backups. */
  const val BACKUP_ACTION = "Back up & restore data"

  /** Navigation button for the privacy dashboard. */
  const val PRIVACY_ACTION = "Privacy dashboard"

  /** Navigation button for the permission auditor. */
  const val AUDITOR_ACTION = "Permission auditor"

  /** Navigation button for the per-app firewall. */
  const val FIREWALL_ACTION = "Firewall (block app network)"

  /** Navigation button for the "what changed" diff (the re-bloat watch). */
  const val BOOTDIFF_ACTION = "What changed (re-bloat watch)"

  /** Navigation button for the update screen. */
  const val UPDATE_ACTION = "Check for updates"

  /** Navigation button for optional on-device AI model management. */
  const val MODELS_ACTION = "AI advisor (optional)"

  /** The tier rows of the permission-model summary. */
  val TIER_SUMMARY: List<String> =
    listOf(
      "Tier 0 — always works: inventory, backups, risk classification.",
      "Tier 1 — usage access: behaviour signals.",
      "Tier 2 — Shizuku (uid 2000): the actual disable/enable. Not root.",
      "Tier 3 — opt-in VPN capture: time-boxed, displaces Mullvad while running.",
    )

  /** The last row of the tier summary. */
  val LAST_LINE: String = TIER_SUMMARY.last()

  /** Boot-critical denylist explanation card title. */
  const val CARD_DENYLIST = "Boot-critical denylist"

  /** The denylist explanation: shown, not configurable. */
  const val DENYLIST_NOTE =
    "Compiled in, not configurable. These rules short-circuit before any scoring, " +
      "and before the optional AI second opinion is even consulted."

  /** Native bridge probe card title. */
  const val CARD_NATIVE = "Native bridge (JNI)"

  /** Privilege-tier explanation card title. */
  const val CARD_TIERS = "Privilege tiers"
}
