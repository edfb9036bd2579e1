package org.dalbelio.phonesentry.netcapture

/** One recorded connection and its verdict. */
data class ConnectionLogEntry(
    /** Increasing sequence number assigned by the log. */
    val seq: Long,
    val atMs: Long,
    val uid: Int,
    val packageName: String?,
    val proto: Int,
    val domain: String?,
    val remote: String,
    val port: Int,
    val verdict: LogVerdict,
)
