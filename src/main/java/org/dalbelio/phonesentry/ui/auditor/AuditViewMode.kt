package org.dalbelio.phonesentry.ui.auditor

/** Which lens the user is reading the audit through. */
enum class AuditViewMode { BY_APP, BY_PERMISSION }
