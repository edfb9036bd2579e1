/*
 * Suspending key-value settings store: get reads a string by key; put writes an entity.
 */
package org.dalbelio.phonesentry.data

interface AppSettingDao {
    suspend fun get(key: String): String?

    suspend fun put(setting: AppSettingEntity)
}
