package org.dalbelio.phonesentry.advisor.model

/** The curated models offered for one-tap download. */
object ModelCatalog {
    /** Qwen2.5 0.5B Instruct, Q4_K_M quantization, GGUF. */
    val QWEN_0_5B = CatalogModel(
        id = "qwen2.5-0.5b-instruct-q4_k_m",
        displayName = "Qwen2.5 0.5B Instruct (Q4_K_M)",
        sizeLabel = "469 MB",
        url = "https://huggingface.co/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/qwen2.5-0.5b-instruct-q4_k_m.gguf",
    )
}
