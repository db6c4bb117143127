/*
 * Bundles text with attachments, both defaulting to empty, so a caller may omit either part.
 */
package net.lorvoro

data class SharedContent(
    val text: String = "",
    val attachments: List<Attachment> = emptyList(),
)
