package org.dalbelio.phonesentry.ui.firewall

/**
 * One app in the per-app rule picker.
 *
 * @param packageName The installed package name.
 * @param label The user-visible app label.
 * @param isSystem True for system packages.
 */
data class FirewallAppRow(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
)
