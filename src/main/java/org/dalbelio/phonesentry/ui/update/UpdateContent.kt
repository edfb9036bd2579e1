package org.dalbelio.phonesentry.ui.update

import org.dalbelio.phonesentry.update.DownloadVerification

/**
 * User-facing copy for the update screen.
 *
 * Kept in one place so the wording is easy to review. Updates are a
 * trust-sensitive path for a security-first app, so the text must be honest
 * and must never overclaim what the checks guarantee.
 */
internal object UpdateContent {
  const val TITLE = "App updates"

  /**
   * The promise of confirmation rests on two prompts: the release-notes dialog before downloading
   * and the system installer before installing.
   */
  const val SUBTITLE =
    "Updates are delivered outside the Play Store and are verified before " +
      "they can install. Nothing downloads or installs without your confirmation."

  // State-card copy. Headlines are the line under the "Status" title.
  const val STATE_CARD_TITLE = "Status"
  const val IDLE_HEADLINE = "Not checked yet"
  const val CHECKING = "Checking for updates..."
  const val CHECK_BUTTON = "Check for updates"
  const val RECHECK_BUTTON = "Check again"
  const val UP_TO_DATE = "You're on the latest version."
  /**
   * OFFLINE means the server couldn't be reached; ERROR means a reply came back but its contents
   * weren't usable.
   */
  const val OFFLINE = "Couldn't reach the update server. Check your connection and try again."
  const val ERROR = "The update information wasn't usable. Try again later."

  // Phases where an update is on the table.
  const val REVIEW_NOTES_BUTTON = "Review and update"
  const val DOWNLOADING = "Downloading update..."
  const val DOWNLOAD_CANCEL_BUTTON = "Cancel"

  // What gates installation: the published fingerprint and this app's own
  // signing key.
  const val VERIFYING_NOTE =
    "The download is checked against its published fingerprint and must be signed " +
      "with this app's own key before it can install."

  // A started install hands off to the system installer; the app can't observe
  // the outcome, so this says to reopen rather than implying the update is
  // already live.
  const val INSTALL_LAUNCHED =
    "The system installer has opened. Follow its prompts to finish, then reopen the app."

  // Release-notes copy: a dismissible pre-download confirmation dialog listing
  // the release notes (or a fallback when the release has none).
  const val NOTES_DIALOG_TITLE = "Release notes"
  /**
   * This and NOTES_CANCEL_BUTTON are repeated as literal labels in
   * UpdateScreenLambdas, so edit both together.
   */
  const val NOTES_DOWNLOAD_BUTTON = "Download update"
  const val NOTES_CANCEL_BUTTON = "Not now"
  const val NOTES_EMPTY = "No release notes were provided for this version."

  // "Ready to install" is the end state here: the APK is staged and passed
  // every check, and installing hands off to the system installer, which asks
  // the user to confirm.
  const val READY_TITLE = "Ready to install"
  const val READY_BODY =
    "The update passed all integrity checks. Installing opens the system " +
      "installer, which will ask you to confirm."
  /**
   * Repeated as a literal label in UpdateScreenLambdas, as are
   * REVIEW_NOTES_BUTTON, DOWNLOAD_CANCEL_BUTTON and NEEDS_PERMISSION_BUTTON.
   */
  const val INSTALL_BUTTON = "Install update"

  // Shown when the system hasn't granted this app "install unknown apps". One
  // action opens the permission screen; the user returns here to install.
  const val NEEDS_PERMISSION_TITLE = "Allow installs from this app"
  const val NEEDS_PERMISSION_BODY =
    "To install the update, allow this app to install unknown apps. This opens the " +
      "system settings screen for that permission; return here afterwards to install."
  const val NEEDS_PERMISSION_BUTTON = "Open settings"

  // A verification refusal: the update is discarded and the user is told it
  // did not pass verification, never anything stronger.
  const val REFUSED_TITLE = "Update refused for your safety"
  /**
   * refusedBody returns this same text as its own literal instead of using this constant, so any
   * rewording must be made in both places or the two will drift.
   */
  const val REFUSED_GENERIC =
    "The downloaded update didn't pass verification, so it was discarded and not " +
      "installed. You can try again; if it keeps failing, wait for a fresh release."

  // The body is the same for every refusal reason.
  fun refusedBody(reason: DownloadVerification.Reason?): String = "The downloaded update didn't pass verification, so it was discarded and not installed. You can try again; if it keeps failing, wait for a fresh release."

  const val AVAILABLE_TITLE = "Update available"
}
