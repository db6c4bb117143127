/*
 * Holds one serializable search response: matched items, a total count, a semantic flag and
 * elapsed milliseconds.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val items: List<Item>,
    val total: Int,
    val semantic: Boolean,
    val elapsed_ms: Double,
)
