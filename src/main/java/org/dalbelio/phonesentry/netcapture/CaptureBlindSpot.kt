package org.dalbelio.phonesentry.netcapture

/**
 * Traffic features the capture tunnel cannot see into.
 */
enum class CaptureBlindSpot {
    /** ECH outer hello carries only the public/decoy SNI — the true service
     *  name is inside the encrypted inner hello. */
    ECH_HIDDEN_SNI,

    /** DNS lookups inside encrypted channels; the query and answer themselves
     *  are not observable. */
    ENCRYPTED_DNS,

    /** QUIC packet contents are encrypted; only the UDP flow is visible. */
    QUIC_PAYLOAD,

    /** QUIC close frame leak on Android 16. */
    ANDROID16_QUIC_CLOSE_LEAK;
}
