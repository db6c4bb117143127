/*
 * Serializable item payload; every field has a default, so decoding accepts JSON lacking any key,
 * and property names serve as keys.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class ItemRequest(
    val title: String = "",
    val content: String = "",
    val notes: String = "",
    val url: String? = null,
    val tags: List<String> = emptyList(),
    val collection_id: String? = null,
    val favorite: Boolean = false,
    val archived: Boolean = false,
)
