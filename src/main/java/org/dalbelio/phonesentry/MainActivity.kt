/*
 * Counts intents that ask for the update screen, then draws a themed Compose tree that builds one
 * view model per feature from the application's dependency container and routes between screens
 * through a Navigation host. Each destination logs a screen view and a feature click when it
 * enters composition. It then collects its view model's state in a lifecycle-aware way and wires
 * the screen's callbacks to view model methods or to navigation calls. The footer's measured
 * height goes into one shared state that every screen receives as its reserve. The update counter
 * is read by an effect placed after the host, which navigates whenever the counter's value
 * changes.
 */
package org.dalbelio.phonesentry

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import org.dalbelio.phonesentry.ui.BuildStampFooter
import org.dalbelio.phonesentry.ui.DashboardScreen
import org.dalbelio.phonesentry.ui.advisor.AdvisorViewModel
import org.dalbelio.phonesentry.ui.advisor.ModelManagementScreen
import org.dalbelio.phonesentry.ui.advisor.ModelManagementViewModel
import org.dalbelio.phonesentry.ui.auditor.PermissionAuditActions
import org.dalbelio.phonesentry.ui.auditor.PermissionAuditScreen
import org.dalbelio.phonesentry.ui.auditor.PermissionAuditViewModel
import org.dalbelio.phonesentry.ui.backup.BackupScreen
import org.dalbelio.phonesentry.ui.backup.BackupViewModel
import org.dalbelio.phonesentry.ui.bootdiff.BootDiffActions
import org.dalbelio.phonesentry.ui.bootdiff.BootDiffScreen
import org.dalbelio.phonesentry.ui.bootdiff.BootDiffViewModel
import org.dalbelio.phonesentry.ui.cpu.CpuUsageScreen
import org.dalbelio.phonesentry.ui.cpu.CpuUsageViewModel
import org.dalbelio.phonesentry.ui.disable.DisableActions
import org.dalbelio.phonesentry.ui.disable.DisablePlanContent
import org.dalbelio.phonesentry.ui.disable.DisablePlanViewModel
import org.dalbelio.phonesentry.ui.firewall.FirewallScreen
import org.dalbelio.phonesentry.ui.firewall.FirewallViewModel
import org.dalbelio.phonesentry.ui.packages.PackageDetailScreen
import org.dalbelio.phonesentry.ui.packages.PackageListActions
import org.dalbelio.phonesentry.ui.packages.PackageListScreen
import org.dalbelio.phonesentry.ui.packages.PackageListViewModel
import org.dalbelio.phonesentry.ui.privacy.PrivacyDashboardActions
import org.dalbelio.phonesentry.ui.privacy.PrivacyDashboardScreen
import org.dalbelio.phonesentry.ui.privacy.PrivacyDashboardSources
import org.dalbelio.phonesentry.ui.privacy.PrivacyDashboardViewModel
import org.dalbelio.phonesentry.ui.shizuku.ShizukuStatusScreen
import org.dalbelio.phonesentry.ui.shizuku.ShizukuStatusViewModel
import org.dalbelio.phonesentry.ui.theme.PbwcTheme
import org.dalbelio.phonesentry.ui.update.UpdateScreen
import org.dalbelio.phonesentry.ui.update.UpdateViewModel
import org.dalbelio.phonesentry.ui.vpn.VpnScreen
import org.dalbelio.phonesentry.ui.vpn.VpnViewModel
import org.dalbelio.phonesentry.update.UpdateConstants
import org.dalbelio.phonesentry.update.UpdateWorker

