package org.dalbelio.phonesentry.update

/**
 * Fixed update-distribution values for the allowlisted host.
 */
internal object UpdateConstants {
    const val DISTRIB_HOST: String = "distrib.updates.example"

    // Expected download URL of the release APK.
    const val EXPECTED_APK_URL: String =
        "https://distrib.updates.example/phonebloatwarecleaner.apk"

    // Update manifest URL.
    const val MANIFEST_URL: String =
        "https://distrib.updates.example/phonebloatwarecleaner-latest.json"

    // Hard caps the updater enforces before parsing.
    const val MAX_MANIFEST_BYTES: Int = 64 * 1024

    // Expected SHA-256 length in hex characters.
    const val SHA256_HEX_LENGTH: Int = 64

    // Release-signing certificate SHA-256, colon-separated uppercase hex.
    const val RELEASE_CERT_SHA256: String =
        "B5:01:61:21:D7:C1:88:C4:F3:A4:DF:0D:B5:85:92:E8:4B:74:F8:1F:B1:01:43:3D:AE:C6:80:34:67:C5:1A:93"

    // Intent extra that requests opening the update UI.
    const val EXTRA_OPEN_UPDATE: String = "org.dalbelio.phonesentry.OPEN_UPDATE"
}
