/*
 * Builds the VPN and egress screen from VpnViewModel. Egress settings, firewall status and the SSH
 * host-key alert are collected with lifecycle awareness, and user actions reach the view model
 * through callback objects remembered per view model. Local remembered state holds the WireGuard
 * source choice and each form's typed text. The lazy column runs in order: header, status, egress
 * picker, the form for the chosen egress, kill switch, saved WireGuard profiles, then SSH
 * profiles. Both kinds of saved profile render through one shared row layout.
 */
package org.dalbelio.phonesentry.ui.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.dalbelio.phonesentry.netcapture.EgressSettings
import org.dalbelio.phonesentry.netcapture.EgressType
import org.dalbelio.phonesentry.netcapture.FirewallStatus
import org.dalbelio.phonesentry.netcapture.SshAuthMethod
import org.dalbelio.phonesentry.netcapture.SshConfig
import org.dalbelio.phonesentry.netcapture.SshProfile
import org.dalbelio.phonesentry.netcapture.WgProfile
import org.dalbelio.phonesentry.netcapture.WgProfileSource
import org.dalbelio.phonesentry.netcapture.WireGuardConfigParser
import org.dalbelio.phonesentry.ui.PbwcTestTags
import org.dalbelio.phonesentry.ui.firewall.CARD_PAD
import org.dalbelio.phonesentry.ui.firewall.LINE
import org.dalbelio.phonesentry.ui.firewall.SectionHeading

/**
 * PAD is the outer padding of the list, and SPACING is the gap between its items.
 */
private val PAD = 16.dp
private val SPACING = 10.dp

/** Shorthand for the shared composable lambdas of this screen. */
private typealias Lambdas = VpnScreenLambdas

/**
 * The VPN / egress screen: tunnel status and exit IP, the egress choice (direct, WireGuard custom
 * or Mullvad, SSH) with the chosen egress's form, the kill switch and the saved profiles, all on
 * one scrolling body. [footerReserve] is added to the bottom padding so the last rows stay above
 * the footer.
 */
