package org.dalbelio.phonesentry.privileged

/** Raised when a privileged operation is not available. */
class PrivilegeUnavailableException(message: String) : IllegalStateException(message)
