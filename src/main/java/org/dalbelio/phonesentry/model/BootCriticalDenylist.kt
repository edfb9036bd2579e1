package org.dalbelio.phonesentry.model

/**
 * Fixed deny rules embedded in app source: packages and package-name prefixes that must never
 * be changed. A match is reported as a NEVER reason by [ruleFor].
 */
object BootCriticalDenylist {

    /** Exact package names that must NEVER be changed by this app. */
    val ENTRIES: Set<String> = setOf(
        // Android framework / system entry points
        "android",
        "com.android.systemui",
        "com.android.settings",
        "com.android.shell",

        // AOSP content providers
        "com.android.providers.settings",
        "com.android.providers.media",
        "com.android.providers.media.module",
        "com.android.providers.downloads",
        "com.android.providers.contacts",
        "com.android.providers.calendar",
        "com.android.providers.telephony",
        "com.android.providers.userdictionary",

        // Telephony / connectivity / location
        "com.android.server.telecom",
        "com.android.phone",
        "com.android.keychain",
        "com.android.location.fused",

        // Storage / documents / permission / install plumbing
        "com.android.externalstorage",
        "com.android.documentsui",
        "com.android.permissioncontroller",
        "com.android.packageinstaller",
        "com.android.certinstaller",

        // Radio stack
        "com.android.wifi.resources",
        "com.android.bluetooth",
        "com.android.nfc",
        "com.android.se",

        // Intent resolution and credential manager
        "com.android.intentresolver",
        "com.android.credentialmanager",

        // Other system services
        "com.android.dynsystem",
        "com.android.emergency",
        "com.android.cellbroadcastreceiver",
        "com.android.stk",
        "com.android.inputdevices",
        "com.android.localtransport",
        "com.android.backupconfirm",
        "com.android.statementservice",

        // Google Play services and framework
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.android.vending",
        "com.google.android.ext.services",
        "com.google.android.ext.shared",
        "com.google.android.permissioncontroller",
        "com.google.android.providers.media.module",
        "com.google.android.webview",
        "com.android.webview",

        // Motorola firmware
        "com.motorola.personalize",
        "com.motorola.livewallpaper3",
        "com.motorola.launcher3",
        "android.autoinstalls.config.motorola.layout",
        "com.motorola.android.provider",
        "com.motorola.android.providers.settings",
        "com.motorola.faceunlock",
        "com.motorola.hiddenmenu",
        "com.motorola.setup",
        "com.motorola.ccc.ota",
        "com.motorola.motocit",
        "com.motorola.bug2go",

        // Snapdragon / MediaTek telephony stacks
        "com.qualcomm.qti.telephonyservice",
        "com.qualcomm.qti.services.systemhelper",
        "com.qualcomm.location",
        "com.qti.phone",
        "com.mediatek.ims",
        "com.mediatek.simprocessor",
    )

    /** Package-name prefixes denied system-wide. */
    val PREFIXES: List<String> = listOf(
        "com.google.mainline.",
        "com.android.apex.",
        "com.google.android.apex.",
        "com.android.hardware.",
        "com.android.internal.",
        "com.qualcomm.qti.qms.",
        "com.motorola.android.providers.",
    )

    /**
     * Matching is case-sensitive and does no trimming, so callers must pass a trimmed name. Each
     * prefix ends in a dot, so "com.android.hardware.usb" matches but "com.android.hardwarex" does
     * not. Returns true exactly when ruleFor returns non-null.
     */
    fun contains(pkg: String): Boolean =
        pkg in ENTRIES || PREFIXES.any { pkg.startsWith(it) }

    /**
     * Null means neither an exact entry nor a prefix matched. When several prefixes match, list
     * order decides which one is named in the reason.
     */
    fun ruleFor(pkg: String): String? = when {
        // Exact entries are checked before prefixes. For example,
        // "com.motorola.android.providers.settings" is an exact entry and also matches the prefix
        // "com.motorola.android.providers.", so it is reported as exact.
        pkg in ENTRIES -> "NEVER/denylist:exact($pkg)"
        // First matching prefix, if any.
        else -> PREFIXES.find { pkg.startsWith(it) }
            ?.let { "NEVER/denylist:prefix($it*)" }
    }
}
