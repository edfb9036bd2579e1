/*
 * Defines the fixed permission groups, each with a display name, a sensitivity level and a sort
 * position used by the catalog and the auditor.
 */
package org.dalbelio.phonesentry.model.auditor

enum class PermissionGroup(
    val displayName: String,
    val sensitivity: PermissionSensitivity,
    val order: Int,
) {
    /**
     * The order values run 0 to 16 with no gaps or repeats and match declaration order. Both the
     * catalog listing and per-app group sorting follow them.
     */
    SMS("SMS & MMS", PermissionSensitivity.HIGH, 0),
    CALL_LOG("Call log", PermissionSensitivity.HIGH, 1),
    PHONE("Phone", PermissionSensitivity.HIGH, 2),
    CONTACTS("Contacts", PermissionSensitivity.HIGH, 3),
    MICROPHONE("Microphone", PermissionSensitivity.HIGH, 4),
    CAMERA("Camera", PermissionSensitivity.HIGH, 5),
    LOCATION_FINE("Precise location", PermissionSensitivity.HIGH, 6),
    LOCATION_BACKGROUND("Background location", PermissionSensitivity.HIGH, 7),
    LOCATION_COARSE("Approximate location", PermissionSensitivity.MEDIUM, 8),
    BODY_SENSORS("Body sensors", PermissionSensitivity.HIGH, 9),
    ACTIVITY_RECOGNITION("Physical activity", PermissionSensitivity.MEDIUM, 10),
    CALENDAR("Calendar", PermissionSensitivity.MEDIUM, 11),
    ALL_FILES_ACCESS("All-files access", PermissionSensitivity.HIGH, 12),
    STORAGE("Files & media", PermissionSensitivity.MEDIUM, 13),
    NEARBY_DEVICES("Nearby devices", PermissionSensitivity.MEDIUM, 14),
    ACCOUNTS("Accounts", PermissionSensitivity.MEDIUM, 15),
    NOTIFICATIONS("Notifications", PermissionSensitivity.MEDIUM, 16),
    ;

    /**
     * True for ten groups: SMS through background location, plus body sensors and all-files
     * access.
     */
    val isHigh: Boolean get() = sensitivity == PermissionSensitivity.HIGH
}
