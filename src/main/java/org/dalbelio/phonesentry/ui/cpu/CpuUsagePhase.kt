package org.dalbelio.phonesentry.ui.cpu

/** Screen phase. Pure. */
enum class CpuUsagePhase {
    /** Nothing sampled yet this session. */
    IDLE,
    /** A two-snapshot sample is in flight. */
    SAMPLING,
    /** A sample completed; [CpuUsageUiState.rows] is populated. */
    LOADED,
    /** The shell-scoped source is unavailable (Shizuku not granted). A real limitation. */
    NEEDS_SHIZUKU,
    /** The sample failed for a reason other than missing Shizuku. */
    ERROR,
}
