/*
 * Provides the fixed text, icon and label content for the disable plan screen as @JvmField
 * lambdas, exposed as static fields. Each one's receiver matches the slot it fills: RowScope for
 * button labels, ColumnScope for the note card, and none for dialog and text slots.
 */
package org.dalbelio.phonesentry.ui.disable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Each member is a fixed piece of composable content that captures no state, so one shared
 * instance is created once and reused on every composition.
 */
internal object DisablePlanScreenLambdas {
  /**
   * Built with Body from DisablePlanScreen, so it shares that body colour and style. Review calls
   * it directly and then returns when there are no candidates.
   */
  @JvmField
  val nothingEligibleText: @Composable () -> Unit =     { Body("Nothing is eligible to disable right now."+
        " Only packages classified SAFE or CAUTION can be staged; boot-critical and risky"+
        " packages are never selectable here.", ) }


  /**
   * The RowScope receiver fits this content to a button's row slot.
   */
  @JvmField
  val reviewAndDisableButtonLabel: @Composable RowScope.() -> Unit =     { Text("Review and disable") }


  /**
   * Used only by the Shizuku-blocked card's outlined button.
   */
  @JvmField
  val openShizukuStatusButtonLabel: @Composable RowScope.() -> Unit =     { Text("Open Shizuku status") }


  @JvmField
  val disableNowButtonLabel: @Composable RowScope.() -> Unit =     { Text("Disable now") }


  /**
   * Content of the confirm dialog's dismiss TextButton.
   */
  @JvmField
  val cancelButtonLabel: @Composable RowScope.() -> Unit =     { Text("Cancel") }


  /**
   * A null content description makes screen readers skip this icon, leaving the warning's meaning
   * to the text beside it.
   */
  @JvmField
  val confirmDialogIcon: @Composable () -> Unit =     { Icon(
          imageVector = Icons.Filled.Warning,
          contentDescription = null,
          tint = MaterialTheme.colorScheme.error,
      ) }


  /**
   * The colour is set explicitly to onSurface, not left to the dialog's default title colour.
   */
  @JvmField
  val confirmDialogTitle: @Composable () -> Unit =     { Text("Disable these packages?",
        color = MaterialTheme.colorScheme.onSurface,) }


  /**
   * Label of the field whose text is passed to DisableSelection.canApply.
   */
  @JvmField
  val confirmFieldLabel: @Composable () -> Unit =     { Text("Type DISABLE to confirm") }


  /**
   * UI tests can find this note through its test tag, so renaming the tag breaks those lookups
   * even if the text is unchanged.
   */
  @JvmField
  val bootLoopNoteContent: @Composable ColumnScope.() -> Unit =     { Text("Important: this in-app undo only works while your" +
        " phone still starts and runs this app. It cannot fix a phone that will not" +
        " finish starting up. If that happens, restart Shizuku after a reboot and undo" +
        " here, or run the recovery script saved to this app's folder from a computer with" +
        " adb. Safe Mode does not re-enable disabled packages.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .padding(CARD_INNER_PADDING)
            .testTag("pbwc:disable-bootloop-note"), ) }


  /**
   * Labels for the pending sheet's keep button and, below, its undo button.
   */
  @JvmField
  val keepChangesButtonLabel: @Composable RowScope.() -> Unit =     { Text("Keep changes") }


  @JvmField
  val undoAllButtonLabel: @Composable RowScope.() -> Unit =     { Text("Undo all") }

}
