package org.dalbelio.phonesentry.update

/**
 * Parsed form of the update manifest.
 *
 * @param versionCode integer version of the offered release.
 * @param versionName human string for display.
 * @param apkUrl URL of the release APK.
 * @param sha256 expected SHA-256 of the APK file.
 * @param notes release notes.
 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String,
)
