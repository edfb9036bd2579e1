package org.dalbelio.phonesentry.advisor

import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager
import android.util.Log

import com.arm.aichat.AiChat
import com.arm.aichat.InferenceEngine
import com.arm.aichat.isModelLoaded

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.dalbelio.phonesentry.advisor.model.ModelManager
import org.dalbelio.phonesentry.advisor.parse.AdvisoryParser
import org.dalbelio.phonesentry.advisor.prompt.AdvisoryPromptBuilder
import org.dalbelio.phonesentry.advisor.runtime.RunGuard
import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.model.RiskVerdict

/**
 * On-device advisor. Drives the llama.cpp engine from `AiChat` behind the
 * [InferenceSeam], under RunGuard and a shared mutex.
 *
 *   - Prompt text goes in, a parsed [Advisory] comes out.
 *   - One in-flight run: a single [Mutex] serializes every load + generation.
 *   - The system prompt is set once after the model is (re)loaded and is not
 *     set again while that model stays loaded.
 *   - The verdict grammar is applied on every request.
 *   - RunGuard gate (thermal/battery) before every run; anything but PROCEED
 *     yields null.
 *
 * A missing model, a RunGuard deny, an inference exception or unparseable
 * output all resolve to `null`.
 */
class LlamaInferenceSeam(
    private val context: Context,
    private val modelManager: ModelManager,
) : InferenceSeam {

    companion object {
        private const val TAG = "LlamaInferenceSeam"
        private const val MAX_PREDICT_TOKENS = 160
    }

    /**
     * Starts from the install state at construction; refreshAvailability updates it afterwards.
     */
    private val _available = MutableStateFlow(modelManager.isInstalled())
    override val isAvailable: StateFlow<Boolean> = _available.asStateFlow()

    private val mutex = Mutex()

    /** Tracks whether setSystemPrompt has run for the currently-loaded model. */
    @Volatile
    private var systemPromptLoaded = false

    /** Re-evaluates [isAvailable] (e.g., after a model download/delete). */
    fun refreshAvailability() {
        _available.value = modelManager.isInstalled()
        // Clearing the flag makes the next successful load set the system prompt again.
        if (!_available.value) systemPromptLoaded = false
    }

    override suspend fun advise(facts: PackageFacts, heuristic: RiskVerdict): Advisory? {
        val modelPath = modelManager.installedModelPath() ?: return null
        // The guard is read before the lock is taken, so a run queued behind another uses that
        // earlier reading.
        if (guardDecision() != RunGuard.Decision.PROCEED) return null
        return try {
            mutex.withLock {
                runInference(modelPath, facts, heuristic)
            }
        } catch (e: Exception) {
            // Covers load, generation and parse errors; withLock has already released the mutex by
            // the time this runs.
            Log.w(TAG, "advise failed", e)
            null
        }
    }

    private suspend fun runInference(
        modelPath: String,
        facts: PackageFacts,
        heuristic: RiskVerdict,
    ): Advisory? {
        val engine = AiChat.getInferenceEngine(context)

        // Wait until the native engine reaches Initialized (or already past it).
        engine.state.first { it is InferenceEngine.State.Initialized || it.isModelLoaded }

        if (!engine.state.value.isModelLoaded) {
            // A freshly loaded model needs its system prompt set again.
            engine.loadModel(modelPath)
            systemPromptLoaded = false
        }

        val prompt = AdvisoryPromptBuilder(facts, heuristic).build()
        // The system text comes from the first request after a load; later requests reuse it, so
        // only prompt.user varies between runs on one loaded model.
        if (!systemPromptLoaded) {
            engine.setSystemPrompt(prompt.system)
            systemPromptLoaded = true
        }
        // Set on every run, so each generation is held to the verdict grammar whatever the engine
        // held before.
        engine.setGrammar(AdvisorGrammar.VERDICT_GBNF)

        val sb = StringBuilder()
        // Streamed pieces are joined in order, and generation stops after at most 160 predicted
        // tokens.
        engine.sendUserPrompt(prompt.user, MAX_PREDICT_TOKENS).collect { sb.append(it) }
        val parsed = AdvisoryParser.parse(sb.toString()) ?: return null

        // Model id for the Advisory record; "unknown" when none is installed.
        val model = modelManager.installedModel()
        return parsed.toAdvisory(model?.id ?: "unknown")
    }

    /** Reads thermal + battery and asks RunGuard for a verdict. */
    private fun guardDecision(): RunGuard.Decision {
        // A missing service or any throw becomes -1 rather than aborting the check.
        val thermal = try {
            (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.currentThermalStatus
        } catch (_: Throwable) {
            null
        } ?: -1

        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val batteryPct = try {
            bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (_: Throwable) {
            null
        } ?: -1

        // An unknown charging state is treated as not charging.
        val charging = try {
            bm?.isCharging
        } catch (_: Throwable) {
            null
        } ?: false

        return RunGuard.evaluate(thermal, batteryPct, charging)
    }
}
