/*
 * Drives the app's update flow under Robolectric: a loopback HTTPS server serves the version
 * manifest and the APK, the Compose rule clicks through the update screen by test tag, and
 * assertions read screen texts, the analytics table, the updates folder and the shadowed package
 * manager. Before every test, installedApp makes the installed package look like version 5, signed
 * with the same certificate as the served APK, so manifest(5) reads as current and manifest(6) as
 * newer. The signed APK is built once, lazily, by the companion with the JDK's keytool and
 * jarsigner, and is shared by all tests.
 */
package org.dalbelio.phonesentry.jobs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.dalbelio.phonesentry.MainActivity
import org.dalbelio.phonesentry.PbwcApplication
import org.dalbelio.phonesentry.testhost.LoopbackHttpsServer
import org.dalbelio.phonesentry.testhost.ShadowPackageArchive
import org.dalbelio.phonesentry.ui.update.UpdateContent
import org.dalbelio.phonesentry.ui.update.UpdatePhase
import org.dalbelio.phonesentry.ui.update.UpdateUiState
import org.dalbelio.phonesentry.ui.update.UpdateViewModel
import org.dalbelio.phonesentry.update.ApkDownloader
import org.dalbelio.phonesentry.update.UpdateConstants
import org.dalbelio.phonesentry.update.UpdateManager
import org.dalbelio.phonesentry.update.UpdateManifest
import org.dalbelio.phonesentry.update.UpdateWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** Check, review notes, download and verify, install step; the update worker, run by WorkManager, and its notification. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    /**
     * The empty rule starts no activity; each test launches MainActivity itself and the rule then
     * finds its composition.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A var because one test closes this server to look offline and then puts a new one in its
     * place.
     */
    private var server = LoopbackHttpsServer()
    /**
     * Reading apk or testCert first triggers the lazy key generation and signing; later reads
     * reuse the same bytes and certificate.
     */
    private val apk get() = signed.first

    /** A test signing certificate, not the release one; the installed app carries it too. */
    private val testCert get() = signed.second

    /**
     * Matching the installed signer to the APK's signer means the signing refusal below comes from
     * the release certificate check, not from a signer change.
     */
    @Before fun installedApp() {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            longVersionCode = 5
            signingInfo = signedBy(testCert)
        }
    }

    /**
     * Closes whichever server is current, including one swapped in mid-test.
     */
    @After fun stopServer() = server.close()

    /**
     * Built through Robolectric's shadow so the signatures array holds exactly the given
     * certificate.
     */
    private fun signedBy(cert: Signature): SigningInfo =
        Shadow.newInstanceOf(SigningInfo::class.java).also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(cert)) }

    /**
     * By default the sha is the real APK hash, so only an explicit sha makes the hash check fail;
     * versionName follows the code, e.g. 6 gives "1.6", and apkUrl is the expected one so the URL
     * never causes a refusal.
     */
    private fun manifest(code: Int, sha: String = sha256(apk)) = server.serve(
        "/phonebloatwarecleaner-latest.json",
        ("{\"versionCode\":$code,\"versionName\":\"1.$code\",\"sha256\":\"$sha\",\"notes\":\"Faster scans.\"," +
            "\"apkUrl\":\"${UpdateConstants.EXPECTED_APK_URL}\"}").toByteArray(),
    )

    /**
     * Lowercase hex, two digits per byte: 64 characters for a SHA-256 digest.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { rule.waitForIdle() }

    /**
     * Scrolls first because the entry may sit below the visible part of the screen.
     */
    private fun openUpdate() = rule.onNodeWithTag("pbwc:update-entry").performScrollTo().performClick()

    private fun awaitText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waiting for the CHECKING text to vanish ensures the next assertion sees this check's result,
     * not the in-progress state.
     */
    private fun check() {
        rule.onNodeWithTag("pbwc:update-check").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText(UpdateContent.CHECKING).fetchSemanticsNodes().isEmpty() }
    }

    /** Download through the notes dialog; the served APK holds after its first bytes so progress shows. */
    private fun download() {
        // The server holds the response after its first 1000 bytes until release is counted down,
        // so the progress row can be seen mid-download.
        val release = server.serve("/phonebloatwarecleaner.apk", apk, holdAfter = 1000)
        check()
        rule.onNodeWithTag("pbwc:update-review").performClick()
        rule.onNodeWithTag("pbwc:update-notes-download").performClick()
        // A size in MB on screen is the sign that progress has rendered.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("MB", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("pbwc:update-download-progress").assertExists()
        release.countDown()
        // Ends only on the refused title, so this helper fits failing downloads, not one that
        // passes.
        awaitText(UpdateContent.REFUSED_TITLE)
    }

    /**
     * Quoting the result means only the exact JSON string value matches; recent(500) reads the
     * newest 500 events.
     */
    private fun verificationRecorded(result: String) = rule.waitUntil(10_000) {
        val app = context as PbwcApplication
        runBlocking { app.container.database.analyticsDao().recent(500).first() }
            .any { it.eventName == "update_verification" && it.contextJson.orEmpty().contains("\"$result\"") }
    }

    /**
     * Order matters: no server gives OFFLINE, version 5 gives UP_TO_DATE, a malformed body gives
     * ERROR, and version 6 gives the offer and its notes.
     */
    @Test fun checkShowsOfflineUpToDateMalformedAndAvailable() {
        launch().use {
            openUpdate()
            server.close()
            check()
            rule.onNodeWithText(UpdateContent.OFFLINE).assertExists()
            server = LoopbackHttpsServer()
            manifest(5)
            check()
            rule.onNodeWithText(UpdateContent.UP_TO_DATE).assertExists()
            // The body is cut off and versionCode is a string, so the check must report an error
            // rather than offline.
            server.serve("/phonebloatwarecleaner-latest.json", "{\"versionCode\":\"7\"".toByteArray())
            check()
            rule.onNodeWithText(UpdateContent.ERROR).assertExists()

            manifest(6)
            check()
            rule.onNodeWithText("Version 1.6 is available.").assertExists()
            rule.onNodeWithTag("pbwc:update-review").performClick()
            rule.onNodeWithText("Faster scans.").assertExists()
            rule.onNodeWithText(UpdateContent.NOTES_CANCEL_BUTTON).performClick()
            rule.onNodeWithTag("pbwc:update-notes-dialog").assertDoesNotExist()
            rule.onNodeWithText(UpdateContent.AVAILABLE_TITLE).assertExists()
        }
    }

    /**
     * Refused both times, the file discarded: for the hash, then (right hash, signed by the test key the
     * installed app also carries) for the release certificate.
     */
    @Config(shadows = [ShadowPackageArchive::class])
    @Test fun downloadWithWrongHashOrNonReleaseSignerIsRefused() {
        launch().use {
            openUpdate()
            val path = File(context.getExternalFilesDir("updates"), ApkDownloader.APK_FILE_NAME)
            // Appending one byte changes the hash, so the first case fails on sha256; the second
            // has the right hash, so verification reaches the certificate, which is the test key
            // rather than the release one.
            val cases = listOf(sha256(apk + 1.toByte()) to "sha256_mismatch", sha256(apk) to "pinned_cert_mismatch")
            for ((sha, reason) in cases) {
                manifest(6, sha)
                download()
                // After each refusal the downloaded file must be gone.
                assertTrue(!path.exists())
                verificationRecorded(reason)
            }
            rule.onNodeWithTag("pbwc:update-install").assertDoesNotExist()
        }
    }

    @Test fun installWithoutUnknownSourcesGrantShowsSettingsStep() {
        launch().use { scenario ->
            openUpdate()
            // A download that passes verification needs the release key, which no test holds: the
            // screen is put in the state such a download ends in.
            val file = File(context.filesDir, "verified.apk").apply { writeBytes(apk) }
            // This test never downloads, so the manifest needs no server; its notes are blank.
            val m = UpdateManifest(6, "1.6", UpdateConstants.EXPECTED_APK_URL, sha256(apk), "")
            scenario.onActivity { activity ->
                val model = ViewModelProvider(activity)[UpdateViewModel::class.java]
                @Suppress("UNCHECKED_CAST")
                val state = UpdateViewModel::class.java.getDeclaredField("_state").apply { isAccessible = true }
                    .get(model) as MutableStateFlow<UpdateUiState>
                // Writes the private _state field by reflection, so renaming that field breaks
                // this test.
                state.value = UpdateUiState(UpdatePhase.ReadyToInstall(UpdateManager.PreparedInstall(file, m)), m)
            }
            // With installs from unknown sources not allowed, the install button must lead to the
            // permission step instead.
            shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
            rule.onNodeWithTag("pbwc:update-install").performClick()
            rule.onNodeWithText(UpdateContent.NEEDS_PERMISSION_TITLE).assertExists()
            rule.onNodeWithTag("pbwc:update-permission").performClick()
            val started = shadowOf(context as PbwcApplication).nextStartedActivity
            // The expected intent opens this app's own unknown-sources setting, identified by a
            // package: URI.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
            assertEquals("package:${context.packageName}", started.dataString)
        }
    }

    /**
     * Runs the worker with no screen open: the served version 6 is newer than the installed 5.
     */
    @Test fun workerNotifiesNewerVersionAndItsIntentOpensUpdate() {
        manifest(6)
        // WorkManager's start-up initializer (androidx.startup) does not run under Robolectric.
        WorkManager.initialize(context, Configuration.Builder().build())
        val work = WorkManager.getInstance(context)
        val request = OneTimeWorkRequest.from(UpdateWorker::class.java)
        work.enqueue(request)
        // Idles the main looper on each poll so work posted to the main thread can finish.
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            work.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED
        }
        // single() fails unless exactly one notification was posted.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Launching the notification's saved intent shows where a tap would land.
        val intent = shadowOf(posted.contentIntent).savedIntent
        launch(intent).use {
            rule.onNodeWithText(UpdateContent.TITLE).assertExists()
            rule.onNodeWithTag("pbwc:update-check").assertExists()
        }
    }

    private companion object {
        /** An APK (incompressible bytes) signed (v1, jarsigner) by a test key made here, and that key's certificate. */
        val signed: Pair<ByteArray, Signature> by lazy {
            // The directory holds the keystore and the APK only until the bytes and certificate
            // are read back, then it is deleted.
            val dir = Files.createTempDirectory("apk").toFile()
            val store = File(dir, "test.p12")
            val file = File(dir, "update.apk")
            // An EC P-256 key valid for two days, kept in a PKCS12 store under alias test.
            jdk("keytool", "-genkeypair", "-keystore", store.path, "-storepass", "testpass", "-alias", "test",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2", "-dname", "CN=test key")
            // Seeded random bytes are the same on every run and barely compress, so the APK stays
            // near 200 KB, far past the 1000-byte hold.
            ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(Random(1).nextBytes(200_000)) }
            jdk("jarsigner", "-keystore", store.path, "-storepass", "testpass", file.path, "test")
            // The certificate is read back so a Signature can be built from its DER encoding.
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "testpass".toCharArray()) } }
            (file.readBytes() to Signature(keys.getCertificate("test").encoded)).also { dir.deleteRecursively() }
        }

        fun jdk(tool: String, vararg args: String) {
            // Runs the tool from the running JDK's bin folder; stderr is merged so a failure shows
            // all output.
            val proc = ProcessBuilder(File(System.getProperty("java.home"), "bin/$tool").path, *args).redirectErrorStream(true).start()
            // This is the standard library check, since the class's no-argument check() needs an
            // instance; a nonzero exit throws with the tool's output.
            check(proc.waitFor() == 0) { proc.inputStream.bufferedReader().readText() }
        }
    }
}
