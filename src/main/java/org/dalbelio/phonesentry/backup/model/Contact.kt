package org.dalbelio.phonesentry.backup.model

/**
 * One contact as captured by a backup: names, every phone number and email address,
 * organization and note. Value types only: no Android framework references.
 */
data class Contact(
    val displayName: String,
    val givenName: String,
    val familyName: String,
    val phones: List<ContactPhone>,
    val emails: List<ContactEmail>,
    val organization: String,
    val note: String,
)
