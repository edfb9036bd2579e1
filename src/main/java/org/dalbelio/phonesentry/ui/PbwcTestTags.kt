package org.dalbelio.phonesentry.ui

/**
 * Stable test tags for Phone Sentry.
 *
 * Labels are for humans and can be reworded; test tags are the stable
 * contract the UI tests look up.
 *
 * Tag naming: `"pbwc:…"`, lowercase, words dash-separated; per-item tags
 * append `:` and the item's id.
 */
object PbwcTestTags {
  // ---------------------------------------------------------------------------
  // App shell and navigation
  // ---------------------------------------------------------------------------

  /** The screen-switching scaffold wrapping every top-level surface. */
  const val CONTENT_COLUMN = "pbwc:content-column"

  // ---------------------------------------------------------------------------
  // Build stamp
  // ---------------------------------------------------------------------------

  /** Build stamp band. */
  const val BUILD_STAMP_BAND = "pbwc:build-stamp-band"

  /** Same stamp as page footer. */
  const val BUILD_STAMP_FOOTER = "pbwc:build-stamp-footer"

  /** Packages navigation button. */
  const val PACKAGES_ENTRY_BUTTON = "pbwc:packages-entry"

  /** Shizuku status navigation button. */
  const val SHIZUKU_ENTRY_BUTTON = "pbwc:shizuku-entry"

  /** Shizuku status screen content. */
  const val SHIZUKU_CONTENT = "pbwc:shizuku-content"

  /** Shizuku status headline line. */
  const val SHIZUKU_STATE_HEADLINE = "pbwc:shizuku-state-headline"

  /** Shizuku status detail line. */
  const val SHIZUKU_STATE_DETAIL = "pbwc:shizuku-state-detail"

  /** Settings action: request Shizuku or open Shizuku. */
  const val SHIZUKU_ACTION = "pbwc:shizuku-action"

  /** The packages list. */
  const val PACKAGE_LIST = "pbwc:package-list"

  /** Package count line. */
  const val PACKAGE_COUNT = "pbwc:package-count"

  /** Package list search field. */
  const val PACKAGE_SEARCH = "pbwc:package-search"

  /** One package row, suffixed by `:${package}`. */
  fun packageRow(packageName: String): String = "pbwc:package-row:$packageName"

  /** Inventory-in-progress status line. */
  const val PACKAGE_LIST_PROGRESS = "pbwc:package-list-progress"

  // Package detail view.
  const val PACKAGE_DETAIL = "pbwc:package-detail"
  /**
   * These detail tags carry no package suffix, so a lookup matches a single node only while one
   * detail view is on screen.
   */
  const val PACKAGE_DETAIL_BACK = "pbwc:package-detail-back"
  const val PACKAGE_DETAIL_DISABLE = "pbwc:package-detail-disable"
  const val PACKAGE_DETAIL_AI_CARD = "pbwc:package-detail-ai-card"
  const val PACKAGE_DETAIL_AI_GET_BUTTON = "pbwc:package-detail-ai-get"
  const val PACKAGE_DETAIL_AI_PROGRESS = "pbwc:package-detail-ai-progress"
  const val PACKAGE_DETAIL_AI_VERDICT = "pbwc:package-detail-ai-verdict"

  // ---------------------------------------------------------------------------
  // Privilege tiers explainer (DashboardContent.CARD_TIERS)
  // ---------------------------------------------------------------------------

  /** One `Row` in the tier summary, suffixed by `:${tier}`. */
  fun tierChip(tier: String): String = "pbwc:tier-chip:$tier"

  // ---------------------------------------------------------------------------
  // Native bridge (JNI) card (DashboardContent.CARD_NATIVE)
  // ---------------------------------------------------------------------------

  const val NATIVE_PROBE = "pbwc:native-probe"

  // ---------------------------------------------------------------------------
  // VPN screen
  // ---------------------------------------------------------------------------

  const val VPN_ENTRY_BUTTON = "pbwc:vpn-entry"
  /**
   * Named "-screen" where the other screens use "-content". Tests look it up by this exact string,
   * so keep the value as it stands.
   */
  const val VPN_SCREEN = "pbwc:vpn-screen"
  const val VPN_STATUS = "pbwc:vpn-status"
  const val VPN_IMPORT_BUTTON = "pbwc:vpn-import-button"