@Composable
fun VpnScreen(
    viewModel: VpnViewModel,
    modifier: Modifier = Modifier,
    footerReserve: Dp = 0.dp,
) {
    // Kept as a State object rather than a delegated value, so it can be handed whole to the
    // profile item builders; egressState casts it to EgressSettings.
    val egress = viewModel.egress.collectAsStateWithLifecycle()
    val status by viewModel.status.collectAsStateWithLifecycle()
    // A true value opens the host-key mismatch dialog below.
    val hostKeyAlert by viewModel.sshHostKeyAlert.collectAsStateWithLifecycle()
    // Read again on every recomposition, so each card below sees the latest settings.
    val settings = egressState(egress)

    // Which WireGuard source the picker shows; starts on the source of the active profile.
    var wgChoice by remember {
        // Keyless remember, so this runs once: an active Mullvad profile starts the picker on
        // MULLVAD, and any other case, including no active profile, starts it on CUSTOM. Later
        // changes to the active profile do not reset the picker.
        mutableStateOf(
            if (settings.activeProfile()?.source == WgProfileSource.MULLVAD) WgChoice.MULLVAD else WgChoice.CUSTOM,
        )
    }
    // Keyed on the view model, so each callback stays the same instance across recompositions and
    // is rebuilt only for a different view model.
    val onSelectDirect = remember(viewModel) { SelectDirectCallback(viewModel) }
    val onSelectWireGuard = remember(viewModel) { SelectWireGuardCallback(viewModel) }
    val onSelectSsh = remember(viewModel) { SelectSshCallback(viewModel) }
    val onSetKillSwitch = remember(viewModel) { SetKillSwitchCallback(viewModel) }
    val onImportCustom = remember(viewModel) { ImportCustomCallback(viewModel) }
    val onAddMullvad = remember(viewModel) { AddMullvadCallback(viewModel) }
    val onAddSsh = remember(viewModel) { AddSshCallback(viewModel) }
    val onClearAlert = remember(viewModel) { ClearSshHostKeyAlertCallback(viewModel) }

    // Both a dismiss request and the confirm button call onClearAlert, so the dialog stays open
    // until the alert flag is cleared.
    if (hostKeyAlert) {
        AlertDialog(
            onDismissRequest = onClearAlert,
            title = { Text(VpnContentText.HOSTKEY_MISMATCH_TITLE) },
            text = { Text(VpnContentText.HOSTKEY_MISMATCH_BODY) },
            confirmButton = { TextButton(onClick = onClearAlert, content = Lambdas.dismissButtonLabel) },
        )
    }

    // The footer reserve is added to the bottom content padding, so the last saved profile can
    // scroll clear of the footer.
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag(PbwcTestTags.VPN_SCREEN),
        contentPadding = PaddingValues(start = PAD, top = PAD, end = PAD, bottom = PAD + footerReserve),
        verticalArrangement = Arrangement.spacedBy(SPACING),
    ) {
        item(content = Lambdas.headerItem)
        item { StatusCard(viewModel, status, settings) }
        item {
            // The WireGuard callback is called without arguments, so whether Custom or Mullvad was
            // picked is held only in wgChoice. That choice is set first, so the form below
            // switches on the same click.
            EgressCard(
                type = settings.type,
                wgChoice = wgChoice,
                onSelectDirect = onSelectDirect,
                onSelectWireGuard = { choice ->
                    wgChoice = choice
                    onSelectWireGuard()
                },
                onSelectSsh = onSelectSsh,
            )
        }
        // Only the chosen egress shows its form; direct has none.
        when {
            // Order matters here. CUSTOM is tested first, so the plain WIREGUARD branch that
            // follows catches every MULLVAD choice.
            settings.type == EgressType.WIREGUARD && wgChoice == WgChoice.CUSTOM ->
                item { CustomImportCard(onImportCustom) }
            settings.type == EgressType.WIREGUARD -> item { MullvadCard(onAddMullvad) }
            settings.type == EgressType.SSH -> item { SshFormCard(onAddSsh) }
            else -> Unit
        }
        // The switch shows settings.killSwitch and sends each flip to the view model.
        item { KillSwitchCard(settings.killSwitch, onSetKillSwitch) }

        item(content = Lambdas.savedProfilesHeadingItem)
        val profiles = settings.profiles
        // An empty WireGuard list still shows a placeholder line under its heading.
        if (profiles.isEmpty()) {
            item(content = Lambdas.noProfilesItem)
        } else {
            // One ProfileItem serves every index; the items block calls it with the item scope and
            // the index.
            val row = ProfileItem(profiles, viewModel, egress)
            // Keyed by each profile's id through the cast lambda, so rows keep their identity when
            // profiles are added or removed.
            items(
                count = profiles.size,
                key = WgProfileKeyAt({ (it as WgProfile).id }, profiles),
                contentType = WgProfileContentTypeAt(WgProfileDefaultContentType, profiles),
            ) { index -> row.invoke(this, index) }
        }
        // Unlike the WireGuard list, the SSH section, heading included, appears only when there is
        // at least one SSH profile.
        if (settings.sshProfiles.isNotEmpty()) {
            item { SectionHeading(VpnContentText.SSH_TITLE) }
            sshProfileItems(settings.sshProfiles, viewModel, egress)
        }
    }
}

/** The egress settings held by [egress], the state collected from `VpnViewModel.egress`. */
internal fun egressState(egress: State<*>): EgressSettings = egress.value as EgressSettings

