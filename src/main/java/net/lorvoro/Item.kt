/*
 * Holds one stored item as a kotlinx-serializable record whose defaults fill any fields missing
 * from decoded input, and draft() turns it back into an editable request.
 */
package net.lorvoro

import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: String,
    val title: String,
    val content: String = "",
    val notes: String = "",
    val url: String? = null,
    val platform: String = "text",
    val tags: List<String> = emptyList(),
    val collection_id: String? = null,
    val favorite: Boolean = false,
    val archived: Boolean = false,
    val created_at: String = "",
    val updated_at: String = "",
    val index_status: String = "pending",
    val score: Double? = null,
    val attachment_name: String? = null,
    val attachment_type: String? = null,
    val attachment_size: Long? = null,
) {
    /**
     * Copies only the editable fields; id, platform, timestamps, index_status, score and the
     * attachment fields are not passed to ItemRequest.
     */
    fun draft(): ItemRequest = ItemRequest(
        title = title,
        content = content,
        notes = notes,
        url = url,
        tags = tags,
        collection_id = collection_id,
        favorite = favorite,
        archived = archived,
    )
}
