package org.dalbelio.phonesentry.model

import org.dalbelio.phonesentry.model.auditor.PermissionAuditor
import org.dalbelio.phonesentry.model.auditor.PermissionGroup
import org.dalbelio.phonesentry.model.auditor.SurpriseHeuristic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PermissionAuditorTest {
    private fun app(pkg: String, label: String, vararg perms: String, system: Boolean = false) =
        PackageFacts.of(pkg) {
            this.label = label
            isSystem = system
            grantedPermissions = perms.map { "android.permission.$it" }
        }

    @Test
    fun groupsByAppAndByPermissionWithSurprisesFirst() {
        val facts = listOf(
            app("com.maps", "Maps", "ACCESS_FINE_LOCATION", "RECORD_AUDIO"),
            app("com.torch", "Super Torch", "CAMERA", "RECORD_AUDIO", "ACCESS_COARSE_LOCATION"),
            app("com.vendor.light", "Flashlight", "RECORD_AUDIO", system = true),
            app("com.plain", "Plain", "INTERNET"),
        )
        val byApp = PermissionAuditor.byApp(facts)
        // Apps without catalogued permissions drop out; surprising first, then by high-group count.
        assertEquals(listOf("com.torch", "com.maps", "com.vendor.light"), byApp.map { it.packageName })
        assertEquals(
            listOf(PermissionGroup.MICROPHONE, PermissionGroup.CAMERA, PermissionGroup.LOCATION_COARSE),
            byApp[0].groups,
        )
        assertEquals(PermissionGroup.MICROPHONE, byApp[0].surprise?.group)
        assertNull(byApp[2].surprise) // system apps are never flagged
        assertEquals(1, PermissionAuditor.surprisingCount(byApp))

        val byGroup = PermissionAuditor.byPermission(facts).associate { it.group to it.holders }
        assertEquals(
            listOf(PermissionGroup.MICROPHONE, PermissionGroup.CAMERA, PermissionGroup.LOCATION_FINE, PermissionGroup.LOCATION_COARSE),
            byGroup.keys.toList(),
        )
        assertEquals(listOf("com.torch" to true, "com.vendor.light" to false, "com.maps" to false),
            byGroup.getValue(PermissionGroup.MICROPHONE).map { it.packageName to it.isSurprising })
        // The flag shows only under the group it names.
        assertEquals(false, byGroup.getValue(PermissionGroup.CAMERA).single().isSurprising)
    }

    @Test
    fun surpriseNeedsAMundaneKindAndAHighGroupItCannotJustify() {
        val location = setOf(PermissionGroup.LOCATION_FINE)
        assertNull(SurpriseHeuristic.evaluate("Maps", "com.maps", location + PermissionGroup.CONTACTS))
        assertNull(SurpriseHeuristic.evaluate("Forecast", "com.wx", location + PermissionGroup.CALENDAR))
        assertEquals(
            PermissionGroup.CONTACTS,
            SurpriseHeuristic.evaluate("Forecast", "com.wx", location + PermissionGroup.CONTACTS)?.group,
        )
        // The package id alone can name the kind; the earliest surprising group in catalog order is reported.
        assertEquals(
            PermissionGroup.SMS,
            SurpriseHeuristic.evaluate("Tool", "com.junk.clean", setOf(PermissionGroup.CAMERA, PermissionGroup.SMS))?.group,
        )
    }
}
