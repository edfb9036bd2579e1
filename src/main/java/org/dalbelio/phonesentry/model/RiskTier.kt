package org.dalbelio.phonesentry.model

/** Risk tiers, from least to most restrictive. */
enum class RiskTier { SAFE, CAUTION, RISKY, NEVER }