/** Screen title and the one-paragraph explanation under it. */
@Composable
internal fun HeaderSection() {
    // The title is marked as a heading for accessibility; the paragraph below it uses the muted
    // text colour.
    Column(verticalArrangement = Arrangement.spacedBy(LINE)) {
        Text(
            text = VpnContentText.TITLE,
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = VpnContentText.SUBTITLE,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** A titled card body with the shared padding and line spacing. */
@Composable
private fun VpnCard(title: String, content: @Composable () -> Unit) {
    // Every card on this screen uses this wrapper, so they share padding, line spacing and a
    // heading-styled title.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(CARD_PAD), verticalArrangement = Arrangement.spacedBy(LINE)) {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            content()
        }
    }
}

/**
 * Secondary small text, used for notes, tunnel flags and result messages.
 */
@Composable
private fun BodyText(text: String) {
    Text(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Firewall state, the tunnel of the chosen egress, and the exit-IP check. The tunnel flags are
 * read from the view model whenever the card recomposes.
 */
@Composable
private fun StatusCard(viewModel: VpnViewModel, status: FirewallStatus, settings: EgressSettings) {
    // Plain remember, so a checked exit IP is dropped whenever this lazy item leaves composition,
    // for example after it scrolls far out of view.
    val exitIp = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    val checked = remember { mutableStateOf(false) }
    // The scope belongs to this composition, so a running check is cancelled if the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    VpnCard(VpnContentText.STATUS_TITLE) {
        // The fixed states map to fixed texts, while an Error shows its own message.
        val statusText = when (status) {
            FirewallStatus.Running -> VpnContentText.FW_RUNNING
            FirewallStatus.Starting -> VpnContentText.FW_STARTING
            FirewallStatus.Stopped -> VpnContentText.FW_STOPPED
            is FirewallStatus.Error -> status.message
        }
        Text(
            text = statusText,
            modifier = Modifier.testTag(PbwcTestTags.VPN_STATUS),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A direct egress has no tunnel to report, so it shows a single fixed note instead of
        // flags.
        when (settings.type) {
            EgressType.WIREGUARD -> {
                BodyText(if (viewModel.wgTunnelUp()) VpnContentText.TUNNEL_UP else VpnContentText.TUNNEL_DOWN)
                BodyText(if (viewModel.wgHandshakeOk()) VpnContentText.HANDSHAKE_OK else VpnContentText.HANDSHAKE_NONE)
            }
            EgressType.SSH ->
                BodyText(if (viewModel.sshTunnelUp()) VpnContentText.SSH_CONNECTED else VpnContentText.SSH_NOT_CONNECTED)
            EgressType.DIRECT -> BodyText(VpnContentText.NOT_TUNNELLED)
        }
        // checking takes priority over checked, so a repeat check shows the checking text even
        // while an earlier IP is still stored.
        BodyText(
            when {
                checking.value -> VpnContentText.EXIT_IP_CHECKING
                checked.value -> "${VpnContentText.EXIT_IP_PREFIX} ${exitIp.value}"
                else -> VpnContentText.EXIT_IP_UNKNOWN
            },
        )
        // checking is set before the launch, so the button disables on the same click.
        // refreshStatusCardExit receives the state holders themselves, not their values.
        OutlinedButton(
            onClick = {
                checking.value = true
                scope.launch { refreshStatusCardExit(viewModel, exitIp, checking, checked) }
            },
            enabled = !checking.value,
            modifier = Modifier.fillMaxWidth().testTag(PbwcTestTags.VPN_CHECK_EXIT_IP_BUTTON),
            content = Lambdas.checkExitIpButtonLabel,
        )
    }
}

/** The egress picker: direct, WireGuard (custom or Mullvad) or SSH, one selected at a time. */
@Composable
private fun EgressCard(
    type: EgressType,
    wgChoice: WgChoice,
    onSelectDirect: () -> Unit,
    onSelectWireGuard: (WgChoice) -> Unit,
    onSelectSsh: () -> Unit,
) {
    // One selected row at a time, derived from the egress type plus wgChoice.
    VpnCard(VpnContentText.EGRESS_TITLE) {
        ChoiceRow(VpnContentText.EGRESS_DIRECT, type == EgressType.DIRECT, PbwcTestTags.VPN_EGRESS_DIRECT, onSelectDirect)
        // A WireGuard row is selected only when the egress type is WIREGUARD and wgChoice matches.
        // Under DIRECT or SSH, neither WireGuard row appears selected, whatever wgChoice holds.
        ChoiceRow(
            VpnContentText.EGRESS_WG_CUSTOM,
            type == EgressType.WIREGUARD && wgChoice == WgChoice.CUSTOM,
            PbwcTestTags.VPN_EGRESS_WIREGUARD,
        ) { onSelectWireGuard(WgChoice.CUSTOM) }
        ChoiceRow(
            VpnContentText.EGRESS_WG_MULLVAD,
            type == EgressType.WIREGUARD && wgChoice == WgChoice.MULLVAD,
            PbwcTestTags.VPN_EGRESS_MULLVAD,
        ) { onSelectWireGuard(WgChoice.MULLVAD) }
        ChoiceRow(VpnContentText.EGRESS_SSH, type == EgressType.SSH, PbwcTestTags.VPN_EGRESS_SSH, onSelectSsh)
        BodyText(VpnContentText.EGRESS_SSH_NOTE)
    }
}

/** A radio option whose whole row is the click target; [tag] marks the row. */
@Composable
private fun ChoiceRow(text: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    // selectable with Role.RadioButton gives the whole row radio semantics, and the RadioButton's
    // null onClick leaves the row as the only click target.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(text = text, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Binds a MutableState in both directions. secret only masks the display; the stored value stays
 * the plain text.
 */
@Composable
private fun Field(
    state: MutableState<String>,
    label: @Composable () -> Unit,
    tag: String,
    singleLine: Boolean = true,
    secret: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = label,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        singleLine = singleLine,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** Custom WireGuard: a profile name and a pasted `.conf`, imported and activated on success. */
@Composable
private fun CustomImportCard(onImport: (String, String) -> WireGuardConfigParser.ParseResult) {
    // Both fields are held only here; nothing is sent until the button is pressed.
    val name = remember { mutableStateOf("") }
    val conf = remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    VpnCard(VpnContentText.CUSTOM_TITLE) {
        Field(name, Lambdas.customNameFieldLabel, PbwcTestTags.VPN_CUSTOM_NAME_FIELD)
        Field(conf, Lambdas.customConfFieldLabel, PbwcTestTags.VPN_CUSTOM_CONF_FIELD, singleLine = false)
        // The import runs synchronously and returns its result at once. Two errors, k1→r1 and
        // k2→r2, produce "CUSTOM_IMPORT_FAILED: k1: r1, k2: r2".
        Button(
            onClick = {
                val result = onImport(name.value, conf.value)
                // A rejected .conf names each faulty field with the parser's reason.
                message = when (result) {
                    is WireGuardConfigParser.ParseResult.Ok -> VpnContentText.CUSTOM_IMPORT_OK
                    is WireGuardConfigParser.ParseResult.Invalid -> "${VpnContentText.CUSTOM_IMPORT_FAILED}: " +
                        result.errors.entries.joinToString { "${it.key}: ${it.value}" }
                }
            },
            modifier = Modifier.fillMaxWidth().testTag(PbwcTestTags.VPN_IMPORT_BUTTON),
            content = Lambdas.importButtonLabel,
        )
        message?.let { BodyText(it) }
    }
}

/** Mullvad: registers this device on the given account; the outcome arrives asynchronously. */
@Composable
private fun MullvadCard(onAdd: (String, (Boolean, String?) -> Unit) -> Unit) {
    // registering disables the button while a request is outstanding.
    val account = remember { mutableStateOf("") }
    var registering by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    VpnCard(VpnContentText.MULLVAD_TITLE) {
        Field(account, Lambdas.mullvadAccountFieldLabel, PbwcTestTags.VPN_MULLVAD_ACCOUNT_FIELD, keyboardType = KeyboardType.Number)
        BodyText(VpnContentText.MULLVAD_WARNING)
        // The message is cleared before the call. The reply clears registering and shows its text,
        // and its Boolean is ignored, so a null text leaves no message at all.
        Button(
            onClick = {
                registering = true
                message = null
                onAdd(account.value) { _, text ->
                    registering = false
                    message = text
                }
            },
            enabled = !registering,
            modifier = Modifier.fillMaxWidth().testTag(PbwcTestTags.VPN_MULLVAD_ADD_BUTTON),
            content = Lambdas.mullvadAddButtonLabel,
        )
        // The registering note stays visible until the asynchronous reply arrives.
        if (registering) BodyText(VpnContentText.MULLVAD_REGISTERING)
        message?.let { BodyText(it) }
    }
}

/** SSH server profile form: host, port, user and either a private key or a password. */
@Composable
private fun SshFormCard(onAdd: (String, SshConfig) -> Boolean) {
    // All fields start empty except the port, which starts as the text of DEFAULT_PORT.
    val name = remember { mutableStateOf("") }
    val host = remember { mutableStateOf("") }
    val port = remember { mutableStateOf(SshConfig.DEFAULT_PORT.toString()) }
    val user = remember { mutableStateOf("") }
    val key = remember { mutableStateOf("") }
    val passphrase = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Key authentication is the default method.
    var auth by remember { mutableStateOf(SshAuthMethod.PRIVATE_KEY) }
    var message by remember { mutableStateOf<String?>(null) }
    VpnCard(VpnContentText.SSH_TITLE) {
        Field(name, Lambdas.sshNameFieldLabel, PbwcTestTags.VPN_SSH_NAME_FIELD)
        Field(host, Lambdas.sshHostFieldLabel, PbwcTestTags.VPN_SSH_HOST_FIELD)
        Field(port, Lambdas.sshPortFieldLabel, PbwcTestTags.VPN_SSH_PORT_FIELD, keyboardType = KeyboardType.Number)
        Field(user, Lambdas.sshUserFieldLabel, PbwcTestTags.VPN_SSH_USER_FIELD)
        Text(
            text = VpnContentText.SSH_AUTH_TITLE,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        // Clicking a method row only switches the fields shown; nothing is sent to the view model
        // yet.
        ChoiceRow(VpnContentText.SSH_AUTH_KEY, auth == SshAuthMethod.PRIVATE_KEY, PbwcTestTags.VPN_SSH_AUTH_KEY) {
            auth = SshAuthMethod.PRIVATE_KEY
        }
        ChoiceRow(VpnContentText.SSH_AUTH_PASSWORD, auth == SshAuthMethod.PASSWORD, PbwcTestTags.VPN_SSH_AUTH_PASSWORD) {
            auth = SshAuthMethod.PASSWORD
        }
        // Text typed for the hidden method stays remembered while hidden, but it is not sent.
        if (auth == SshAuthMethod.PRIVATE_KEY) {
            Field(key, Lambdas.sshKeyFieldLabel, PbwcTestTags.VPN_SSH_KEY_FIELD, singleLine = false)
            Field(passphrase, Lambdas.sshKeyPassphraseFieldLabel, PbwcTestTags.VPN_SSH_KEY_PASSPHRASE_FIELD, secret = true)
        } else {
            Field(password, Lambdas.sshPasswordFieldLabel, PbwcTestTags.VPN_SSH_PASSWORD_FIELD, secret = true)
        }
        BodyText(VpnContentText.SSH_HELP)
        // With port "2222" the config gets 2222, and with "22x" it gets DEFAULT_PORT. An empty
        // passphrase becomes null, while an empty password is sent as "".
        Button(
            onClick = {
                // Only the credential of the chosen method is stored; a port that is not a number
                // falls back to the default.
                val keyAuth = auth == SshAuthMethod.PRIVATE_KEY
                val config = SshConfig(
                    host = host.value,
                    port = port.value.toIntOrNull() ?: SshConfig.DEFAULT_PORT,
                    username = user.value,
                    authMethod = auth,
                    privateKeyPem = if (keyAuth) key.value else null,
                    keyPassphrase = if (keyAuth) passphrase.value.ifEmpty { null } else null,
                    password = if (keyAuth) null else password.value,
                )
                message = if (onAdd(name.value, config)) VpnContentText.SSH_ADD_OK else VpnContentText.SSH_ADD_INVALID
            },
            modifier = Modifier.fillMaxWidth().testTag(PbwcTestTags.VPN_SSH_ADD_BUTTON),
            content = Lambdas.sshAddButtonLabel,
        )
        // The message shows SSH_ADD_OK or SSH_ADD_INVALID, depending on the Boolean returned by
        // onAdd.
        message?.let { BodyText(it) }
    }
}

/** The kill switch: fail closed when the tunnel drops. */
@Composable
private fun KillSwitchCard(enabled: Boolean, onSet: (Boolean) -> Unit) {
    VpnCard(VpnContentText.KILLSWITCH_TITLE) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = VpnContentText.KILLSWITCH_LABEL,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A controlled switch: it shows `enabled` from settings and only moves once the new
            // value comes back in them.
            Switch(checked = enabled, onCheckedChange = onSet, modifier = Modifier.testTag(PbwcTestTags.VPN_KILLSWITCH_TOGGLE))
        }
        BodyText(VpnContentText.KILLSWITCH_HELP)
    }
}

/** One saved WireGuard profile: select it as the active one, or delete it. */
@Composable
internal fun ProfileRow(profile: WgProfile, isActive: Boolean, onSetActive: () -> Unit, onRemove: () -> Unit) {
    // A WireGuard profile shown through the shared row; isActive drives its radio button.
    SavedRow(profile.id, profile.name, profile.exitLabel, isActive, onSetActive, onRemove)
}

/** One saved SSH profile: select it as the active one, or delete it. */
@Composable
internal fun SshProfileRow(profile: SshProfile, active: Boolean, onSelect: () -> Unit, onRemove: () -> Unit) {
    // An SSH profile shown through the same row layout, with the same tag scheme.
    SavedRow(profile.id, profile.name, profile.exitLabel, active, onSelect, onRemove)
}

@Composable
private fun SavedRow(
    id: String,
    name: String,
    exitLabel: String,
    active: Boolean,
    onSelect: () -> Unit,
    onRemove: () -> Unit,
) {
    // Tags come from the profile id, so a test can find a row and its delete button by id.
    Card(modifier = Modifier.fillMaxWidth().testTag(PbwcTestTags.vpnProfile(id))) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = CARD_PAD, vertical = LINE),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Here the RadioButton itself handles the click, so only the button selects the
            // profile, not the whole row as in ChoiceRow.
            RadioButton(selected = active, onClick = onSelect)
            // weight(1f) gives the name and exit label the remaining width; long text is
            // ellipsized, which keeps the delete button on screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = exitLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A tap calls onRemove directly; this row asks for no confirmation.
            IconButton(onClick = onRemove, modifier = Modifier.testTag(PbwcTestTags.vpnProfileDelete(id))) {
                Icon(Icons.Filled.Delete, contentDescription = VpnContentText.PROFILE_DELETE_CD)
            }
        }
    }
}
