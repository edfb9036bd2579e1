package org.dalbelio.phonesentry.advisor.model

/**
 * A model the app offers for download: where to fetch the GGUF file and how to label it.
 *
 * @param id stable identifier, recorded with each advisory.
 * @param displayName human name for the screens.
 * @param sizeLabel approximate on-disk size for the screens.
 * @param url where the GGUF file is fetched from.
 */
data class CatalogModel(
    val id: String,
    val displayName: String,
    val sizeLabel: String,
    val url: String,
)
