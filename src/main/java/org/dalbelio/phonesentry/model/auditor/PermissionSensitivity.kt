/*
 * Two-level sensitivity scale attached to every permission group.
 */
package org.dalbelio.phonesentry.model.auditor

enum class PermissionSensitivity { HIGH, MEDIUM }
