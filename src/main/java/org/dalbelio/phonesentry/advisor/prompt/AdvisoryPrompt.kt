package org.dalbelio.phonesentry.advisor.prompt

/** A prompt ready to send to the model: a system message plus a per-package user message. */
data class AdvisoryPrompt(val system: String, val user: String)
