package org.dalbelio.phonesentry.advisor.runtime

import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.RiskVerdict

/** One unit of work for the batch job: the package facts + its already-computed heuristic verdict. */
data class AdvisorItem(val facts: PackageFacts, val heuristic: RiskVerdict)
