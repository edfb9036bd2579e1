/*
 * Shows a scrollable status screen for Shizuku. The incoming PrivilegeState is turned into
 * guidance text by PrivilegeGuidance.forState and into an icon and tint by visualFor. The screen
 * then lays out a heading, an intro paragraph, a status card, an optional next-step card and a
 * footer note. A button press goes from NextStepCard through runAction, which either calls the
 * caller's permission callback or starts an outside activity with the Context read from the
 * composition. Nothing is remembered here except scroll position, so each recomposition rebuilds
 * copy and visual from the state argument.
 */
package org.dalbelio.phonesentry.ui.shizuku

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.dalbelio.phonesentry.privileged.GuidanceAction
import org.dalbelio.phonesentry.privileged.GuidanceCopy
import org.dalbelio.phonesentry.privileged.PrivilegeGuidance
import org.dalbelio.phonesentry.privileged.PrivilegeState

/**
 * Shizuku status and guidance screen.
 *
 * State in, callback out. The current [PrivilegeState] is passed in and a
 * permission request runs via the supplied `onRequestPermission`; the
 * "next step" external handoffs (open Shizuku, install from GitHub) are
 * implemented here via `Intent`s since they need a Context.
 */
@Composable
public fun ShizukuStatusScreen(
  state: PrivilegeState,
  modifier: Modifier = Modifier,
  footerReserve: Dp = 0.dp,
  onRequestPermission: () -> Unit = {},
) {
  // The Context is read during composition because the click lambda runs later, outside it, and
  // runAction needs a Context to start activities.
  val context = LocalContext.current
  val copy = PrivilegeGuidance.forState(state)
  // Only the icon is fixed here; the tint stays a lambda until the StatusCard call below, where
  // MaterialTheme colors can be read inside composition.
  val visual = visualFor(state)
  // The padding comes after verticalScroll, so it sits inside the scrolled content. footerReserve
  // only grows the bottom inset: with 56.dp it becomes 12 + 56 = 68.dp, which lets the last card
  // scroll clear of that much space at the bottom.
  Column(
    modifier = modifier
      .fillMaxSize()
      .testTag("pbwc:shizuku-content")
      .verticalScroll(rememberScrollState())
      .padding(
        start = HORIZONTAL_PADDING,
        top = VERTICAL_PADDING,
        end = HORIZONTAL_PADDING,
        bottom = VERTICAL_PADDING + footerReserve,
      ),
    verticalArrangement = Arrangement.spacedBy(CARD_SPACING),
    horizontalAlignment = Alignment.Start,
  ) {
    // Marking this text as a heading lets accessibility services jump to it; card titles in
    // InfoCard are marked the same way.
    Text(
      text = "Shizuku status",
      style = MaterialTheme.typography.headlineSmall,
      color = MaterialTheme.colorScheme.onSurface,
      modifier = Modifier.semantics { heading() },
    )
    Text(
      text = "Shizuku runs privileged commands as the shell user (uid 2000) \u2014 not root. It " +
        "is only needed for the disable features; everything else works without it.",
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // tintProvider is called here, inside composition, which is what lets visualFor itself stay a
    // plain function.
    StatusCard(copy = copy, vector = visual.icon, tint = visual.tintProvider())
    // runAction gets both the Context and the callback; only a REQUEST_PERMISSION press reaches
    // onRequestPermission.
    NextStepCard(copy = copy) { action -> runAction(context, action, onRequestPermission) }
    InfoCard(
      title = null,
      content = {
        Text(
          text = "Shizuku is installed and updated from its GitHub releases page.",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      },
    )
  }
}

/** Current-state card: icon + headline + detail (headline and detail carry test tags). */
@Composable
private fun StatusCard(copy: GuidanceCopy, vector: ImageVector, tint: Color) {
  InfoCard(title = "Current state") {
    Row(
      horizontalArrangement = Arrangement.spacedBy(ICON_GAP),
      verticalAlignment = Alignment.Top,
    ) {
      // The icon has a null description, so screen readers skip it and read the tagged headline
      // and detail text instead.
      Icon(imageVector = vector, contentDescription = null, tint = tint, modifier = Modifier.size(ICON_SIZE))
      Column(
        verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = copy.headline,
          style = MaterialTheme.typography.titleMedium,
          color = MaterialTheme.colorScheme.onSurface,
          modifier = Modifier.testTag("pbwc:shizuku-state-headline"),
        )
        Text(
          text = copy.detail,
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.testTag("pbwc:shizuku-state-detail"),
        )
      }
    }
  }
}

/** One next-step action button; omitted entirely when there's no action. */
@Composable
private fun NextStepCard(copy: GuidanceCopy, onAction: (GuidanceAction) -> Unit) {
  // There are two early returns. A null label hides the card, and so does a NONE action even when
  // a label is present, so the button can never fire NONE.
  val label = copy.actionLabel ?: return
  if (copy.action == GuidanceAction.NONE) return
  InfoCard(title = "Next step") {
    Button(
      onClick = { onAction(copy.action) },
      modifier = Modifier
        .fillMaxWidth()
        .testTag("pbwc:shizuku-action"),
    ) { Text(label) }
  }
}

/** A surface card with an optional semantic-heading title. */
@Composable
private fun InfoCard(title: String?, content: @Composable () -> Unit) {
  Card(modifier = Modifier.fillMaxWidth()) {
    Column(
      modifier = Modifier.padding(CARD_INNER_PADDING),
      verticalArrangement = Arrangement.spacedBy(CARD_LINE_SPACING),
      horizontalAlignment = Alignment.Start,
    ) {
      if (title != null) {
        Text(
          text = title,
          style = MaterialTheme.typography.titleMedium,
          color = MaterialTheme.colorScheme.onSurface,
          modifier = Modifier.semantics { heading() },
        )
      }
      // The content sits in the same spaced column as the title, so CARD_LINE_SPACING also
      // separates the title from the first content line.
      content()
    }
  }
}

/** Per-state icon + tint (reads theme colors in a @Composable caller). */
private fun visualFor(state: PrivilegeState): StateVisual = when (state) {
  // The when covers each state: four object cases and the Ready class matched with is.
  // NotInstalled and PreV11 share the warning icon with the error tint.
  PrivilegeState.NotInstalled -> StateVisual(
    icon = Icons.Filled.Warning,
    tintProvider = { MaterialTheme.colorScheme.error },
  )

  PrivilegeState.NotRunning -> StateVisual(
    icon = Icons.Filled.Info,
    tintProvider = { MaterialTheme.colorScheme.onSurfaceVariant },
  )

  PrivilegeState.PreV11 -> StateVisual(
    icon = Icons.Filled.Warning,
    tintProvider = { MaterialTheme.colorScheme.error },
  )

  PrivilegeState.PermissionRequired -> StateVisual(
    icon = Icons.Filled.Lock,
    tintProvider = { MaterialTheme.colorScheme.primary },
  )

  is PrivilegeState.Ready -> StateVisual(
    icon = Icons.Filled.CheckCircle,
    tintProvider = { MaterialTheme.colorScheme.primary },
  )
}

/** Route a [GuidanceAction] to its handoff. */
private fun runAction(
  context: Context,
  action: GuidanceAction,
  onRequestPermission: () -> Unit,
) {
  // INSTALL_SHIZUKU and UPDATE_SHIZUKU both lead to the releases page. NONE does nothing, though
  // NextStepCard already keeps that action from being shown.
  when (action) {
    GuidanceAction.REQUEST_PERMISSION -> onRequestPermission()
    GuidanceAction.OPEN_SHIZUKU -> openShizuku(context)
    GuidanceAction.INSTALL_SHIZUKU,
    GuidanceAction.UPDATE_SHIZUKU,
    -> openGithub(context)

    GuidanceAction.NONE -> Unit
  }
}

/** Launch the Shizuku app; fall back to its GitHub releases page when it has no launch intent. */
private fun openShizuku(context: Context) {
  // getLaunchIntentForPackage gives null when the package is missing or has no launcher entry, and
  // runCatching also turns a thrown exception into null. Any of these cases falls through to the
  // releases page.
  val launch = runCatching {
    context.packageManager.getLaunchIntentForPackage(SHIZUKU_PACKAGE)
  }.getOrNull()
  if (launch != null) {
    // If starting the launch intent throws, the failure is dropped here and the releases page is
    // not opened instead.
    runCatching { context.startActivity(launch) }
  } else {
    openGithub(context)
  }
}

/** Open the Shizuku releases page in the default browser. */
private fun openGithub(context: Context) {
  // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the Context is not an Activity.
  // runCatching then absorbs failures such as no browser being able to handle the view intent.
  val intent = Intent(Intent.ACTION_VIEW, Uri.parse(SHIZUKU_RELEASES_URL))
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  runCatching { context.startActivity(intent) }
}

/** Shizuku app package, used to fire its own launch intent. */
private const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"

/** Shizuku releases page. */
private const val SHIZUKU_RELEASES_URL = "https://github.com/RikkaApps/Shizuku/releases"

/**
 * With a footerReserve of zero, the screen column is inset 16.dp at each side and 12.dp at top and
 * bottom.
 */
private val HORIZONTAL_PADDING = 16.dp
private val VERTICAL_PADDING = 12.dp

/**
 * This spacing goes between every child of the screen column, so it applies to the title and intro
 * text as well as the cards.
 */
private val CARD_SPACING = 12.dp

/**
 * This is the inner padding of every InfoCard, whether or not the card has a title.
 */
private val CARD_INNER_PADDING = 16.dp

/** Gap between a card's title and lines, and between the status headline and detail. */
private val CARD_LINE_SPACING = 6.dp

/** Icon size and its start gap. */
private val ICON_SIZE = 28.dp

/**
 * This is the horizontal space between the status icon and its text column inside StatusCard's
 * Row.
 */
private val ICON_GAP = 12.dp
