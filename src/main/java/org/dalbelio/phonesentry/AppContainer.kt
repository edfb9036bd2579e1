/*
 * Builds the app's shared objects once, as properties that are initialized from top to bottom, so
 * each one may only use properties declared above it. One database, one analytics recorder and one
 * background coroutine scope are shared. The database's DAOs feed the disable engine, boot diff,
 * firewall and backup classes. Privilege, disable and model events reach analytics through
 * callbacks.
 */
package org.dalbelio.phonesentry

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.dalbelio.phonesentry.advisor.InferenceSeam
import org.dalbelio.phonesentry.advisor.LlamaInferenceSeam
import org.dalbelio.phonesentry.advisor.model.ModelManager
import org.dalbelio.phonesentry.backup.BackupInspector
import org.dalbelio.phonesentry.backup.BackupManager
import org.dalbelio.phonesentry.backup.RestoreManager
import org.dalbelio.phonesentry.bootdiff.BootDiffRepository
import org.dalbelio.phonesentry.data.AnalyticsRecorder
import org.dalbelio.phonesentry.data.PbwcDatabase
import org.dalbelio.phonesentry.inventory.PackageInventory
import org.dalbelio.phonesentry.netcapture.FirewallController
import org.dalbelio.phonesentry.privileged.CpuUsageSampler
import org.dalbelio.phonesentry.privileged.PrivilegedPackageReader
import org.dalbelio.phonesentry.privileged.ShizukuPackageMutator
import org.dalbelio.phonesentry.privileged.ShizukuPermissionRevoker
import org.dalbelio.phonesentry.privileged.ShizukuPrivilegeManager
import org.dalbelio.phonesentry.privileged.UidPackageResolver
import org.dalbelio.phonesentry.safety.EnabledStateSource
import org.dalbelio.phonesentry.safety.RollbackScriptExporter
import org.dalbelio.phonesentry.safety.StagedDisableEngine
import org.dalbelio.phonesentry.update.UpdateManager

/**
 * Hand-rolled service container: dependencies are constructed manually and passed in.
 */
class AppContainer(context: Context) {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Dispatchers.IO runs them off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val database: PbwcDatabase = PbwcDatabase.get(context)

    /**
     * Must follow database, whose analytics DAO it writes through, and come before every property
     * below that reports to it.
     */
    val analytics = AnalyticsRecorder(database.analyticsDao(), appScope)

    /**
     * Both callbacks forward to analytics, so this property depends on analytics being initialized
     * above it.
     */
    val privilege: ShizukuPrivilegeManager =
        ShizukuPrivilegeManager(
            context = context.applicationContext,
            // Only the simple class names of the states are recorded.
            onTransition = { from, to ->
                analytics.privilegeStateChanged(
                    from::class.simpleName.orEmpty(),
                    to::class.simpleName.orEmpty(),
                )
            },
            onPermissionResult = { granted -> analytics.privilegePermissionResult(granted) },
        )

    /** Privileged package reader; supplies enabled states to the disable engine. */
    val privilegedReader: PrivilegedPackageReader = PrivilegedPackageReader()

    /** CPU usage sampler. */
    val cpuUsageSampler: CpuUsageSampler = CpuUsageSampler(context.applicationContext)

    /** Resolves UIDs to package names. */
    val uidPackageResolver: UidPackageResolver = UidPackageResolver(context.applicationContext)

    /**
     * The engine reads a package's current enabled state through the privileged reader and changes
     * it through the Shizuku mutator. It keeps rollback data in the rollback DAO and the script
     * exporter.
     */
    val stagedDisableEngine: StagedDisableEngine =
        StagedDisableEngine.Builder(
            EnabledStateSource { pkg -> privilegedReader.readEnabledState(pkg) },
            ShizukuPackageMutator(),
            database.rollbackDao(),
            RollbackScriptExporter(context.applicationContext),
        ).apply {
            // Each check is delegated to the reader's canRead, so the engine's view of privileged
            // access matches the reader's.
            privilegeAvailable = { privilegedReader.canRead() }
            // The lambda only records each refusal reason as an analytics event.
            onMutatorRefused = { reason -> analytics.disableMutatorRefused(reason) }
        }.build()

    val inventory: PackageInventory = PackageInventory(context.applicationContext)

    /** Permission revoker over Shizuku. */
    val permissionRevoker: ShizukuPermissionRevoker =
        ShizukuPermissionRevoker(context.packageName)

    /**
     * Declared after inventory because it takes inventory as input, together with the snapshot
     * DAO.
     */
    val bootDiffRepository: BootDiffRepository =
        BootDiffRepository(
            inventory = inventory,
            snapshotDao = database.snapshotDao(),
            analytics = analytics,
        )

    /** Firewall controller; settings are persisted through the app-setting DAO. */
    val firewall: FirewallController =
        FirewallController(
            context = context.applicationContext,
            analytics = analytics,
            appSettingDao = database.appSettingDao(),
        )

    // ── On-device model manager + inference seam. ──
    val modelManager: ModelManager =
        ModelManager(context.applicationContext) { ready ->
            // When a model appears or disappears, re-evaluate the seam's availability.
            (advisor as? LlamaInferenceSeam)?.refreshAvailability()
            // The ready flag picks the event: true records a loaded model, false a removed one.
            if (ready) analytics.modelLoaded() else analytics.modelRemoved()
        }
    /**
     * The modelManager callback above looks up this property only when the callback runs, which
     * lets it be declared after modelManager. The safe cast refreshes availability only when the
     * seam is a LlamaInferenceSeam.
     */
    val advisor: InferenceSeam = LlamaInferenceSeam(context.applicationContext, modelManager)

    val updateManager: UpdateManager = UpdateManager(context.applicationContext, analytics)

    // ── Backup & restore. ──
    val backupInspector: BackupInspector =
        BackupInspector(context = context.applicationContext, rollbackDao = database.rollbackDao())
    /**
     * Backup and restore managers are built the same way, each from the application context,
     * analytics and the rollback DAO. The inspector above reads that same DAO.
     */
    val backupManager: BackupManager =
        BackupManager.Builder(
            context = context.applicationContext,
            analytics = analytics,
            rollbackDao = database.rollbackDao(),
        ).build()
    val restoreManager: RestoreManager =
        RestoreManager.Builder(
            context = context.applicationContext,
            analytics = analytics,
            rollbackDao = database.rollbackDao(),
        ).build()

}
