// Stand-in for Android's package-archive parser's signer read: a Robolectric shadow of
// PackageManager.getPackageArchiveInfo(String, PackageInfoFlags) (which Robolectric leaves to the real parser,
// which fails on the host) that reads the archive's v1 (JAR) signature with the JDK's java.util.jar and returns
// a PackageInfo whose signingInfo.apkContentsSigners holds the signer's certificate; null when the file is no
// signed archive. Use: @Config(shadows = [ShadowPackageArchive::class]).
package org.dalbelio.phonesentry.testhost

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(PackageManager::class)
class ShadowPackageArchive : ShadowPackageManager() {
    companion object {
        @JvmStatic @Implementation
        fun getPackageArchiveInfo(path: String, flags: PackageManager.PackageInfoFlags): PackageInfo? {
            val cert = try {
                JarFile(File(path), true).use { jar ->
                    // An entry's signers are known once it has been read through (and verified).
                    jar.entries().asSequence().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }
                        .firstNotNullOfOrNull { e ->
                            jar.getInputStream(e).use { it.readAllBytes() }
                            // Only v1 (JAR) signatures are read, so an archive signed only with
                            // the v2 or later APK schemes gives null here, where the real parser
                            // finds its signer.
                            e.codeSigners?.firstOrNull()?.signerCertPath?.certificates?.firstOrNull()
                        }
                }
            } catch (e: Exception) {
                null
            } ?: return null
            val signing = Shadow.newInstanceOf(SigningInfo::class.java)
            Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(Signature(cert.encoded)))
            // The flags are ignored, and only signingInfo is filled; the real parser also fills
            // packageName, version and other fields from the manifest.
            return PackageInfo().apply { signingInfo = signing }
        }
    }
}