  /** One saved-profile row, suffixed by `:${id}`. */
  fun vpnProfile(id: String): String = "pbwc:vpn-profile:$id"
  /**
   * Deliberately its own prefix rather than vpnProfile's tag plus a suffix. For id "a" the tag is
   * "pbwc:vpn-profile-delete:a", which does not start with "pbwc:vpn-profile:", so a prefix match
   * on profile rows never picks up delete buttons.
   */
  fun vpnProfileDelete(id: String): String = "pbwc:vpn-profile-delete:$id"

  // ---------------------------------------------------------------------------
  // CPU usage screen
  // ---------------------------------------------------------------------------

  const val CPU_ENTRY_BUTTON = "pbwc:cpu-entry"
  const val CPU_CONTENT = "pbwc:cpu-content"
  /**
   * The needs-Shizuku state and its open-Shizuku button have their own tags. A test can then
   * assert the blocked state without relying on the label text.
   */
  const val CPU_NEEDS_SHIZUKU = "pbwc:cpu-needs-shizuku"
  const val CPU_OPEN_SHIZUKU_BUTTON = "pbwc:cpu-open-shizuku"
  const val CPU_SUMMARY = "pbwc:cpu-summary"
  const val CPU_LIST = "pbwc:cpu-list"
  const val CPU_STATUS = "pbwc:cpu-status"
  /**
   * The interval tags embed the raw millisecond count, so cpuInterval(1000) is
   * "pbwc:cpu-interval:1000". Changing an interval's value therefore changes the tag tests look it
   * up by.
   */
  const val CPU_SAMPLE_BUTTON = "pbwc:cpu-sample"

  /** One interval picker, suffixed by the interval in milliseconds. */
  fun cpuInterval(intervalMillis: Long): String = "pbwc:cpu-interval:$intervalMillis"

  /** One process row, suffixed by `:${packageName}`. */
  fun cpuRow(packageName: String): String = "pbwc:cpu-row:$packageName"

  // ---------------------------------------------------------------------------
  // Staged disable flow
  // ---------------------------------------------------------------------------

  const val DISABLE_ENTRY_BUTTON = "pbwc:disable-entry"
  const val DISABLE_CONTENT = "pbwc:disable-content"
  /**
   * The disable flow has its own open-Shizuku tag, distinct from CPU_OPEN_SHIZUKU_BUTTON, so a
   * lookup never matches the other screen's button.
   */
  const val DISABLE_OPEN_SHIZUKU_BUTTON = "pbwc:disable-open-shizuku"
  const val DISABLE_SHIZUKU_BLOCKED = "pbwc:disable-shizuku-blocked"
  const val DISABLE_KEEP_BUTTON = "pbwc:disable-keep"
  const val DISABLE_PENDING_CONTENT = "pbwc:disable-pending-content"
  const val DISABLE_SELECTED_COUNT = "pbwc:disable-selected-count"
  const val DISABLE_CONFIRM_DIALOG = "pbwc:disable-confirm-dialog"
  /**
   * The confirmation text field lives inside DISABLE_CONFIRM_DIALOG. DISABLE_CONFIRM_APPLY_BUTTON
   * is a separate tag from DISABLE_APPLY_BUTTON, so the two apply steps can be told apart.
   */
  const val DISABLE_CONFIRM_FIELD = "pbwc:disable-confirm-field"
  const val DISABLE_CONFIRM_APPLY_BUTTON = "pbwc:disable-confirm-apply"
  const val DISABLE_BOOTLOOP_NOTE = "pbwc:disable-bootloop-note"
  const val DISABLE_APPLY_BUTTON = "pbwc:disable-apply"
  const val DISABLE_STATUS = "pbwc:disable-status"
  /**
   * Candidate rows and their acknowledgement controls share the package suffix under different
   * prefixes. For "com.x" they are "pbwc:disable-candidate:com.x" and "pbwc:disable-ack:com.x".
   */
  const val DISABLE_UNDO_BUTTON = "pbwc:disable-undo"

