/*
 * Maps Android permission strings to permission groups and turns a package's granted list into the
 * set of groups it touches. Lookup is an exact key match in a fixed table, so any permission
 * missing from the table, including custom ones, adds no group.
 */
package org.dalbelio.phonesentry.model.auditor

object PermissionCatalog {

    private const val P = "android.permission."

    /**
     * Several permissions share one group, and this table alone decides membership, so adding or
     * moving an entry changes which groups byApp and byPermission report.
     */
    private val GROUP_BY_PERMISSION: Map<String, PermissionGroup> = buildMap {
        put("${P}READ_SMS", PermissionGroup.SMS)
        put("${P}SEND_SMS", PermissionGroup.SMS)
        put("${P}RECEIVE_SMS", PermissionGroup.SMS)
        put("${P}RECEIVE_MMS", PermissionGroup.SMS)
        put("${P}RECEIVE_WAP_PUSH", PermissionGroup.SMS)
        put("${P}READ_CELL_BROADCASTS", PermissionGroup.SMS)

        put("${P}READ_CALL_LOG", PermissionGroup.CALL_LOG)
        put("${P}WRITE_CALL_LOG", PermissionGroup.CALL_LOG)

        put("${P}READ_PHONE_STATE", PermissionGroup.PHONE)
        put("${P}READ_PHONE_NUMBERS", PermissionGroup.PHONE)
        put("${P}CALL_PHONE", PermissionGroup.PHONE)
        put("${P}ANSWER_PHONE_CALLS", PermissionGroup.PHONE)
        put("${P}ADD_VOICEMAIL", PermissionGroup.PHONE)
        put("${P}USE_SIP", PermissionGroup.PHONE)
        put("${P}MANAGE_OWN_CALLS", PermissionGroup.PHONE)
        // PROCESS_OUTGOING_CALLS is filed under CALL_LOG even though it sits among the phone
        // entries.
        put("${P}PROCESS_OUTGOING_CALLS", PermissionGroup.CALL_LOG)

        put("${P}READ_CONTACTS", PermissionGroup.CONTACTS)
        put("${P}WRITE_CONTACTS", PermissionGroup.CONTACTS)

        put("${P}RECORD_AUDIO", PermissionGroup.MICROPHONE)

        put("${P}CAMERA", PermissionGroup.CAMERA)

        put("${P}ACCESS_FINE_LOCATION", PermissionGroup.LOCATION_FINE)
        put("${P}ACCESS_COARSE_LOCATION", PermissionGroup.LOCATION_COARSE)
        put("${P}ACCESS_BACKGROUND_LOCATION", PermissionGroup.LOCATION_BACKGROUND)

        put("${P}BODY_SENSORS", PermissionGroup.BODY_SENSORS)
        put("${P}BODY_SENSORS_BACKGROUND", PermissionGroup.BODY_SENSORS)

        put("${P}ACTIVITY_RECOGNITION", PermissionGroup.ACTIVITY_RECOGNITION)

        put("${P}READ_CALENDAR", PermissionGroup.CALENDAR)
        put("${P}WRITE_CALENDAR", PermissionGroup.CALENDAR)

        put("${P}MANAGE_EXTERNAL_STORAGE", PermissionGroup.ALL_FILES_ACCESS)

        put("${P}READ_EXTERNAL_STORAGE", PermissionGroup.STORAGE)
        put("${P}WRITE_EXTERNAL_STORAGE", PermissionGroup.STORAGE)
        put("${P}READ_MEDIA_IMAGES", PermissionGroup.STORAGE)
        put("${P}READ_MEDIA_VIDEO", PermissionGroup.STORAGE)
        put("${P}READ_MEDIA_AUDIO", PermissionGroup.STORAGE)
        put("${P}READ_MEDIA_VISUAL_USER_SELECTED", PermissionGroup.STORAGE)
        put("${P}ACCESS_MEDIA_LOCATION", PermissionGroup.STORAGE)

        put("${P}BLUETOOTH_SCAN", PermissionGroup.NEARBY_DEVICES)
        put("${P}BLUETOOTH_CONNECT", PermissionGroup.NEARBY_DEVICES)
        put("${P}BLUETOOTH_ADVERTISE", PermissionGroup.NEARBY_DEVICES)
        put("${P}NEARBY_WIFI_DEVICES", PermissionGroup.NEARBY_DEVICES)

        put("${P}GET_ACCOUNTS", PermissionGroup.ACCOUNTS)

        put("${P}POST_NOTIFICATIONS", PermissionGroup.NOTIFICATIONS)
    }

    /**
     * Sorted by each entry's order field, not by declaration order, so this list follows order
     * even if the constants are rearranged.
     */
    val ALL_GROUPS_IN_ORDER: List<PermissionGroup> =
        PermissionGroup.entries.sortedBy { it.order }

    fun groupOf(permission: String): PermissionGroup? = GROUP_BY_PERMISSION[permission]

    /**
     * The LinkedHashSet drops duplicates and keeps first-seen order. For example, READ_SMS,
     * CAMERA, SEND_SMS gives SMS then CAMERA. An empty or fully unmapped list yields an empty set.
     */
    fun groupsOf(grantedPermissions: List<String>): Set<PermissionGroup> =
        grantedPermissions.mapNotNull { groupOf(it) }.toCollection(LinkedHashSet())
}
