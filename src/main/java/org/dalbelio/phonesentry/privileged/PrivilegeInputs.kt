package org.dalbelio.phonesentry.privileged

/** The raw facts [PrivilegeStateDeriver] needs — split out so the derivation itself is a pure function. */
data class PrivilegeInputs(
    val installed: Boolean,
    val binderAlive: Boolean,
    val version: Int,
    val permissionGranted: Boolean,
    val uid: Int,
)