/** The launcher activity: draws [PbwcApp]; an intent with [UpdateConstants.EXTRA_OPEN_UPDATE] opens the Update screen. */
class MainActivity : ComponentActivity() {
    /**
     * An integer counter rather than a flag, so two open-update intents in a row give distinct
     * values (1, then 2) and the keyed effect in PbwcApp fires for each; a flag set to true twice
     * would not change. It starts at 0 for every activity instance.
     */
    private val openUpdateSignal = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the launch intent here covers a cold start with the extra; onNewIntent covers
        // intents delivered to an instance that already exists.
        countOpenUpdate(intent)
        // The cast throws ClassCastException unless the application object is a PbwcApplication.
        val container = (application as PbwcApplication).container
        // The state object itself is passed, not its current value, so PbwcApp reads it during
        // composition and recomposes when the counter is incremented.
        setContent { PbwcTheme { PbwcApp(container, openUpdateSignal) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the counter is touched; getIntent() is not replaced, so it still returns the intent
        // the activity was created with.
        countOpenUpdate(intent)
    }

    private fun countOpenUpdate(intent: Intent?) {
        // Only an extra that is present and true counts. A missing extra falls back to false, and
        // a null intent makes the comparison null rather than true, so neither changes the
        // counter. Example: an intent with the extra set to true moves the counter from 0 to 1.
        if (intent?.getBooleanExtra(UpdateConstants.EXTRA_OPEN_UPDATE, false) == true) openUpdateSignal.intValue++
    }
}

/** The app's navigation shell. Hosts the dashboard and its sub-screens,
 *  with the build stamp footer drawn on top of the navigation host.
 */
@Composable
fun PbwcApp(container: AppContainer, openUpdateSignal: State<Int>) {
    val analytics = container.analytics
    // Remembered, so recompositions reuse the same controller and back stack.
    val controller = rememberNavController()
    // Called outside the NavHost, so the owner is the activity and this instance lives across
    // navigation between screens. The factory argument is rebuilt on every recomposition but is
    // used only when the model is first created, so the version code read at that moment is the
    // one the model keeps.
    val updateModel: UpdateViewModel = viewModel(
        factory = UpdateViewModel.factory(
            container.updateManager,
            UpdateWorker.installedVersionCode(LocalContext.current),
        ),
    )
    // Navigates to the update screen whenever the signal counter is positive.
    val openUpdate by openUpdateSignal
    // Shared by the package list and package detail destinations; the detail route reads its row
    // from this model.
    val packageListModel: PackageListViewModel = viewModel(
        factory = PackageListViewModel.factory(container.inventory, analytics),
    )
    // Also refreshed whenever the Shizuku destination is entered.
    val shizukuStatusModel: ShizukuStatusViewModel = viewModel(
        factory = ShizukuStatusViewModel.factory(container.privilege),
    )
    val backupModel: BackupViewModel = viewModel(
        factory = BackupViewModel.factory(
            container.backupInspector,
            container.backupManager,
            container.restoreManager,
        ),
    )
    // Built from the package manager of the current context at first creation.
    val firewallModel: FirewallViewModel = viewModel(
        factory = FirewallViewModel.factory(
            container.firewall,
            container.inventory,
            LocalContext.current.packageManager,
        ),
    )
    // Gets the advisory DAO from the database and the shared analytics.
    val advisorModel: AdvisorViewModel = viewModel(
        factory = AdvisorViewModel.factory(
            container.advisor,
            container.database.advisoryDao(),
            analytics,
        ),
    )
    val modelManagementModel: ModelManagementViewModel = viewModel(
        factory = ModelManagementViewModel.factory(container.modelManager),
    )
    // Receives the privilege state flow, like the audit and disable models below.
    val cpuUsageModel: CpuUsageViewModel = viewModel(
        factory = CpuUsageViewModel.factory(
            container.cpuUsageSampler,
            container.uidPackageResolver,
            container.privilege.state,
            analytics,
        ),
    )
    // Activity-scoped, so audit state such as a pending revoke survives leaving and re-entering
    // the auditor route.
    val permissionAuditModel: PermissionAuditViewModel = viewModel(
        factory = PermissionAuditViewModel.factory(
            container.inventory,
            container.permissionRevoker,
            container.privilege.state,
            analytics,
        ),
    )
    val bootDiffModel: BootDiffViewModel = viewModel(
        factory = BootDiffViewModel.factory(container.bootDiffRepository, analytics),
    )
    // The sources are bundled into one object, and the factory takes only that bundle.
    val privacyDashboardModel: PrivacyDashboardViewModel = viewModel(
        factory = PrivacyDashboardViewModel.factory(
            PrivacyDashboardSources(
                inventory = container.inventory,
                firewall = container.firewall,
                bootDiff = container.bootDiffRepository,
                privilegeState = container.privilege.state,
                // Looked up on demand rather than collected up front.
                lastBackupAtMillis = remember(container) {
                    // Queries the latest time "backup_completed" was recorded and maps 0 to null,
                    // so the dashboard can treat "no backup" as absent. Any non-zero millisecond
                    // value passes through unchanged. Remembering on container keeps the same
                    // lambda across recompositions.
                    suspend { container.database.analyticsDao().latestOccurrenceOf("backup_completed").takeIf { it != 0L } }
                },
                analytics = analytics,
            ),
        ),
    )
    // Takes the staged disable engine plus privilege state, so applying a plan can depend on
    // current privilege.
    val disablePlanModel: DisablePlanViewModel = viewModel(
        factory = DisablePlanViewModel.factory(
            container.inventory,
            container.stagedDisableEngine,
            container.privilege.state,
            analytics,
        ),
    )

    // The footer reports its measured height, which every screen receives
    // so its content can leave room for the footer.
    var footerHeight by remember { mutableStateOf(0.dp) }
    // The safeDrawing insets become innerPadding, which keeps the Box clear of system bars and
    // display cutouts.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Every route the app can reach is declared in this builder; a navigate call to a
            // route not declared here throws.
            NavHost(
                navController = controller,
                startDestination = Routes.DASHBOARD,
                modifier = Modifier.fillMaxSize(),
            ) {
                // LaunchedEffect(Unit) runs again each time the destination re-enters composition,
                // so returning to the dashboard with back logs another view.
                composable(Routes.DASHBOARD) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("dashboard")
                        analytics.featureClick("dashboard")
                    }
                    // Each callback pushes a new entry, so opening the same screen twice from
                    // different places stacks two entries.
                    DashboardScreen(
                        footerReserve = footerHeight,
                        onOpenPackages = { controller.navigate(Routes.PACKAGES) },
                        onOpenShizuku = { controller.navigate(Routes.SHIZUKU) },
                        onOpenUpdate = { controller.navigate(Routes.UPDATE) },
                        onOpenDisable = { controller.navigate(Routes.DISABLE) },
                        onOpenBackup = { controller.navigate(Routes.BACKUP) },
                        onOpenFirewall = { controller.navigate(Routes.FIREWALL) },
                        onOpenVpn = { controller.navigate(Routes.VPN) },
                        onOpenModels = { controller.navigate(Routes.MODELS) },
                        onOpenCpu = { controller.navigate(Routes.CPU) },
                        onOpenAuditor = { controller.navigate(Routes.AUDITOR) },
                        onOpenBootDiff = { controller.navigate(Routes.BOOTDIFF) },
                        onOpenPrivacy = { controller.navigate(Routes.PRIVACY) },
                    )
                }
                composable(Routes.PRIVACY) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("privacy_dashboard")
                        analytics.featureClick("privacy_dashboard")
                        // Runs after the two analytics calls, in that order, once per entry into
                        // composition.
                        privacyDashboardModel.refresh()
                    }
                    // Collection pauses while the lifecycle is below STARTED and resumes with the
                    // latest value.
                    val privacyState by privacyDashboardModel.state.collectAsStateWithLifecycle()
                    PrivacyDashboardScreen(
                        state = privacyState,
                        footerReserve = footerHeight,
                        actions = PrivacyDashboardActions(
                            onOpenDisable = { controller.navigate(Routes.DISABLE) },
                            onOpenFirewall = { controller.navigate(Routes.FIREWALL) },
                            onOpenAuditor = { controller.navigate(Routes.AUDITOR) },
                            onOpenBackup = { controller.navigate(Routes.BACKUP) },
                            onOpenBootDiff = { controller.navigate(Routes.BOOTDIFF) },
                        ),
                    )
                }
                composable(Routes.CPU) {
                    val cpuState by cpuUsageModel.state.collectAsStateWithLifecycle()
                    LaunchedEffect(Unit) {
                        analytics.screenView("cpu_usage")
                        analytics.featureClick("cpu_usage")
                        // Refreshes current usage on entry; sampling afterwards happens only
                        // through onSample.
                        cpuUsageModel.refresh()
                    }
                    // Method references are bound to the activity-scoped model, so they stay valid
                    // across recompositions.
                    CpuUsageScreen(
                        state = cpuState,
                        footerReserve = footerHeight,
                        onSample = cpuUsageModel::sample,
                        onIntervalSelected = cpuUsageModel::onIntervalSelected,
                        onOpenShizuku = { controller.navigate(Routes.SHIZUKU) },
                    )
                }
                // No refresh on entry; the screen shows whatever state the shared model already
                // holds.
                composable(Routes.AUDITOR) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("permission_auditor")
                        analytics.featureClick("permission_auditor")
                    }
                    val auditState by permissionAuditModel.state.collectAsStateWithLifecycle()
                    PermissionAuditScreen(
                        state = auditState,
                        footerReserve = footerHeight,
                        actions = PermissionAuditActions(
                            onViewModeSelected = permissionAuditModel::onViewModeSelected,
                            onRequestRevoke = permissionAuditModel::onRequestRevoke,
                            onConfirmRevoke = permissionAuditModel::onConfirmRevoke,
                            onDismissRevoke = permissionAuditModel::onDismissRevoke,
                            onClearResult = permissionAuditModel::onClearResult,
                        ),
                    )
                }
                composable(Routes.BOOTDIFF) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("boot_diff")
                        analytics.featureClick("boot_diff")
                        // Reloads the snapshot comparison on entry, before the user can take a new
                        // snapshot.
                        bootDiffModel.refresh()
                    }
                    val bootDiffState by bootDiffModel.state.collectAsStateWithLifecycle()
                    BootDiffScreen(
                        state = bootDiffState,
                        footerReserve = footerHeight,
                        actions = BootDiffActions(
                            onTakeSnapshot = bootDiffModel::onTakeSnapshot,
                            onOpenDisable = { controller.navigate(Routes.DISABLE) },
                        ),
                    )
                }
                composable(Routes.MODELS) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("model_management")
                        analytics.featureClick("model_management")
                    }
                    val modelState by modelManagementModel.state.collectAsStateWithLifecycle()
                    // OpenDocument delivers null when the picker is cancelled; the check drops
                    // that case.
                    val modelImportLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.OpenDocument(),
                    ) { uri -> if (uri != null) modelManagementModel.onImport(uri) }
                    ModelManagementScreen(
                        state = modelState,
                        recommendedLabel =
                            "${modelManagementModel.recommended.displayName} " +
                                "(${modelManagementModel.recommended.sizeLabel})",
                        onImport = {
                            runCatching {
                                modelImportLauncher.launch(arrayOf("application/octet-stream", "*/*"))
                            }
                        },
                        onDownload = modelManagementModel::onDownloadRecommended,
                        onRemove = modelManagementModel::onRemove,
                        footerReserve = footerHeight,
                    )
                }
                composable(Routes.VPN) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("vpn_dns_blocker")
                        analytics.featureClick("vpn_dns_blocker")
                    }
                    // Created inside the destination, so its owner is the back stack entry. Each
                    // VPN entry gets a fresh model, which is cleared when that entry is popped.
                    val vpnModel: VpnViewModel = viewModel(
                        factory = VpnViewModel.factory(container.firewall),
                    )
                    VpnScreen(vpnModel, footerReserve = footerHeight)
                }
                composable(Routes.FIREWALL) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("p9_firewall")
                        analytics.featureClick("firewall")
                    }
                    // Captured here because VpnService.prepare needs a Context inside the onStart
                    // callback.
                    val context = LocalContext.current
                    val vpnLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.StartActivityForResult(),
                    ) { result ->
                        // RESULT_OK means the VPN consent dialog was accepted,
                        // so the VpnService is started now.
                        if (result.resultCode == Activity.RESULT_OK) firewallModel.start()
                    }
                    val blocklistImportLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.OpenDocument(),
                    ) { uri -> if (uri != null) firewallModel.onImportBlocklist(uri) }
                    // Uses the activity-scoped firewall model, so its state outlives leaving this
                    // route.
                    FirewallScreen(
                        viewModel = firewallModel,
                        footerReserve = footerHeight,
                        onStart = {
                            val intent = VpnService.prepare(context)
                            if (intent != null) vpnLauncher.launch(intent) else firewallModel.start()
                        },
                        onImportClicked = { runCatching { blocklistImportLauncher.launch(arrayOf("text/plain", "*/*")) } },
                    )
                }
                composable(Routes.BACKUP) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("p8_backup_restore")
                        analytics.featureClick("backup_restore")
                        // Refresh backup sizes once on entry.
                        backupModel.refresh()
                    }
                    val backupState by backupModel.state.collectAsStateWithLifecycle()
                    // The model object itself is passed as the actions parameter.
                    BackupScreen(
                        state = backupState,
                        actions = backupModel,
                        footerReserve = footerHeight,
                    )
                }
                // This destination is also the target of the update signal below, so it can be
                // entered from outside the dashboard.
                composable(Routes.UPDATE) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("update")
                        analytics.featureClick("in_app_update")
                    }
                    val updateState by updateModel.state.collectAsStateWithLifecycle()
                    // The model is passed alongside its collected state, so the screen calls model
                    // methods directly.
                    UpdateScreen(updateState, updateModel, footerReserve = footerHeight)
                }
                composable(Routes.SHIZUKU) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("shizuku_status")
                        analytics.featureClick("shizuku_status")
                        // Re-reads the Shizuku status on each entry, for example after returning
                        // from the permission grant.
                        shizukuStatusModel.refresh()
                    }
                    val shizukuState by shizukuStatusModel.state.collectAsStateWithLifecycle()
                    ShizukuStatusScreen(
                        state = shizukuState,
                        footerReserve = footerHeight,
                        onRequestPermission = shizukuStatusModel::requestPermission,
                    )
                }
                // Typed confirmation and acknowledgement state live in the activity-scoped model,
                // so they persist if the user leaves and returns.
                composable(Routes.DISABLE) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("disable_plan")
                        analytics.featureClick("disable_plan")
                    }
                    val disableState by disablePlanModel.state.collectAsStateWithLifecycle()
                    // Opening Shizuku from here pushes its route, so back returns to the disable
                    // plan.
                    DisablePlanContent(
                        state = disableState,
                        footerReserve = footerHeight,
                        actions = DisableActions(
                            onToggleSelect = disablePlanModel::onToggleSelect,
                            onToggleAck = disablePlanModel::onToggleAck,
                            onOpenApplyDialog = disablePlanModel::onOpenApplyDialog,
                            onDismissDialog = disablePlanModel::onDismissDialog,
                            onTypedConfirmationChanged = disablePlanModel::onTypedConfirmationChanged,
                            onConfirmApply = disablePlanModel::onConfirmApply,
                            onOpenShizuku = { controller.navigate(Routes.SHIZUKU) },
                            onKeep = disablePlanModel::onKeep,
                            onUndo = disablePlanModel::onUndo,
                        ),
                    )
                }
                // The package-opened callback notifies the model before navigating to the detail
                // route for that name.
                composable(Routes.PACKAGES) {
                    LaunchedEffect(Unit) {
                        analytics.screenView("p2_package_list")
                        analytics.featureClick("package_list")
                    }
                    val packagesState by packageListModel.state.collectAsStateWithLifecycle()
                    // Filter and sort callbacks go straight to the shared model, so the list keeps
                    // its filters when the user comes back from a detail screen.
                    PackageListScreen(
                        state = packagesState,
                        actions = PackageListActions(
                            onSearchChanged = packageListModel::onSearchChanged,
                            onTierToggled = packageListModel::onTierToggled,
                            onOriginSelected = packageListModel::onOriginSelected,
                            onEnabledSelected = packageListModel::onEnabledSelected,
                            onSortSelected = packageListModel::onSortSelected,
                            onClearFilters = packageListModel::onClearFilters,
                            onPackageOpened = { name ->
                                packageListModel.onPackageOpened(name)
                                controller.navigate(Routes.packageDetail(name))
                            },
                        ),
                        footerReserve = footerHeight,
                    )
                }
                // The route carries the package name as a string argument, filled in by
                // Routes.packageDetail.
                composable(
                    route = Routes.PACKAGE_DETAIL,
                    arguments = listOf(navArgument(Routes.ARG_PACKAGE_NAME) { type = NavType.StringType }),
                ) { backStackEntry ->
                    val packageName = backStackEntry.arguments?.getString(Routes.ARG_PACKAGE_NAME) ?: ""
                    // Looked up again on each recomposition from the shared list model. It may be
                    // null, in which case the opinion callback does nothing; prepare receives
                    // whatever this returns.
                    val row = packageListModel.row(packageName)
                    // Both advisor flows are activity-scoped, so an opinion for one package can
                    // still be held when another package's detail opens, until prepare runs.
                    val advisorAvailable by advisorModel.available.collectAsStateWithLifecycle()
                    val advice by advisorModel.opinion.collectAsStateWithLifecycle()
                    // Keyed on the package name, so the screen logging and the advisor's preparation
                    // for the row rerun if the shown package changes within this entry.
                    LaunchedEffect(packageName) {
                        analytics.screenView("p2_package_detail")
                        analytics.featureClick("package_detail")
                        advisorModel.prepare(row)
                    }
                    PackageDetailScreen(
                        row = row,
                        onBack = { controller.popBackStack() },
                        footerReserve = footerHeight,
                        advisorAvailable = advisorAvailable,
                        advisoryState = advice,
                        onGetAiOpinion = { row?.let(advisorModel::getOpinion) },
                    )
                }
            }

            // After the NavHost, which sets its graph as it composes (inside the Scaffold's content).
            // Keyed on the counter's value, so recompositions with an unchanged value do not navigate
            // again. Each new value above zero pushes another "update" entry, even if that screen is
            // already showing. The initial zero is skipped.
            LaunchedEffect(openUpdate) {
                // On a cold start with the extra, the counter is 1 at the first composition, so
                // the update entry is pushed over the dashboard start destination and back returns
                // to the dashboard.
                if (openUpdate > 0) controller.navigate(Routes.UPDATE)
            }

            // The footer writes its height into footerHeight, which every destination reads. It is
            // 0.dp until the first measurement, and each later change recomposes the screens that
            // use it.
            BuildStampFooter(onHeightMeasured = { footerHeight = it })
        }
    }
}
