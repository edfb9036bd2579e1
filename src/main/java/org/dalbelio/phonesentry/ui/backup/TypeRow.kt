/*
 * Pairs a backup data type with its item count, availability, and whether it is included.
 */
package org.dalbelio.phonesentry.ui.backup

import org.dalbelio.phonesentry.backup.Availability
import org.dalbelio.phonesentry.backup.model.BackupDataType

data class TypeRow(
    val type: BackupDataType,
    val count: Int,
    val availability: Availability,
    val included: Boolean,
) {
    /**
     * Derived on each read, so it is true only for Available, regardless of included.
     */
    val available: Boolean get() = availability is Availability.Available
}
