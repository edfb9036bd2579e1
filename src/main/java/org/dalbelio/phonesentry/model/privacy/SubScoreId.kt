/*
 * Names the five scored dimensions; declaration order breaks weakest-subscore ties.
 */
package org.dalbelio.phonesentry.model.privacy

enum class SubScoreId { BLOAT_REDUCED, NETWORK_PROTECTION, PERMISSION_HYGIENE, BACKUP, MONITORING }
