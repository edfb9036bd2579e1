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
object ComposableSingletonsVpnScreenKt {
    /**
     * Each lambda is held in a val, so every use shares one instance; any lambda that reads
     * outside state must not be moved in here, or it would never see later values.
     */
    internal val `lambda$436205815`: @Composable LazyItemScope.() -> Unit = {
        HeaderSection()
    }

    internal val `lambda$_403380685`: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("Saved profiles")
    }

    /**
     * Empty-list text; its wording names the WireGuard import and Mullvad forms, so keep it in
     * step if either is renamed.
     */
    internal val `lambda$651447753`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No profiles yet. Import a custom .conf or add a Mullvad account above.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * RowScope receivers make these fit as button content slots.
     */
    internal val `lambda$_1375424107`: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }

    internal val `lambda$17024856`: @Composable () -> Unit = {
        Text("Profile name")
    }

    internal val `lambda$_1865908735`: @Composable () -> Unit = {
        Text("Paste WireGuard .conf")
    }

    internal val `lambda$_1819301822`: @Composable RowScope.() -> Unit = {
        Text("Import profile")
    }

    internal val `lambda$2053781334`: @Composable () -> Unit = {
        Text("Mullvad account number")
    }

    internal val `lambda$_1200446912`: @Composable RowScope.() -> Unit = {
        Text("Register & add")
    }

    /**
     * Separate from the "Profile name" label above; it sits with the SSH fields.
     */
    internal val `lambda$239844639`: @Composable () -> Unit = {
        Text("Profile name")
    }

    internal val `lambda$834038088`: @Composable () -> Unit = {
        Text("Host")
    }

    internal val `lambda$_882757445`: @Composable () -> Unit = {
        Text("Port")
    }

    internal val `lambda$1737489700`: @Composable () -> Unit = {
        Text("Username")
    }

    internal val `lambda$_1870089308`: @Composable () -> Unit = {
        Text("Paste private key (PEM / OpenSSH)")
    }

    internal val `lambda$2016215181`: @Composable () -> Unit = {
        Text("Key passphrase (optional)")
    }

    internal val `lambda$1588353787`: @Composable () -> Unit = {
        Text("Password")
    }

    internal val `lambda$239217929`: @Composable RowScope.() -> Unit = {
        Text("Add SSH profile")
    }

    internal val `lambda$_1302621586`: @Composable RowScope.() -> Unit = {
        Text("Check exit IP")
    }
}