  /** One disable-candidate row, suffixed by `:${package}`. */
  fun disableCandidate(packageName: String): String = "pbwc:disable-candidate:$packageName"

  /** The acknowledgement control for a candidate, suffixed by `:${package}`. */
  fun disableAck(packageName: String): String = "pbwc:disable-ack:$packageName"

  // ---------------------------------------------------------------------------
  // Backup / restore screen
  // ---------------------------------------------------------------------------

  const val BACKUP_CONTENT = "pbwc:backup-content"
  /**
   * The card and checkbox builders below take the same id under different prefixes. For id "x"
   * they give "pbwc:backup-type:x" and "pbwc:backup-check:x", so one never matches the other.
   */
  const val BACKUP_ENTRY_BUTTON = "pbwc:backup-entry"

  /** One data-type card, suffixed by its id. */
  fun backupTypeCard(id: String): String = "pbwc:backup-type:$id"

  /** The per-type include/exclude checkbox, suffixed by the same id. */
  fun backupTypeCheckbox(id: String): String = "pbwc:backup-check:$id"

  const val BACKUP_RUN_BUTTON = "pbwc:backup-run"
  const val BACKUP_RESTORE_BUTTON = "pbwc:backup-restore"
  const val BACKUP_STATUS = "pbwc:backup-status"
  const val BACKUP_RESULT = "pbwc:backup-result"
  const val BACKUP_RESTORE_PREVIEW = "pbwc:backup-restore-preview"
  /**
   * Confirm and cancel act on what BACKUP_RESTORE_PREVIEW shows. Their tags stay distinct from
   * BACKUP_RESTORE_BUTTON, which opens that preview.
   */
  const val BACKUP_RESTORE_CONFIRM_BUTTON = "pbwc:backup-restore-confirm"
  const val BACKUP_RESTORE_CANCEL_BUTTON = "pbwc:backup-restore-cancel"
  const val BACKUP_SMS_ROLE_NOTE = "pbwc:backup-sms-role-note"

  // ---------------------------------------------------------------------------
  // "What changed" diff (re-bloat watch)
  // ---------------------------------------------------------------------------

  const val BOOTDIFF_ENTRY_BUTTON = "pbwc:bootdiff-entry"
  const val BOOTDIFF_CONTENT = "pbwc:bootdiff-content"
  const val BOOTDIFF_STATUS = "pbwc:bootdiff-status"
  const val BOOTDIFF_PROGRESS = "pbwc:bootdiff-progress"
  const val BOOTDIFF_SNAPSHOT_BUTTON = "pbwc:bootdiff-snapshot-button"
  const val BOOTDIFF_ADDED_SECTION = "pbwc:bootdiff-added"
  const val BOOTDIFF_REMOVED_SECTION = "pbwc:bootdiff-removed"
  const val BOOTDIFF_REENABLED_SECTION = "pbwc:bootdiff-reenabled"
  const val BOOTDIFF_OPEN_DISABLE_BUTTON = "pbwc:bootdiff-open-disable"

  // ---------------------------------------------------------------------------
  // Update screen
  // ---------------------------------------------------------------------------

  const val UPDATE_CONTENT = "pbwc:update-content"
  const val UPDATE_STATUS = "pbwc:update-status"
  const val UPDATE_ENTRY_BUTTON = "pbwc:update-entry"
  const val UPDATE_CHECK_BUTTON = "pbwc:update-check"
  const val UPDATE_REVIEW_BUTTON = "pbwc:update-review"
  const val UPDATE_INSTALL_BUTTON = "pbwc:update-install"
  const val UPDATE_NOTES_DIALOG = "pbwc:update-notes-dialog"
  /**
   * The download button inside UPDATE_NOTES_DIALOG is tagged apart from
   * UPDATE_DOWNLOAD_CANCEL_BUTTON and UPDATE_INSTALL_BUTTON, so each step is addressed on its own.
   */
  const val UPDATE_NOTES_DOWNLOAD_BUTTON = "pbwc:update-notes-download"
  const val UPDATE_DOWNLOAD_CANCEL_BUTTON = "pbwc:update-download-cancel"
  const val UPDATE_DOWNLOAD_PROGRESS = "pbwc:update-download-progress"
  const val UPDATE_PERMISSION_BUTTON = "pbwc:update-permission"

