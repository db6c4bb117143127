/*
 * Serializable summary counts; every field has a default, so missing keys decode as zero, empty or
 * false.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class Stats(
    val total: Int = 0,
    val favorites: Int = 0,
    val archived: Int = 0,
    val indexed: Int = 0,
    val platforms: Map<String, Int> = emptyMap(),
    val tags: List<String> = emptyList(),
    val semantic_ready: Boolean = false,
)
