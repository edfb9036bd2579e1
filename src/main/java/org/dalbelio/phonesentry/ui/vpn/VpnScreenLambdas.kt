/*
 * Holds the fixed parts of the VPN screen as composable lambdas in one object. These are the
 * lazy-list items for the header, the saved-profiles heading and the empty state, the label slots
 * for text fields, and the content slots for buttons. Each one reads only string literals, shared
 * composables and MaterialTheme. There is no state and no call order: the screen passes these vals
 * wherever a slot of the matching type is expected.
 */
package org.dalbelio.phonesentry.ui.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.dalbelio.phonesentry.ui.firewall.SectionHeading

/**
 * Non-capturing composable lambdas shared by the VPN screen: list items, button labels and text field labels.
 */
object VpnScreenLambdas {
    /**
     * Each lambda is held in a val, so every use shares one instance; any lambda that reads
     * outside state must not be moved in here, or it would never see later values.
     */
    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        HeaderSection()
    }

    /**
     * Uses SectionHeading from the firewall package, so any change to that composable restyles
     * this heading too.
     */
    internal val savedProfilesHeadingItem: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("Saved profiles")
    }

    /**
     * Empty-list text; its wording names the WireGuard import and Mullvad forms, so keep it in
     * step if either is renamed.
     */
    internal val noProfilesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No profiles yet. Import a custom .conf or add a Mullvad account above.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * RowScope receivers make these fit as button content slots.
     */
    internal val dismissButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }

    /**
     * Label slots take a plain composable with no receiver, unlike the RowScope button slots.
     */
    internal val customNameFieldLabel: @Composable () -> Unit = {
        Text("Profile name")
    }

    internal val customConfFieldLabel: @Composable () -> Unit = {
        Text("Paste WireGuard .conf")
    }

    internal val importButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Import profile")
    }

    internal val mullvadAccountFieldLabel: @Composable () -> Unit = {
        Text("Mullvad account number")
    }

    /**
     * The ampersand is a literal character in Text and needs no escaping.
     */
    internal val mullvadAddButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Register & add")
    }

    /**
     * Separate from the "Profile name" label above; it sits with the SSH fields.
     */
    internal val sshNameFieldLabel: @Composable () -> Unit = {
        Text("Profile name")
    }

    internal val sshHostFieldLabel: @Composable () -> Unit = {
        Text("Host")
    }

    internal val sshPortFieldLabel: @Composable () -> Unit = {
        Text("Port")
    }

    internal val sshUserFieldLabel: @Composable () -> Unit = {
        Text("Username")
    }

    internal val sshKeyFieldLabel: @Composable () -> Unit = {
        Text("Paste private key (PEM / OpenSSH)")
    }

    /**
     * The word optional is only label text; nothing here checks whether a passphrase is given.
     */
    internal val sshKeyPassphraseFieldLabel: @Composable () -> Unit = {
        Text("Key passphrase (optional)")
    }

    internal val sshPasswordFieldLabel: @Composable () -> Unit = {
        Text("Password")
    }

    internal val sshAddButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Add SSH profile")
    }

    internal val checkExitIpButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Check exit IP")
    }
}