  // ---------------------------------------------------------------------------
  // Optional AI model management
  // ---------------------------------------------------------------------------

  const val MODEL_MANAGEMENT_CONTENT = "pbwc:model-management-content"
  const val MODELS_ENTRY_BUTTON = "pbwc:models-entry"
  const val MODEL_MANAGEMENT_STATUS = "pbwc:model-management-status"
  const val MODEL_IMPORT_BUTTON = "pbwc:model-import"
  const val MODEL_DOWNLOAD_BUTTON = "pbwc:model-download"
  const val MODEL_REMOVE_BUTTON = "pbwc:model-remove"
  const val MODEL_PROGRESS = "pbwc:model-progress"

  // ---------------------------------------------------------------------------
  // Privacy dashboard
  // ---------------------------------------------------------------------------

  const val PRIVACY_CONTENT = "pbwc:privacy-content"
  const val PRIVACY_ENTRY_BUTTON = "pbwc:privacy-entry"
  const val PRIVACY_PROGRESS = "pbwc:privacy-progress"
  const val PRIVACY_SCORE_RING = "pbwc:privacy-score-ring"
  const val PRIVACY_SCORE_NUMBER = "pbwc:privacy-score-number"
  const val PRIVACY_SCORE_BAND = "pbwc:privacy-score-band"
  const val PRIVACY_DEGRADED_NOTE = "pbwc:privacy-degraded-note"
  const val PRIVACY_SUBSCORE_LIST = "pbwc:privacy-subscore-list"
  /**
   * The per-row tags below start with "pbwc:privacy-subscore:". PRIVACY_SUBSCORE_LIST ends in
   * "-list" instead of that colon, so a prefix match on rows skips the list itself.
   */
  const val PRIVACY_NUDGE = "pbwc:privacy-nudge"

  /** One sub-score row, suffixed by its id. */
  fun privacySubScore(id: String): String = "pbwc:privacy-subscore:$id"

  // ---------------------------------------------------------------------------
  // Permission auditor
  // ---------------------------------------------------------------------------

  const val AUDITOR_CONTENT = "pbwc:auditor-content"
  const val AUDITOR_ENTRY_BUTTON = "pbwc:auditor-entry"
  const val AUDITOR_SHIZUKU_NOTE = "pbwc:auditor-shizuku-note"
  const val AUDITOR_TOGGLE_BY_PERMISSION = "pbwc:auditor-toggle-by-permission"
  const val AUDITOR_TOGGLE_BY_APP = "pbwc:auditor-toggle-by-app"
  const val AUDITOR_SUMMARY = "pbwc:auditor-summary"
  const val AUDITOR_PROGRESS = "pbwc:auditor-progress"
  /**
   * auditorGroupCard and auditorAppRow below use separate prefixes. A group name and a package
   * that happen to be equal still yield different tags.
   */
  const val AUDITOR_LIST = "pbwc:auditor-list"

  /** One group card, suffixed by the group. */
  fun auditorGroupCard(group: String): String = "pbwc:auditor-group:$group"

  /** One app row, suffixed by its package. */
  fun auditorAppRow(pkg: String): String = "pbwc:auditor-app:$pkg"

  // Revoke confirmation dialog and its buttons.
  const val AUDITOR_REVOKE_CONFIRM_DIALOG = "pbwc:auditor-revoke-confirm-dialog"
  /**
   * Confirm and cancel have distinct tags so a test can press either button inside
   * AUDITOR_REVOKE_CONFIRM_DIALOG.
   */
  const val AUDITOR_REVOKE_CONFIRM_BUTTON = "pbwc:auditor-revoke-confirm-button"
  const val AUDITOR_REVOKE_CANCEL_BUTTON = "pbwc:auditor-revoke-cancel-button"

  // ---------------------------------------------------------------------------
  // Per-app firewall
  // ---------------------------------------------------------------------------

