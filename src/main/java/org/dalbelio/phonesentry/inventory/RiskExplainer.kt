/*
 * Turns risk results into user-facing text and formats byte counts. It holds no state, and each
 * function maps its input to a fixed string. tierSummary and disableImpact both take a RiskTier
 * and can be shown side by side: one says what the tier means, the other says what disabling would
 * do. rationale works from the rule tag string rather than the tier, so a caller passes both the
 * tier and the tag from the same classification to get the full explanation.
 */
package org.dalbelio.phonesentry.inventory

import org.dalbelio.phonesentry.model.RiskTier

/**
 * Turns a [RiskTier] and the rule tag behind it into the sentences the user actually reads.
 */
object RiskExplainer {

    /** One plain sentence saying what the tier means. */
    fun tierSummary(tier: RiskTier): String = when (tier) {
        // The when has no else branch, so every tier needs its own sentence here; disableImpact
        // below follows the same pattern.
        RiskTier.SAFE ->
            "No rule objects to disabling this."
        RiskTier.CAUTION ->
            "Nothing forbids it, but the evidence is thin. Treat as unknown."
        RiskTier.RISKY ->
            "Disabling this degrades something you will notice."
        RiskTier.NEVER ->
            "Must never be disabled. This class of package has bricked a phone."
    }

    /**
     * Names the evidence behind the tag a rule stamped on the result.
     *
     * Matched on the prefix because a tag may carry a varying suffix.
     */
    fun rationale(rule: String): String = when {
        // Branches are tried top to bottom and the first prefix that matches wins. startsWith is
        // case-sensitive, so a tag spelled in another case falls through to the else branch. For
        // example, a tag such as "NEVER/denylist:exact:foo" ends here because of its exact-match
        // prefix.
        rule.startsWith("NEVER/denylist:exact") ->
            "It is on the compiled-in boot-critical denylist by exact name. " +
                "That list ships inside the app and is not configurable."
        // This prefix and the exact one above differ after "denylist:", so neither can capture the
        // other's tags.
        rule.startsWith("NEVER/denylist:prefix") ->
            "Its package name matches a boot-critical denylist prefix rule. " +
                "Mainline and vendor package names are versioned, so they are matched by prefix " +
                "rather than by an exact list that would rot."
        rule.startsWith("NEVER/system-uid") ->
            "It runs below the first application uid, so it is part of the platform itself rather than an app."
        rule.startsWith("NEVER/platform-signed") ->
            "It is signed with the platform key, so the system trusts it at the same level as the framework."
        rule.startsWith("NEVER/flag-persistent") ->
            "It is a persistent process: the system starts it at boot and restarts it forever."
        rule.startsWith("NEVER/apex-or-mainline-module") ->
            "It is an APEX or mainline module. These are updated by the platform and cannot be " +
                "disabled at shell uid at all."
        rule.startsWith("NEVER/rro-overlay") ->
            "It is a Runtime Resource Overlay (RRO). Overlays supply resources other packages " +
                "resolve at runtime; removing one is how a Motorola phone stopped booting before."
        rule.startsWith("NEVER/active-wallpaper-provider") ->
            "It provides the wallpaper currently in use."
        rule.startsWith("NEVER/declares-wallpaper-service") ->
            "It declares a live-wallpaper service. Disabling a wallpaper provider took SystemUI " +
                "and the launcher down with it on this project owner's previous phone."
        rule.startsWith("NEVER/enabled-input-method") ->
            "It is an enabled input method. Losing every keyboard on a locked phone is " +
                "unrecoverable without a computer."
        rule.startsWith("NEVER/enabled-accessibility-service") ->
            "It is an enabled accessibility service, which may be the only way the phone is usable."
        rule.startsWith("NEVER/role-holder") ->
            "It currently holds a system role (home, SMS, dialer or similar)."
        rule.startsWith("NEVER/active-device-admin") ->
            "It is an active device administrator."
        rule.startsWith("NEVER/euicc-esim-service") ->
            "It is the eSIM (eUICC) service. Disabling it can strand the phone with no mobile " +
                "service and no way to re-provision it."
        rule.startsWith("NEVER/shared-library-with") ->
            "It publishes a shared library that other installed packages currently link against, " +
                "so disabling it breaks them too."
        // Every prefix starts with its tier name and a slash, so tags from different tiers cannot
        // match each other's branches, and putting the RISKY checks after the NEVER ones does not
        // change any result.
        rule.startsWith("RISKY/shared-uid") ->
            "It shares a uid with other packages, so its state is entangled with theirs."
        rule.startsWith("RISKY/declares-shared-library") ->
            "It publishes a shared library. Nothing links against it right now, but something " +
                "installed later could."
        rule.startsWith("RISKY/headless-system-package") ->
            "It is a system package with no launcher icon. A headless system service and genuine " +
                "dead bloat look identical from the outside."
        rule.startsWith("CAUTION/system-package-with-launcher") ->
            "It is a system package that does have a launcher icon, so it is a visible app rather " +
                "than a framework component \u2014 but it still shipped with the phone."
        rule.startsWith("SAFE/user-installed-package") ->
            "It is an ordinary user-installed app holding no system role."
        // A rule this library has no sentence for. Say so rather than invent one.
        else -> "Classified by rule $rule."
    }

    /** What disabling a package of this tier would do. */
    fun disableImpact(tier: RiskTier): String = when (tier) {
        // Unlike rationale, this function has no fallback branch; the text depends only on the
        // tier, never on the rule that produced it.
        RiskTier.SAFE ->
            "Disabling it would stop the app running and hide it from the launcher. Its data is " +
                "kept, and re-enabling restores it."
        RiskTier.CAUTION ->
            "Disabling it would remove the app and anything that launches it. Recovery is " +
                "re-enabling it, which needs a computer with adb if the phone will not boot."
        RiskTier.RISKY ->
            "Disabling it would very likely break something visible, and the breakage may not " +
                "appear until days later. A later milestone will require a backup and a " +
                "confirmed-still-working check before any change like this is kept."
        RiskTier.NEVER ->
            "This app will never offer to disable this package. Doing it by hand over adb has " +
                "left a locked-bootloader phone needing a factory reset."
    }

    /**
     * Bytes in a human-readable unit, with one truncated decimal for MB and GB.
     * Non-positive sizes render as "unknown" rather than "0 B".
     */
    fun formatBytes(bytes: Long): String {
        // Zero and negative values both return "unknown". This fits RawPackage.apkSizeBytes, which
        // uses 0 to mean an unknown size.
        if (bytes <= 0L) return "unknown"
        // Units are binary multiples of 1024, so "1 KB" means 1024 bytes.
        val kb = 1024L
        val mb = kb * 1024
        val gb = mb * 1024
        // Each branch only handles values below the next unit's threshold, so a value always
        // prints in the largest unit that keeps the whole part at 1 or more.
        return when {
            bytes < kb -> "$bytes B"
            // Integer division truncates and this branch shows no decimal, so 1536 bytes prints as
            // "1 KB".
            bytes < mb -> "${bytes / kb} KB"
            // Multiplying by 10 before dividing gives the size in tenths of a unit. The whole part
            // and the tenths digit are then split off with / 10 and % 10. For 1,572,864 bytes:
            // times 10 divided by 1,048,576 gives 15, which prints as "1.5 MB". The remainder is
            // truncated, not rounded.
            bytes < gb -> "${bytes * 10 / mb / 10}.${bytes * 10 / mb % 10} MB"
            else       -> "${bytes * 10 / gb / 10}.${bytes * 10 / gb % 10} GB"
        }
    }
}
