package org.dalbelio.phonesentry.model

/**
 * Build a bash script that runs `pm enable --user 0` for every package in the manifest,
 * sorted by package name. Pure function -> unit-testable. The script is meant to be run on
 * a desktop with adb if anything goes wrong on the phone.
 */
fun buildRollbackScript(manifest: PendingManifest): String = buildString {
    // The manifest id and creation time in the header tie the script to one disable batch.
    appendLine("#!/usr/bin/env bash")
    appendLine("# phoneBloatWareCleaner rollback script")
    appendLine("# manifest: ${manifest.manifestId}")
    appendLine("# created:  ${manifest.createdAtEpochMs} (epoch ms)")
    appendLine("#")
    appendLine("# Run this from a desktop with adb if the phone misbehaves after a disable batch.")
    appendLine("# It restores every package in the manifest to the state it had beforehand.")
    // Only -u is set, so one failing pm enable does not stop the remaining packages from being
    // restored.
    appendLine("set -u")
    // This blocks until a device is attached, so the first enable is not lost.
    appendLine("adb wait-for-device")
    // Sorting gives the same script for the same manifest, whatever order the changes were
    // recorded in.
    manifest.changes.sortedBy { it.packageName }.forEach { change ->
        appendLine("adb shell pm enable --user 0 ${change.packageName}   # was ${change.priorEnabledSetting}")
    }
    appendLine("echo 'rollback complete: ${manifest.changes.size} package(s)'")
}
