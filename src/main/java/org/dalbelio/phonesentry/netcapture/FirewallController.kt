package org.dalbelio.phonesentry.netcapture

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.AppSettingDao
import org.dalbelio.phonesentry.data.AppSettingEntity
import org.dalbelio.phonesentry.firewall.AntiLockout
import org.dalbelio.phonesentry.firewall.DomainBlobBuilder
import org.dalbelio.phonesentry.firewall.IpDomainCache
import org.dalbelio.phonesentry.firewall.RuleSet

/**
 * Controller-side facade. Persists [FirewallConfig] and [EgressSettings], imports the blocklist,
 * holds the in-memory [ConnectionLog], and assembles the [RuleSet]/[AppRouting]/[Transport] for the
 * service. Also the UI surface for the [SentryVpnService] lifecycle (start/stop).
 */
class FirewallController(
    private val context: Context,
    private val analytics: AnalyticsRecorder,
    private val appSettingDao: AppSettingDao,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : FirewallRuntimeHost {

    private val appContext = context.applicationContext
    private val ownUid: Int = appContext.applicationInfo.uid

    private val _status = MutableStateFlow<FirewallStatus>(FirewallStatus.Stopped)
    val status = _status.asStateFlow()

    private val _config = MutableStateFlow(FirewallConfig())
    val config = _config.asStateFlow()

    private val _blocklistCount = MutableStateFlow(0)
    val blocklistCount = _blocklistCount.asStateFlow()

    /** Egress routing: the active transport and its saved profile lists. */
    private val _egress = MutableStateFlow(EgressSettings())
    val egress = _egress.asStateFlow()

    /**
     * Trust-on-first-use host-key verification: set true when the SSH server's key no longer
     * matches the pinned fingerprint. Cleared by the user via [clearSshHostKeyAlert].
     */
    private val _sshHostKeyAlert = MutableStateFlow(false)
    val sshHostKeyAlert = _sshHostKeyAlert.asStateFlow()
    fun clearSshHostKeyAlert() { _sshHostKeyAlert.value = false }

    /** Current WireGuard tunnel handle (null when not using the WireGuard egress). */
    @Volatile private var activeWgTransport: WireGuardTransport? = null

    /** Current SSH tunnel handle (null when not using the SSH egress). */
    @Volatile private var activeSshTransport: SshTransport? = null

    private val connectionLog = ConnectionLog()

    @Volatile private var blockBlob: DomainBlobBuilder.DomainBlob? = null

    /**
     * True once the user has changed a policy in this session. The async config load is compared
     * against this so it never clobbers a change the user made before the load resolves.
     */
    @Volatile private var userTouchedConfig = false
    @Volatile private var userTouchedEgress = false

    /** Installed package name to uid, resolved at (re)build time. */
    @Volatile private var packageUids: Map<String, Int> = emptyMap()

    init {
        // The own uid is registered before any rule set is built.
        AntiLockout.ownUid = ownUid
        scope.launch {
            // Load persisted config (guard against overwriting a change made before this resolves).
            val loaded = FirewallConfigCodec.decode(appSettingDao.get(KEY_CONFIG))
            // The load reads storage asynchronously, so a mutator that ran first has already set
            // userTouchedConfig, and that change wins over the stored value.
            if (!userTouchedConfig) _config.value = loaded
            // Load persisted egress settings (same guard).
            val loadedEgress = EgressSettingsCodec.decode(appSettingDao.get(KEY_EGRESS))
            if (!userTouchedEgress) _egress.value = loadedEgress
            // blockBlob stays null until this completes, so blocklist() returns an empty blob before then
            // even when the blocklist is enabled.
            loadBlocklist()
        }
    }

    /** The in-memory connection log (shown in the UI). */
    fun getConnectionLog(): ConnectionLog = connectionLog

    /** True if user consent must still be granted before start. */
    fun needsConsent(): Boolean = VpnService.prepare(appContext) != null

    fun start() {
        if (needsConsent()) {
            // The method returns without starting. The status remains Error until the next start
            // attempt.
            _status.value = FirewallStatus.Error("VPN consent required — open the firewall screen and tap Start")
            return
        }
        // The uid map is refreshed here so that ruleSet() and appRouting() see apps installed
        // since the last start.
        refreshPackageUids()
        // The host is registered before the service is started so the service can find it.
        // onStopped clears it again.
        FirewallRuntime.current = this
        _status.value = FirewallStatus.Starting
        val intent = SentryVpnService.startIntent(appContext)
        try {
            // When the service cannot be started, the status becomes Error instead of staying in
            // Starting.
            appContext.startForegroundService(intent)
        } catch (t: Throwable) {
            _status.value = FirewallStatus.Error(t.message ?: "start failed")
        }
    }

    fun stop() {
        // Failures are ignored, and the status changes only once the service calls onStopped().
        runCatching { appContext.startService(SentryVpnService.stopIntent(appContext)) }
    }

    /** Reapply the current config to a running service (rules changed live). */
    private fun reconfigureIfRunning() {
        // Starting counts too, so a change made while the service is still starting is reapplied
        // by sending the start intent again.
        if (_status.value == FirewallStatus.Running || _status.value == FirewallStatus.Starting) {
            refreshPackageUids()
            start()
        }
    }

    // --- Config mutators (persisted) -----------------------------------------

    fun setAppPolicy(pkg: String, policy: AppPolicy) =
        updateConfig("app_policy") { it.withApp(pkg, policy) }

    fun setDefaultBlock(block: Boolean) =
        updateConfig("default_policy") { it.copy(defaultBlock = block) }

    /** Fail mode. Fail-open prioritises connectivity, fail-closed prioritises containment. */
    fun setFailOpen(open: Boolean) =
        updateConfig("fail_mode") { it.copy(failOpen = open) }

    fun setBlocklistEnabled(enabled: Boolean) =
        updateConfig("blocklist_toggle") { it.copy(blocklistEnabled = enabled) }

    /** Mode switch: block-only vs forward-all. */
    fun setEnforcementMode(mode: EnforcementMode) =
        updateConfig("enforcement_mode") { it.copy(enforcementMode = mode) }

    /** Choose Direct / WireGuard / SSH egress; a non-direct egress forces forward-all. */
    fun setEgressType(type: EgressType) {
        updateEgress { it.copy(type = type) }
        analytics.egressTransportSelected(type.name)
        // setEnforcementMode goes through updateConfig, which reconfigures again. One call can
        // therefore send the start intent twice.
        if (type != EgressType.DIRECT && _config.value.enforcementMode != EnforcementMode.FORWARDING) {
            setEnforcementMode(EnforcementMode.FORWARDING)
        }
    }

    fun setKillSwitch(enabled: Boolean) = updateEgress { it.copy(killSwitch = enabled) }

    /** Sets the active WireGuard profile (null clears it and falls back to direct). */
    fun setActiveProfile(id: String?) = updateEgress {
        // A null id sets DIRECT whatever the current type, whereas setActiveSshProfile falls back
        // only when SSH is the active type.
        it.copy(type = if (id == null) EgressType.DIRECT else it.type, activeProfileId = id)
    }

    fun removeProfile(id: String) = updateEgress { it.withoutProfile(id) }

    /**
     * Validates + saves a user-credentialed SSH server as the active egress. Returns false if the
     * config is not valid. Forces forward-all.
     */
    fun addSshProfile(name: String, config: SshConfig): Boolean {
        if (!config.isValid()) return false
        val profile = SshProfile(
            id = "ssh-${System.currentTimeMillis()}",
            name = name.ifBlank { "SSH server" },
            config = config,
            exitLabel = config.exitLabel(),
        )
        // The type and the active SSH id are set in one update, so the service never sees SSH
        // selected without a profile.
        updateEgress { it.withSshProfile(profile).copy(type = EgressType.SSH, activeSshProfileId = profile.id) }
        analytics.egressTransportSelected("SSH")
        // SSH egress requires forward-all, as it does for WireGuard.
        if (_config.value.enforcementMode != EnforcementMode.FORWARDING) setEnforcementMode(EnforcementMode.FORWARDING)
        return true
    }

    /** Selects an SSH profile as the active egress (null clears it and falls back to direct). */
    fun setActiveSshProfile(id: String?) = updateEgress {
        it.copy(
            type = if (id == null && it.type == EgressType.SSH) EgressType.DIRECT else it.type,
            activeSshProfileId = id,
        )
    }

    fun removeSshProfile(id: String) = updateEgress { it.withoutSshProfile(id) }

    /**
     * Parses a user-supplied WireGuard `.conf`, saves it as a profile, and activates it. Returns the
     * [WireGuardConfigParser.ParseResult] so the caller (UI) can surface field-level errors.
     */
    fun importCustomProfile(name: String, confText: String): WireGuardConfigParser.ParseResult {
        val result = WireGuardConfigParser.parse(confText)
        if (result is WireGuardConfigParser.ParseResult.Ok) {
            val profile = WgProfile(
                id = "custom-${System.currentTimeMillis()}",
                name = name.ifBlank { "Custom WireGuard" },
                source = WgProfileSource.CUSTOM,
                config = result.config,
                exitLabel = "${result.config.endpointHost}:${result.config.endpointPort}",
            )
            updateEgress { it.withProfile(profile).copy(type = EgressType.WIREGUARD, activeProfileId = profile.id) }
            if (_config.value.enforcementMode != EnforcementMode.FORWARDING) setEnforcementMode(EnforcementMode.FORWARDING)
        }
        return result
    }

    /**
     * Registers a Mullvad account via [MullvadClient], adds the resulting profile, and activates it.
     * [onResult] reports success + a message; on failure nothing is saved.
     */
    fun addMullvadProfile(accountNumber: String, onResult: (ok: Boolean, message: String) -> Unit) {
        scope.launch {
            // A new client is created per call. onResult is invoked from the scope, not from the
            // caller's thread.
            when (val res = MullvadClient().registerAndBuildProfile(accountNumber)) {
                is MullvadClient.Result.Ok -> {
                    updateEgress { it.withProfile(res.profile).copy(type = EgressType.WIREGUARD, activeProfileId = res.profile.id) }
                    if (_config.value.enforcementMode != EnforcementMode.FORWARDING) setEnforcementMode(EnforcementMode.FORWARDING)
                    onResult(true, "Added ${res.profile.name}")
                }
                is MullvadClient.Result.Failed -> onResult(false, res.reason)
            }
        }
    }

    /**
     * The new value is visible at once. Persisting happens later on the scope, and a failed write
     * is dropped silently.
     */
    private fun updateEgress(reconfigure: Boolean = true, transform: (EgressSettings) -> EgressSettings) {
        userTouchedEgress = true
        val next = transform(_egress.value)
        _egress.value = next
        scope.launch {
            runCatching {
                appSettingDao.put(AppSettingEntity(KEY_EGRESS, EgressSettingsCodec.encode(next), System.currentTimeMillis()))
            }
        }
        if (reconfigure) reconfigureIfRunning()
    }

    // --- Tunnel/verification state ---------------------------------------------

    /** True while the WireGuard egress tunnel is up. */
    fun wgTunnelUp(): Boolean = activeWgTransport?.isTunnelUp == true

    /** True once a WireGuard handshake has succeeded this session. */
    fun wgHandshakeOk(): Boolean = activeWgTransport?.handshakeOk() == true

    /** True while the SSH egress tunnel is up. */
    fun sshTunnelUp(): Boolean = activeSshTransport?.isTunnelUp() == true

    /** Exit IP observed by the live egress tunnel — WireGuard first, else SSH. */
    fun observedExitIp(): String? = activeWgTransport?.observedExitIp() ?: activeSshTransport?.observedExitIp()

    fun setCellularOnly(pkg: String, cellularOnly: Boolean) =
        updateConfig("cellular_scope") {
            // The set is copied, so the previous config's set is never mutated.
            val set = it.blockOnCellularOnly.toMutableSet()
            if (cellularOnly) set.add(pkg) else set.remove(pkg)
            it.copy(blockOnCellularOnly = set)
        }

    /**
     * Same pattern as updateEgress, plus an analytics event naming the kind of rule changed.
     */
    private fun updateConfig(ruleKind: String, transform: (FirewallConfig) -> FirewallConfig) {
        userTouchedConfig = true
        val next = transform(_config.value)
        _config.value = next
        analytics.firewallRuleChanged(ruleKind)
        scope.launch {
            runCatching {
                appSettingDao.put(AppSettingEntity(KEY_CONFIG, FirewallConfigCodec.encode(next), System.currentTimeMillis()))
            }
        }
        reconfigureIfRunning()
    }

    // --- Blocklist -------------------------------------------------------------

    fun importBlocklist(uri: Uri, onDone: (Int) -> Unit = {}) {
        scope.launch {
            // An import that throws leaves the current blob and count as they were. onDone still
            // fires with the unchanged count.
            val result = runCatching { BlocklistImporter.importFromUri(appContext, uri) }.getOrNull()
            if (result != null) {
                // Merge the user's import with the bundled built-in list so it doesn't wipe the built-ins.
                val builtin = BlocklistImporter.loadBuiltin(appContext).blob
                // The import is merged into a freshly loaded built-in list rather than into
                // blockBlob, so only the latest import is kept alongside the built-ins.
                blockBlob = BlocklistImporter.merge(builtin, result.blob)
                _blocklistCount.value = blockBlob?.count ?: 0
                // The value "1" only marks that an import has happened. The blob itself is not
                // persisted here.
                runCatching { appSettingDao.put(AppSettingEntity(KEY_IMPORTED, "1", System.currentTimeMillis())) }
            }
            // onDone runs on the scope's dispatcher, not the main thread.
            onDone(_blocklistCount.value)
        }
    }

    private suspend fun loadBlocklist() {
        blockBlob = BlocklistImporter.loadBuiltin(appContext).blob
        _blocklistCount.value = blockBlob?.count ?: 0
    }

    /** Resolves installed package names to uids; empty on failure. */
    private fun refreshPackageUids() {
        packageUids = runCatching {
            // Flags 0 list every installed application. On failure the map is empty, so
            // appRouting() sees no installed apps.
            appContext.packageManager.getInstalledApplications(0).associate { it.packageName to it.uid }
        }.getOrDefault(emptyMap())
    }

    // --- FirewallRuntimeHost ---------------------------------------------------

    override fun ruleSet(): RuleSet = RuleSetBuilder.build(_config.value, ownUid, packageUids)

    /**
     * Disabling the blocklist keeps the loaded blob and only hides it from the service.
     */
    override fun blocklist(): DomainBlobBuilder.DomainBlob =
        (if (_config.value.blocklistEnabled) blockBlob else null) ?: DomainBlobBuilder.build(emptySequence())

    override fun appRouting(): AppRouting {
        val cfg = _config.value
        val installed = packageUids.keys
        // Example: with apps A (fully allowed) and B, default-allow gives ALLOWLIST {B}, and
        // default-block gives DISALLOWLIST {A}. Either way only B goes through the VPN.
        return if (!cfg.defaultBlock) {
            // Default-allow: route only the apps that are not fully allowed.
            AppRouting(RoutingMode.ALLOWLIST, installed.filterNot { cfg.isFullyAllowed(it) }.toSet())
        } else {
            // Default-block: exclude the fully allowed apps; everyone else is routed.
            AppRouting(RoutingMode.DISALLOWLIST, installed.filter { cfg.isFullyAllowed(it) }.toSet())
        }
    }

    override fun enforcementMode(): EnforcementMode = _config.value.enforcementMode

    /** Builds the egress transport from the active profile, falling back per kill-switch. */
    override fun buildTransport(vpn: VpnService): Transport {
        // Both handles are cleared first, so a fallback to direct or drop leaves no handle from an
        // earlier build, and the tunnel status checks then report false.
        activeWgTransport = null
        activeSshTransport = null
        val eg = _egress.value
        // The direct transport is always built. It serves as the fallback handed to the WireGuard
        // and SSH transports.
        val direct = DirectTransport(vpn)
        return when (eg.type) {
            EgressType.WIREGUARD -> {
                val profile = eg.activeProfile()
                if (eg.wireGuardActive() && profile != null) {
                    val wg = WireGuardTransport(vpn, profile.config, eg.killSwitch, direct, "WireGuard (${profile.source.name.lowercase()})")
                    val ok = wg.start()
                    // The handle is published even when start() returned false, so wgTunnelUp()
                    // and observedExitIp() reflect this attempt rather than the previous one.
                    activeWgTransport = wg
                    analytics.wireguardTunnel(ok)
                    // Sample the handshake once, off the start path.
                    scope.launch {
                        // The handshake result is recorded once, HANDSHAKE_SAMPLE_MS (3 s) after
                        // start, without blocking the start path.
                        delay(HANDSHAKE_SAMPLE_MS)
                        analytics.wireguardHandshake(wg.handshakeOk())
                    }
                    wg
                } else if (eg.killSwitch) DropEgressTransport else direct
            }
            EgressType.SSH -> buildSshTransport(vpn, eg, direct)
            EgressType.DIRECT -> direct
        }
    }

    /**
     * Builds the SSH tunnel transport. TOFU host-key pinning: a mismatch against the pinned
     * fingerprint raises [sshHostKeyAlert]; a first connect pins the key via [onSshHostKeyPinned].
     */
    private fun buildSshTransport(vpn: VpnService, e: EgressSettings, direct: Transport): Transport {
        val profile = e.activeSshProfile()
        // When SSH is inactive or has no profile, the kill switch decides between dropping egress
        // and going direct.
        if (!e.sshActive() || profile == null) return if (e.killSwitch) DropEgressTransport else direct
        // A mismatch does not pin anything. It only raises the alert, which stays set until
        // clearSshHostKeyAlert() is called.
        val options = SshTransport.Options.Builder(profile.config, direct)
            .killSwitch(e.killSwitch)
            .displayName("SSH")
            .onHostKeyPinned { fp -> onSshHostKeyPinned(profile.id, fp) }
            .onHostKeyMismatch { _, _ -> _sshHostKeyAlert.value = true; analytics.sshHostKey("mismatch") }
            .build()
        val transport = SshTransport(vpn, options)
        activeSshTransport = transport
        // start() runs on the scope, so buildTransport returns before the tunnel is up. The handle
        // is set beforehand so callbacks and status checks can reach it.
        scope.launch { analytics.sshTunnel(transport.start()) }
        return transport
    }

    /** Persists a TOFU-pinned host key into the matching SSH profile. */
    private fun onSshHostKeyPinned(profileId: String, fingerprint: String) {
        analytics.sshHostKey("pinned")
        // reconfigure = false, because reconfigureIfRunning() would call start() again and rebuild
        // the SSH transport that has just pinned this key.
        updateEgress(reconfigure = false) { cur ->
            // Only a first use pins: a transport built before the pin landed must not replace it.
            val profile = cur.sshProfiles.find { it.id == profileId && it.config.pinnedHostKeyFingerprint == null }
                ?: return@updateEgress cur
            cur.withSshProfile(profile.copy(config = profile.config.withPinnedFingerprint(fingerprint)))
        }
    }

    /** In forwarding mode, don't split by app — route everything through the tunnel. */
    override fun forwardingRouting(): AppRouting = AppRouting(RoutingMode.DISALLOWLIST, emptySet())

    /** Live (re-evaluated) check for the active network being cellular. */
    override fun isCellular(): Boolean {
        // With no connectivity service or no active network, the network is treated as not
        // cellular.
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    override fun log(): ConnectionLog = connectionLog

    override fun onStarted() {
        _status.value = FirewallStatus.Running
        analytics.firewallStarted(_config.value.defaultBlock)
    }

    override fun onStopped(cache: IpDomainCache) {
        // Emit session counts only.
        val (allowed, blocked) = connectionLog.sessionCounts()
        analytics.firewallStopped(allowed, blocked)
        _status.value = FirewallStatus.Stopped
        activeWgTransport = null
        // close() may throw. The error is swallowed so the handle and runtime are still reset.
        runCatching { activeSshTransport?.close() }
        activeSshTransport = null
        FirewallRuntime.current = null
    }

    override fun onStartFailed() {
        _status.value = FirewallStatus.Error("Could not establish VPN (consent missing?)")
    }

    private companion object {
        const val KEY_CONFIG = "firewall_config"
        const val KEY_EGRESS = "egress_config"
        const val KEY_IMPORTED = "firewall_blocklist_imported"
        /** Wait after a tunnel start before sampling the handshake, to let it establish. */
        const val HANDSHAKE_SAMPLE_MS = 3_000L
    }
}
