// Stand-in for llama.cpp's Android inference engine (package com.arm.aichat), which no registry
// serves. It runs no model: it loads a model file that exists and starts with the GGUF magic bytes,
// and answers each prompt with a verdict object in the advisor grammar's form, computed from the
// facts stated in the prompt it is given. Only the members the app calls are here.
package com.arm.aichat

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow

/** Entry point: one engine per process. */
object AiChat {
    private var engine: InferenceEngine? = null

    @Synchronized
    fun getInferenceEngine(context: Context): InferenceEngine =
        engine ?: InferenceEngine().also { engine = it }
}

/** True once a model is loaded and prompts can be sent. */
val InferenceEngine.State.isModelLoaded: Boolean
    get() = this is InferenceEngine.State.ModelReady

class InferenceEngine internal constructor() {

    sealed interface State {
        data object Initialized : State
        data object ModelReady : State
    }

    private val _state = MutableStateFlow<State>(State.Initialized)
    val state: StateFlow<State> = _state

    private var systemPrompt = ""
    private var grammar: String? = null

    /** Loads the GGUF model at [path]; throws when the file is missing or not GGUF. */
    suspend fun loadModel(path: String) {
        val file = File(path)
        if (!file.isFile) throw IOException("model file not found: $path")
        val magic = ByteArray(4)
        val read = file.inputStream().use { it.read(magic) }
        if (read != 4 || String(magic, Charsets.US_ASCII) != "GGUF") {
            throw IOException("not a GGUF model: $path")
        }
        _state.value = State.ModelReady
    }

    suspend fun setSystemPrompt(prompt: String) {
        check(_state.value.isModelLoaded) { "no model loaded" }
        systemPrompt = prompt
    }

    fun setGrammar(gbnf: String) {
        // The grammar is kept but never read. The answer's JSON shape is fixed in answer(), where
        // llama.cpp would use a GBNF grammar to constrain sampling.
        grammar = gbnf
    }

    /** Streams the answer in small pieces, at most [maxTokens] of them. */
    fun sendUserPrompt(prompt: String, maxTokens: Int): Flow<String> {
        check(_state.value.isModelLoaded) { "no model loaded" }
        // Here a "token" is a four-character slice of an answer already computed in full, so
        // maxTokens cuts the text every four characters, where llama.cpp counts the model's own
        // tokens as it generates.
        return answer(prompt).chunked(4).take(maxTokens).asFlow()
    }

    /**
     * The anchor tier the prompt states, raised one step when the prompt states any
     * system-level trait; confidence grows with the number of traits stated.
     */
    private fun answer(prompt: String): String {
        val anchor = Regex("says: (SAFE|CAUTION|RISKY|NEVER)").find(prompt)?.groupValues?.get(1)
        val traits = TRAITS.filter { prompt.contains("- $it: yes") }.toMutableList()
        if (Regex("- holds a system role: (?!no\\b)").containsMatchIn(prompt)) traits += "system role"
        var level = TIERS.indexOf(anchor).coerceAtLeast(1)
        if (traits.isNotEmpty()) level = (level + 1).coerceAtMost(TIERS.size - 1)
        val confidence = (50 + 10 * traits.size).coerceAtMost(95)
        val rationale = if (traits.isEmpty()) {
            "No system-level trait is stated for this package."
        } else {
            "The package is stated to have: ${traits.joinToString(", ")}."
        }
        return "{\"verdict\":\"${TIERS[level]}\",\"confidence\":0.$confidence,\"rationale\":\"$rationale\"}"
    }

    private companion object {
        val TIERS = listOf("SAFE", "CAUTION", "RISKY", "NEVER")
        val TRAITS = listOf("system app", "platform-signed", "persistent process")
    }
}
