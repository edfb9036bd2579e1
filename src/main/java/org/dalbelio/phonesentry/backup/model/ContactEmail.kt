package org.dalbelio.phonesentry.backup.model

/**
 * Dedup keys use only the normalized address, never the type.
 */
data class ContactEmail(val address: String, val type: String)
