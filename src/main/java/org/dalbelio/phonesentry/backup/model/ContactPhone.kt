/*
 * Holds one phone number with its type label, defaulting to CELL.
 */
package org.dalbelio.phonesentry.backup.model

data class ContactPhone(val number: String, val type: String = "CELL")
