package org.dalbelio.phonesentry.backup

/** How restore handles records that already exist. */
enum class RestoreMode { SKIP_EXISTING, REPLACE_ALL, MERGE_NEWEST }
