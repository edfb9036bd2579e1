/*
 * Reads the private static instance field by reflection, closes that database, and nulls the field
 * so the next get opens a fresh one.
 */
package org.dalbelio.phonesentry.data

/** PbwcDatabase keeps its instance in a static that outlives a Robolectric test: close it and forget it. */
fun forgetPbwcDatabase() {
    val field = PbwcDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as PbwcDatabase?)?.close()
    field.set(null, null)
}
