package org.dalbelio.phonesentry.safety

import org.dalbelio.phonesentry.privileged.PrivilegedEnabledReading

/** Reads a package's current enabled state. */
fun interface EnabledStateSource { fun read(packageName: String): PrivilegedEnabledReading }