  const val FIREWALL_ENTRY_BUTTON = "pbwc:firewall-entry"
  const val FIREWALL_CONTENT = "pbwc:firewall-content"
  const val FIREWALL_STATUS = "pbwc:firewall-status"
  const val FIREWALL_TOGGLE_BUTTON = "pbwc:firewall-toggle"
  const val FIREWALL_DEFAULT_POLICY = "pbwc:firewall-default-policy"
  const val FIREWALL_FAIL_MODE = "pbwc:firewall-fail-mode"
  const val FIREWALL_FORWARDING_TOGGLE = "pbwc:firewall-forwarding-toggle"
  const val FIREWALL_BLOCKLIST_IMPORT = "pbwc:firewall-blocklist-import"
  const val FIREWALL_BLOCKLIST_TOGGLE = "pbwc:firewall-blocklist-toggle"
  const val FIREWALL_LOG = "pbwc:firewall-log"
  const val FIREWALL_APP_SEARCH = "pbwc:firewall-app-search"
  /**
   * firewallApp tags start with "pbwc:firewall-app:". This list tag has "-list" where that colon
   * would be, so a row prefix match never includes the list.
   */
  const val FIREWALL_APP_LIST = "pbwc:firewall-app-list"

  /** One app row, suffixed by `:${pkg}`. */
  fun firewallApp(pkg: String): String = "pbwc:firewall-app:$pkg"

  // ---------------------------------------------------------------------------
  // VPN screen — the egress-mode picker, each egress body's fields and the
  // kill-switch toggle.
  // ---------------------------------------------------------------------------

  /** The egress-mode picker options. */
  const val VPN_EGRESS_DIRECT = "pbwc:vpn-egress-direct"
  /**
   * One fixed constant per egress mode rather than a suffixed builder, so each picker option has
   * its own tag. A new mode needs a new constant here.
   */
  const val VPN_EGRESS_MULLVAD = "pbwc:vpn-egress-mullvad"
  const val VPN_EGRESS_WIREGUARD = "pbwc:vpn-egress-wireguard"
  const val VPN_EGRESS_SSH = "pbwc:vpn-egress-ssh"
  const val VPN_KILLSWITCH_TOGGLE = "pbwc:vpn-killswitch-toggle"

  // WireGuard body.
  const val VPN_CUSTOM_NAME_FIELD = "pbwc:vpn-custom-name-field"
  const val VPN_CUSTOM_CONF_FIELD = "pbwc:vpn-custom-conf-field"

  // Mullvad body.
  const val VPN_MULLVAD_ACCOUNT_FIELD = "pbwc:vpn-mullvad-account-field"
  /**
   * The Mullvad add button and VPN_SSH_ADD_BUTTON differ by body name. Each egress body's add
   * action is looked up on its own.
   */
  const val VPN_MULLVAD_ADD_BUTTON = "pbwc:vpn-mullvad-add-button"

  // SSH body.
  const val VPN_SSH_NAME_FIELD = "pbwc:vpn-ssh-name-field"
  const val VPN_SSH_HOST_FIELD = "pbwc:vpn-ssh-host-field"
  const val VPN_SSH_PORT_FIELD = "pbwc:vpn-ssh-port-field"
  const val VPN_SSH_USER_FIELD = "pbwc:vpn-ssh-user-field"
  const val VPN_SSH_PASSWORD_FIELD = "pbwc:vpn-ssh-password-field"
  const val VPN_SSH_KEY_FIELD = "pbwc:vpn-ssh-key-field"
  const val VPN_SSH_KEY_PASSPHRASE_FIELD = "pbwc:vpn-ssh-key-passphrase-field"
  /**
   * The auth-method options, each with a tag distinct from the password and key input fields
   * above. Picking an option and typing into its field are looked up separately.
   */
  const val VPN_SSH_AUTH_PASSWORD = "pbwc:vpn-ssh-auth-password"
  const val VPN_SSH_AUTH_KEY = "pbwc:vpn-ssh-auth-key"
  const val VPN_SSH_ADD_BUTTON = "pbwc:vpn-ssh-add-button"

  // Exit-IP check button.
  const val VPN_CHECK_EXIT_IP_BUTTON = "pbwc:vpn-check-exit-ip"
}
